/**
 * Holds a tag byte and a copy of a byte slice, and writes them to an LtvStream as a length-and-tag
 * header followed by the bytes. A negative tag is stored negated and written negated again, and
 * the written length is the data plus one tag byte.
 */
final class BinaryElement implements Encodable
{
    public byte   type;
    public byte[] data;

    public BinaryElement( byte type, byte[] value, int offset, int length )
    {
        if ( type < 0 )
            this.type = (byte)-type;
        else
            this.type = type;

        if ( value != null )
        {
            data = new byte[length];
            System.arraycopy( value, offset, data, 0, length );
        }
    }

    public BinaryElement( byte[] value )
    {
        this( (byte)1, value, 0, value != null ? value.length : 0 );
    }

    public final String toString()
    {
        return StringUtil.toHex( data );
    }

    public final void encode( LtvStream stream )
    {
        stream.writeIntAndByte( data.length + 1, (byte)-type );
        stream.appendAll( data );
    }
}
