/**
 * Screen option that holds a call template, "{CALL}" by default, which a URL attribute replaces.
 * getCallUrl expands the template through the context and returns null when the expansion is
 * empty.
 */
public final class CallLinkOption extends Screen
{
    private String callPlaceholder;

    CallLinkOption()
    {
        super( 10 );
        callPlaceholder = "{CALL}";
    }

    public final String getCallUrl()
    {
        String call;
        if ( ( call = context.expand( callPlaceholder ) ).length() <= 0 )
            return null;
        else
            return call;
    }

    final boolean setAttribute( String name, String value )
    {
        if ( super.setAttribute( name, value ) )
            return true;

        if ( name.toUpperCase().equals( "URL" ) )
        {
            callPlaceholder = value;
            return true;
        }

        return false;
    }

}
