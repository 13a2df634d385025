/**
 * Plain holder for a name and its value.
 */
final class NamePair
{

    String name;
    String value;
}
