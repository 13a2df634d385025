import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// Single DES over one key, handed on to the platform's DES
final class DesCipher {
	private byte[] key;
	private Cipher cipher;

	public DesCipher(boolean encrypt, byte[] key8) throws SessionError {
		if (key8 == null || key8.length != 8) {
			SessionError.throwKeyLength();
		}
		key = new byte[8];
		// Works on its own copy, which clear wipes; the caller's array is left alone.
		System.arraycopy(key8, 0, key, 0, 8);
		try {
			// ECB without padding, so every call takes exactly one 8-byte block.
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					new SecretKeySpec(key, "DES"));
		} catch (Exception ex) {
			throw new SessionError(ex, -7);
		}
	}

	// Wipe the key
	public final void clear() {
		if (key != null) {
			for (int j = 0; j < 8; j++) {
				key[j] = (byte)0;
			}
			key = null;
			cipher = null;
		}
	}

	// One block from in to out; in and out may be the same
	public final int cryptBlock(byte[] in, int inOff, byte[] out, int outOff) {
		if (cipher == null) {
			// -4 once clear has run.
			return -4;
		}
		try {
			// doFinal returns a new array, so in and out may overlap.
			byte[] res = cipher.doFinal(in, inOff, 8);
			System.arraycopy(res, 0, out, outOff, 8);
			return 0;
		} catch (Exception ex) {
			throw new SessionError(ex, -7);
		}
	}

	// CBC-MAC with a zero IV over len bytes, padded with zeros to a whole block
	public final int crypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
		if (cipher == null) {
			return -4;
		}
		byte[] mac = new byte[8];
		int i = 0;
		// The do-while runs at least once, so len 0 still gives the encryption of a zero block.
		do {
			// In a short last block the remaining mac bytes are left as they are, which is the
			// same as xoring zeros. 10 bytes take two rounds, and the second xors 2 bytes.
			for (int j = 0; j < 8 && i + j < len; j++) {
				mac[j] ^= in[inOff + i + j];
			}
			cryptBlock(mac, 0, mac, 0);
			i += 8;
		} while (i < len);
		System.arraycopy(mac, 0, out, outOff, 8);
		return 0;
	}
}
