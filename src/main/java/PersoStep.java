import java.security.SecureRandom;
import java.util.Random;

final class PersoStep extends SubmitStep {
    private String ticketKey = "TICKET";
    private String pinKey = "PIN";

    public final byte[] buildRequest() throws SessionError {

        String ticketCode = context.getString(this.ticketKey);
        String pinCode = (String) context.getString(this.pinKey);
        if (ticketCode == null || pinCode == null) {
            throw new SessionError("Null ticket");
        }

        try {

            String pin = (String)pinCode;
            String ticket = ticketCode;
            if (ticket == null || pin == null || ticket.length() <= 0 || pin.length() <= 0) {
                throw new SessionError("SR1 bad input");
            }
            
            boolean keyReady;
            if (Sha1.tableA != null) {
                keyReady = true;
            } else {
                String keyData;
                Sha1 dummy = new Sha1();
                if ((keyData = StringUtil.readResource(dummy, "/public.key")) == null) {
                    keyReady = false;
                } else {
                    int commaPos;
                    if ((commaPos = keyData.indexOf(',')) < 0) {
                        keyReady = false;
                    } else {
                        Sha1.tableA = StringUtil.hexToBytes(keyData.substring(commaPos + 1));
                        Sha1.tableB = StringUtil.hexToBytes(keyData.substring(0, commaPos));
                        if (Sha1.tableA.length >= 16 && Sha1.tableB.length > 0) {
                            keyReady = true;
                        } else {
                            Sha1.tableA = null;
                            keyReady = false;
                        }
                    }
                }
            }
            if (!keyReady) {
                throw new SessionError("Bad public key");
            }

            byte[] sha1;
            byte[] ticketBytes = StringUtil.toUtf8(ticket);
            byte[] pinBytes = StringUtil.toUtf8(pin);
            sha1 = new byte[16 + ticketBytes.length + pinBytes.length];
            long time;
            int pos = 0;
            int i;
            for (time = System.currentTimeMillis(), i = 0; i < 8; i++) {
                sha1[i] = (byte)time;
                time >>>= 8;
            }
            Random random = new SecureRandom();
            int fakepos = 0;
            for (long r = System.currentTimeMillis() % 138; fakepos < r; fakepos++) {
                random.nextInt();
            }
            long randompos = random.nextLong();
            while (i < 16) {
                sha1[i] = (byte)randompos;
                randompos >>>= 8;
                i++;
            }
            System.arraycopy(ticketBytes, 0, sha1, i, ticketBytes.length);
            System.arraycopy(pinBytes, 0, sha1, i + ticketBytes.length, pinBytes.length);
            Sha1.sha1Digest(sha1, 0, sha1.length, sha1, 0);
            Sha1.tableC = new byte[16];
            System.arraycopy(sha1, 0, Sha1.tableC, 0, 16);
            StringUtil.clearBytes(sha1);
            ByteBuilder destination = new ByteBuilder(Sha1.tableA.length);
            destination.appendByte((byte)0);
            destination.appendByte((byte)2);
            int paddingSize = Sha1.tableA.length - 3 - 16 - 2 - ticketBytes.length - pinBytes.length;
            for (pos = 0; pos < paddingSize; pos++) {
                byte paddingByte;
                if ((paddingByte = (byte)(random.nextInt() % 256)) == 0) {
                    paddingByte = -127;
                }
                destination.appendByte(paddingByte);
            }
            destination.appendByte((byte)0);
            destination.appendByte((byte)ticketBytes.length);
            destination.appendAll(ticketBytes);
            StringUtil.clearBytes(ticketBytes);
            destination.appendByte((byte)pinBytes.length);
            destination.appendAll(pinBytes);
            StringUtil.clearBytes(pinBytes);
            destination.append(Sha1.tableC, 0, 16);
            if (destination.length != Sha1.tableA.length) {
                throw new SessionError("Bad data length");
            }
            byte[] test = destination.toByteArray();
            byte[] result = RsaCipher.encrypt(Sha1.tableA, Sha1.tableB, test);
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
        if (Sha1.tableC != null) {
            if (data != null && len >= 56 && (len % 8) == 0) {
                cipher = new DesEngine(false, Sha1.tableC);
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
            StringUtil.clearBytes(Sha1.tableC);
            Sha1.tableC = null;
            keys = new KeyBundle();
            keys.salt = StringUtil.copyRange(responseData, 0, 24);
            keys.encKey = StringUtil.copyRange(responseData, 24, 16);
            keys.macKey = StringUtil.copyRange(responseData, 40, 8);
            byte labelLen;
            if ((labelLen = responseData[48]) + 49 > len || labelLen < 0) {
                throw new SessionError("SR1 data error");
            }
            keys.label = StringUtil.fromUtf8(responseData, 49, labelLen);
            StringUtil.clearBytes(responseData);
        }

        if (keys != null) {
            LicenseManager license = this.context.licenseManager;
            if (license.snSuffix != null) {
                license.serialNumber = keys.macKey;
                keys.macKey = null;

                LicenseManager.writeRecord(
                        new StringBuffer().append("OWMB_").append(StringUtil.toHex(license.snSuffix))
                                .toString(),
                        license.serialNumber);
            }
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

        return this.getExitTarget();
    }

    final boolean setAttribute(String key, String value) {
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
