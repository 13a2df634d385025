/**
 * String filter that passes its input through engine expansion.
 */
final class EvalCommand extends StringFilter
{
    final String apply( MidletEngine engine, String data )
    {
        return engine.expand( data );
    }

}
