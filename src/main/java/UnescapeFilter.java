// Filter that upper-cases the text (UPPER)
final class UnescapeFilter extends StringFilter {

	// Upper-case the text
	final String apply(MidletEngine engine, String textVal) {
		// Takes no arguments; only the case of the text changes.
		return StringUtil.toUpper(textVal);
	}
}
