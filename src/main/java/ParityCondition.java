// Ensure that a hexencoded binary value has odd parity each byte.
final class ParityCondition extends Condition {
	// Variable path
	private String key;

	// Keep the variable name
	final boolean acceptsArgument(String argument) {
		key = argument;
		return true;
	}

	// Lookup the value and check the parity of each byte
	final boolean evaluate(MidletEngine engine) {
		byte[] value = StringUtil.hexToBytes(engine.expand(key));
		if (value == null || value.length <= 0) {
			return false;
		}
		for (int i = 0; i < value.length; i++) {
			// Sign extension of negative bytes does no harm, because only the low 8 bits are
			// counted.
			int b = value[i];
			// Count the number of set bits
			// Shift 8 times, ending at 0
			int n = 0;
			for (int j = 0; j < 8; ++j) {
				if ((b & 0x1) != 0) {
					n++;
				}
				b >>>= 1;
			}
			// Even or zero count causes failure
			if ((n & 0x1) == 0) {
				return false;
			}
		}
		// All bytes passed
		return true;
	}
}
