/*
 * Runs a MIDlet script engine: it holds variables in several namespaces, expands text and resolves
 * screens. getValue, setValue and removeValue dispatch on the first character of a name. A '.'
 * name goes to the VariableScope data store, and a '$' name goes to the license manager's
 * persisted store, which is rewritten as record "F" on every change. A '^' name reads inside
 * NestedItem values, a '{' name is expanded, and other names use the variables table with
 * fallbacks. findPage follows navigation prefixes, history and page redirects until a page gives
 * no further id. The copy constructor shares the given engine's state objects.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class MidletEngine
{
  private MIDlet midlet;
  private boolean toolbarActive=false;
  private StepFlow screenStore;
  /**
   * Plain-named variables; '$' removals also drop the same name without its '$' from here.
   */
  Hashtable variables;
  VariableScope dataStore;
  ScriptLoader loader;
  public LicenseManager licenseManager;
  private TlvMap card;
  ListSection content;
  private NodeRegistry navigator;
  private StepFlow screens;
  Vector history;
  private Hashtable systemProps;

  /**
   * A null MIDlet is rejected before any state is built.
   */
  public MidletEngine(MIDlet midlet)
  {
		
    if(midlet == null)
      throw new SessionError("Invalid midlet parameter");

    this.midlet = midlet;
    variables = new Hashtable();
    screenStore = new StepFlow(this);
    dataStore = new VariableScope(this, null);
    history = new Vector();
    systemProps = new Hashtable();
    navigator = new NodeRegistry(this);
    
    // getValue maps these codes to platform name, library version, application version and a
    // DeviceId from the license serial number.
    systemProps.put("PLATFORM", new ValueBox(1));
    systemProps.put("LIBVER", new ValueBox(2));
    systemProps.put("MIDVER", new ValueBox(3));
    systemProps.put("SERIALNO", new ValueBox(4));

    try
    {
      licenseManager = new LicenseManager(this);
    }
      
    catch(Exception e)
    {
      // Any license manager failure is rethrown as SessionError with code -8.
      throw new SessionError(e, -8);
    }

    System.gc();		
  }

  /**
   * Assigns references only, so both engines read and write the same variables, stores, history
   * and loader.
   */
  public MidletEngine(MidletEngine c)
  {
    this.loader = c.loader;
    this.screens = c.screens;
    this.screenStore = c.screenStore;
    this.variables = c.variables;
    this.systemProps = c.systemProps;
    this.dataStore = c.dataStore;
    this.content = c.content;
    this.licenseManager = c.licenseManager;
    this.card = c.card;
    this.history = c.history;
    this.midlet = c.midlet;
  }

  public final void close()
  {
    // Same as resetLoader; with no loader, enterWakeup returns null.
    if(this.loader != null)
    {
      this.loader.close();
      this.loader=null;
    }
  }

  final void addHistory(Object screenId)
  {
    history.addElement(screenId);
  }

  public final Screen findPage(String pageId)
  {
    Screen page;

    do
    {
      page = null;

      if(pageId != null)
      {
        // '+' and '-' step history forward or back, and "$a,b,..." pushes the whole list onto
        // history when it has more than one entry and continues with its first element.
        switch(pageId.charAt(0))
        {
          case '+':
            pageId = HistoryNav.navigate(history, true, this);
            continue;
          case '-':
            pageId = HistoryNav.navigate(history, false, this);
            continue;
          case '$':
            Vector v = StringUtil.split(pageId.substring(1), ',');

            if(v.size() > 1)
              history.addElement(v);

            pageId = (String)v.elementAt(0);
            continue;
        }

        // Other ids are expanded and normalized, then looked up in the active store first.
        pageId = StringUtil.normalize(expand(pageId));
        page = screenStore.getStep(pageId);
      }

      // Fallback order: static registry, then one step back through history, then the registry
      // default from getStep(null).
      if(page == null)
      {
        // Check if the wanted screen exist
        if(pageId != null)
          page = screens.getStep(pageId);

        // Check if there is any history
        if((page == null) && (history.size() > 0))
        {
          pageId = HistoryNav.navigate(history, false, this);
          continue;
        }

        if(page == null)
          page = screens.getStep(null);
      }

      if(page == null)
      {
        // No screen anywhere ends the loop with a NullPage.
        page = new NullPage();
        break;
      }

      // A BoundedText always redirects to its text; another page redirects to its non-null display
      // text, e.g. a page returning "B" leads to a lookup of "B".
      if(page instanceof BoundedText)
        pageId = ((BoundedText)page).getText();

      else
      {
        pageId = page.getDisplayText();

        if(pageId == null)
          break;
      }
    }

    while(true);

    return page;
  }

  final boolean hasScreen(String name)
  {
    // A null name means "MAIN"; only the static registry is checked, not the active store.
    if(name==null)
      name="MAIN";

    if(screens.steps.get(name)!=null)
      return true;
    else
      return false;
  }

  /**
   * Unlike findPage this applies no prefixes, expansion, history or default, and may return null.
   */
  final Screen lookupScreen(String pageId)
  {
    Screen page = null;

    // Check for the screen in any active navigator
    if(screenStore != null)
      page = screenStore.getStep(pageId);

    // Check for the screen in static screen registrator
    if(page == null)
      page = screens.getStep(pageId);

    return page;
  }

  static String getCurrentPageName()
  {
    return(StepFlow.currentStepName);
  }

  public final Screen getStartPage()
  {
    // With history present the start page comes from stepping back; otherwise it is the registry
    // default.
    return(findPage(null));
  }

  public final Screen enterWakeup()
  {
    // Wakeup needs both a loaded script and a WAKEUP screen. The pushed list WAKEUP, current page
    // name, INIT lets history navigation go on from there after the wakeup page.
    if((this.loader != null)&&(hasScreen("WAKEUP")))
    {
      String currentPageName = getCurrentPageName();
      Screen page=findPage("WAKEUP");
			
      Vector v = new Vector();
      v.addElement("WAKEUP");
      v.addElement(currentPageName);
      v.addElement("INIT");

      // The list is pushed after the lookup, so history navigation can continue from the wakeup
      // page back to the prior page.
      history.addElement(v);
      return page;
    }

    return null;
  }


  public final VariableScope getDataStore()
  {
    return(dataStore);
  }

  /**Convenience. Calls getValue and converts result to string
   * - only use when string value is known to exist
   */
  public String getString(String p)
  {
    Object value = getValue(p);

    if(value == null)
      return(null);

    if(value instanceof String)
      return(((String)value));

    return(value.toString());
  }

  /**
   * "^name" gives the first string of an ItemList2 parsed from a NestedItem whose BinaryElement
   * has type 0x02; "^name.prop" reads property prop of a NestedItem; other values fall back to
   * toString or null.
   */
  private Object resolveCaret(String p)
  {
    //"^" variables
    int dot = p.indexOf('.');
    Object value;

    if(dot < 0)
    {
      value = getValue(p.substring(1));

      if(value instanceof NestedItem)
      {
        NestedItem oValue = (NestedItem)value;

        if(oValue.value instanceof BinaryElement)
        {
          BinaryElement oBER = (BinaryElement)oValue.value;

          if(oBER.type == 0x02)
          {
            try
            {
              ItemList2 list = new ItemList2(oBER.data);
              return list.getString(0);
            }

            catch(Exception e)
            {
              // Problem with variable
            }
          }
        }
      }
    }

    else
    {
      value = getValue(p.substring(1, dot));

      if(value instanceof NestedItem)
        return ((NestedItem)value).properties.getString(p.substring(dot + 1));
    }

    if(value == null)
      return(null);

    return(value.toString());
  }

  /**
   * A non-null name must be non-empty, because its first character selects the namespace.
   */
  public final Object getValue(String p)
  {
    Object value = null;

    if(p == null)
      return(null);
		
    switch(p.charAt(0))
    {
      case '.':// "." variables
        return(dataStore.resolve(p));

      case '^':// "^" variables
        return(resolveCaret(p));

      case '$':// "$" variables, System options ("persistent stored")
        return(licenseManager.getValue(p));

      case '{':
        return(expand(p));
    }
		
    // Plain names try the variables table, then the license manager, then the predefined system
    // names.
    value = variables.get(p);

    if(value == null)
    {
      value = licenseManager.getValue(p);

      if(value == null)// Trying predefined
      {
        ValueBox bx = (ValueBox)systemProps.get(p);

        if(bx != null)
        {
          switch(bx.value)
          {
            case 1:
              value = ResourceLoader.getPlatform();
              break;
            case 2:
              value = "0.9.13";
              break;
            case 4:
              value = new DeviceId(licenseManager.serialNumber);
              break;
            case 3:
              // Reading the version.dat
              if(cachedVersion == null)
              {
                // Tries the version.dat resource, then the MIDlet-Version property, then "?.?";
                // the trimmed result is cached for later calls.
                String defVersion = StringUtil.readResource(
                  this,
                  "/version.dat");

                if(defVersion != null)
                  cachedVersion = defVersion.trim();

                else
                {
                  cachedVersion=midlet.getAppProperty("MIDlet-Version");

	          if(cachedVersion == null)
	            cachedVersion="?.?";
	          else
	            cachedVersion=cachedVersion.trim();
                }
              }

              value = cachedVersion;
              break;
          }
        }
      }
    }

    return(value);
  }

  final Object unwrapValue(String name)
  {
    Object o = getValue(name);

    // A NestedItem is replaced by its inner value; anything else is returned as it is.
    if((o != null) && (o instanceof NestedItem))
      o = ((NestedItem)o).value;

    return(o);
  }

  /**
   * Static, so one cached version is shared by every engine instance.
   */
  private static String cachedVersion;

  public final void setValue(String p, String value)
  {
    if(p == null)
      return;

    String n = p;
		
    // Only a leading '{' is expanded, so a computed name like "{X}" can select its namespace.
    if(n.charAt(0) == '{')
      n = expand(n);

    switch(n.charAt(0))
    {
      case '.':
        dataStore.set(n, value);
        break;

      case '$':
        LicenseManager doc =licenseManager;
        String name = n;

        if(name.charAt(0) == '$')
          name = name.substring(1);

        // A null value deletes the key; the whole store is serialized and written again either
        // way.
        if(value == null)
          doc.store.remove(name);
        else
          doc.store.put(name, value);

        // Write the database record
        byte[] data = doc.store.toBytes();
        doc.writeStoreRecord("F", data);

        break;

      default:

        // Removal
        if(value == null)
          removeValue(n);
	else
          variables.put(n,value);

        break;
    }
  }

  /**
   * A null value goes straight to removeValue with the name as given; '.' targets store the
   * value's toString.
   */
  public final void setValue(String p, Object value)
  {
    if(value == null)
    {
      removeValue(p);
      return;
    }

    if(p == null)
      return;

    String n = p;

    if(n.charAt(0) == '{')
      n=expand(n);

    switch(n.charAt(0))
    {
      case '.':
        dataStore.set(n, value.toString());
        break;

      case '$':
        LicenseManager doc =licenseManager;

        String name = n;

        if(name.charAt(0)=='$')
          name = name.substring(1);

        if(value == null)
          doc.store.remove(name);
        else
          doc.store.put(name, value);

        // Write the database record
        byte[] data=doc.store.toBytes();
        doc.writeStoreRecord("F", data);
        break;

      default:
        // Removal
        if(value == null)
        {
          removeValue(n);
          return;
        }

        variables.put(n, value);
        break;
    }
  }
  /**
   * Example: "$ACL" removes store key "ACL", rewrites record "F" and also removes variable "ACL".
   */
  public final void removeValue(String p)
  {
    if(p==null)return;

    switch(p.charAt(0))
    {
      case '.':
        dataStore.set(p, null);
        break;

      case '$':
        LicenseManager doc = licenseManager;
        String name = p;

        if(name.charAt(0) == '$')
          name = name.substring(1);

        doc.store.remove(name);

        // Write the database record
        byte[] data = doc.store.toBytes();
        doc.writeStoreRecord("F", data);

        variables.remove(p.substring(1));
        break;

      default:
        variables.remove(p);
        break;
    }
  }

  // Registration of screens (if any)
  final void putScreen(String id, Screen screen)
  {
    this.screenStore.putStep(id, screen);
  }

  final void setScreenRegistry(StepFlow screens)
  {
    this.screens=screens;
  }

  final void setScreenStore(StepFlow s)
  {
    screenStore = s;
  }

  final StepFlow getScreenStore()
  {
    return screenStore;
  }

  final void setAccountList(ItemList2 accounts)
  {
    // Balances are cleared before the new list is stored, so earlier balances do not stay
    // alongside it; the Object overload persists the list under "$ACL".
    removeValue("BAL");// Remove balance
    setValue("$ACL",accounts);
  }

  final void setBalances(ItemList2 bln)
  {
    // All Balances
    setValue("BAL",bln);
  }

  final void setCard(TlvMap c)
  {
    // Current card
    card = c;

    // A null card clears the field but leaves the PAN variable as it was.
    if(c != null)
    {
      String pan = c.getString("PAN");
      setValue("PAN", pan);
    }
  }

  final TlvMap findCardByPan(String pan)
  {
    // "ACL" without '$' is found through getValue's license-manager fallback when no plain
    // variable shadows it; the first card whose PAN equals pan wins, and a null pan matches none.
    ItemList2 accounts = (ItemList2)getValue("ACL");

    if(accounts == null)
      return(null);

    Enumeration e = accounts.items.elements();

    if(e == null)
      return(null);

    while(e.hasMoreElements())
    {
      TlvMap card = (TlvMap)e.nextElement();
      String cardPan = card.getString("PAN");

      if(cardPan != null && cardPan.equals(pan))
        return(card);
    }

    return(null);
  }

  final Object resolveObject(Object val)
  {
    if(val instanceof String)
      return(expand((String)val));
    else
      return(val);
  }

  final Object resolveRef(String val)
  {
    if(val==null)
      return null;

    int len=val.length();

    // Example: "{&BAL}" returns the BAL object itself instead of text; other values are expanded.
    if(len>3 && val.startsWith("{&") && val.charAt(len-1)=='}')
    {
      String name=val.substring(2,len-1);
      return(getValue(name));
    }

    return(expand(val));
  }

  public final String expand(String p)
  {
    if(p==null)
      return null;

    char c;
    int pos=0;

    // Each pass handles the '{' at pos, and pos is moved past any inserted text so substituted
    // values are not expanded again.
    while((pos=p.indexOf('{',pos))>=0)
    {
      c=p.charAt(pos+1);

      String value=null;
      String param=null;

      // "{{" leaves one literal '{'; e.g. "Hi {{x}" becomes "Hi {x}" with pos past the kept brace.
      if(c=='{')
      {
        // Replace

        p=(new StringBuffer())
          .append(p.substring(0,pos))
          .append(p.substring(pos+1))
          .toString();

        pos++;
        continue;
      }
      else
        if(c=='#')
        {
          // "{#text}" inserts the unquoted, normalized text literally; without a closing brace it
          // is skipped and scanning goes on.
          int lim=p.indexOf('}',pos+2);

          if(lim<0)
          {
            // No end found -> ignore
            pos+=2;
            continue;
          }

          param=p.substring(pos+2,lim).trim().trim();
          value=StringUtil.normalize(StringUtil.unquote(param));

          if(value==null)
            value="";

          p=(new StringBuffer())
            .append(p.substring(0,pos))
            .append(value).append(p.substring(lim+1))
            .toString();

          pos+=value.length();
          continue;
        }

        else
          if(c=='!')
          {
            // "{!}" is removed and stops expansion of everything after it; "{!x" only loses the
            // '!'.
            if(p.charAt(pos+2)=='}')
            {
              p=(new StringBuffer())
                .append(p.substring(0,pos))
                .append(p.substring(pos+3))
                .toString();

              break;
            }

            else
            {
              // Remove '!'
              p=(new StringBuffer())
                .append(p.substring(0,pos+1))
                .append(p.substring(pos+2))
                .toString();

              pos+=2;
              continue;
            }
          }

      int lim=p.indexOf('}',pos+1);

      // A generic '{' without a closing brace ends expansion, leaving the rest unchanged.
      if(lim<0)
        break;// No end found -> ignore

      param=p.substring(pos+1,lim).trim();
      // The enclosed expression is evaluated by CommandEvaluator, and a null result inserts
      // nothing.
      value=CommandEvaluator.evaluate(this, param);

      if(value==null)
        value="";

      p=(new StringBuffer())
        .append(p.substring(0,pos))
        .append(value)
        .append(p.substring(lim+1))
        .toString();

      pos+=value.length();
    }

    return(p);
  }

  /**
   * Linear scan of content rows; the first row whose start equals id wins.
   */
  public final ValueItem findItemById(int id)
  {
    Enumeration e=content.rows.elements();

    while(e.hasMoreElements())
    {
      ValueItem d=(ValueItem)e.nextElement();

      if(d.start==id)
        return(d);
    }

    return(null);
  }

  public final ValueItem findItem(String find)
  {
    ValueItem d=null;

    if(find==null || find.length()<=0)
      return(null);

    // A leading digit means a numeric id, so "12" is looked up by start 12; otherwise the first
    // row with an exactly equal label wins.
    if(Character.isDigit(find.charAt(0)))
      return(findItemById(Integer.parseInt(find)));

    Enumeration e=content.rows.elements();

    while(e.hasMoreElements())
    {
      d=(ValueItem)e.nextElement();

      if(d.label.equals(find))
        return(d);
    }

    return(null);
  }

  final void resetLoader()
  {
    if(loader!=null)
    {
      loader.close();
      loader=null;
    }
  }


  /**
   * On any exception the old loader stays and false is returned.
   */
  final boolean openPinSession(String pin)
  {
    try
    {
      loader=new ScriptLoader(pin, licenseManager);
      return(true);
    }

    catch(Exception e)
    {
    }

    return(false);
  }

  public final NodeRegistry getNavigator()
  {
    return navigator;
  }


  final boolean setToolbarActive(boolean on)
  {
    // Returns the previous state so callers can restore it.
    boolean previous=this.toolbarActive;
    this.toolbarActive=on;
    return(previous);
  }
	

  /* ---- Month names ---- */
  static void setMonthNames(String names)
  {
    // Static, so the overrides apply to every engine.
    monthOverrides=StringUtil.split(names, ',');
  }

  private static final String[] MONTH_NAMES=new String[]
  {
      "Jan", "Feb", "Mar", "Apr", "May", "Jun",
      "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
  };

  private static Vector monthOverrides=null;

  /**
   * n runs from 1 to 12; an override is used when the list is long enough and the entry is
   * non-null, e.g. with overrides "Jan" only, getMonthName(2) gives "Feb".
   */
  static String getMonthName(int n)
  {
    String s=null;
    if(n<=0 || n>12)
      return("???");
		
    n--;

    if(monthOverrides!=null)
    {
      if(monthOverrides.size()>n)
      {
        s=(String)monthOverrides.elementAt(n);
      }

      if(s!=null)
        return(s);
    }

    return(MONTH_NAMES[n]);
  }
}
