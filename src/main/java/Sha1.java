import java.security.MessageDigest;

/**
 * SHA-1 digests, handed on to the platform, and the key material of the personalisation request:
 * rsaModulus is the bank's RSA modulus, rsaExponent its exponent, sessionKey the 16-byte session key.
 */
final class Sha1
{
    static byte[] rsaModulus;
    static byte[] rsaExponent;
    static byte[] sessionKey;

    /**
     * Writes the 20-byte digest of len bytes of in at out[outOff]; in and out may be the same.
     */
    static void sha1Digest( byte[] in, int off, int len, byte[] out, int outOff )
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance( "SHA-1" );
            md.update( in, off, len );
            System.arraycopy( md.digest(), 0, out, outOff, 20 );
        }
        catch ( Exception ex )
        {
            throw new SessionError( ex, -7 );
        }
    }
}
