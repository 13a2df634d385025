// Filter that lower-cases the text (LOWER)
final class EncodeFilter extends StringFilter {

	// Lower-case the text
	final String apply(MidletEngine engine, String value) {
		// Takes no arguments; the inherited init accepts any list.
		return StringUtil.toLower(value);
	}
}
