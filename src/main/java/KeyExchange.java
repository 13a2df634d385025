import java.util.Random;
import java.util.Vector;

/**
 * A condition that reads "serial,key,pin" from its expanded argument,
 * stores the card serial number, derives the ABC key and opens a new
 * loader for the session key.
 */

final class KeyExchange extends Condition
{
   private String spec;

   final boolean acceptsArgument(String arg)
   {
      spec = arg;
      return true;
   }

   final boolean evaluate(MidletEngine context)
   {
      byte [] r1, r2_1, r2, abc;
      Vector fields;
      int keyType, i, j, pinLength, k1, k2;
      long guts, bits;
      String pin;
      Random random;
      LicenseManager license;
      long ts;
      boolean stored;

      // Taken before parsing; this time goes into the ABC key digest.
      ts = System.currentTimeMillis();
      // Anything other than exactly three comma-separated fields fails before any state is
      // changed.
      if ((fields = StringUtil.split(context.expand(spec), ',')).
         size() != 3)
         return false;

      pin = (String)fields.elementAt(2);
      pinLength = pin.length();
      // The PIN must be 4 to 8 characters.
      if (pinLength < 4 || pinLength > 8)
         return false;

      r1 = StringUtil.hexToBytes((String)fields.elementAt(0));
      if (r1.length != 4)
         return false;

      // determine the size of the temporary session key

      r2_1 = StringUtil.hexToBytes((String)fields.elementAt(1));
      // Only 14- or 16-byte keys are accepted; 14 bytes are widened to 16 below.
      if (r2_1.length == 14)
         keyType = 1;
      else if (r2_1.length == 16)
         keyType = 2;
      else
         return false;

      // build the serial number from the stored prefix and r1 and save it

      license = context.licenseManager;
      // The serial number is the 4 snSuffix bytes followed by the 4 r1 bytes. If it cannot be
      // written, evaluation fails before any key is built.
      if (r1 != null && r1.length == 4 && license.snSuffix != null &&
         license.snSuffix.length == 4)
      {
         license.serialNumber = new byte[8];
         System.arraycopy(license.snSuffix, 0, license.serialNumber, 0, 4);
         System.arraycopy(r1, 0, license.serialNumber, 4, 4);
         stored = LicenseManager.writeRecord(license.storePrefix,
            license.serialNumber);
      }
      else
         stored = false;
      if (!stored)
         return false;

      // the ABC key is the digest of the serial number, the time and
      // a random value

      abc = new byte[24];
      System.arraycopy(context.licenseManager.serialNumber, 0, 
         abc, 0, 8);
      StringUtil.putLong(ts, abc, 8);
      random = new Random();
      random.setSeed(System.currentTimeMillis());
      StringUtil.putLong(random.nextLong(), abc, 16);
      Sha1.sha1Digest(abc, 0, 24, abc, 0);
      // The SHA-1 digest fills bytes 0 to 19; its first 4 bytes are repeated in bytes 20 to 23 to
      // make 24 bytes.
      System.arraycopy(abc, 0, abc, 20, 4);
      context.licenseManager.abcKey = abc;

      // a 14-byte key is spread over 16 bytes: 7 key bits per byte and
      // a random low bit

      bits = random.nextLong();
      k1 = k2 = 0;
      if (keyType == 1)
      {
         r2 = new byte[16];
         for (i = 0 ; i < 2 ; i++)
         {
            // Packs 7 key bytes (56 bits) big-endian into guts; two passes consume all 14 bytes.
            for (guts = 0, j = 6 ; j >= 0 ; j--)
               guts = (guts << 8) | (r2_1[k1++] & 0x000000ff);
            for (j = 7 ; j >= 0 ; j--)
            {
               // Each of the eight 7-bit groups is shifted up one bit and gets one random bit
               // below, so 7 bytes become 8.
               r2[k2++] = (byte)((((guts >>> (7 * j)) & 0x7f) << 1) |
                  (bits & 1));
               bits >>= 1;
            }
         }
         // The 14-byte input is cleared once it has been spread into r2.
         StringUtil.clearBytes(r2_1);
      }
      else
         r2 = r2_1;

      // replace the current loader with one for the new session key

      try
      {
         // The previous loader is closed before the new one is opened.
         if (context.loader != null)
            context.loader.close();
         context.loader = new ScriptLoader(
            context.licenseManager, pin, r2);
         return true;
      }
      catch (SessionError error)
      {
         return false;
      }
   }
}
