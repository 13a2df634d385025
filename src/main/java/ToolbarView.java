import java.util.Vector;

/**
 * A list menu shown in toolbar form.
 */
final class ToolbarView extends ListMenu
{
    final String getDisplayText()
    {
        context.setToolbarActive( true );

        // Processing is skipped only around the parent's rendering, then turned on again.
        skipProcessing = true;
        super.getDisplayText();
        skipProcessing = false;

        return getNextTarget();
    }

    public final String toString()
    {
        Vector items = super.getItems();
        return new StringBuffer().append( "Toolbar: " ).append( items ).toString();
    }

}
