/**
 * Implemented by objects that write themselves into an LtvStream.
 */
interface Encodable
{
    void encode( LtvStream stream );
}
