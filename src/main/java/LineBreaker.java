import javax.microedition.lcdui.Font;

// Word-wrapping line breaker
public final class LineBreaker {
	private int maxWidth;
	private Font font;
	private String text;
	int offset;


	public final void reset(Font f, String t, int maxW) {
		font = f;
		text = t;
		maxWidth = maxW;
		offset = 0;
	}

	// Returns the end-offset of the line, leaving offset at the position
	// the next line starts at, or -1 if there are no more lines
	public final int nextLine() {
		int i = offset;
		int n = i;
		int length = text.length();
		if (offset >= length) {
			return -1;
		}
		int lineWidth = 0;
		// Words end at a space or any character below it, including line breaks.
		do {
			// This is where we find a suitable breaking location for this line
			while (i < length && text.charAt(i) > 32) {
				i++;
			}
			lineWidth = font.stringWidth(text.substring(n, i));
			// A first word wider than the line is cut to the longest prefix that fits, never under
			// one character, so each call advances.
			if (offset == n && lineWidth > maxWidth) {
				while (--i > n && font.stringWidth(text.substring(n, i)) > maxWidth) {
					;
				}
				// Cut the word where it fits (at least one character); the next line starts there
				offset = i > n ? i : n + 1;
				return offset;
			}
			if (lineWidth <= maxWidth) {
				offset = i;
			} 
			// Stop on overflow, end of text or a line break; offset stays after the last word that
			// fit.
			if (lineWidth > maxWidth || i >= length || text.charAt(i) == '\n' || text.charAt(i) == '\r') {
				break;
			}
			i++;
		} while (true);
		// Skip the break character unless the end of the string was reached
		return offset < length ? ++offset : length;
	}
}
