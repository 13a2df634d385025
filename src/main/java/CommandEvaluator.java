import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns a comma-separated chain of commands into filters and runs them in order, each one fed the
 * previous result.
 */
final class CommandEvaluator
{
    private static Hashtable commands;
    private static Hashtable parsedCache;

    private static Vector parseCommands( String commandString )
    {
        // The command table is built lazily once and shared by all calls.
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

        Vector commandArray;
        // Parsed chains are cached by their exact text, so the same string is never parsed twice.
        // Only successful parses are cached.
        if ( ( commandArray =
            (Vector)parsedCache.get( commandString ) ) != null )
            return commandArray;

        Vector commandVector;
        Enumeration enumeration = ( commandVector =
            StringUtil.split( commandString, ',' ) ).elements();
        commandArray = new Vector( commandVector.size() );

        while ( enumeration.hasMoreElements() )
        {
            String commandLine = ( (String)enumeration.nextElement() ).trim();

            // Each entry is split on ':'; element 0 is the command name and the rest are its
            // arguments.
            String commandName = (String)( commandVector =
                StringUtil.split( commandLine, ':' ) ).elementAt( 0 );

            StringFilter commandObject =
                (StringFilter)commands.get( commandName.toUpperCase() );

            try
            {
                // An unknown name without arguments is treated as a lookup. An unknown name with
                // arguments fails the whole chain.
                if ( commandObject == null )
                {
                    if ( commandVector.size() > 1 )
                    {
                        new StringBuffer().append( "Bad cmd: " ).append( commandLine );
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
                new StringBuffer().append( "Bad args: " ).append( commandLine );
                return null;
            }

            commandArray.addElement( commandObject );
        }

        parsedCache.put( commandString, commandArray );

        return commandArray;
    }

    public static String evaluate( MidletEngine engine, String commandString )
    {
        if ( commandString == null || commandString.length() <= 0 )
            return "";

        Vector commands;

        if ( ( commands = parseCommands( commandString ) ) == null )
        {
            new StringBuffer().append( "Bad eval [" ).append( commandString ).append( "]" );
            return null;
        }

        Enumeration enumeration = commands.elements();
        String result = "";

        while ( enumeration.hasMoreElements() )
            if ( ( result = ( (StringFilter)enumeration.nextElement() ).apply( engine, result ) ) == null )
                result = "";

        return result;
    }

}
