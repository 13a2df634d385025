import java.util.Vector;

/**
 * Steps through the history stack for the "+" and "-" targets.
 */
final class HistoryNav
{
    /**
     * Returns the next page id from the top of the history, or null when it is empty. A page id
     * is taken as it is; a pushed list is stepped through forward and dropped going back; a
     * Formatter gives its id, or null to go on; a page that pushed itself gives its next target
     * forward and its exit target back.
     */
    static String navigate( Vector history, boolean forward, MidletEngine engine )
    {
        // An entry of any other type is dropped and the loop goes on.
        while ( history.size() > 0 )
        {
            Object top = history.lastElement();
            // Popped before it is looked at, so an entry that gives nothing is gone.
            history.removeElementAt( history.size() - 1 );

            if ( top instanceof String )
                return (String)top;

            if ( top instanceof Vector )
            {
                Vector list = (Vector)top;
                // Going back, or with nothing after the current element, the list is dropped.
                if ( !forward || list.size() < 2 )
                    continue;
                // Element 0 is the current one. The list goes back on the stack only while it has
                // more to step to: [a,b,c] gives b and keeps [b,c], then gives c and is gone.
                list.removeElementAt( 0 );
                if ( list.size() > 1 )
                    history.addElement( list );
                return (String)list.elementAt( 0 );
            }

            if ( top instanceof Formatter )
            {
                String id = ( (Formatter)top ).format( engine );
                if ( id != null )
                    return id;
                continue;
            }

            if ( top instanceof Screen )
                return forward ? ( (Screen)top ).getNextTarget() : ( (Screen)top ).getExitTarget();
        }
        return null;
    }
}
