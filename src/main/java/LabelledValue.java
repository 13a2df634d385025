/**
 * An amount as entered (label) and its currency (target).
 */
final class LabelledValue
{
    String label;
    ValueItem target;

    public final String toString()
    {
        // The amount as entered, without its currency.
        return label;
    }
}
