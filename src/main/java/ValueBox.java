/**
 * An int in an object, such as the code of a built-in variable.
 */
final class ValueBox
{
    int value;

    ValueBox( int value )
    {
        this.value = value;
    }
}
