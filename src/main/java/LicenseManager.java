/*
 * Loads the midlet's keys, server URL and menu at startup and keeps them in RMS record stores. The
 * stores also hold the ATC and MSC counters and saved field values. The constructor reads
 * /init.dat and tries the saved license first; only when that fails does it decrypt and verify the
 * rest of the file. Stores named by the prefix plus "K", "F" or "M" hold the license with its
 * counters, the field values and a replacement menu. Every store here keeps its data in record 1.
 */
import javax.microedition.rms.RecordStore;

public final class LicenseManager
{
    /**
     * The full 8-byte serial. For type 1 it comes from init.dat; for type 0 it comes from the
     * store named by the bare prefix. It stays null while unknown.
     */
    byte[]   serialNumber;
    /**
     * A saved license is accepted only with a 16-byte emkKey and a 24-byte abcKey. saveLicense
     * writes both keys back to the K record.
     */
    byte[]   emkKey;
    byte[]   abcKey;
    public String url;
    /**
     * "OWMB_" followed by the hex of snSuffix. Every store name used here is this prefix plus a
     * one-letter suffix, or the prefix alone.
     */
    String        storePrefix;
    /**
     * Field values from the F record, or an empty map when none is stored. getValue reads from it.
     */
    TlvMap  store;
    private TlvMap  sessionStore;
    byte[]   snSuffix;

    private static byte[] xorBytes( byte[] bytes, byte var )
    {
        byte[] result = new byte[bytes.length];
        for ( int i = 0; i < bytes.length; i++ )
            result[i] = (byte)( bytes[i] ^ var );
        return result;
    }

    /**
     * Decrypts init.dat from dataOffset with an RC4 keystream keyed by key XORed with one fixed
     * byte. It then checks the first 4 plaintext bytes against a MAC of the rest, made with a 3DES
     * key built from key and a different fixed byte. Returns the plaintext after those 4 bytes, or
     * null when the check fails.
     */
    private static byte[] decryptInit( byte[] key, byte[] data, int dataOffset )
    {
        Rc4Cipher rc4cipher = new Rc4Cipher( xorBytes( key, (byte)101 ) );
        byte[]   cipher = data;
        int             offset = dataOffset;
        int             length = data.length - offset;
        int             j = rc4cipher.offset;
        int             k = rc4cipher.index;
        byte[]   dataBuf = new byte[length];
        System.arraycopy( cipher, offset, dataBuf, 0, length );
        {
            // RC4 output loop run on a copy of the ciphertext. Each step advances k, adds sbox[k]
            // into j, swaps the two entries and XORs in sbox[sbox[k]+sbox[j]]. Masking with 0xff
            // keeps both indexes in 0..255 even though sbox holds signed bytes.
            int counter = 0 + dataBuf.length;
            int l = 0;
            while ( l < counter )
            {
                if ( ++k >= 256 )
                    k = 0;

                j = ( j + rc4cipher.sbox[k] ) & 0xff;

                byte temp = rc4cipher.sbox[k];
                rc4cipher.sbox[k] = rc4cipher.sbox[j];
                rc4cipher.sbox[j] = temp;

                int index = ( rc4cipher.sbox[k] + rc4cipher.sbox[j] ) & 0xff;

                dataBuf[l] ^= rc4cipher.sbox[index];
                l++;
            }
        }
        rc4cipher.index = k;
        rc4cipher.offset = j;
        byte[] temp = dataBuf;

        int macLength = temp.length - 4;
        try
        {
            TripleDesCipher tripleDesCipher = new TripleDesCipher( true, xorBytes( key, (byte)77 ) );
            byte[] macBuffer = new byte[8];
            if ( tripleDesCipher.keyOne != null )
            {
                // keyOne's crypt runs over the payload into the 8-byte buffer, and that block then
                // passes through keyTwo and then keyThree.
                tripleDesCipher.keyOne.crypt( temp, 4, macLength, macBuffer, 0 );
                tripleDesCipher.keyTwo.cryptBlock( macBuffer, 0, macBuffer, 0 );
                tripleDesCipher.keyThree.cryptBlock( macBuffer, 0, macBuffer, 0 );
            }

            // Only the first 4 of the 8 MAC bytes are compared with the stored MAC.
            if ( !StringUtil.regionMatches( macBuffer, 0, temp, 0, 4 ) )
            {
                new StringBuffer().append( "Calc MAC: " ).append( StringUtil.toHex( macBuffer ) );
                new StringBuffer().append( "Init MAC: " ).append( StringUtil.toHex( temp, 0, 4 ) );

                throw new SessionError( "Corrupted init.dat" );
            }
        }
        catch ( Exception ex )
        {
            return null;
        }
        // For example, 100 decrypted bytes give a 96-byte payload, which callers parse as a
        // TlvMap.
        byte[] sessionKey = new byte[macLength];
        System.arraycopy( temp, 4, sessionKey, 0, macLength );
        return sessionKey;
    }


