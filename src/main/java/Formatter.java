/**
 * Produces a string from an engine's state.
 */
interface Formatter
{
    String format( MidletEngine engine );
}
