import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Request page (type 1): sends the request name, the serial number and the named variables to
 * the bank and follows the reply.
 */
class SubmitStep extends Screen
{
    private String title, text, request, sms, smc;
    private Vector fields = new Vector();

    private static Hashtable actions;

    SubmitStep()
    {
        super( 1 );
    }

    final String getTitle()
    {
        return context.expand( title );
    }

    final String getSubmitText()
    {
        return context.expand( text );
    }

    // SMS mode: the address, from SMC or the SMC variable
    public String getCode()
    {
        return smc == null ? context.getString( "SMC" ) : context.expand( smc );
    }

    public String getSmsText()
    {
        return context.expand( sms );
    }

    public byte[] buildRequest()
    {
        TlvMap map = new TlvMap();
        map.put( "REQ", request );
        if ( context.licenseManager.serialNumber != null )
            map.putBytes( "SN", context.licenseManager.serialNumber );
        Enumeration e = fields.elements();
        while ( e.hasMoreElements() )
        {
            String name = (String)e.nextElement();
            map.put( name, context.getValue( name ) );
        }
        return map.toBytes();
    }

    /**
     * First byte 0: a TlvMap follows; 1: the Inflater format. Runs the action of each entry
     * present and returns its target, else the next target; an error code leads to the error page.
     */
    String handleReply( byte[] data, int pos, int len )
    {
        TlvMap reply;
        if ( len > 0 && data[pos] == 0 )
            reply = new TlvMap( data, pos + 1, len - 1 );
        else if ( len > 0 && data[pos] == 1 )
            reply = new TlvMap( Inflater.inflate( StringUtil.copyRange( data, pos, len ) ) );
        else
            throw new SessionError( -12 );
        if ( reply.table == null )
            throw new SessionError( -12 );

        String error = reply.getString( "ERR" );
        if ( error != null )
            return resolveError( new SessionError( Integer.parseInt( error ) ) );

        if ( actions == null )
        {
            actions = new Hashtable();
            actions.put( "ACL", new AclLoader() );
            actions.put( "MENU", new MenuAction() );
            actions.put( "AMENU", new MenuLoader() );
            actions.put( "EMK", new UnlockAction() );
        }
        String target = null;
        Enumeration names = actions.keys();
        while ( names.hasMoreElements() )
        {
            String name = (String)names.nextElement();
            Action action = (Action)actions.get( name );
            action.target = null;
            if ( reply.getObject( name ) != null && action.apply( context, reply ) && action.target != null )
                target = action.target;
        }
        return target != null ? target : getNextTarget();
    }

    boolean setAttribute( String key, String value )
    {
        if ( super.setAttribute( key, value ) )
            return true;
        String name = StringUtil.normalize( key );
        if ( name.equals( "TITLE" ) )
            title = value;
        else if ( name.equals( "TEXT" ) )
            text = value;
        else if ( name.equals( "REQ" ) )
            request = value;
        else if ( name.equals( "SEND" ) )
            fields = StringUtil.split( StringUtil.normalize( value ), ',' );
        else if ( name.equals( "SMS" ) )
            sms = value;
        else if ( name.equals( "SMC" ) )
            smc = value;
        else
            return false;
        return true;
    }
}
