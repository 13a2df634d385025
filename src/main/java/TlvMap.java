import java.util.Enumeration;
import java.util.Hashtable;

// A logical container for data
final class TlvMap implements Encodable {
	// Stored values
	Hashtable table;

	// Parse the encoded key/value pairs into a table
	private static Hashtable parseTable(byte[] data, int pos, int length) {
		// Entry layout: compact key length, UTF-8 key, compact value length, then the typed value
		// read by LtvStream.
		Hashtable table = new Hashtable();
		try {
			// CompactInt to parse the length
			CompactInt compactInt = new CompactInt();
			int len = pos + length;
			while (pos < len) {
				// Read the name-length
				int n = compactInt.decode(data, pos);
				pos += compactInt.length;
				String key = StringUtil.fromUtf8(data, pos, n);
				pos += n;
				// Read the value length
				n = compactInt.decode(data, pos);
				pos += compactInt.length;
				// The value length includes the leading type byte.
				Object value = LtvStream.readObject(data, pos, n);
				pos += n;
				// Append to the table
				table.put(key, value);
			}
			return table;
		} catch (Exception e) {
			// Any malformed entry makes the whole table null, not partial.
			return null;
		}
	}


	// Public interface:
	
	public TlvMap(byte[] data, int pos, int length) {
		table = parseTable(data, pos, length);
	}

	public TlvMap(byte[] data) {
		this(data, 0, data.length);
	}

	public TlvMap() {
		table = new Hashtable();
	}

	// Typed convenience access
	public final String getString(String name) {
		Object value = table.get(name);
		if (value == null) {
			return null;
		}
		// A value that is not a String throws ClassCastException.
		return (String)value;
	}

	// Remove and return a value from the table
	public final Object remove(String name) {
		return table.remove(name);
	}

	// object access
	public final Object getObject(String name) {
		return table.get(name);
	}

	// byte[] access
	public final byte[] getBytes(String name) {
		Object value = table.get(name);
		if (value == null) {
			return null;
		}
		if (value instanceof DeviceId) {
			return ((DeviceId)value).data;
		}
		if (value instanceof String) {
			// String values are read as hex text.
			return StringUtil.hexToBytes((String)value);
		}
		return null;
	}

	// Set an Object value
	public final void put(String k, Object value) {
		if (k == null) {
			return;
		}
		// Storing null removes the key, because a Hashtable cannot hold null values.
		if (value == null) {
			// Remove if null
			table.remove(k);
			return;
		}
		table.put(k, value);
	}

	// Set a byte[] value
	public final void putBytes(String k, byte[] value) {
		if (k == null) {
			return;
		}
		// The array is wrapped in DeviceId, so it serializes as type 1 binary.
		table.put(k, new DeviceId(value));
	}

	// Serialize the table into an LTV stream
	private static LtvStream serialize(Hashtable table) {
		Enumeration e = table.keys();
		LtvStream stream = new LtvStream((byte)0);
		// Append each key/value pair to the stream
		byte[] dst = new byte[5];
		try {
			// Entries are written in Hashtable enumeration order, which is unspecified.
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				// Append the key
				byte[] binKey = StringUtil.toUtf8(key);
				// Key lengths have no type byte, unlike values.
				stream.append(dst, 0, CompactInt.encode(binKey.length, dst, 0));
				stream.appendAll(binKey);
				// Append the binary, typed I/O
				stream.writeObject(table.get(key));
			}
			return stream;
		} catch (Exception ex) {
			// On failure null is returned, and encode then writes a null object.
			return null;
		}
	}

	// Encodable implementation
	public final void encode(LtvStream stream) {
		// Type 3 marks a map, matching the TlvMap case in readObject.
		stream.writeBuffer(2 + 1, serialize(table));
	}

	// Serialized bytes
	public final byte[] toBytes() {
		return serialize(table).toByteArray();
	}

	// For debugging
	public final String toString() {
		StringBuffer buffer = new StringBuffer(100);
		Enumeration e = table.keys();
		buffer.append("{ ");
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			Object val = table.get(key);
			buffer.append(key);
			buffer.append(" = ");
			if (val != null) {
				buffer.append(val);
			}
			buffer.append("; ");
		}
		buffer.append("}");
		return buffer.toString();
	}
}
