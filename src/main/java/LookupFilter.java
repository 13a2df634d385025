import java.util.Vector;

// Filter that substitutes the value of a variable
final class LookupFilter extends StringFilter {
	// Reference to lookup up
	private String variableName;

	// Cache the argument and delay evaluation until display time
	final boolean init(Vector argn) {
		// Pre-process the variable name
		variableName = StringUtil.removeWhitespace((String)argn.elementAt(0));
		// Only the first argument is read, so an empty list throws; apply ignores its text and
		// returns this variable's value.
		return true;
	}

	// Lookup a variable to display as a string
	final String apply(MidletEngine ctx, String ignore) {
		// The value of a raw variable reference
		return ctx.getString(variableName);
	}
}
