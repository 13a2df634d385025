/**
 * Raw bytes, written as LTV type 1.
 */
final class DeviceId
{
    /**
     * Shares the caller's array when built from a whole array.
     */
    byte[] data;

    DeviceId( byte[] data )
    {
        this.data = data;
    }

    DeviceId( byte[] data, int offset, int length )
    {
        this( StringUtil.copyRange( data, offset, length ) );
    }

    public final String toString()
    {
        return StringUtil.toHex( data );
    }
}
