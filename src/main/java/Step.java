/**
 * One IMAP navigation step: its code letter and the text after the comma.
 */
final class Step
{
    char code;
    String text;

    Step( char code, String text )
    {
        this.code = code;
        this.text = text;
    }
}
