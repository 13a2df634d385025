import java.util.Hashtable;

// Scope of variables with a chain of parent scopes
public final class VariableScope {
	// This is a link to the parent, if any, context
	private VariableScope parent;
	// Special-purpose variables stored at this level
	Hashtable values;
	// The context in which we evaluate values
	MidletEngine context;

	// Constructors for special cases

	VariableScope(Hashtable user, MidletEngine engine, VariableScope parent) {
		if (parent == null) {
			// Without an explicit parent, the engine's data store becomes the parent.
			this.parent = engine.getDataStore();
		} else {
			this.parent = parent;
		}
		this.context = engine;
		this.values = user;
	}

	VariableScope(MidletEngine engine, VariableScope parent) {
		this.parent = parent;
		this.context = engine;
	}

	VariableScope(MidletEngine engine) {
		this.context = engine;
		this.parent = engine.dataStore;
	}

	// Lookup the provided key in our context, returning
	// null if the value is not declared ANYWHERE
	public final String resolve(String key) {
		VariableScope cur = this;
		// The loop ends only by returning; the normalized key is reused for every parent.
		for (String k = key; k != null;) {
			// Keys are stored with a leading dot, so "a" and ".a" name the same variable.
			k = StringUtil.removeWhitespace(k);
			// Remove white-space and prepend a dot for easier comparison
			if (k.charAt(0) != '.') {
				k = "." + k;
			}
			if (cur.values != null) {
				// First look in our own context
				String val = (String)cur.values.get(k);
				if (val != null) {
					// Found values are expanded in the owning scope's engine, not the caller's.
					return cur.context.expand(val);
				}
			}
			if (cur.parent == null) {
				// Give up if no more parent context to consult
				return null;
			} 
			// Continue with the parent context
			cur = cur.parent;
		}
		return null;
	}

	// Set the variable to the given value
	final void set(String key, Object obj) {
		if (values == null) {
			values = new Hashtable();
		}
		key = StringUtil.removeWhitespace(key);
		// Remove white-space and prepend a dot for easier comparison
		if (key.charAt(0) != '.') {
			key = "." + key;
		}
		// null removes the variable, because a Hashtable cannot store null.
		if (obj == null) {
			values.remove(key);
		} else {
			values.put(key, obj);
		}
	}

	// Raw lookup of the provided key in the current context
	final Object lookup(String key) {
		// The name is already evaluated, apply internal lookup
		Object obj = null;
		// Unlike resolve, the key is used as given, without whitespace removal or an added leading
		// dot.
		if (values != null) {
			obj = values.get(key);
		}
		if (obj == null && parent != null) {
			obj = parent.lookup(key);
		}
		return obj;
	}

	// Debugging
	public final String toString() {
		String text = "";
		if (values != null) {
			text = text + values.toString();
		}
		if (parent != null) {
			text = text + parent.toString();
		}
		return text;
	}
}
