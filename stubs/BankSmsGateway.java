import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The stand-in bank's SMS gateway: where the SMS network stand-in (stubs/org/microemu/cldc/sms)
 * delivers a message sent to a number without a port. It listens on localhost at TCP port
 * sms.gateway.port (5760), reads the frame (sender address, text; writeUTF each), computes the
 * answer with BankServer's own dispatch and sends it as an SMS to port 5759 of the sender's number.
 *
 * Request text (SubmitStep's sms attribute, or an SMS page's): the request name, then NAME=value
 * words for its variables, e.g. "ACL" or "PAY PAN={PAN} AMOUNT={AMOUNT}". Answer text: the
 * balances ("Visa Classic 1500.00 EUR; ..."), "Refused" for an error, else "Done" and the entries.
 */
final class BankSmsGateway implements Runnable
{
    // The phone's SMS port (WAY4Mobile listens on sms://:5759)
    static final int PHONE_PORT = 5759;

    // An answer leaves this many ms after the request, as a network would take
    static final int DELAY = 500;

    private static final Hashtable running = new Hashtable();

    private final BankServer bank;
    private final ServerSocket server;
    private Thread thread;

    private BankSmsGateway( BankServer bank, ServerSocket server )
    {
        this.bank = bank;
        this.server = server;
    }

    /** Starts the gateway of that bank; a port in use is reported and leaves the bank without SMS. */
    static void start( BankServer bank )
    {
        int port = Integer.getInteger( "sms.gateway.port", 5760 ).intValue();
        try
        {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress( true );
            server.bind( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ) );
            BankSmsGateway gateway = new BankSmsGateway( bank, server );
            running.put( bank, gateway );
            gateway.thread = new Thread( gateway, "bank sms gateway " + port );
            gateway.thread.setDaemon( true );
            gateway.thread.start();
        }
        catch ( IOException ex )
        {
            System.err.println( "Bank stand-in: no SMS gateway on port " + port + ": " + ex );
        }
    }

    /** Stops the gateway of that bank and waits until its port is free (its thread has left accept). */
    static void stop( BankServer bank )
    {
        BankSmsGateway gateway = (BankSmsGateway)running.remove( bank );
        if ( gateway == null )
            return;
        try
        {
            gateway.server.close();
            gateway.thread.join();
        }
        catch ( Exception ex )
        {
        }
    }

    public void run()
    {
        while ( !server.isClosed() )
        {
            String sender, text;
            try ( Socket s = server.accept() )
            {
                s.setSoTimeout( 5000 );
                DataInputStream in = new DataInputStream( s.getInputStream() );
                sender = in.readUTF();
                text = in.readUTF();
            }
            catch ( IOException ex )
            {
                continue;  // closed, or a broken delivery
            }
            try
            {
                String answer = answer( text );
                Thread.sleep( DELAY );
                send( sender, answer );
            }
            catch ( Exception ex )
            {
                System.err.println( "Bank stand-in: no SMS answer to " + sender + ": " + ex );
            }
        }
    }

    /** The answer to one request text, computed as for the same request over HTTP. */
    String answer( String text ) throws Exception
    {
        String[] words = text.trim().split( "\\s+" );
        TlvMap request = new TlvMap();
        request.put( "REQ", words[0].toUpperCase() );
        for ( int i = 1; i < words.length; i++ )
        {
            int eq = words[i].indexOf( '=' );
            if ( eq > 0 )
                request.put( words[i].substring( 0, eq ).toUpperCase(), words[i].substring( eq + 1 ) );
        }
        byte[] data = bank.reply( request.toBytes() );
        TlvMap reply = new TlvMap( data, 1, data.length - 1 );
        if ( data[0] != 0 || reply.table == null )
            return "Done";
        if ( reply.getString( "ERR" ) != null )
            return "Refused";
        if ( reply.getObject( "BAL" ) instanceof ItemList2 )
        {
            ItemList2 acl = (ItemList2)reply.getObject( "ACL" ), bal = (ItemList2)reply.getObject( "BAL" );
            StringBuffer s = new StringBuffer();
            for ( int i = 0; i < acl.size(); i++ )
            {
                TlvMap card = (TlvMap)acl.get( i );
                s.append( i > 0 ? "; " : "" ).append( card.getString( "NAME" ) ).append( ' ' )
                        .append( ( (TlvMap)bal.get( i ) ).getString( "BAL" ) ).append( ' ' ).append( card.getString( "CUR" ) );
            }
            return s.toString();
        }
        StringBuffer s = new StringBuffer( "Done" );
        for ( Enumeration e = reply.table.keys(); e.hasMoreElements(); )
            s.append( ' ' ).append( e.nextElement() );
        return s.toString();
    }

    /** Sends the answer to the phone's port at the sender's number ("sms://+15550100[:port]"). */
    private static void send( String sender, String text ) throws IOException
    {
        String number = sender.substring( "sms://".length() );
        if ( number.indexOf( ':' ) >= 0 )
            number = number.substring( 0, number.indexOf( ':' ) );
        MessageConnection conn = (MessageConnection)new org.microemu.cldc.sms.Connection()
                .openConnection( "sms://" + number + ":" + PHONE_PORT, 3, false );
        try
        {
            TextMessage msg = (TextMessage)conn.newMessage( MessageConnection.TEXT_MESSAGE );
            msg.setPayloadText( text );
            conn.send( msg );
        }
        finally
        {
            conn.close();
        }
    }
}
