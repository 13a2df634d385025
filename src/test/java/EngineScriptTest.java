import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** Runs each script-engine job of the shipped script from MAIN, as a user does. */
public class EngineScriptTest extends MidletRunner {

    static MidletEngine engine;

    /**
     * Every test starts from MAIN with an empty history and goes through the menu as a user does.
     */
    static void home() throws Exception {
        engine = start().settings;
        engine.history.removeAllElements();
        midlet.showPage(engine.getStartPage(), false);
        pick("Script engine");
    }

    static void pick(String label) throws Exception {
        // Settles first, so a screen posted by the previous press is the current one when the
        // label is looked up.
        settle();
        select(label);
    }

    static String text() throws Exception {
        settle();
        // Fails with a ClassCastException when the screen shown is not an Alert.
        return ((javax.microedition.lcdui.Alert) current()).getString();
    }

    static void type(String text, String ok) throws Exception {
        settle();
        ((PageScreen) current()).inputField.setString(text);
        press(ok);
    }

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @After
    public void clean() throws Exception {
        // The variables the script's jobs set. "$USER" is stored and survives a restart, so it
        // must be removed here as well.
        String[] names = {"$USER", "GREETING", ".CITY", "PERSON", "CARDNO", "NUM", "TPL", "WHO",
            "CARDS", "PIN1", "TRYPIN", "CARD", "ERR_STEP", "ERR_EXIT", "ERR_NEXT", "URL", "USER", "PLID",
            "PINSET", "SUM", "CUR", "MACRAN", "FLOW", "FLOWMSG", "WCITY", "WSTREET"};
        for (int i = 0; i < names.length; i++)
            engine.removeValue(names[i]);
        engine.history.removeAllElements();
        // Cleared so the wizard's registered steps do not carry into the next test.
        engine.getNavigator().clear();
        midlet.showPage(engine.getStartPage(), false);
        settle();
    }

    @Test
    public void variablesOfEveryScopeAndTheStoredOneAfterARestart() throws Exception {
        home();
        pick("Variables");
        type("Ann", "Save");
        String s = text();
        assertTrue(s, s.startsWith("Hello Ann (Ann) from Riga. Platform MicroEmulator"));
        assertTrue(s, s.contains(", library 0.9.13, version 1.0, serial ") && s.endsWith(", serial 5741593400000001"));
        press("Done");
        // A new engine reads the stored values, so $USER comes back after a restart.
        assertEquals("Ann", new MidletEngine(midlet).getValue("$USER"));
    }

    @Test
    public void expressionsExpandInTheAlertText() throws Exception {
        home();
        pick("Expressions");
        assertEquals("MS ANN LEE / ms ann lee / card ending 1234 / 255 is 00FF hex / Dear Ms Ann Lee / CONSTANT"
            + " / {braces} / {PERSON} stays", text());
        assertSame(engine.getValue("PERSON"), engine.getValue("WHO"));
    }

    @Test
    public void conditionsLeadToTheNextPageOrTheExitPage() throws Exception {
        home();
        pick("Card check");
        type("4111111111111112", "Ok");
        assertEquals("Card 4111111111111112 fails the check digit", text());
        engine.resetLoader();
        home();
        pick("Conditions");
        pick("All true");
        assertEquals("All conditions hold, the PIN shows as ****", text());
        // After each failing case, Ok returns to the Conditions menu before the next pick.
        String[] falseOnes = {"Short PIN", "Settings without session", "Bad activation"};
        for (int i = 0; i < falseOnes.length; i++) {
            press("Ok");
            pick(falseOnes[i]);
            assertEquals(falseOnes[i], "A condition is false", text());
        }
    }

