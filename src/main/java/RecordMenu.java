/*
 * Menu that lists the keys of a TlvMap held in a context field, then acts on the chosen key.
 * getDisplayText rebuilds one item per key and keeps the map in data. loadFrom later uses that map
 * to delete the entry or to copy its inner values into context.
 */
import java.util.Enumeration;
import java.util.Vector;

final class RecordMenu extends SelectFeature
{

    private String action;
    private String name;
    private String emptyTarget;
    private TlvMap data;

    /**
     * ACTION and NAME values are uppercased, and EMPTY is also trimmed. Any other key goes to the
     * parent.
     */
    final boolean setAttribute( String key, String value )
    {
        String upperKey;
        if ( ( upperKey = key.toUpperCase() ).equals( "ACTION" ) )
            action = value.toUpperCase();
        else if ( upperKey.equals( "NAME" ) )
            name = value.toUpperCase();
        else if ( upperKey.equals( "EMPTY" ) )
            emptyTarget = value.trim().toUpperCase();
        else
            return super.setAttribute( key, value );

        return true;
    }

    final String getDisplayText()
    {
        Vector newItemsVector;

        if ( fieldName == null )
            newItemsVector = null;
        else
        {
            Object object = context.getValue( fieldName );

            // A missing or non-map field yields no items, so a target for the empty case is
            // returned.
            if ( object == null || !( object instanceof TlvMap ) )
                newItemsVector = null;
            else
            {

                data = (TlvMap)object;

                if ( items == null )
                    items = new Vector();
                else
                    items.removeAllElements();

                Enumeration enumeration = data.table.keys();

                while ( enumeration.hasMoreElements() )
                {

                    String key = (String)enumeration.nextElement();
                    MenuItem menuItem = new MenuItem( context );
                    menuItem.label = key;

                    menuItem.value = key;

                    String iconName;

                    // Every item gets the same icon, taken from the map's own ICON entry.
                    if ( ( iconName = data.getString( "ICON" ) ) != null )
                        menuItem.vars.set( ( ".icon" ), iconName );


                    items.addElement( menuItem );
                }

                newItemsVector = items;
            }
        }
        items = newItemsVector;
        // With nothing to list, returns emptyTarget, or exitTarget when emptyTarget is not set.
        // Otherwise returns null.
        if ( items == null || items.size() <= 0 )
            return emptyTarget == null ? exitTarget : emptyTarget;
        else
            return null;
    }

    public final void loadFrom( MenuItem menuItem )
    {
        String key = menuItem.value.toString();

        // Nothing happens until getDisplayText has loaded a map into data.
        if ( data != null )
        {
            // Only the first letter of action counts, and the default is 'E' (69). 'D' (68)
            // removes the key and stores the map back in the field. 'E' copies each entry of the
            // key's inner map into context as strings. Any other letter only sets name.
            char actionLetter;
            if ( action == null )
                actionLetter = 69;
            else
                actionLetter = Character.toUpperCase( action.charAt( 0 ) );

            if ( name != null )
                context.setValue( name, key );

            if ( actionLetter == 68 )
            {
                data.remove( key );
                context.setValue( fieldName, data );
            }
            else
            {
                Object object;

                if ( actionLetter == 69 && ( object = data.getObject( key ) ) instanceof TlvMap )
                {
                    TlvMap tlvData = (TlvMap)object;
                    Enumeration enumeration = tlvData.table.keys();


                    while ( enumeration.hasMoreElements() )
                    {
                        String innerKey = (String)enumeration.nextElement();
                        context.setValue( innerKey, tlvData.getString( innerKey ) );
                    }
                }
            }
        }
    }

}
