/**
 * Growable byte buffer. Only the first length bytes of buffer are valid, and toByteArray returns a
 * copy trimmed to that count.
 */
class ByteBuilder
{
    public byte[] buffer;
    public int    length;

    public ByteBuilder()
    {
        this( 50 );
    }

    public ByteBuilder( int capacity )
    {
        buffer = new byte[capacity];
        length = 0;
    }

    /**
     * Zeroes the used bytes before resetting length, so earlier content does not stay in the
     * array.
     */
    public final void clear()
    {
        if ( length > 0 )
            for ( int i = 0; i < length; i++ )
                buffer[i] = 0;

        length = 0;
    }

    public final synchronized ByteBuilder append( byte[] data, int offset, int length )
    {
        int minlen = this.length + length;
        if ( minlen > buffer.length )
        {
            int newlen;
            // The new capacity is (old + 1) * 2, because + binds tighter than <<. For example, 50
            // becomes 102. An overflowed negative size is clamped to Integer.MAX_VALUE, and if
            // doubling still falls short, the exact required size is used.
            if ( ( newlen = buffer.length + 1 << 1 ) < 0 )
                newlen = Integer.MAX_VALUE;
            else if ( minlen > newlen )
                newlen = minlen;

            byte[] newdata = new byte[newlen];
            System.arraycopy( buffer, 0, newdata, 0, this.length );
            buffer = newdata;
        }

        System.arraycopy( data, 0, buffer, this.length, length );
        this.length = minlen;

        return this;
    }

    public final ByteBuilder appendAll( byte[] data )
    {
        return append( data, 0, data.length );
    }

    public final ByteBuilder appendByte( byte value )
    {
        byte[] data = new byte[1];
        data[0] = value;

        return append( data, 0, 1 );
    }

    public final byte[] toByteArray()
    {
        byte[] data = new byte[length];
        System.arraycopy( buffer, 0, data, 0, length );

        return data;
    }
}
