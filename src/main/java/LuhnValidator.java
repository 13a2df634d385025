/**
 * Condition that applies the Luhn check to the expanded argument, which must have at least two
 * digits. Every second digit from the right is doubled, with d%10+1 applied when the result
 * exceeds 9, and the total must divide by 10. For example, "18" gives 1*2 + 8 = 10, so it is true.
 */
final class LuhnValidator extends Condition
{
    private String number;

    final boolean acceptsArgument( String number )
    {
        this.number = number;
        return true;
    }

    final boolean evaluate( MidletEngine engine )
    {
        String value;
        if ( ( value = engine.expand( number ) ).length() >= 2 &&
            StringUtil.isDigits( value ) )
        {
            boolean doubleDigit = false;
            int sum = 0;
            for ( int i = value.length() - 1; i >= 0; i-- )
            {
                int d = Integer.parseInt( value.substring( i, i + 1 ) );
                if ( doubleDigit && ( d <<= 1 ) > 9 )
                    d = d % 10 + 1;

                sum += d;
                doubleDigit = !doubleDigit;
            }

            if ( sum % 10 == 0 )
                return true;
        }

        return false;
    }

}
