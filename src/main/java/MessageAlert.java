import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * An alert with one command that returns to the given screen.
 */
final class MessageAlert extends Alert implements CommandListener
{
    private Displayable next;

    MessageAlert( String title, String text, Displayable next, String okLabel )
    {
        this( title, text, next, okLabel, null );
    }

    MessageAlert( String title, String text, Displayable next, String okLabel, AlertType type )
    {
        super( title, text, null, type );
        this.next = next;
        // Adding a command removes the Alert's default dismiss command. A null label shows Ok.
        addCommand( new Command( okLabel == null ? "Ok" : okLabel, Command.OK, 1 ) );
        setCommandListener( this );
    }

    public final void commandAction( Command command, Displayable displayable )
    {
        // Every command leads to next, whichever was pressed.
        WAY4Mobile.getInstance().display.setCurrent( next );
    }
}
