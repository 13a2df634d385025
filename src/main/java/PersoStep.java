import java.security.SecureRandom;
import java.util.Random;

final class PersoStep extends SubmitStep {
    private String ticketKey = "TICKET";
    private String pinKey = "PIN";

    public final byte[] buildRequest() throws SessionError {

        String ticket = context.getString(this.ticketKey);
        String pin = context.getString(this.pinKey);
        if (ticket == null || pin == null) {
            throw new SessionError("Null ticket");
        }

        try {

            if (ticket == null || pin == null || ticket.length() <= 0 || pin.length() <= 0) {
                throw new SessionError("SR1 bad input");
            }
            
            boolean keyReady;
            // The public key is loaded once and kept in static fields of Sha1 for later calls.
            if (Sha1.rsaModulus != null) {
                keyReady = true;
            } else {
                String keyData;
                if ((keyData = StringUtil.readResource(new Sha1(), "/public.key")) == null) {
                    keyReady = false;
                } else {
                    int commaPos;
                    if ((commaPos = keyData.indexOf(',')) < 0) {
                        keyReady = false;
                    } else {
                        // The key resource holds the hex exponent, a comma, then the hex modulus.
                        Sha1.rsaModulus = StringUtil.hexToBytes(keyData.substring(commaPos + 1));
                        Sha1.rsaExponent = StringUtil.hexToBytes(keyData.substring(0, commaPos));
                        // A modulus under 16 bytes or an empty exponent is rejected. The modulus
                        // is cleared so the next call tries loading again.
                        if (Sha1.rsaModulus.length >= 16 && Sha1.rsaExponent.length > 0) {
                            keyReady = true;
                        } else {
                            Sha1.rsaModulus = null;
                            keyReady = false;
                        }
                    }
                }
            }
            if (!keyReady) {
                throw new SessionError("Bad public key");
            }

            byte[] keySeed;
            byte[] ticketBytes = StringUtil.toUtf8(ticket);
            byte[] pinBytes = StringUtil.toUtf8(pin);
            // Seed layout: 8 bytes of current time, least significant first, then 8 random bytes,
            // the ticket and the PIN.
            keySeed = new byte[16 + ticketBytes.length + pinBytes.length];
            long time;
            int pos = 0;
            int i;
            for (time = System.currentTimeMillis(), i = 0; i < 8; i++) {
                keySeed[i] = (byte)time;
                time >>>= 8;
            }
            Random random = new SecureRandom();
            int skipped = 0;
            // Discards between 0 and 137 random values, depending on the clock.
            for (long r = System.currentTimeMillis() % 138; skipped < r; skipped++) {
                random.nextInt();
            }
            long randomBits = random.nextLong();
            while (i < 16) {
                keySeed[i] = (byte)randomBits;
                randomBits >>>= 8;
                i++;
            }
            System.arraycopy(ticketBytes, 0, keySeed, i, ticketBytes.length);
            System.arraycopy(pinBytes, 0, keySeed, i + ticketBytes.length, pinBytes.length);
            // The first 16 bytes after hashing become the session key, and the seed is then wiped.
            Sha1.sha1Digest(keySeed, 0, keySeed.length, keySeed, 0);
            Sha1.sessionKey = new byte[16];
            System.arraycopy(keySeed, 0, Sha1.sessionKey, 0, 16);
            StringUtil.clearBytes(keySeed);
            ByteBuilder destination = new ByteBuilder(Sha1.rsaModulus.length);
            destination.appendByte((byte)0);
            destination.appendByte((byte)2);
            // Block layout: 00 02, non-zero padding, 00, ticket length, ticket, PIN length, PIN,
            // 16-byte session key. With a 128-byte modulus, a 6-byte ticket and a 4-byte PIN,
            // padding is 128 - 21 - 10 = 97 bytes.
            int paddingSize = Sha1.rsaModulus.length - 3 - 16 - 2 - ticketBytes.length - pinBytes.length;
            for (pos = 0; pos < paddingSize; pos++) {
                byte paddingByte;
                // A zero byte would end the padding early, so it is replaced with 0x81.
                if ((paddingByte = (byte)(random.nextInt() % 256)) == 0) {
                    paddingByte = -127;
                }
                destination.appendByte(paddingByte);
            }
            destination.appendByte((byte)0);
            // Each length takes a single byte.
            destination.appendByte((byte)ticketBytes.length);
            destination.appendAll(ticketBytes);
            StringUtil.clearBytes(ticketBytes);
            destination.appendByte((byte)pinBytes.length);
            destination.appendAll(pinBytes);
            StringUtil.clearBytes(pinBytes);
            destination.append(Sha1.sessionKey, 0, 16);
            // Catches a ticket and PIN too long for the modulus. In that case the padding size is
            // negative and no padding is written.
            if (destination.length != Sha1.rsaModulus.length) {
                throw new SessionError("Bad data length");
            }
            byte[] result = RsaCipher.encrypt(Sha1.rsaModulus, Sha1.rsaExponent, destination.toByteArray());
            destination.clear();
            return result;

        } catch (Exception ex) {
            throw new SessionError(ex, "Cant't get perso1 request");
        }
    }

