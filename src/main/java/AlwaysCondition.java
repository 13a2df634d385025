/**
 * Matcher that accepts every engine state and ignores the engine argument.
 */
final class AlwaysCondition implements Matcher {
    public final boolean matches(MidletEngine engine) {
        return true;
    }
};
