// Compare two values defined as containing no operators
final class CompareCheck implements Matcher {
	// Left or right hand values as text expressions
	// The left hand key
	private String leftKey;
	// The right hand key
	private String rightKey;
	// True if the values must differ
	private boolean negated;

	// Split the expression around the two-character operator at p
	public CompareCheck(String value, int p, boolean negated) {
		// p is the operator's index; the operator is two characters wide, so the right side starts
		// at p + 2.
		this.leftKey = value.substring(0, p);
		this.rightKey = value.substring(p + 2);
		this.negated = negated;
	}

	// Compare the expanded values
	public final boolean matches(MidletEngine ctx) {
		// Expand both sides
		String leftValue = ctx.expand(leftKey);
		String rightValue = ctx.expand(rightKey);

		// Both sides are compared as expanded strings, so "01" and "1" differ.
		if (negated) {
			if (!leftValue.equals(rightValue)) {
				// Values differ
				return true;
			} else {
				// Otherwise false
				return false;
			}
		}
		// Equal values match
		return leftValue.equals(rightValue);
	}
}
