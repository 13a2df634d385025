/**
 * Formatter that resets the navigator.
 */
final class ResetAction implements Formatter {

    /**
     * Clears the navigator as a side effect. The formatted text is always null.
     */
    public final String format(MidletEngine context) {
        context.getNavigator().clear();

        return null;
    }
}
