// Condition that applies a PIN taken from a variable
final class PinCheckCondition extends Condition {
	// Variable to check
	private String pinKey;

	// Configure what condition to check
	final boolean acceptsArgument(String argument) {
		pinKey = StringUtil.normalize(argument);
		return true;
	}

	final boolean evaluate(MidletEngine engine) {
		if (pinKey.length() == 0) {
			// An empty key name resets the PIN
			engine.resetLoader();
			engine.removeValue("PINSET");
			return true;
		}
		String pin = engine.getString(pinKey);
		if (pin == null) {
			// Stop here until the user has provided a PIN
			return false;
		} 
		int pinlen = pin.length();
		// Out-of-range lengths never reach openPinSession.
		if (pinlen < 4 || pinlen > 8) {
			// Stop on invalid lengths
			return false;
		} 
		// Success:
		if (engine.openPinSession(pin)) {
			// Mark the PIN as set
			engine.setValue("PINSET", "Y");
			// The PIN variable is cleared only after a successful session; on failure it stays for
			// another attempt.
			engine.removeValue(pinKey);
			return true;
		} else {
			return false;
		}
	}
}
