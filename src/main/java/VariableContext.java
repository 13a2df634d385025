final class VariableContext extends MidletEngine {
	TlvMap rowVariables;

	VariableContext(MidletEngine s) {
		super(s);
	}

	// Resolve for the parent or the provided variables
	public final String getString(String key) {
		if (rowVariables == null) {
			return super.getString(key);
		} 
		// Row variables shadow the parent's values; non-string values are returned through
		// toString.
		Object val = rowVariables.getObject(key);
		if (val != null) {
			return val.toString();
		}
		return super.getString(key);
	}
}