    /**
     * Throws SessionError for an unknown init type or for init data that fails to decrypt when it
     * is needed. On return, store is non-null and the engine has been given a menu.
     */
    public LicenseManager( MidletEngine engine ) throws SessionError
    {
        store = null;
        int dataOffset;

        // init.dat layout: byte 0 is the type and bytes 1-24 the key. Next come the masked serial
        // bytes (4 for type 0, 8 for type 1), then the encrypted data at dataOffset.
        byte[] initData = StringUtil.loadResource( this, "/init.dat" );
        byte[] xorKey = new byte[24];
        System.arraycopy( initData, 1, xorKey, 0, 24 );

        abcKey = xorKey;
        StepFlow       menuFlow = null;

        if ( initData[0] == 0 )
        {
            snSuffix = new byte[4];
            // Type 0 carries only a 4-byte serial fragment, unmasked with key bytes 16-19. The
            // full serial must come from a saved record, and data starts at 25 + 4.
            for ( int i = 0; i < 4; i++ )
                snSuffix[i] = (byte)( initData[i + 25] ^ xorKey[i + 16] );

            dataOffset = 29;
        }
        else if ( initData[0] == 1 )
        {
            serialNumber = new byte[8];
            snSuffix = new byte[4];
            // Type 1 carries the whole 8-byte serial, unmasked with key bytes 16-23, and its first
            // 4 bytes form snSuffix. Data starts at 25 + 8.
            for ( int i = 0; i < 8; i++ )
                serialNumber[i] = (byte)( initData[i + 25] ^ xorKey[i + 16] );

            dataOffset = 33;

            System.arraycopy( serialNumber, 0, snSuffix, 0, 4 );
        }
        else
            throw new SessionError( "Invalid midlet init type" );

        storePrefix =
            new StringBuffer().append( "OWMB_" ).append( StringUtil.toHex( snSuffix ) ).toString();

        boolean ready = loadLicense();

        if ( !ready )
        {
            if ( ( initData = decryptInit( xorKey, initData, dataOffset ) ) == null )
                throw new SessionError( "Invalid init data" );
            else
            {
                TlvMap tlvData = new TlvMap( initData );

                abcKey = tlvData.getBytes( "ABC" );
                emkKey = tlvData.getBytes( "EMK" );
                url = tlvData.getString( "URL" );

                menuFlow = new StepFlow( engine, (TlvMap)tlvData.getObject( "Menu" ) );

                // Saving needs a serial. For type 0, one exists only if loadLicense found a
                // matching serial record.
                if ( serialNumber != null && emkKey != null &&
                    abcKey != null )
                    saveLicense();
            }
        }

        if ( sessionStore == null )
            sessionStore = new TlvMap();

        Object object1;
        // An F record replaces the field store. An M record, read only when the serial is known,
        // replaces the menu taken from init.dat.
        if ( ( object1 =
            readRecord(
                new StringBuffer().append( storePrefix ).append( "F" )
                    .toString() ) ) != null )
            store = new TlvMap( (byte[])object1 );

        if ( serialNumber != null && ( object1 =
            readRecord(
                new StringBuffer().append( storePrefix ).append( "M" )
                    .toString() ) ) != null )
            menuFlow = new StepFlow( engine, (byte[])object1 );

        if ( store == null )
            store = new TlvMap();

        // Reached only after a saved license loaded, because the other path always builds a menu.
        // initData is still the raw file here, so it is decrypted now just to get the menu.
        if ( menuFlow == null )
        {
            if ( ( initData = decryptInit( xorKey, initData, dataOffset ) ) == null )
                throw new SessionError( "Invalid init data" );

            TlvMap sessionMap = new TlvMap( initData );

            menuFlow = new StepFlow( engine, (TlvMap)sessionMap.getObject( "Menu" ) );
        }

        engine.setScreenRegistry( menuFlow );
    }

