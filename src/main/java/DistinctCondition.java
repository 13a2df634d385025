/*
 * Condition that is true when the first key's expanded value differs from every later key's
 * expanded value. Fewer than two keys give false, and a null first expansion is compared as the
 * empty string.
 */
import java.util.Enumeration;

final class DistinctCondition extends MultiValueCondition
{
    final boolean evaluate( MidletEngine engine )
    {
        if ( keys.size() < 2 )
            return false;

        String firstValue;

        Enumeration enumeration = keys.elements();

        if ( ( firstValue = engine.expand( (String)enumeration.nextElement() ) ) == null )
            firstValue = "";

        for ( ; enumeration.hasMoreElements(); )
            if ( firstValue.equals( engine.expand( (String)enumeration.nextElement() ) ) )
                return false;

        return true;
    }

}
