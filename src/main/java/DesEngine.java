// Two-key triple-DES engine
final class DesEngine {
	DesCore template;
	private DesCore mirror;


	public DesEngine(boolean enc, byte[] key) throws SessionError {
		byte[] iv = new byte[8];
		if (key.length != 16) {
			SessionError.throwKeyLength();
		}
		System.arraycopy(key, 0, iv, 0, 8);
		template = new DesCore(enc, iv);
		System.arraycopy(key, 8, iv, 0, 8);
		mirror = new DesCore(!enc, iv);
		// Clear the temporary key copy
		for (int j = 0; j < 8; j++) {
			iv[j] = (byte)0;
		}
	}

	public final void destroy() {
		if (template != null) {
			template.destroy();
			mirror.destroy();
			mirror = null;
			template = null;
		}
	}

	// Process a single block
	public final int transformBlock(byte[] data, int pos, byte[] dst, int dstPos) {
		template.transformBlock(data, pos, dst, dstPos);
		mirror.transformBlock(dst, dstPos, dst, dstPos);
		template.transformBlock(dst, dstPos, dst, dstPos);
		return 0;
	}

	// Process a number of blocks
	public final int processBlock(byte[] in, int inSize, byte[] dst) {
		if (template == null) {
			// Reject the result as being illegal
			return -4;
		}
		template.transform(in, 0, inSize, dst, 0);
		mirror.transformBlock(dst, 0, dst, 0);
		return template.transformBlock(dst, 0, dst, 0);
	}
}