    /**
     * Stores both counters, rewrites the whole K record and returns the write result. A null msc
     * becomes 4 zero bytes.
     */
    final boolean storeCounters( byte[] atc, byte[] msc )
    {
        if ( msc == null )
            msc = new byte[4];

        sessionStore.putBytes( "ATC", atc );
        sessionStore.putBytes(
            "MSC", msc );
        return writeStoreRecord( "K", sessionStore.toBytes() );
    }

    /**
     * A missing ATC is created as 2 zero bytes and saved, which also resets MSC to zero through
     * storeCounters.
     */
    final byte[] getAtc()
    {
        byte[] value;
        if ( ( value = sessionStore.getBytes( "ATC" ) ) != null )
            return value;
        else
        {
            byte[] newAtc = new byte[2];
            storeCounters( newAtc, null );
            return newAtc;
        }
    }

    /**
     * Changes only MSC, keeps the current ATC, and rewrites K.
     */
    final boolean storeMsc( byte[] msc )
    {
        sessionStore.putBytes(
            "MSC", msc );
        return writeStoreRecord( "K", sessionStore.toBytes() );
    }

    final byte[] getMsc()
    {
        byte[] value;
        if ( ( value = sessionStore.getBytes( "MSC" ) ) != null )
            return value;
        else
        {
            byte[] newMsc = new byte[4];
            storeMsc( newMsc );
            return newMsc;
        }
    }

    /**
     * True only when a K record parses with a 24-byte ABC and a 16-byte EMK. On success, those
     * keys, the URL and the whole map become current.
     */
    private boolean loadLicense()
    {
        // For type 0 the serial is read from the store named by the bare prefix. It is dropped
        // unless its first 4 bytes equal snSuffix.
        if ( serialNumber == null )
        {
            if ( ( serialNumber =
                readRecord( storePrefix ) ) == null )
                return false;

            if ( !StringUtil.regionMatches(
                serialNumber, 0, snSuffix, 0, 4 ) )
            {
                serialNumber = null;
                return false;
            }
        }

        new StringBuffer().append( "SN: " ).append( StringUtil.toHex( serialNumber ) );

        byte[] sessionData;
        if ( ( sessionData =
            readRecord(
                new StringBuffer().append( storePrefix ).append( "K" )
                    .toString() ) ) == null ||
            sessionData.length <= 0 )
        {
            // When the current prefix has no usable K record, stores named after the full serial's
            // hex are moved across. Each of K, F and M is copied to the current prefix and its old
            // store deleted. This happens only when the old K record has more than one byte, and
            // failed deletes are ignored.
            String oldPrefix =
                new StringBuffer().append( "OWMB_" )
                    .append( StringUtil.toHex( serialNumber ) ).toString();

            if ( ( sessionData =
                readRecord(
                    new StringBuffer().append( oldPrefix ).append( "K" )
                        .toString() ) ) != null && sessionData.length > 1 )
            {
                byte[] recordData;
                if ( ( recordData =
                    readRecord(
                        new StringBuffer().append( oldPrefix ).append( "F" )
                            .toString() ) ) != null )
                {
                    writeRecord(
                        new StringBuffer().append( storePrefix )
                            .append( "F" ).toString(), recordData );
                    try
                    {
                        RecordStore.deleteRecordStore(
                            new StringBuffer().append( oldPrefix )
                                .append( "F" ).toString() );
                    }
                    catch ( Exception ex )
                    {
                    }
                }
                if ( ( recordData =
                    readRecord(
                        new StringBuffer().append( oldPrefix ).append( "M" )
                            .toString() ) ) != null )
                {
                    writeRecord(
                        new StringBuffer().append( storePrefix )
                            .append( "M" ).toString(), recordData );
                    try
                    {
                        RecordStore.deleteRecordStore(
                            new StringBuffer().append( oldPrefix )
                                .append( "M" ).toString() );
                    }
                    catch ( Exception ex )
                    {
                    }
                }
                writeRecord(
                    new StringBuffer().append( storePrefix ).append( "K" )
                        .toString(), sessionData );
                try
                {
                    RecordStore.deleteRecordStore(
                        new StringBuffer().append( oldPrefix ).append( "K" )
                            .toString() );
                }
                catch ( Exception ex1 )
                {
                }
                System.gc();
            }
        }
        if ( sessionData == null )
            return false;
        else
        {
            // Any parse exception or wrong key length returns false. sessionStore is replaced only
            // after both keys pass.
            try
            {
                TlvMap sessionMap = new TlvMap( sessionData );
                byte[] tempAbc = sessionMap.getBytes( "ABC" );
                if ( tempAbc == null || tempAbc.length != 24 )
                    return false;

                abcKey = tempAbc;

                byte[] tempEmk = sessionMap.getBytes( "EMK" );
                if ( tempEmk == null || tempEmk.length != 16 )
                    return false;

                emkKey = tempEmk;
                url = sessionMap.getString( "URL" );

                sessionStore = sessionMap;
                return true;
            }
            catch ( Exception ex2 )
            {
                return false;
            }
        }
    }

