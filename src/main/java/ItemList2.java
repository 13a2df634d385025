/*
 * List of objects that converts to and from a run of length-prefixed records. Each record is a
 * CompactInt length followed by a payload that LtvStream reads or writes. encode wraps the whole
 * list as one buffer tagged 2.
 */
import java.util.Vector;

final class ItemList2 implements Encodable
{
    Vector items;

    public ItemList2( byte[] data, int offset, int length )
    {
        items = decodeItems( data, offset, length );
    }

    public ItemList2( byte[] data )
    {
        this( data, 0, data.length );
    }

    public ItemList2( int capacity )
    {
        items = new Vector( capacity );
    }

    public ItemList2()
    {
        items = new Vector();
    }

    private static Vector decodeItems( byte[] data, int offset, int length )
    {
        Vector itemVector = new Vector();

        try
        {
            CompactInt compactInt = new CompactInt();

            // Each pass decodes the record length, steps over the CompactInt's own bytes to the
            // payload, then moves past the payload. For example, a length of 5 with a one-byte
            // prefix at offset 0 spans bytes 1 to 5, and the next record starts at 6.
            for ( int end = offset + length, itemLength, itemOffset;
                offset < end;
                offset = itemOffset + itemLength )
            {
                itemLength = compactInt.decode( data, offset );
                itemOffset = offset + compactInt.length;

                itemVector.addElement(
                    LtvStream.readObject( data, itemOffset, itemLength ) );
            }
        }
        catch ( Exception ex )
        {
            // Any decoding failure drops every item and leaves items null, which get, size and
            // toString allow for.
            return null;
        }

        return itemVector;
    }

    /**
     * Returns null for an out-of-range index as well as for a null list.
     */
    public final Object get( int index )
    {
        try
        {
            return items != null ? items.elementAt( index ) : null;
        }
        catch ( ArrayIndexOutOfBoundsException ex )
        {
            return null;
        }
    }

    public final int size()
    {
        return items != null ? items.size() : 0;
    }

    public final String getString( int index )
    {
        return items != null ? (String)items.elementAt( index ) : null;
    }

    public final ItemList2 add( Object object )
    {
        items.addElement( object );
        return this;
    }

    /**
     * Returns null if any element fails to encode.
     */
    public static ByteBuilder encodeItems( Vector vector )
    {
        LtvStream stream = new LtvStream( (byte)0 );

        try
        {
            int size = vector.size();

            for ( int index = 0; index < size; index++ )
                stream.writeObject( vector.elementAt( index ) );
        }
        catch ( Exception ex )
        {
            return null;
        }

        return stream;
    }

    public final void encode( LtvStream stream )
    {
        stream.writeBuffer( 2, encodeItems( items ) );
    }

    public final String toString()
    {
        StringBuffer stringBuffer = new StringBuffer( 100 );
        stringBuffer.append( "[ " );

        if ( items != null )
        {
            int size = items.size();

            for ( int i = 0; i < size; i++ )
            {
                Object item;
                if ( ( item = items.elementAt( i ) ) != null )
                    stringBuffer.append( item );

                stringBuffer.append( "; " );
            }
        }

        stringBuffer.append( "]" );

        return stringBuffer.toString();
    }

}
