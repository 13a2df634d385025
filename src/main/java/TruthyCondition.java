/**
 * Matches when the named value reads as true (Y, TRUE, 1).
 */
final class TruthyCondition implements Matcher
{
    private String name;

    TruthyCondition( String name )
    {
        this.name = name;
    }

    public final boolean matches( MidletEngine engine )
    {
        return StringUtil.parseBoolean( engine.getString( name ) );
    }
}
