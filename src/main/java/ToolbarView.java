import java.util.Vector;

/**
 * A list menu shown in toolbar form.
 */
final class ToolbarView extends ListMenu
{
    final String getDisplayText()
    {
        if ( itemsSource == null )
            if ( items.isEmpty() );

        context.setToolbarActive( true );

        // The toolbar flag is set only around the parent's rendering, then restored.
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
