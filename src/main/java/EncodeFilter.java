// Filter that encodes the text
final class EncodeFilter extends StringFilter {

	// Encode the text
	final String apply(MidletEngine engine, String value) {
		return StringUtil.toLower(value);
	}
}
