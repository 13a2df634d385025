import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the script-engine jobs rest on: expansion, condition branches, history fallbacks. */
public class EngineRulesTest extends MidletRunner {

    /**
     * Static so the static holds() helper can reach the engine; setUp sets it before each test.
     */
    static MidletEngine e;

    @Before
    public void setUp() throws Exception {
        e = start().settings;
        // findPage falls back to the top of the history when no page matches, so a leftover entry
        // from an earlier test would change that result.
        e.history.removeAllElements();
        // B holds "{A}" itself, so plain expansion of {B} gives "{A}" and only EVAL expands it
        // once more.
        String[][] vars = {{"A", "alpha"}, {"B", "{A}"}, {"N", "13"}, {"P", "1"}, {"Q", "1"}, {"R", "2"}};
        for (int i = 0; i < vars.length; i++)
            e.setValue(vars[i][0], vars[i][1]);
    }

    @After
    public void tearDown() {
        // The engine is shared by every test class through the one MIDlet, so each name set here
        // must go.
        String[] names = {"A", "B", "N", "P", "Q", "R", "A2", "L", "OUT", "Z", "XPAGE", "ERR_STEP"};
        for (int i = 0; i < names.length; i++)
            e.removeValue(names[i]);
        e.history.removeAllElements();
    }

    /** An INTERNAL page with these attributes: true when it leads to its next page. */
    static boolean holds(Object... attributes) {
        // Leads to "YES" by next and "NO" by exit; the given attributes follow these, as further
        // name and value pairs.
        ItemList2 page = new ItemList2().add("INTERNAL").add("next").add("YES").add("exit").add("NO");
        for (int i = 0; i < attributes.length; i++)
            page.add(attributes[i]);
        // The step's display text names the page it chose, so "YES" means every condition held.
        return "YES".equals(StepFlow.createStep(e, page).getDisplayText());
    }

    @Test
    public void expansionEdgeCases() {
        assertEquals("{alpha}", e.expand("{{{A}}"));
        assertEquals("alpha{A}", e.expand("{A}{!}{A}"));
        assertEquals("{A} {A", e.expand("{!A} {A"));
        assertEquals("{A}|alpha", e.expand("{B}|{B,EVAL}"));
        assertEquals("Q X|", e.expand("{# 'q x' }|{A,NOSUCH:1}"));
        assertEquals("pha|a|0D|lph", e.expand("{A,SUBSTR:-3}|{A,SUBSTR}|{N,DHEX:2}|{A,SUBSTR:1:-1}"));
        e.setValue("{A}2", "x");
        assertEquals("x", e.getValue("alpha2"));
        e.removeValue("alpha2");
        ItemList2 list = new ItemList2();
        e.setValue("L", list);
        assertSame(list, e.resolveRef("{&L}"));
        assertEquals("[]", e.resolveRef("[{&L}]"));
    }

    @Test
    public void conditionBranches() {
        assertTrue(holds("luhn", "79927398713", "Luhn", "{P}8"));
        assertFalse(holds("luhn", "7") || holds("luhn", "7992-7398-713"));
        assertTrue(holds("parity", "0107"));
        assertFalse(holds("parity", "0103") || holds("parity", "01G7"));
        assertTrue(holds("equal", "P,Q") && holds("distinct", "{P},{R}"));
        assertFalse(holds("equal", "P,R") || holds("equal", "P") || holds("equal", "P,NOSUCH"));
        assertFalse(holds("distinct", "{P},{R},{Q}") || holds("distinct", "{P}"));
        assertTrue(holds("filter", "NOSUCH,OUT") && holds("field", "NOSUCH,SHOW=x"));
        assertNull(e.getValue("NOSUCH"));
        assertFalse(holds("filter", "P,OUT"));
        TlvMap a = new TlvMap(), b = new TlvMap();
        a.put("K", "A");
        a.put("ON", "Y");
        b.put("K", "B");
        // The first element is not a map; the filter passes over it, which leaves two rows in OUT.
        e.setValue("L", new ItemList2().add("not a row").add(a).add(b));
        assertTrue(holds("filter", "L,OUT"));
        assertEquals(2, ((ItemList2) e.getValue("OUT")).size());
        assertTrue(holds("filter", "L,OUT,{K}!=A,{P}=={Q}"));
        assertSame(b, ((ItemList2) e.getValue("OUT")).get(0));
        // With no expression, "ON" alone keeps a, the only row with ON, first.
        assertTrue(holds("filter", "L,OUT,,ON"));
        assertSame(a, ((ItemList2) e.getValue("OUT")).get(0));
        // The false condition stops the set, so Z stays unset.
        assertFalse(holds("luhn", "1", "set", "Z:1"));
        assertNull(e.getValue("Z"));
        assertTrue(holds("set", new ItemList2().add("Z").add("{A}"), "clear", "P"));
        assertEquals("alpha", e.getValue("Z"));
        assertNull(e.getValue("P"));
    }

    @Test
    public void historyTargetsAndPageFallbacks() {
        assertEquals("MAIN", name(e.findPage("NOSUCHPAGE")));
        e.history.addElement("HIST3");
        assertEquals("HIST3", name(e.findPage("NOSUCHPAGE")));
        assertEquals("MAIN", name(e.findPage("+")));
        e.findPage("$HIST2");
        assertEquals(0, e.history.size());
        e.findPage("$HIST1,HIST2,HIST3");
        e.history.addElement(new ResetAction());
        assertEquals("HIST2", name(e.findPage("+")));
        assertEquals("MAIN", name(e.findPage("-")));
        e.setValue("XPAGE", StepFlow.createStep(e, new ItemList2().add("ALERT").add("text").add("kept")));
        assertEquals("kept", ((AlertStep) e.findPage("xpage")).getText());
        BoundedText macro = (BoundedText) e.lookupScreen("MAC");
        for (int i = 0; i < 65; i++)
            e.history.addElement("DEEP");
        e.history.removeAllElements();
        macro.getText();
        assertEquals("SECTIONS", name(e.findPage("-")));
        // A copy of the engine with an empty StepFlow finds no page; findPage then gives a
        // NullPage, not null.
        MidletEngine empty = new MidletEngine(e);
        empty.setScreenRegistry(new StepFlow(empty));
        assertTrue(empty.findPage("MAIN") instanceof NullPage);
        // Removed first, so the null check below shows that resolveError leaves ERR_STEP unset.
        e.removeValue("ERR_STEP");
        Screen send = e.lookupScreen("HISTSEND");
        assertEquals("HISTCLEAN", send.resolveError(new SessionError(0)));
        assertEquals("HISTCLEAN", send.resolveError(new SessionError(-3)));
        assertNull(e.getValue("ERR_STEP"));
    }

    /** The name of the page that findPage found. */
    static String name(Screen page) {
        // The argument goes unused: this reads the static name left by the last page lookup, so
        // call it straight after findPage.
        return StepFlow.currentStepName;
    }
}
