/**
 * Binds a form input to a named engine variable and holds its title, default or source value,
 * limits and an input mode. getValueText builds the text to show, and setText parses entered text
 * by mode before storing it under the field name. Date modes store a DateValue, the boolean mode
 * stores a BooleanValue, and other modes store the raw string. The changed flag ties display to
 * navigation: getDisplayText clears it and setText sets it. If nothing was entered since the last
 * display, getNextTarget submits the current value text itself and stays on the field name when
 * that fails.
 */
public final class InputField extends ImapAccount
{
  /**
   * Upper-cased by setAttribute; the variable that setText writes and that attach reads in choice
   * mode.
   */
  private  String fieldName=null;
  /**
   * When set, getValueText reloads value from this variable on every call, replacing any VALUE
   * attribute.
   */
  private String srcName = null;
  public String help = null;
  private String title="Input field";

  /**
   * A String default is expanded on each read; objects given through setObjectAttribute may be a
   * NestedItem or DateValue and are unwrapped in getValueText.
   */
  private Object value="";
  private String maxValue,minValue;

  /**
   * 0 plain, 1 to 5 text kinds, 100 to 104 date kinds, 105 boolean; text kinds may also carry the
   * 0x10000 and 0x40000 bits.
   */
  public int mode=0;

  /**
   * Set by setText, cleared by getDisplayText; tells getNextTarget whether input arrived since the
   * field was last shown.
   */
  private boolean changed=false;

  InputField()
  {
    super(5);
  }

  public final String getTitle()
  {
    return context.expand(title);
  }

  public final String getMinValue()
  {
    // Also publishes the limit as the ".min" data-store variable, so the call matters for its side
    // effect too.
    context.getDataStore().set(".min", minValue);
    return(minValue);
  }

  public final String getMaxValue()
  {
    // Same as getMinValue but under ".max".
    context.getDataStore().set(".max", maxValue);
    return(maxValue);
  }

  public final String getValueText()
  {
    // Without a source variable a String default returns here after expansion and skips the
    // unwrapping and boolean handling below.
    if(srcName != null)
      value = context.getValue(srcName);
    else
      if(value instanceof String)
        return(context.expand((String)value));

    if(value == null)
      return("");

    if(value instanceof NestedItem)
      value = ((NestedItem)value).value;

    if(value instanceof DateValue)
      return(((DateValue)value).text);

    // A raw string in boolean mode is shown as the toString of the parsed BooleanValue.
    if((mode == 105) && (value instanceof String))
      return(BooleanValue.parse((String)value).toString());

    return(value.toString());
  }

  public final boolean setText(String s)
  {
    // Null input stores nothing and leaves changed untouched.
    if(s == null)
      return(false);

    boolean success = false;

    // Date modes
    if((mode >= 100) && (mode <= 104))
    {
      // The DateValue is stored even when invalid; only the return value reports validity.
      DateValue v = new DateValue(mode, s);
      context.setValue(fieldName, v);
      success = v.isValid();
    }

    else
      if(mode == 105)
      {
        context.setValue(fieldName, BooleanValue.parse(s));
        success = true;
      }

      else
      {
        context.setValue(fieldName, s);
        success = true;
      }

    // Set whether or not parsing succeeded, so getNextTarget will not resubmit.
    changed = true;
    return(success);
  }

  /**Display, ignoring action (test for input)*/
  final String getDisplayText()
  {
    // Each display starts a new input round; unless setText runs before getNextTarget, the shown
    // value is submitted as-is.
    changed = false;
    return(super.getDisplayText());
  }

  /**From ImapAccount */
  final String getNextTarget()
  {
    if(changed)
      return(super.getNextTarget());

    // Will catch the value and set it in variable.

    if(setText(getValueText()) == true)
      return(super.getNextTarget());

    // Returning the field name redisplays this field; for example, in DATE mode a default text
    // that DateValue rejects keeps the user here.
    return(fieldName);// Same place. Display text will now show default text.
  }