    public final String getCode() {
        return null;
    }

    public final String getSmsText() {
        return null;
    }

    final String handleReply(byte[] data, int pos, int len) throws SessionError {
        byte[] responseData = null;
        DesEngine cipher = null;
        KeyBundle keys = null;
        if (Sha1.sessionKey != null) {
            // The reply must be whole 8-byte DES blocks and at least 56 bytes, enough for 48 key
            // bytes plus the label length byte.
            if (data != null && len >= 56 && (len % 8) == 0) {
                cipher = new DesEngine(false, Sha1.sessionKey);
                responseData = new byte[len];
                if (cipher.doFinal(data, pos, len, responseData, 0) != len) {
                    responseData = null;
                }
            } else {
                responseData = null;
            }
        }

        if (responseData != null) {
            cipher.destroy();
            // The session key serves one reply only; later replies produce no keys.
            StringUtil.clearBytes(Sha1.sessionKey);
            Sha1.sessionKey = null;
            keys = new KeyBundle();
            // Reply layout: 24 bytes salt, 16 bytes encryption key, 8 bytes MAC key, a label
            // length byte at offset 48, then the label.
            keys.salt = StringUtil.copyRange(responseData, 0, 24);
            keys.encKey = StringUtil.copyRange(responseData, 24, 16);
            keys.macKey = StringUtil.copyRange(responseData, 40, 8);
            byte labelLen;
            // The label must end within the decrypted length.
            if ((labelLen = responseData[48]) + 49 > len || labelLen < 0) {
                throw new SessionError("SR1 data error");
            }
            keys.label = StringUtil.fromUtf8(responseData, 49, labelLen);
            StringUtil.clearBytes(responseData);
        }

        if (keys != null) {
            LicenseManager license = this.context.licenseManager;
            // Only the MAC key is kept, as the serial number, and only when snSuffix is set. It is
            // stored under OWMB_ plus the hex suffix.
            if (license.snSuffix != null) {
                license.serialNumber = keys.macKey;
                keys.macKey = null;

                LicenseManager.writeRecord(
                        new StringBuffer().append("OWMB_").append(StringUtil.toHex(license.snSuffix))
                                .toString(),
                        license.serialNumber);
            }
            // All other key material is wiped before leaving.
            if (keys.macKey != null) {
                StringUtil.clearBytes(keys.macKey);
                keys.macKey = null;
            }
            if (keys.encKey != null) {
                StringUtil.clearBytes(keys.encKey);
                keys.encKey = null;
            }
            if (keys.salt != null) {
                StringUtil.clearBytes(keys.salt);
                keys.salt = null;
            }
            if (keys.label != null) {
                keys.label = null;
            }
        }

        // Returns the exit target whether or not keys were recovered.
        return this.getExitTarget();
    }

    final boolean setAttribute(String key, String value) {
        // Key names are case-insensitive, and the context variable names they set are upper-cased.
        String keyName = key.toUpperCase();
        if (keyName.equals("TICKET")) {
            this.ticketKey = value.toUpperCase();
        } else if (keyName.equals("PIN")) {
            this.pinKey = value.toUpperCase();
        } else {
            return super.setAttribute(key, value);
        }
        return true;
    }
}
