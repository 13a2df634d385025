import java.math.BigInteger;

/**
 * Raw RSA with a public key, handed on to the platform's BigInteger.
 */
final class RsaCipher
{
    /**
     * Returns data^exponent mod modulus as unsigned big-endian bytes, left-padded with zeros to
     * the modulus length.
     */
    static byte[] encrypt( byte[] modulus, byte[] exponent, byte[] data )
    {
        // Sign 1 reads every input as unsigned, so a leading byte of 0x80 or more is not negative.
        BigInteger m = new BigInteger( 1, modulus );
        byte[] value = new BigInteger( 1, data ).modPow( new BigInteger( 1, exponent ), m )
            .toByteArray();
        byte[] result = new byte[modulus.length];
        // toByteArray may add a leading sign byte or come out shorter than the modulus. The low
        // bytes are copied right-aligned, so a 129-byte value for a 128-byte modulus loses its
        // first byte.
        int n = value.length > result.length ? result.length : value.length;
        System.arraycopy( value, value.length - n, result, result.length - n, n );
        return result;
    }
}
