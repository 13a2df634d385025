final class VariableContext extends MidletEngine {
	TlvMap variables2;

	VariableContext(MidletEngine s) {
		super(s);
	}

	// Resolve for the parent or the provided variables
	public final String getString(String key) {
		if (variables2 == null) {
			return super.getString(key);
		} 
		Object val = variables2.getObject(key);
		if (val != null) {
			return val.toString();
		}
		return super.getString(key);
	}
}
