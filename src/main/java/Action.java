/**
 * What a bank reply entry does to the engine; target is the page to go on to, if any.
 */
abstract class Action
{
    String target;
    String title;

    /**
     * Carries out this entry against the engine, reading its values from the reply.
     */
    abstract boolean apply( MidletEngine engine, TlvMap reply );
}
