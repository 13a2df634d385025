import java.util.Vector;

// Apply settings from a comma-separated value
final class ApplySettingsCondition extends Condition {
	// Reference to the settings to apply
	private String valueRef;

	// Keep the variable name
	final boolean acceptsArgument(String argument) {
		valueRef = argument;
		return true;
	}

	// Apply each listed setting
	final boolean evaluate(MidletEngine engine) {
		// Ensure that there is a loader before we proceed
		if (engine.loader == null) {
			// Without a loader nothing is applied, including the license data in the fourth
			// option.
			return false;
		} 
		// Fetch the value and parse the options
		String part = engine.expand(valueRef);
		// Options are positional: timeout, mode byte, loader data, license data; options left off
		// the end leave those settings untouched.
		Vector opts = StringUtil.split(part, ',');
		int cnt = opts.size();
		if (cnt > 0) {
			part = (String)opts.elementAt(0);
			int timeout = Integer.parseInt(part);
			engine.loader.setTimeout(timeout);
		}
		if (cnt > 1) {
			// Hex value, first byte used
			part = (String)opts.elementAt(1);
			byte[] raw = StringUtil.hexToBytes(part);
			engine.loader.setMode(raw[0]);
		}
		if (cnt > 2) {
			// Hex value
			part = (String)opts.elementAt(2);
			engine.loader.setData(StringUtil.hexToBytes(part));
		}
		if (cnt > 3) {
			// Hex value
			part = (String)opts.elementAt(3);
			engine.licenseManager.update(StringUtil.hexToBytes(part), null, null);
		}
		return true;
	}
}
