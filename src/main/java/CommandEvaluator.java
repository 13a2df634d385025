/*
 * Runs a comma-separated chain of string commands. Each entry is split on ':' into a name and
 * arguments, the name is matched against a table of StringFilter prototypes, and the resulting
 * filters run in order. Each filter takes the previous output, and the first starts from the empty
 * string. Parsed chains are cached under their exact command string.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class CommandEvaluator
{
    private static Hashtable commands;
    private static Hashtable parsedCache;

    /**
     * Returns the filter list, or null if any entry fails. Only a fully successful parse reaches
     * the cache, so a failing string is parsed again on every call.
     */
    private static Vector parseCommands( String commandString )
    {
        // The prototype table is built on the first call and reused afterwards.
        if ( commands == null )
        {
            ( commands = new Hashtable() ).put(
                "SUBSTR", new SubstrCommand() );
            commands.put( "TRIM", new TrimFormatter() );
            commands.put( "UPPER", new UnescapeFilter() );
            commands.put( "LOWER", new EncodeFilter() );
            commands.put( "DHEX", new HexFormatFilter() );
            commands.put( "EVAL", new EvalCommand() );
        }

        if ( parsedCache == null )
            parsedCache = new Hashtable();

        Vector filters;
        if ( ( filters =
            (Vector)parsedCache.get( commandString ) ) != null )
            return filters;

        Vector commandVector;
        Enumeration enumeration = ( commandVector =
            StringUtil.split( commandString, ',' ) ).elements();
        filters = new Vector( commandVector.size() );

        while ( enumeration.hasMoreElements() )
        {
            // Element 0 of the ':' split is the command name, looked up in upper case. The whole
            // split Vector goes to init, so arguments start at index 1.
            String commandLine = ( (String)enumeration.nextElement() ).trim();

            String commandName = (String)( commandVector =
                StringUtil.split( commandLine, ':' ) ).elementAt( 0 );

            StringFilter commandObject =
                (StringFilter)commands.get( commandName.toUpperCase() );

            try
            {
                // An unknown name becomes a LookupFilter only when it has no ':' arguments. For
                // example, "FOO" is accepted while "FOO:1" rejects the whole chain.
                if ( commandObject == null )
                {
                    if ( commandVector.size() > 1 )
                    {
                        return null;
                    }

                    commandObject = new LookupFilter();
                }
                else if ( ( commandObject = commandObject.copy() ) == null )
                    return null;
            }
            catch ( Exception ex )
            {
                return null;
            }

            if ( !commandObject.init( commandVector ) )
            {
                return null;
            }

            filters.addElement( commandObject );
        }

        parsedCache.put( commandString, filters );

        return filters;
    }

    public static String evaluate( MidletEngine engine, String commandString )
    {
        if ( commandString == null || commandString.length() <= 0 )
            return "";

        Vector filters;

        if ( ( filters = parseCommands( commandString ) ) == null )
        {
            return null;
        }

        Enumeration enumeration = filters.elements();
        String result = "";

        // A filter that returns null is read as the empty string, so the chain continues and a
        // parsed chain never yields null.
        while ( enumeration.hasMoreElements() )
            if ( ( result = ( (StringFilter)enumeration.nextElement() ).apply( engine, result ) ) == null )
                result = "";

        return result;
    }

}
