// Section that continues with a macro
final class MacroSection extends BoundedText {
	// Macro command function or evaluation call
	private String macro;

	public MacroSection() {
		super(103);
	}

	// Read the MACRO attribute
	final boolean setAttribute(String name, String value) {
		if (super.setAttribute(name, value)) {
			return true;
		} 
		if (name.toUpperCase().equals("MACRO")) {
			macro = StringUtil.normalize(value);
		}
		// Unknown attributes are still accepted.
		return true;
	}

	// Return the macro, recording this section in the history
	public final String getText() {
		// Once the shared history holds more than 64 entries, the exit target is taken instead.
		if (context.history.size() > 64) {
			// Do not let this run forever
			return exitTarget;
		}
		// Record this section in the history
		context.history.addElement(this);
		return macro;
	}
}
