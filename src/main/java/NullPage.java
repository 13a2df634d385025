/**
 * Adds nothing to Screen; its constructor only passes 2 to super.
 */
public final class NullPage extends Screen
{

    NullPage() {
        super(2);
    }
}
