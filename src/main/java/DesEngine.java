// Two-key triple-DES engine
final class DesEngine {
	DesCipher template;
	private DesCipher mirror;


	public DesEngine(boolean enc, byte[] key) throws SessionError {
		byte[] iv = new byte[8];
		if (key.length != 16) {
			SessionError.throwKeyLength();
		}
		System.arraycopy(key, 0, iv, 0, 8);
		template = new DesCipher(enc, iv);
		System.arraycopy(key, 8, iv, 0, 8);
		mirror = new DesCipher(!enc, iv);
		// Clear the temporary key copy
		for (int j = 0; j < 8; j++) {
			iv[j] = (byte)0;
		}
	}

	public final void destroy() {
		if (template != null) {
			template.clear();
			mirror.clear();
			mirror = null;
			template = null;
		}
	}

	// Process a single block
	public final int transformBlock(byte[] data, int pos, byte[] dst, int dstPos) {
		template.cryptBlock(data, pos, dst, dstPos);
		mirror.cryptBlock(dst, dstPos, dst, dstPos);
		template.cryptBlock(dst, dstPos, dst, dstPos);
		return 0;
	}

	// Process a number of blocks
	public final int processBlock(byte[] in, int inSize, byte[] dst) {
		if (template == null) {
			// Reject the result as being illegal
			return -4;
		}
		template.crypt(in, 0, inSize, dst, 0);
		mirror.cryptBlock(dst, 0, dst, 0);
		return template.cryptBlock(dst, 0, dst, 0);
	}

	// Triple-DES (EDE) over the whole 8-byte blocks of len bytes; returns the byte count
	public final int doFinal(byte[] in, int inOff, int len, byte[] out, int outOff) {
		if (template == null) {
			return -4;
		}
		int n = len - len % 8;
		for (int i = 0; i < n; i += 8) {
			transformBlock(in, inOff + i, out, outOff + i);
		}
		return n;
	}
}
