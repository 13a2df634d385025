import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

/**
 * Stand-in for the bank's issuing system: writes init.dat (type 1, with a serial number) from a
 * readable script file, in the format LicenseManager reads.
 * Usage: InitDatIssuer <script file> <init.dat>
 */
public final class InitDatIssuer
{
    public static void main( String[] args ) throws Exception
    {
        String text = new String( Files.readAllBytes( Paths.get( args[0] ) ), "UTF-8" );
        FileOutputStream out = new FileOutputStream( args[1] );
        out.write( issue( text ) );
        out.close();
    }

    /**
     * Settings KEY, SN, ABC, EMK, URL, then one [NAME] section per page: the page keyword, then
     * name=value lines; a value @[a|b|c] is a list, @M[...] a map, @I[...] a NestedItem. The pages go into the returned
     * TlvMap (page name -> [keyword, name1, value1, ...]), the settings into settings.
     */
    static TlvMap parse( String script, Hashtable settings )
    {
        TlvMap menu = new TlvMap();
        ItemList2 page = null;
        String[] lines = script.split( "\n" );
        for ( int i = 0; i < lines.length; i++ )
        {
            String line = lines[i].endsWith( "\r" ) ? lines[i].substring( 0, lines[i].length() - 1 ) : lines[i];
            if ( line.trim().length() == 0 || line.startsWith( "#" ) )
                continue;
            if ( line.startsWith( "[" ) && line.endsWith( "]" ) )
            {
                menu.put( line.substring( 1, line.length() - 1 ), page = new ItemList2() );
                continue;
            }
            if ( page != null && page.size() == 0 )
            {
                page.add( line.trim() );
                continue;
            }
            int eq = line.indexOf( '=' );
            if ( eq < 0 )
                throw new IllegalArgumentException( "Line " + ( i + 1 ) + ": no '=': " + line );
            String name = line.substring( 0, eq ), value = line.substring( eq + 1 );
            if ( page == null )
                settings.put( name.trim(), value.trim() );
            else
            {
                page.add( name );
                page.add( value.matches( "@[MI]?\\[.*\\]" ) ? parseValue( value, new int[1] ) : value );
            }
        }
        return menu;
    }

    /**
     * Reads the value at pos[0], up to the next | or ] outside it: @[a|b|...] is a list, @M[key|
     * value|...] a map, @I[value|@M[...]] a value with properties (a NestedItem), else text.
     */
    private static Object parseValue( String s, int[] pos )
    {
        int start = pos[0];
        String kind = s.startsWith( "@[", start ) ? "" : s.startsWith( "@M[", start ) ? "M"
            : s.startsWith( "@I[", start ) ? "I" : null;
        if ( kind == null )
        {
            while ( pos[0] < s.length() && "|]".indexOf( s.charAt( pos[0] ) ) < 0 )
                pos[0]++;
            return s.substring( start, pos[0] );
        }
        ItemList2 list = new ItemList2();
        pos[0] = start + kind.length() + 1;
        do
        {
            pos[0]++;
            list.add( parseValue( s, pos ) );
        }
        while ( s.charAt( pos[0] ) == '|' );
        pos[0]++;
        if ( kind.equals( "I" ) )
        {
            NestedItem item = new NestedItem( true );
            item.value = list.get( 0 );
            item.properties = (TlvMap)list.get( 1 );
            return item;
        }
        if ( kind.length() == 0 )
            return list;
        TlvMap map = new TlvMap();
        for ( int i = 0; i + 1 < list.size(); i += 2 )
            map.put( list.getString( i ), list.get( i + 1 ) );
        return map;
    }

    static byte[] issue( String script ) throws Exception
    {
        Hashtable settings = new Hashtable();
        TlvMap menu = parse( script, settings );
        byte[] key = hex( settings, "KEY", 24 ), sn = hex( settings, "SN", 8 );
        TlvMap data = new TlvMap();
        data.putBytes( "ABC", hex( settings, "ABC", 24 ) );
        data.putBytes( "EMK", hex( settings, "EMK", 16 ) );
        data.put( "URL", settings.get( "URL" ) );
        data.put( "Menu", menu );
        byte[] payload = data.toBytes();

        // The MAC as LicenseManager.decryptInit computes it
        byte[] mac = new byte[8];
        TripleDesCipher macCipher = new TripleDesCipher( true, xorBytes( key, 77 ) );
        macCipher.keyOne.crypt( payload, 0, payload.length, mac, 0 );
        macCipher.keyTwo.cryptBlock( mac, 0, mac, 0 );
        macCipher.keyThree.cryptBlock( mac, 0, mac, 0 );

        byte[] result = new byte[33 + 4 + payload.length];
        result[0] = 1;
        System.arraycopy( key, 0, result, 1, 24 );
        for ( int i = 0; i < 8; i++ )
            result[25 + i] = (byte)( sn[i] ^ key[16 + i] );
        System.arraycopy( mac, 0, result, 33, 4 );
        System.arraycopy( payload, 0, result, 37, payload.length );

        // RC4 as in decryptInit: the same keystream encrypts
        Rc4Cipher rc4 = new Rc4Cipher( xorBytes( key, 101 ) );
        int j = rc4.offset, k = rc4.index;
        for ( int l = 33; l < result.length; l++ )
        {
            if ( ++k >= 256 )
                k = 0;
            j = ( j + rc4.sbox[k] ) & 0xff;
            byte temp = rc4.sbox[k];
            rc4.sbox[k] = rc4.sbox[j];
            rc4.sbox[j] = temp;
            result[l] ^= rc4.sbox[( rc4.sbox[k] + rc4.sbox[j] ) & 0xff];
        }
        return result;
    }

    private static byte[] hex( Hashtable settings, String name, int length )
    {
        byte[] data = StringUtil.hexToBytes( (String)settings.get( name ) );
        if ( data == null || data.length != length )
            throw new IllegalArgumentException( name + " must be " + length * 2 + " hex digits" );
        return data;
    }

    private static byte[] xorBytes( byte[] bytes, int value )
    {
        byte[] result = new byte[bytes.length];
        for ( int i = 0; i < bytes.length; i++ )
            result[i] = (byte)( bytes[i] ^ value );
        return result;
    }
}
