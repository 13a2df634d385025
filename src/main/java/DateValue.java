/**
 * A date or time as entered: the input mode and its digits (yyyy, yyyyMM, yyyyMMdd, HHmmss or
 * yyyyMMddHHmmss), written as LTV type 9.
 */
final class DateValue implements Encodable
{
    private int mode;
    String text;

    DateValue( int mode, String text )
    {
        this.mode = mode;
        this.text = text;
    }

    DateValue( byte[] data, int offset, int length )
    {
        // The first byte is the mode less 100 and the rest are UTF-8 digits, so a first byte of 2
        // gives mode 102.
        this( data[offset] + 100, StringUtil.fromUtf8( data, offset + 1, length - 1 ) );
    }

    // The digit count that the mode stores
    final boolean isValid()
    {
        int[] lengths = { 4, 6, 8, 6, 14 };
        // Modes 100 to 104 pick the digit count, so 102 needs 8 digits. A mode outside that range
        // throws here.
        return StringUtil.isDigits( text ) && text.length() == lengths[mode - 100];
    }

    public final void encode( LtvStream stream )
    {
        ByteBuilder payload = new ByteBuilder();
        // Stored as mode less 100, the reverse of the byte constructor.
        payload.appendByte( (byte)( mode - 100 ) );
        payload.appendAll( StringUtil.toUtf8( text ) );
        stream.writeBuffer( 9, payload );
    }

    public final String toString()
    {
        return text;
    }
}
