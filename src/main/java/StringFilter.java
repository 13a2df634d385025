import java.util.Vector;

/**
 * Base class for string filters
 */
class StringFilter {

	// Create a reusable copy of the original filter
	protected final StringFilter copy() {
		try {
			// Needs an accessible no-argument constructor; on failure null is returned instead of
			// an exception.
			return (StringFilter)getClass().newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	// Cache the argument and delay evaluation until display time
	boolean init(Vector argn) {
		return true;
	}

	// Perform the actual transformation
	String apply(MidletEngine ctx, String text) {
		// Default: return the text unchanged
		return text;
	}
}
