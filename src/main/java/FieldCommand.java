/*
 * Condition that always returns true and, as a side effect, wraps an engine value in a NestedItem
 * carrying properties. acceptsArgument parses "name,key=value,...,$" once. evaluate reads the
 * named value, attaches each key with its resolved value, and stores the item back under the same
 * name.
 */
import java.util.Vector;

final class FieldCommand extends Condition
{
    private String name;
    private boolean skipNulls;
    private Vector keys;
    private Vector values;

    FieldCommand()
    {
        skipNulls = false;
    }

    final boolean acceptsArgument( String argument )
    {
        int paramCount;
        Vector params =
            StringUtil.split( argument, ',' );

        // At least a name and one more entry are required. Otherwise the argument is refused.
        if ( ( paramCount = params.size() ) < 2 )
            return false;

        this.name = (String)params.elementAt( 0 );

        keys = new Vector( paramCount - 1 );
        values = new Vector( paramCount - 1 );

        for ( int i = 1; i < paramCount; i++ )
        {
            String property;
            int eqIndex;

            // A key before '=' is passed through StringUtil.normalize and its text after '=' is
            // kept for later resolution. A bare "$" sets skipNulls instead of adding a key, and
            // any other bare entry adds a key whose value is null.
            if ( ( eqIndex = ( property = (String)params.elementAt( i ) ).indexOf( '=' ) ) >= 0 )
            {
                keys.addElement( StringUtil.normalize( property.substring( 0, eqIndex ) ) );
                values.addElement( property.substring( eqIndex + 1 ) );
            }
            else if ( property.equals( "$" ) )
                skipNulls = true;
            else
            {
                keys.addElement( property );
                values.addElement( null );
            }
        }

        return true;
    }

    final boolean evaluate( MidletEngine engine )
    {
        if ( name == null )
            return true;

        Object value;
        // With no value under name, the engine is left untouched and true is still returned.
        if ( ( value = engine.getValue( name ) ) == null )
            return true;

        DisplayItem item = new NestedItem( skipNulls );
        item.value = value;

        if ( item.properties == null )
            item.properties = new TlvMap();

        // keys and values are index-aligned, so entry i of each forms one property. Each value is
        // resolved at evaluation time, not at parse time.
        for ( int i = 0, keyCount = keys.size(); i < keyCount; i++ )
            item.properties.put(
                (String)keys.elementAt( i ),
                engine.resolveRef( (String)values.elementAt( i ) ) );

        engine.setValue( name, item );

        new StringBuffer()
            .append( "Field: " ).append( name )
            .append( " Props: " ).append( item.properties );

        return true;
    }

}
