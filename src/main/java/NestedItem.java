/**
 * Holds a value and its property map, read from and written to LtvStream encoding. In nested form
 * both are wrapped in one buffer tagged 8; otherwise only the value is written.
 */
final class NestedItem extends DisplayItem implements Encodable {
	private boolean nested;

	public NestedItem(final boolean nested) {
		this.nested = nested;
	}

	public final void encode(final LtvStream ltvStream) {
		if (this.nested) {
			final LtvStream payload;
			(payload = new LtvStream()).writeObject(this.value);
			payload.writeObject(this.properties);
			ltvStream.writeBuffer(8, payload);
			return;
		}
		ltvStream.writeObject(this.value);
	}

	/**
	 * Expects a compact-int length followed by the value, then a compact-int length followed by
	 * the TlvMap properties, together filling length exactly.
	 */
	public NestedItem(final byte[] array, final int offset, final int length) {
		this.nested = true;
		try {
			if (array == null || array.length <= 0) {
				throw new Exception("Invalid BinItem value");
			}
			final CompactInt compactInt;
			final int valueLength = (compactInt = new CompactInt()).decode(array, offset);
			final int headerLength;
			final int valueOffset = offset + (headerLength = compactInt.length);
			final int remaining = length - (valueLength + headerLength);
			this.value = LtvStream.readObject(array, valueOffset, valueLength);
			final int propsHeader = valueOffset + valueLength;
			final int propsLength = compactInt.decode(array, propsHeader);
			final int propsOffset = propsHeader + compactInt.length;
			final int excess;
			// Example: with length 10, a 1-byte header and a 3-byte value leave 6, which is
			// matched by a 1-byte header and a 5-byte map.
			if ((excess = remaining - (propsLength + compactInt.length)) != 0) {
				throw new Exception("Invalid len: " + excess);
			}
			this.properties = (TlvMap) LtvStream.readObject(array, propsOffset, propsLength);
			new StringBuffer().append("Data: ").append(this.value).append(" Prop: ").append(this.properties);
		} catch (Throwable thrown) {
			// Any error, checked or not, reaches the caller unchanged.
			throw sneakyThrow(thrown);
		}
	}

	// rethrows checked exceptions without declaring them
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
