import java.util.Enumeration;
import java.util.Vector;

/**
 * The INTERNAL page: evaluates its conditions in order; all true leads to the next target, any
 * false one, or one that fails on its input, to the exit target.
 */
final class ConditionStep extends Screen
{
    private Vector conditions = new Vector();

    ConditionStep()
    {
        super( 0 );
    }

    boolean setAttribute( String key, String value )
    {
        if ( super.setAttribute( key, value ) )
            return true;
        Object type = StepFlow.keywords().get( StringUtil.normalize( key ) );
        // Only keys whose keyword is a Condition are taken. A null from withArgument rejects the
        // value, and the attribute counts as not handled.
        return type instanceof Condition && add( ( (Condition)type ).withArgument( value ) );
    }

    boolean setObjectAttribute( String key, Object value )
    {
        Object type = StepFlow.keywords().get( StringUtil.normalize( key ) );
        return type instanceof Condition && add( ( (Condition)type ).withObject( value ) );
    }

    private boolean add( Condition condition )
    {
        if ( condition != null )
            conditions.addElement( condition );
        return condition != null;
    }

    /**
     * Returns the page id to go to; with no conditions, always the next target.
     */
    String getDisplayText()
    {
        Enumeration e = conditions.elements();
        try
        {
            // Stops at the first false condition, so the ones after it are never evaluated.
            while ( e.hasMoreElements() )
                if ( !( (Condition)e.nextElement() ).evaluate( context ) )
                    return getExitTarget();
        }
        catch ( RuntimeException ex )
        {
            // a value the condition cannot read counts as false
            return getExitTarget();
        }
        return getNextTarget();
    }
}
