/**
 * The PIN session: holds the token key, which is the EMK decrypted under a key made from ABC and
 * the PIN, and computes one-time passwords with it.
 */
final class ScriptLoader
{
    private LicenseManager license;
    private byte[]         tokenKey;
    private byte[]         extraData;
    private int            digits = 8;
    private long           timeout;
    private long           started;

    /**
     * Opens a session with the stored EMK. A wrong PIN is not detected; it gives a wrong key.
     */
    public ScriptLoader( String pin, LicenseManager license ) throws SessionError
    {
        this.license = license;
        byte[] emk = license.emkKey;
        if ( emk == null || emk.length != 16 )
            SessionError.throwBadState();

        tokenKey = new byte[16];
        TripleDesCipher cipher = pinCipher( false, pin );
        cipher.crypt( emk, 0, tokenKey, 0, 16 );
        cipher.clear();
        started = System.currentTimeMillis();
    }

    /**
     * Stores key16 as the new token key, encrypted under ABC and the PIN, and opens a session
     * with it.
     */
    public ScriptLoader( LicenseManager license, String pin, byte[] key16 ) throws SessionError
    {
        this.license = license;
        if ( key16 == null || key16.length != 16 )
            SessionError.throwKeyLength();

        byte[] emk = new byte[16];
        TripleDesCipher cipher = pinCipher( true, pin );
        cipher.crypt( key16, 0, emk, 0, 16 );
        cipher.clear();
        if ( !license.update( emk, null, null ) )
            throw new SessionError( "Can't store EMK" );

        tokenKey = new byte[16];
        System.arraycopy( key16, 0, tokenKey, 0, 16 );
        started = System.currentTimeMillis();
    }

    // The 24-byte key is SHA-1 over ABC and the PIN, followed by digest bytes 0 to 3 again.
    private TripleDesCipher pinCipher( boolean encrypting, String pin ) throws SessionError
    {
        byte[] abc = license.abcKey;
        if ( abc == null || pin == null )
            SessionError.throwBadPin();

        byte[] pinBytes = StringUtil.toUtf8( pin );
        byte[] data = new byte[abc.length + pinBytes.length];
        System.arraycopy( abc, 0, data, 0, abc.length );
        System.arraycopy( pinBytes, 0, data, abc.length, pinBytes.length );
        byte[] key = new byte[24];
        Sha1.sha1Digest( data, 0, data.length, key, 0 );
        System.arraycopy( key, 0, key, 20, 4 );
        StringUtil.clearBytes( pinBytes );
        StringUtil.clearBytes( data );

        TripleDesCipher cipher = new TripleDesCipher( encrypting, key );
        StringUtil.clearBytes( key );
        return cipher;
    }

    public final void close()
    {
        if ( tokenKey != null )
        {
            StringUtil.clearBytes( tokenKey );
            tokenKey = null;
        }
    }

    /**
     * The session expires the given number of seconds from now; 0 or less means never.
     */
    public final void setTimeout( int seconds )
    {
        timeout = seconds * 1000L;
        started = System.currentTimeMillis();
    }

    public final void setMode( int digits )
    {
        if ( digits < 1 || digits > 18 )
            throw new SessionError( "Bad OTP length" );
        this.digits = digits;
    }

    public final void setData( byte[] data )
    {
        extraData = data;
    }

    /**
     * Raises the ATC and returns the retail MAC over ATC, code, amount, currency, td and the
     * setData bytes as a number of the set digit count.
     */
    public final String generateOtp( int code, long amount, int currency, byte[] td )
        throws SessionError
    {
        if ( tokenKey == null )
            SessionError.throwBadState();
        if ( timeout > 0 && System.currentTimeMillis() - started > timeout )
            SessionError.throwKeyExpired();

        byte[] atc = license.getAtc();
        int count = ( ( atc[0] & 0xff ) << 8 | ( atc[1] & 0xff ) ) + 1;
        if ( count > 0xffff )
            SessionError.throwKeyExpired();
        atc = new byte[2];
        putNumber( count, atc, 0, 2 );
        if ( !license.storeCounters( atc, license.getMsc() ) )
            throw new SessionError( "Can't store ATC" );

        byte[] head = new byte[16];
        System.arraycopy( atc, 0, head, 0, 2 );
        putNumber( code, head, 2, 4 );
        putNumber( amount, head, 6, 8 );
        putNumber( currency, head, 14, 2 );

        ByteBuilder buf = new ByteBuilder( 64 );
        buf.appendAll( head );
        if ( td != null )
            buf.appendAll( td );
        if ( extraData != null )
            buf.appendAll( extraData );

        byte[] mac = new byte[8];
        DesEngine engine = new DesEngine( true, tokenKey );
        engine.processBlock( buf.buffer, buf.length, mac );
        engine.destroy();
        buf.clear();

        long value = 0;
        for ( int i = 0; i < 8; i++ )
            value = ( value << 8 ) | ( mac[i] & 0xff );
        value &= Long.MAX_VALUE;
        long mod = 1;
        for ( int i = 0; i < digits; i++ )
            mod *= 10;

        StringBuffer otp = new StringBuffer().append( value % mod );
        while ( otp.length() < digits )
            otp.insert( 0, '0' );
        return otp.toString();
    }

    // Big-endian value into n bytes at off
    private static void putNumber( long value, byte[] data, int off, int n )
    {
        for ( int i = off + n - 1; i >= off; i-- )
        {
            data[i] = (byte)value;
            value >>= 8;
        }
    }
}
