// Filter that unescapes the text
final class UnescapeFilter extends StringFilter {

	// Unescape the text
	final String apply(MidletEngine engine, String textVal) {
		return StringUtil.toUpper(textVal);
	}
}
