/**
 * A BoundedText screen that passes 109 to its parent constructor and adds nothing else.
 */
final class TextFormScreen extends BoundedText {

    public TextFormScreen() {
        super(109);
    }
}
