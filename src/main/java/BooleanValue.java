/**
 * TRUE or FALSE, written as LTV type 6 or 5.
 */
final class BooleanValue implements Encodable
{
    /**
     * The constructor is private, so these are the only instances and can be compared with ==.
     */
    static final BooleanValue TRUE = new BooleanValue( true );
    static final BooleanValue FALSE = new BooleanValue( false );

    private boolean value;

    private BooleanValue( boolean value )
    {
        this.value = value;
    }

    static BooleanValue parse( String text )
    {
        return StringUtil.parseBoolean( text ) ? TRUE : FALSE;
    }

    public final void encode( LtvStream stream )
    {
        // A length of 1, then the type byte; the type alone carries the value, so nothing follows
        // it.
        stream.appendByte( (byte)1 );
        stream.appendByte( (byte)( value ? 6 : 5 ) );
    }

    public final String toString()
    {
        return value ? "true" : "false";
    }
}