    /**
     * Writes the keys, the URL and fresh zeroed counters (2-byte ATC, 4-byte MSC) as the K record,
     * so every save resets both counters. sessionStore is replaced only when the write succeeds.
     */
    private boolean saveLicense()
    {
        TlvMap sessionMap = new TlvMap();

        sessionMap.putBytes( "ABC", abcKey );
        sessionMap.putBytes( "EMK", emkKey );

        sessionMap.put( "URL", url );

        sessionMap.putBytes( "ATC", new byte[2] );
        sessionMap.putBytes( "MSC", new byte[4] );

        if ( writeStoreRecord( "K", sessionMap.toBytes() ) )
        {
            sessionStore = sessionMap;
            return true;
        }
        else
            return false;
    }

    /**
     * Null arguments keep the current values. The save that follows also zeroes ATC and MSC.
     */
    public final boolean update( byte[] emkKey, byte[] abcKey, String url )
    {
        if ( url != null )
            this.url = url;
        if ( emkKey != null )
            this.emkKey = emkKey;
        if ( abcKey != null )
            this.abcKey = abcKey;

        return saveLicense();
    }

    final boolean writeStoreRecord( String suffix, byte[] data )
    {
        if ( storePrefix == null )
            return false;

        return writeRecord(
            new StringBuffer().append( storePrefix ).append( suffix )
                .toString(), data );
    }

    /**
     * Opens the store, creating it if absent, and returns record 1. Returns null for an empty
     * store or for any failure to open, read or close. A failed close discards data already read.
     */
    private static byte[] readRecord( String name )
    {
        byte[] data = null;
        RecordStore recordStore = null;

        try
        {
            if ( ( recordStore = RecordStore.openRecordStore( name, true ) ).getNumRecords() > 0 )
                data = recordStore.getRecord( 1 );
        }
        catch ( Exception ex )
        {
            return null;
        }
        finally
        {
            try
            {
                if ( recordStore != null )
                    recordStore.closeRecordStore();
            }
            catch ( Exception ex1 )
            {
                return null;
            }
        }
        return data;
    }

    /**
     * Overwrites record 1 when the store has records, otherwise adds one. Returns false for null
     * data or any exception, including one on close.
     */
    static boolean writeRecord( String name, byte[] data )
    {
        RecordStore recordStore = null;
        if ( data == null )
            return false;
        try
        {
            if ( ( recordStore = RecordStore.openRecordStore( name, true ) ).getNumRecords() > 0 )
                recordStore.setRecord( 1, data, 0, data.length );
            else
                recordStore.addRecord( data, 0, data.length );
        }
        catch ( Exception ex )
        {
            return false;
        }
        finally
        {
            try
            {
                if ( recordStore != null )
                    recordStore.closeRecordStore();
            }
            catch ( Exception ex1 )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A leading '$' is dropped, so "$NAME" and "NAME" read the same entry. An empty key throws
     * from charAt.
     */
    public final Object getValue( String key )
    {
        if ( key.charAt( 0 ) == '$' )
            return store.getObject( key.substring( 1 ) );
        return store.getObject( key );
    }

}
