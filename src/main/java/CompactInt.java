// Variable-length integer, 7 bits per byte
final class CompactInt implements Encodable {
	// Numeric value
	public int value;
	// Encoded length
	public int length;

	// Determine length of an encoded compact int in bytes
	private static int encodedLength(int aValue) {
		// Each byte carries 7 bits, so one byte holds up to 127 and two bytes up to 16383; for
		// example, 300 takes two bytes.
		if (aValue <= 0x7F) {
			return 1;
		}
		if (aValue <= 0x3FFF) {
			return 2;
		}
		if (aValue <= 0x1FFFFF) {
			return 3;
		}
		if (aValue <= 0xFFFFFFF) {
			return 4;
		}
		return 5;
	}

	// Encode a compact int, setting dst=[ pos .. pos+n ]
	// Returns n, the length consumed in dst
	public static int encode(int value, byte[] dst, int pos) {
		// Determine length of compressed output
		int octets = encodedLength(value);
		// encode 7-bits per byte, most significant first
		for (int i = octets - 1; i >= 0; --i) {
			// Example: 300 is 2 * 128 + 44, so it encodes as 0x82 (2 with the continuation bit)
			// followed by 0x2C.
			int bits = (value >> (i * 7)) & 0x7F;
			if (i > 0) {
				// Set 0x80 to indicate continuation
				bits |= 0x80;
			}
			// Encoded value written at position pos++
			dst[pos++] = (byte)bits;
		}
		// Return length written
		return octets;
	}

	// Decode a compact int at position pos
	// Returns the value, also assigning length
	public final int decode(byte[] data, int pos) {
		int octet = 0;
		int result = 0;
		length = 0;
		do {
			// Reading stops at the first byte without the continuation bit; length ends as the
			// number of bytes consumed.
			octet = data[(pos + length++)] & 0xFF;
			// 7 bits (only) are used per byte
			result = result << 7 | octet & 0x7F;
			// Check for continuation flag (0x80) in current byte
		} while ((octet & 0x80) != 0);
		return result;
	}

	// Public interface:
	
	public CompactInt() { }
	// Decode starting at offset 1
	public CompactInt(byte[] data) {
		value = decode(data, 1);
	}
	
	// The expected length is specified
	public CompactInt(byte[] data, int pos, int len) {
		value = decode(data, pos);
		// len is the entry's value length without its type byte; a mismatch means the bytes are
		// not exactly one compact int.
		if (length != len) {
			throw rethrow(new Exception("Invalid BinInt length"));
		}
	}
	
	// For debugging
	public final String toString() {
		return Integer.toString(value);
	}
	
	// Append our encoded representation to a stream
	public final void encode(LtvStream stream) {
		// Value length
		int valueLength = encodedLength(value);
		// Length of the length prefix
		int prefixLength = encodedLength(valueLength + 1);
		// Complete binary length
		byte[] dst = new byte[prefixLength + valueLength + 1];
		// Encoded binary length, pos=0
		encode(valueLength + 1, dst, 0);
		// Object Id
		dst[prefixLength] = 4;
		// Value
		encode(value, dst, prefixLength + 1);

		// The prefix counts the type byte plus the value bytes. Example: value 300 gives 3, 4,
		// 0x82, 0x2C.
		stream.appendAll(dst);
	}

	// Throw a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape without a throws clause; the return
		// type lets callers write 'throw rethrow(...)'.
		throw (T) thrown;
	}
}
