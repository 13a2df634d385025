// Two-key triple-DES engine
final class DesEngine {
	DesCipher keyOne;
	private DesCipher keyTwo;


	/**
	 * key must be 16 bytes: the first half runs the outer two passes, and the second half runs the
	 * middle pass in the opposite direction.
	 */
	public DesEngine(boolean enc, byte[] key) throws SessionError {
		byte[] halfKey = new byte[8];
		if (key.length != 16) {
			SessionError.throwKeyLength();
		}
		System.arraycopy(key, 0, halfKey, 0, 8);
		keyOne = new DesCipher(enc, halfKey);
		System.arraycopy(key, 8, halfKey, 0, 8);
		keyTwo = new DesCipher(!enc, halfKey);
		// Clear the temporary key copy
		for (int j = 0; j < 8; j++) {
			halfKey[j] = (byte)0;
		}
	}

	public final void destroy() {
		if (keyOne != null) {
			keyOne.clear();
			keyTwo.clear();
			keyTwo = null;
			keyOne = null;
		}
	}

	// Process a single block
	public final int transformBlock(byte[] data, int pos, byte[] dst, int dstPos) {
		// Three passes with keys one, two, one; after the first pass, the work happens in place in
		// dst.
		keyOne.cryptBlock(data, pos, dst, dstPos);
		keyTwo.cryptBlock(dst, dstPos, dst, dstPos);
		keyOne.cryptBlock(dst, dstPos, dst, dstPos);
		return 0;
	}

	// Process a number of blocks
	public final int processBlock(byte[] in, int inSize, byte[] dst) {
		// -4 signals an engine already destroyed.
		if (keyOne == null) {
			// Reject the result as being illegal
			return -4;
		}
		keyOne.crypt(in, 0, inSize, dst, 0);
		keyTwo.cryptBlock(dst, 0, dst, 0);
		return keyOne.cryptBlock(dst, 0, dst, 0);
	}

	// Triple-DES (EDE) over the whole 8-byte blocks of len bytes; returns the byte count
	public final int doFinal(byte[] in, int inOff, int len, byte[] out, int outOff) {
		if (keyOne == null) {
			return -4;
		}
		// Bytes short of a full block are left out; for example, len 20 processes 16 bytes and
		// returns 16.
		int n = len - len % 8;
		for (int i = 0; i < n; i += 8) {
			transformBlock(in, inOff + i, out, outOff + i);
		}
		return n;
	}
}