  final boolean setObjectAttribute(String name, Object o)
  {
    // Case-insensitive; an object value replaces the string default and is not expanded when read.
    if(name.toUpperCase().equals("VALUE"))
    {
      value = o;
      return(true);
    }

    return(super.setObjectAttribute(name, o));
  }

  final boolean setAttribute(String s, String param)
  {
    // The original spelling is kept for the superclass call because s is upper-cased for matching.
    String attributeName = s;
    s = s.toUpperCase();

    // Names match case-insensitively, TEXT and HINT are accepted and ignored, and unknown names
    // return the superclass result.
    if(s.equals("FIELD"))
      fieldName = param.toUpperCase();

    else
      if(s.equals("TITLE"))
        title = param;

      else
        if(s.equals("VALUE"))
          value = param;

        else
          if(s.equals("SRC"))
            srcName = param;

          else
            if(s.equals("MAX"))
              maxValue = param;

            else
              if(s.equals("MIN"))
                minValue = param;

              else
                if(s.equals("TEXT"))
                  ;
                else
                  if(s.equals("HELP"))
                    help = param;
                  else
                    if(s.equals("HINT"))
                      ;
                    else
                      if(s.equals("MODE"))
                      {
                        String modeText = param.trim().toUpperCase();
                        // The trimmed, upper-cased mode text is also exposed as ".mode".
                        getVars().set(".mode", modeText);

                        // Substring tests run in order, so EMAILADDR precedes EMAIL and DATETIME
                        // precedes DATE and TIME; "DATETIME" gives 104, not 102, and a text
                        // matching nothing keeps the earlier mode.
                        if(modeText.indexOf("EMAILADDR") >= 0)
                          mode = 1;
                        else
                          if(modeText.indexOf("EMAIL") >= 0)
                            mode = 1;
                          else
                            if(modeText.indexOf("NUMERIC") >= 0)
                              mode = 2;
                            else
                              if(modeText.indexOf("DECIMAL") >= 0)
                                mode = 5;
                              else
                                if(modeText.indexOf("PHONENUMBER") >= 0)
                                  mode = 3;
                                else
                                  if(modeText.indexOf("URL") >= 0)
                                    mode = 4;

                                  // Date formats
                                  else
                                    if(modeText.indexOf("YEAR") >= 0)
                                      mode = 100;
                                    else
                                      if(modeText.indexOf("MONTH") >= 0)
                                        mode = 101;

                                      else
                                        if(modeText.indexOf("DATETIME") >= 0)
                                          mode = 104;

                                        else
                                          if(modeText.indexOf("DATE") >= 0)
                                            mode = 102;
                                          else
                                            if(modeText.indexOf("TIME") >= 0)
                                              mode = 103;
                                            else
                                              if(modeText.indexOf("BOOL") >= 0)
                                                mode = 105;

                        // The PASSWORD and SENSITIVE flags are ORed into the high bits of the text
                        // modes; the date and boolean modes (100 and up) take neither.
                        if((mode < 100) && (modeText.indexOf("PASSWORD") >= 0))
                          mode |= 0x10000;

                        // Example: "NUMERIC PASSWORD SENSITIVE" gives 2 | 0x10000 | 0x40000 =
                        // 0x50002.
                        if((mode < 100) && (modeText.indexOf("SENSITIVE") >= 0))
                          mode |= 0x40000;
                      }

                      else
                        return(super.setAttribute(attributeName, param));

    return(true);
  }


  final boolean attach(MenuItem me, boolean isChoice)
  {
    // The label is the expanded title; a choice item carries the raw stored object of the field
    // variable, any other item the display text.
    me.label=getTitle();

    // Information key
    if(isChoice)
      me.value=context.getValue(fieldName);
    else
      me.value=getValueText();
		
    return(super.attach(me,isChoice));
  }
}
