/**
 * String filter that returns its input without leading and trailing whitespace.
 */
final class TrimFormatter extends StringFilter {

    final String apply(MidletEngine context, String text) {
        return text.trim();
    }
}
