import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Page registry: the pages of a script by name, built from their keywords.
 */
final class StepFlow
{
    // Name of the page last found
    static String currentStepName;

    private static Hashtable keywords;

    private MidletEngine engine;
    Hashtable steps = new Hashtable();

    StepFlow( MidletEngine engine )
    {
        this.engine = engine;
    }

    // Every page of a script: page name -> [keyword, name1, value1, ...]
    StepFlow( MidletEngine engine, TlvMap script )
    {
        this( engine );
        Enumeration names = script.table.keys();
        while ( names.hasMoreElements() )
        {
            String name = (String)names.nextElement();
            Object page = script.getObject( name );
            if ( page instanceof ItemList2 )
                putStep( name, createStep( engine, (ItemList2)page ) );
        }
    }

    // A stored script (the M record)
    StepFlow( MidletEngine engine, byte[] data )
    {
        this( engine, new TlvMap( data ) );
    }

    static Hashtable keywords()
    {
        if ( keywords == null )
        {
            keywords = new Hashtable();
            Object[] pages = { new SubmitStep(), new NullPage(), new ListMenu(), new AlertStep(),
                new InputField(), new SelectFeature(), new TableForm(), new OtpStep(), new AmountForm(),
                new CallLinkOption(), new MessageStep() };
            for ( int i = 0; i < pages.length; i++ )
                keywords.put( Screen.nameOf( i + 1 ), pages[i] );
            String[] names = { "INTERNAL", "ACCOUNTS", "GRID", "RECORDS", "TOOLBAR", "PERSO", "SESSION",
                "CURRENCIES", "MACRO", "SOURCE", "TEXT",
                "SET", "LUHN", "PARITY", "EQUAL", "DISTINCT", "FILTER", "FIELD", "CLEAR", "IMAP",
                "SETTINGS", "PIN", "ACTIVATE" };
            Object[] types = { new ConditionStep(), new AccountMenu(), new GridTableForm(), new RecordMenu(),
                new ToolbarView(), new PersoStep(), new PinRequestForm(), new ListSection(),
                new MacroSection(), new SourceSection(), new TextFormScreen(),
                new ValueSource(), new LuhnValidator(), new ParityCondition(), new EqualsCondition(),
                new DistinctCondition(), new FilterItem(), new FieldCommand(), new TextOrListItem(),
                new NamedItem(), new ApplySettingsCondition(), new PinCheckCondition(), new KeyExchange() };
            for ( int i = 0; i < names.length; i++ )
                keywords.put( names[i], types[i] );
        }
        return keywords;
    }

    // One page: a String value goes to setAttribute, any other object to setObjectAttribute
    static Screen createStep( MidletEngine engine, ItemList2 list )
    {
        Object type = keywords().get( StringUtil.normalize( list.getString( 0 ) ) );
        if ( !( type instanceof Screen ) )
            return null;
        Screen step = ( (Screen)type ).copyInstance();
        step.context = engine;
        for ( int i = 1; i + 1 < list.size(); i += 2 )
        {
            Object value = list.get( i + 1 );
            if ( value instanceof String )
                step.setAttribute( list.getString( i ), (String)value );
            else
                step.setObjectAttribute( list.getString( i ), value );
        }
        return step;
    }

    // The page of that name (null is MAIN), also when it is kept in a session variable
    Screen getStep( String id )
    {
        if ( id == null )
            id = "MAIN";
        Object step = steps.get( id );
        if ( step == null )
            step = engine.variables.get( id );
        if ( !( step instanceof Screen ) )
            return null;
        currentStepName = id;
        return (Screen)step;
    }

    void putStep( String id, Screen step )
    {
        if ( step != null )
            steps.put( id, step );
    }
}
