/*
 * Substring filter written as SUBSTR:start:length. A negative start counts from the end and
 * defaults to -1, the last character. A length of 0 takes the rest, and a negative length stops
 * that many characters before the end. For example, on "ABCDEFG", SUBSTR:1:-2 gives 7 - 2 - 1 = 4
 * characters, "BCDE".
 */
import java.util.Vector;

final class SubstrCommand extends StringFilter
{
    private int start;
    private int length;

    final boolean init( Vector parts )
    {
        int partCount = parts.size();
        start = -1;
        length = 0;

        if ( partCount > 1 )
            start = Integer.parseInt( (String)parts.elementAt( 1 ) );

        if ( partCount > 2 )
            length = Integer.parseInt( (String)parts.elementAt( 2 ) );

        return true;
    }

    final String apply( MidletEngine engine, String text )
    {
        int textLen;
        // Null or empty text is returned unchanged.
        if ( text == null || ( textLen = text.length() ) <= 0 )
            return text;

        int begin;

        if ( start < 0 )
            begin = textLen + start;
        else
            begin = start;

        if ( length == 0 )
            return text.substring( begin );
        else
        {
            int count = length;
            if ( count < 0 )
                count = textLen + count - begin;
            return text.substring( begin, begin + count );
        }
    }

}
