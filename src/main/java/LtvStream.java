// Stream writer for length-type-value encoded data
final class LtvStream extends ByteBuilder {
	// Reusable cache of a fixed-size
	private byte[] headerBuffer;


	public LtvStream(byte marker) {
		// marker is not stored; this constructor only presizes the buffer.
		super(100);
	}

	public LtvStream() {
	}

	// Write a CompactInt length followed by a type byte
	final void writeIntAndByte(int length, int objId) {
		if (headerBuffer == null) {
			// Six bytes: up to five for the compact length plus one type byte.
			headerBuffer = new byte[6];
		}
		// Encode the length here as an int
		int n = CompactInt.encode(length, headerBuffer, 0);
		headerBuffer[n] = (byte)objId;
		// One byte was also written at the end
		append(headerBuffer, 0, n + 1);
	}

	final void writeBuffer(int objId, ByteBuilder bin) {
		if (bin == null) {
			writeObject(null);
			return;
		}
		// The length counts the type byte plus the payload.
		writeIntAndByte(bin.length + 1, objId);
		// Directly append to the stream
		append(bin.buffer, 0, bin.length);
	}


	final boolean writeObject(Object value) {
		byte[] lengthBuffer = new byte[5];
		if (value == null) {
			// null is written as length 1 and type 7, with no payload.
			appendByte((byte)1);
			appendByte((byte)7);
		} else if (value instanceof java.lang.String) {
			byte[] bin = StringUtil.toUtf8((String)value);
			int binLength = bin.length + 1;
			append(lengthBuffer, 0, CompactInt.encode(binLength, lengthBuffer, 0));
			// Type 0: UTF-8 string
			appendByte((byte)0);
			appendAll(bin);
		} else if (value instanceof Encodable) {
			((Encodable)value).encode(this);
		} else if (value instanceof Boolean) {
			// Booleans carry no payload: length 1, then type 6 for true or 5 for false.
			boolean isTrue = ((Boolean)value).booleanValue();
			appendByte((byte)1);
			// ObjCode for true or false
			if (isTrue) {
				appendByte((byte)6);
			} else {
				appendByte((byte)5);
			}
		} else {
			// Anything else is binary data
			byte[] raw = ((DeviceId)value).data;
			// Any other object must be a DeviceId; other types throw ClassCastException.
			int rawLength = raw.length + 1;
			append(lengthBuffer, 0, CompactInt.encode(rawLength, lengthBuffer, 0));
			// Type 1: binary data
			appendByte((byte)1);
			// Write the raw data
			appendAll(raw);
		}
		return true;
	}


	public static Object readObject(byte[] data, int pos, int binLength) {
		// binLength includes the type byte read here, so payloads get binLength - 1 bytes.
		byte objId = data[(pos++)];
		switch (objId) {
		case 0:
			// byte[] to UTF-8 String conversion
			try {
				// The checked encoding exception is rethrown unchecked.
				return new String(data, pos, binLength - 1, "UTF-8");
			} catch (Exception e) {
				throw rethrow(e);
			}
		case 1:
			return new DeviceId(data, pos, binLength - 1);
		case 2:
			return new ItemList2(data, pos, binLength - 1);
		case 3:
			return new TlvMap(data, pos, binLength - 1);
		case 4:
			return new CompactInt(data, pos, binLength - 1);
		case 5:
			// Decoded booleans come back as BooleanValue constants, not java.lang.Boolean.
			return BooleanValue.FALSE;
		case 6:
			return BooleanValue.TRUE;
		case 7:
			return null;
		case 8:
			return new NestedItem(data, pos, binLength - 1);
		case 9:
			return new DateValue(data, pos, binLength - 1);
		}
		// OIDs smaller than zero indicate binary objects themselves
		if (objId < 0) {
			return new BinaryElement(objId, data, pos, binLength - 1);
		}
		// Unknown non-negative types throw unchecked, which aborts the enclosing parse.
		throw rethrow(new Exception("Invalid LTV OID: " + objId));
	}

	// Throw a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