    @Test
    public void historyListsStepsFormattersAndErrorTargets() throws Exception {
        home();
        pick("Address wizard");
        open("HISTMENU", ListForm.class);
        pick("Three steps");
        assertEquals("Step 1 of 3", text());
        press("Ok");
        assertEquals("Step 2 of 3", text());
        press("Back");
        settle();
        assertEquals("WAY4 Mobile", ((ListForm) current()).title);
        assertEquals(0, engine.history.size());
        assertEquals(0, ((Vector) field(engine.getNavigator(), "nodes")).size());

        open("HISTMENU", ListForm.class);
        engine.removeValue("ERR_STEP");
        pick("Offline send");
        // The send finishes on another thread; this polls up to 10 seconds (200 × 50 ms) for
        // ERR_STEP.
        for (int i = 0; i < 200 && engine.getValue("ERR_STEP") == null; i++)
            Thread.sleep(50);
        assertEquals("HISTSEND HISTCLEAN HISTCLEAN", engine.expand("{ERR_STEP} {ERR_EXIT} {ERR_NEXT}"));
        // Then up to 2 more seconds for the error alert to show.
        for (int i = 0; i < 40 && !(current() instanceof ErrorAlert); i++)
            Thread.sleep(50);
        assertTrue(current() instanceof ErrorAlert);
    }

    @Test
    public void sectionsOfTheSectionsMenu() throws Exception {
        home();
        pick("Sections");
        engine.setValue(".CITY", "Riga");
        // The open loader is kept, then put back after resetLoader, so the pages that follow still
        // use it.
        ScriptLoader open = engine.loader;
        assertTrue(engine.openPinSession("1234"));
        pick("New session");
        engine.resetLoader();
        engine.loader = open;
        assertEquals("Session for Guest on J2ME", text());
        assertEquals("Y", engine.getValue("PINSET"));
        assertNull(engine.getValue(".CITY"));
        press("Ok");
        pick("Currencies");
        type("12.50", "Ok");
        assertEquals("12.50 USD", text());
        assertEquals(978, engine.findItem("EUR").start);
        press("Ok");
        pick("Macro");
        assertEquals("The macro ran: yes", text());
        press("Ok");
        pick("Flow from a variable");
        assertEquals("No flow in FLOW", text());
        press("Ok");
        TlvMap flow = new TlvMap(), vars = new TlvMap();
        vars.put("FLOWMSG", "hi");
        flow.put("$", "F1");
        flow.put("$V", vars);
        flow.put("F1", new ItemList2().add("ALERT").add("text").add("Inside, {FLOWMSG}").add("next").add("+"));
        engine.setValue("FLOW", flow);
        // A flow run from a variable must hand back the engine's own screen store when it ends.
        StepFlow store = engine.getScreenStore();
        pick("Flow from a variable");
        assertEquals("Inside, hi", text());
        press("Ok");
        assertEquals("Back from the flow", text());
        assertSame(store, engine.getScreenStore());
        press("Ok");
        pick("Text page");
        assertEquals("The TEXT page led here", text());
        press("Ok");
        pick("Toolbar page");
        assertTrue(engine.setToolbarActive(true));
        press("Ok");
        settle();
        assertTrue(!engine.setToolbarActive(false));
    }

    @Test
    public void imapWizardRegistersItsSteps() throws Exception {
        home();
        pick("Address wizard");
        settle();
        // Back from the first step leaves nothing registered; "Start again" registers WIZ1 and
        // WIZ2.
        press("Back");
        NodeRegistry nav = engine.getNavigator();
        assertEquals("[]", field(nav, "keys").toString());
        pick("Start again");
        assertEquals("[WIZ1, WIZ2]", field(nav, "keys").toString());
        MenuItem city = (MenuItem) ((Vector) field(nav, "nodes")).elementAt(0);
        assertEquals("City: |Address", city.label + "|" + city.parent.label);
        type("Riga", "Ok");
        // Once the city is typed, the node's label and value carry it, and currentIndex moves to
        // the second step.
        assertEquals("City: Riga|Riga|1", city.label + "|" + city.value + "|" + nav.currentIndex);
        type("Main St", "Ok");
        settle();
        assertEquals("Address: Riga, Main St", ((ListForm) current()).title);
        assertEquals("[WIZDONE]", field(nav, "keys").toString());
    }
}
