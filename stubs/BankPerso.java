import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in bank's personalisation (PersoStep). The request is raw RSA under the shipped
 * public.key: 00 02 [non-zero padding] 00 [length][ticket][length][PIN][16-byte key]. The bank
 * decrypts it with bank-private.key ("dHex,modulusHex"), looks the ticket up in its data
 * (ticket.T=serial number,label) and answers [24 salt][16 key][8 serial number][1 label length]
 * [label], zero-padded to a multiple of 8 and at least 56 bytes, 2-key 3DES-EDE ECB under the
 * request's key. An unknown ticket gets an empty reply, which the bank sends as an HTTP error.
 */
final class BankPerso
{
    static byte[] reply( byte[] body, Hashtable settings, File dir ) throws Exception
    {
        String[] rsa = new String( Files.readAllBytes( new File( dir, "bank-private.key" ).toPath() ), "UTF-8" )
            .trim().split( "," );
        BigInteger modulus = new BigInteger( rsa[1], 16 );
        byte[] block = fixed( new BigInteger( 1, body ).modPow( new BigInteger( rsa[0], 16 ), modulus ),
            ( modulus.bitLength() + 7 ) / 8 );
        int p = 2;
        while ( block[p] != 0 )
            p++;
        p++;
        String ticket = new String( block, p + 1, block[p], "UTF-8" );
        p += 1 + block[p];
        p += 1 + block[p];
        byte[] key = new byte[24];
        System.arraycopy( block, p, key, 0, 16 );
        System.arraycopy( block, p, key, 16, 8 );

        String card = (String)settings.get( "ticket." + ticket );
        if ( card == null )
            return new byte[0];
        String[] parts = card.split( "," );
        byte[] label = parts[1].trim().getBytes( "UTF-8" );
        byte[] reply = new byte[Math.max( 56, ( 49 + label.length + 7 ) / 8 * 8 )];
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[40];
        random.nextBytes( salt );
        System.arraycopy( salt, 0, reply, 0, 40 );
        System.arraycopy( StringUtil.hexToBytes( parts[0].trim() ), 0, reply, 40, 8 );
        reply[48] = (byte)label.length;
        System.arraycopy( label, 0, reply, 49, label.length );

        Cipher des = Cipher.getInstance( "DESede/ECB/NoPadding" );
        des.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "DESede" ) );
        return des.doFinal( reply );
    }

    // Unsigned big-endian, left-padded with zeros to n bytes
    private static byte[] fixed( BigInteger value, int n )
    {
        byte[] bytes = value.toByteArray(), result = new byte[n];
        int count = Math.min( bytes.length, n );
        System.arraycopy( bytes, bytes.length - count, result, n - count, count );
        return result;
    }
}
