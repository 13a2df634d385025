import java.util.Vector;

/**
 * A condition over a comma list of keys.
 */
class MultiValueCondition extends Condition
{
    Vector keys;

    boolean acceptsArgument( String list )
    {
        keys = StringUtil.split( list, ',' );
        // Every argument is accepted; the keys are the parts between commas.
        return true;
    }
}
