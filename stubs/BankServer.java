import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the bank's server: an HTTP server on localhost that decodes each request (a TlvMap
 * from SubmitStep.buildRequest) with the MIDlet's own TLV classes and computes the reply from the
 * request and its state, read from stubs/bank-data.txt.
 * Usage: BankServer [port [data file]]; settings bank.port (8080), bank.data
 * (stubs/bank-data.txt), bank.url (the URL sent with new keys, http://localhost:port/bank).
 */
public final class BankServer
{
    // The error code of a refused request: SessionError ERR_MESG
    static final int REFUSED = -11;

    // Replies longer than this go out in the Inflater format
    static final int DEFLATE_OVER = 1024;

    private final File dataFile;
    private final Hashtable settings = new Hashtable();
    private final TlvMap addedPages;
    // PAN -> card (PAN, NAME, CUR), in the data file's order
    private final TreeMap cards = new TreeMap();
    private final Hashtable balances = new Hashtable();
    private final String[] order;
    private HttpServer server;
    String url;
    // The token key of the last KEYS reply
    byte[] tokenKey;

    public BankServer( File dataFile ) throws Exception
    {
        this.dataFile = dataFile;
        addedPages = InitDatIssuer.parse( read( dataFile ), settings );
        TreeMap byNumber = new TreeMap();
        for ( Enumeration e = settings.keys(); e.hasMoreElements(); )
        {
            String name = (String)e.nextElement();
            if ( name.startsWith( "card." ) )
                byNumber.put( Integer.valueOf( name.substring( 5 ) ), ( (String)settings.get( name ) ).split( "," ) );
        }
        order = new String[byNumber.size()];
        int i = 0;
        for ( Object o : byNumber.values() )
        {
            String[] card = (String[])o;
            TlvMap map = new TlvMap();
            map.put( "PAN", card[0].trim() );
            map.put( "NAME", card[1].trim() );
            map.put( "CUR", card[3].trim() );
            cards.put( card[0].trim(), map );
            balances.put( card[0].trim(), new BigDecimal( card[2].trim() ) );
            order[i++] = card[0].trim();
        }
    }

    public BankServer() throws Exception
    {
        this( new File( System.getProperty( "bank.data", "stubs/bank-data.txt" ) ) );
    }

    /** Listens on localhost at that port (0: a free one) and returns the port. */
    public synchronized int start( int port ) throws Exception
    {
        server = HttpServer.create( new InetSocketAddress( "localhost", port ), 0 );
        server.createContext( "/bank", this::exchange );
        server.start();
        BankSmsGateway.start( this );
        port = server.getAddress().getPort();
        url = System.getProperty( "bank.url", "http://localhost:" + port + "/bank" );
        return port;
    }

    public synchronized void stop()
    {
        if ( server != null )
            server.stop( 0 );
        BankSmsGateway.stop( this );
        server = null;
    }

    private void exchange( HttpExchange exchange ) throws java.io.IOException
    {
        byte[] reply;
        try
        {
            reply = reply( readAll( exchange.getRequestBody() ) );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
            reply = new byte[0];
        }
        exchange.sendResponseHeaders( reply.length > 0 ? 200 : 500, reply.length > 0 ? reply.length : -1 );
        OutputStream out = exchange.getResponseBody();
        out.write( reply );
        out.close();
    }

    /**
     * One request, one reply: the request name (REQ) picks the branch.
     */
    synchronized byte[] reply( byte[] body ) throws Exception
    {
        TlvMap request = new TlvMap( body );
        String name = request.table == null ? null : request.getString( "REQ" );
        if ( request.table == null && body.length == 128 )
            return BankPerso.reply( body, settings, dataFile.getAbsoluteFile().getParentFile() );
        if ( "ACL".equals( name ) )
            return encode( accounts() );
        if ( "PAY".equals( name ) )
            return encode( pay( request.getString( "PAN" ), request.getString( "AMOUNT" ) ) );
        if ( "MENU".equals( name ) )
            return encode( menu() );
        if ( "AMENU".equals( name ) )
            return encode( addedMenu() );
        if ( "KEYS".equals( name ) )
            return encode( keys( request.getString( "PIN" ) ) );
        return encode( error( REFUSED ) );
    }

    // ACL: one TlvMap per card; BAL: its balance, row for row
    private TlvMap accounts()
    {
        ItemList2 acl = new ItemList2(), bal = new ItemList2();
        for ( int i = 0; i < order.length; i++ )
        {
            acl.add( cards.get( order[i] ) );
            TlvMap balance = new TlvMap();
            balance.put( "PAN", order[i] );
            balance.put( "BAL", ( (BigDecimal)balances.get( order[i] ) ).setScale( 2 ).toPlainString() );
            bal.add( balance );
        }
        TlvMap reply = new TlvMap();
        reply.put( "ACL", acl );
        reply.put( "BAL", bal );
        return reply;
    }

    // A payment from a card: refused when the card is unknown or its funds do not cover it
    private TlvMap pay( String pan, String amount )
    {
        BigDecimal balance = pan == null ? null : (BigDecimal)balances.get( pan ), sum;
        try
        {
            sum = new BigDecimal( amount.trim() );
        }
        catch ( Exception ex )
        {
            sum = null;
        }
        if ( balance == null || sum == null || sum.signum() <= 0 || balance.compareTo( sum ) < 0 )
            return error( REFUSED );
        balances.put( pan, balance.subtract( sum ) );
        return accounts();
    }

    // MENU: the pages of the script file named by the menu setting
    private TlvMap menu() throws Exception
    {
        File script = new File( dataFile.getAbsoluteFile().getParentFile(), (String)settings.get( "menu" ) );
        TlvMap reply = new TlvMap();
        reply.put( "MENU", InitDatIssuer.parse( read( script ), new Hashtable() ) );
        return reply;
    }

    // AMENU: $ the title, $V the values, then the pages
    private TlvMap addedMenu()
    {
        TlvMap amenu = new TlvMap(), values = new TlvMap();
        for ( Enumeration e = settings.keys(); e.hasMoreElements(); )
        {
            String name = (String)e.nextElement();
            if ( name.startsWith( "value." ) )
                values.put( name.substring( 6 ), settings.get( name ) );
        }
        for ( Enumeration e = addedPages.table.keys(); e.hasMoreElements(); )
        {
            String name = (String)e.nextElement();
            amenu.put( name, addedPages.getObject( name ) );
        }
        amenu.put( "$", settings.get( "title" ) );
        amenu.put( "$V", values );
        TlvMap reply = new TlvMap();
        reply.put( "AMENU", amenu );
        return reply;
    }

    // New keys: a new ABC and token key; EMK is the token key encrypted as ScriptLoader stores it
    // (3DES under SHA-1 over ABC and the PIN, digest bytes 0 to 3 repeated)
    private TlvMap keys( String pin ) throws Exception
    {
        if ( pin == null )
            return error( REFUSED );
        SecureRandom random = new SecureRandom();
        byte[] abc = new byte[24], key = new byte[24], emk = new byte[16];
        random.nextBytes( abc );
        tokenKey = new byte[16];
        random.nextBytes( tokenKey );
        MessageDigest sha1 = MessageDigest.getInstance( "SHA-1" );
        sha1.update( abc );
        System.arraycopy( sha1.digest( pin.getBytes( "UTF-8" ) ), 0, key, 0, 20 );
        System.arraycopy( key, 0, key, 20, 4 );
        new TripleDesCipher( true, key ).crypt( tokenKey, 0, emk, 0, 16 );
        TlvMap reply = new TlvMap();
        reply.putBytes( "EMK", emk );
        reply.putBytes( "ABC", abc );
        reply.put( "URL", url );
        return reply;
    }

    private static TlvMap error( int code )
    {
        TlvMap reply = new TlvMap();
        reply.put( "ERR", Integer.toString( code ) );
        return reply;
    }

    // First byte 0 and the TlvMap, or for a large one 1, the size as a CompactInt and raw deflate
    static byte[] encode( TlvMap reply )
    {
        byte[] data = reply.toBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ( data.length <= DEFLATE_OVER )
        {
            out.write( 0 );
            out.write( data, 0, data.length );
            return out.toByteArray();
        }
        byte[] size = new byte[5];
        out.write( 1 );
        out.write( size, 0, CompactInt.encode( data.length, size, 0 ) );
        Deflater deflater = new Deflater( Deflater.BEST_COMPRESSION, true );
        deflater.setInput( data );
        deflater.finish();
        byte[] buffer = new byte[1024];
        while ( !deflater.finished() )
            out.write( buffer, 0, deflater.deflate( buffer ) );
        deflater.end();
        return out.toByteArray();
    }

    static byte[] readAll( InputStream in ) throws java.io.IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for ( int n; ( n = in.read( buffer ) ) > 0; )
            out.write( buffer, 0, n );
        return out.toByteArray();
    }

    private static String read( File file ) throws Exception
    {
        return new String( Files.readAllBytes( file.toPath() ), "UTF-8" );
    }

    public static void main( String[] args ) throws Exception
    {
        int port = Integer.parseInt( args.length > 0 ? args[0] : System.getProperty( "bank.port", "8080" ) );
        BankServer bank = args.length > 1 ? new BankServer( new File( args[1] ) ) : new BankServer();
        bank.start( port );
        System.out.println( "Bank stand-in at " + bank.url );
    }
}
