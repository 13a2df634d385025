// Interface for various condition types
class Condition {

	// Create a new copy of the condition through reflection
	final Condition withArgument(String args) {
		Condition cond;
		try {
			cond = (Condition)getClass().newInstance();
		} catch (Exception e) {
			return null;
		}
		if (!cond.acceptsArgument(args)) {
			return null;
		}
		return cond;
	}

	// Create a new copy of the condition through reflection
	final Condition withObject(Object args) {
		Condition cond;
		try {
			cond = (Condition)getClass().newInstance();
		} catch (Exception e) {
			return null;
		}
		if (!cond.acceptsObject(args)) {
			return null;
		}
		return cond;
	}


	// Accept a string argument
	boolean acceptsArgument(String args) {
		return false;
	}

	boolean acceptsObject(Object args) {
		return false;
	}

	// Default evaluation
	boolean evaluate(MidletEngine ctx) {
		return false;
	}
}
