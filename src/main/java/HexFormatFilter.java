import java.util.Vector;

// Filter to format a decimal value with a fixed number of hexadecimal digits
final class HexFormatFilter extends StringFilter {
	// Number of hex digits to output
	private int width;

	// The argument is a numeric constant indicating the displayed width
	final boolean init(Vector args) {
		if (args.size() > 1) {
			// Take the argument, assume that it is a number
			String srcArg = (String)args.elementAt(1);
			width = Integer.parseInt(srcArg);
			// Width counts hex digits of a 64-bit value, so at most 16.
			if (width <= 0 || width > 4 * 4) {
				// Do not do fancy things
				return false;
			}
		} else {
			// Default
			width = 4 * 4;
		}

		return true;
	}

	// Format the decimal value as hexadecimal
	final String apply(MidletEngine ctx, String val) {
		if (val == null || val.length() <= 0) {
			return val;
		}
		// Convert the decimal value as a long
		long dec = Long.parseLong(val);
		// Build the hexadecimal string textValue, no prefix
		StringBuffer buf = new StringBuffer(20);
		int N = 8;
		for (int i = N - 1; i >= 0; i--) {
			// Emits the 8 bytes of the long most significant first, two digits each; negative
			// values show in two's complement.
			long lval = (i > 0 ? (dec >>> (i << 3)) & 0xFF : dec & 0xFF);
			String ch = Integer.toHexString((int)lval);
			if (ch.length() == 1) {
				buf.append('0').append(ch);
			} else {
				buf.append(ch);
			}
		}
		// Do not cut if max width is requested
		if (width < N * 2) {
			// Keeps the rightmost width digits; for example, 255 with width 4 gives 00FF.
			return buf.toString().substring(N * 2 - width, N * 2).toUpperCase();
		}
		// Return the entire string buffer
		return buf.toString().toUpperCase();
	}
}
