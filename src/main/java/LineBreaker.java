import javax.microedition.lcdui.Font;

// Word-wrapping line breaker
public final class LineBreaker {
	private int maxWidth;
	private Font font;
	private String text;
	int offset;


	public final void reset(Font u, String t, int maxW) {
		font = u;
		text = t;
		maxWidth = maxW;
		offset = 0;
	}

	// Returns the end-offset of the line, leaving offset at the position
	// the next line starts at, or -1 if there are no more lines
	public final int nextLine() {
		int i = offset;
		int n = i;
		int bl = text.length();
		if (offset >= bl) {
			return -1;
		}
		int nl = 0;
		do {
			// This is where we find a suitable breaking location for this line
			while (i < bl && text.charAt(i) > 32) {
				i++;
			}
			nl = font.stringWidth(text.substring(n, i));
			if (offset == n && nl > maxWidth) {
				while (--i > n && font.stringWidth(text.substring(n, i)) > maxWidth) {
					;
				}
				// Cut the word where it fits (at least one character); the next line starts there
				offset = i > n ? i : n + 1;
				return offset;
			}
			if (nl <= maxWidth) {
				offset = i;
			} 
			if (nl > maxWidth || i >= bl || text.charAt(i) == '\n' || text.charAt(i) == '\r') {
				break;
			}
			i++;
		} while (true);
		// Skip the break character unless the end of the string was reached
		return offset < bl ? ++offset : bl;
	}
}
