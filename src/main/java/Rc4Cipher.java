final class Rc4Cipher {
	int index, offset;
	byte[] sbox = new byte[256];

	/**
	 * Every key byte is read, so an empty key throws ArrayIndexOutOfBoundsException.
	 */
	private void keySchedule(byte[] key) {
		int i, j, k, l, m, o, g;

		// fill sbox in reverse order
		for (i = 0; i < 256; i++) {
			sbox[255 - i] = (byte) i;
		}

		// mix in the key
		j = 0;
		l = 0;
		for (i = 0, k = key.length; i < 256; i++) {
			j = (j + sbox[i] + key[l]) & 0xFF;
			l++;
			m = j;

			// swap
			o = sbox[i];
			sbox[i] = sbox[m];
			sbox[m] = (byte) o;

			// The key repeats cyclically: a 5-byte key is used 51 times over plus its first byte
			// once more.
			if (l >= k) {
				l = 0;
			}
		}

		// extra mixing pass, leaves the starting indices
		g = 0;
		j = 0;
		for (i = 0; i < 256; i++) {
			g++;
			if (g >= 256) {
				g = 0;
			}
			j = (j + sbox[g]) & 0xFF;

			// swap
			o = sbox[g];
			sbox[g] = sbox[j];
			sbox[j] = (byte) o;
		}

		// g wraps exactly once over 256 steps, so index always ends at 0.
		index = g;
		offset = j;
	}

	public Rc4Cipher(byte[] key) {
		keySchedule(key);
	}
}
