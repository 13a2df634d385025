/**
 * Alert page (type 4): title, text, alert type and timeout in seconds.
 */
class AlertStep extends Screen
{
    String title, body, timeoutRef;
    /**
     * Stays 0 when TYPE is unset or names no known kind.
     */
    int alertType;

    AlertStep()
    {
        super( 4 );
    }

    public String getText()
    {
        // Expanded through the context on every call, not once when the attribute is set.
        return context.expand( body );
    }

    boolean setAttribute( String key, String value )
    {
        // Attributes the base Screen handles take precedence over the ones below.
        if ( super.setAttribute( key, value ) )
            return true;
        String name = StringUtil.normalize( key );
        // A TYPE name maps by its first letter, so WARNING gives 2, and a first letter outside
        // IWEAC gives 0.
        if ( name.equals( "TITLE" ) )
            title = value;
        else if ( name.equals( "TEXT" ) )
            body = value;
        else if ( name.equals( "TIMEOUT" ) )
            timeoutRef = value;
        else if ( name.equals( "TYPE" ) )
            // INFO, WARNING, ERROR, ALARM, CONFIRMATION or their number 1 to 5
            alertType = StringUtil.isDigits( value ) ? Integer.parseInt( value )
                : "IWEAC".indexOf( StringUtil.firstChar( value ) ) + 1;
        else
            return false;
        return true;
    }
}
