import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SCREENS menu of the shipped script: each page type, driven through its own commands. */
public class ScreensTest extends MidletRunner {
    /**
     * Every variable the SCREENS pages set. They are removed after each test because the engine
     * outlives it.
     */
    static final String[] VARS = {"TXT", "NUM", "MAIL", "DAY", "TIME", "STAMP", "FLAG", "SUM", "CUR", "PAY", "COLOUR",
        "COLOURNAME", "PICK", "RECKEY", "CITY", "SCRLIST", "SCRMAP", "SCRROWS", "SCRXROWS", "SCRROW", "CHOSEN",
        "CHOSENAMT", "PICKED", "ACL", "BAL", "PHONE"};

    @Before
    public void begin() throws Exception {
        start();
        settle(Displayable.class);
    }

    @After
    public void cleanUp() throws Exception {
        for (String name : VARS) {
            midlet.settings.removeValue(name);
        }
        midlet.showPage(midlet.settings.getStartPage(), false);
        settle(ListForm.class);
    }

    /** Shows a page as the MIDlet does and returns its screen. */
    static Displayable show(String page, Class type) throws Exception {
        midlet.showPage(midlet.settings.findPage(page), false);
        return settle(type);
    }

    /** Presses a command and returns the screen it leads to. */
    static Displayable after(String command, Class type) throws Exception {
        press(command);
        return settle(type);
    }

    /** Waits until the display has made the screen changes queued so far; returns the screen. */
    static Displayable settle(Class type) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs only after the screen changes queued before it. A timeout does not
        // fail here; the type check below reports the screen instead.
        midlet.display.callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        assertTrue("no " + type.getName() + ", but " + current(), type.isInstance(current()));
        return current();
    }

    /** Presses a command and returns the text of the alert it leads to. */
    static String text(String command) throws Exception {
        return ((Alert) after(command, Alert.class)).getString();
    }

    static Object value(String name) {
        return midlet.settings.getValue(name);
    }

    static void set(String name, Object value) {
        midlet.settings.setValue(name, value);
    }

    static TlvMap map(Object... pairs) {
        TlvMap map = new TlvMap();
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static ItemList2 list(Object... items) {
        ItemList2 list = new ItemList2();
        list.items.addAll(Arrays.asList(items));
        return list;
    }

    /** The cells of a table, joined by "," and "|". */
    static String cells(Screen2 table) {
        StringBuilder s = new StringBuilder();
        for (Object row : table.getItems().entries) {
            // Null cells show as empty. The replace also removes the text "null" anywhere inside a
            // cell.
            s.append(s.length() > 0 ? "|" : "").append(String.join(",", ((StringList) row).items).replace("null", ""));
        }
        return s.toString();
    }

    @Test
    public void menuShowsItsItems() throws Exception {
        set("TXT", "Bob");
        ListForm menu = (ListForm) show("SCRMENU", ListForm.class);
        assertEquals("You typed Bob|Marked item|From a list|An item with a label far too wide for one line of the phone",
                labels(menu));
        // Column 0 holds the row's mark and column 2 its label.
        assertEquals("ok", menu.getItems().cellAt(0, 1));
        assertEquals(1, menu.cursorRow);
        // The long label takes two lines. After Back the same menu object shows "Screens" in one
        // line.
        assertEquals(2, menu.lineCount);
        after("Back", ListForm.class);
        assertEquals("Screens", menu.title);
        assertEquals(1, menu.lineCount);

        // SCRDATA fills the data that SCRITEMS, SCRPICK, SCRRECORDS and SCRTABLE read; without it
        // those pages show "no records" or "no rows" alerts.
        show("SCRDATA", ListForm.class);
        show("SCRITEMS", ListForm.class);
        assertEquals("SCRPICKED|SCRMENU", labels(menu));
        assertEquals("ok", menu.getItems().cellAt(0, 0));
        select("SCRPICKED");
        assertEquals("The item opened its page", ((Alert) settle(ErrorAlert.class)).getString());
    }

    @Test
    public void textInputChecksAndStoresTheValue() throws Exception {
        assertEquals("Type at least 3 letters", ((Alert) show("SCRTEXT", MessageAlert.class)).getString());
        PageScreen form = (PageScreen) after("Got it", PageScreen.class);
        assertEquals("Anna", form.inputField.getString());
        assertEquals(20, form.inputField.getMaxSize());
        form.inputField.setString("ab");
        assertEquals("Too short", after("Ok", MessageAlert.class).getTitle());
        after("Ok", PageScreen.class);
        form.inputField.setString("Bob");
        assertTrue(text("Ok").startsWith("Text Bob,"));

        form = (PageScreen) show("SCRNUM", PageScreen.class);
        // "-5" fails the digit check even in a numeric field.
        form.inputField.setString("-5");
        assertEquals("Digits only", after("Ok", MessageAlert.class).getTitle());
        after("Ok", PageScreen.class);
        form.inputField.setString("42");
        text("Ok");
        assertEquals("42", value("NUM"));

        set("MAIL", "a@b.lv");
        String[] pages = {"SCRNUM", "SCRPIN", "SCREMAIL", "SCRDEC", "SCRPHONE", "SCRURL"};
        int[] modes = {TextField.NUMERIC, TextField.NUMERIC | TextField.PASSWORD, TextField.EMAILADDR,
            TextField.DECIMAL, TextField.PHONENUMBER, TextField.URL};
        for (int i = 0; i < pages.length; i++) {
            form = (PageScreen) show(pages[i], PageScreen.class);
            assertEquals(pages[i], modes[i], form.inputField.getConstraints());
        }
        assertEquals("a@b.lv", ((PageScreen) show("SCREMAIL", PageScreen.class)).inputField.getString());
    }

    @Test
    public void dateAndFlagInputCheckBoundsAndStoreTexts() throws Exception {
        long now = System.currentTimeMillis(), day = 86400000L;
        DateField field = (DateField) ((PageScreen) show("SCRDATE", PageScreen.class)).get(0);
        field.setDate(new Date(now - 100 * day));
        assertEquals("Too early", after("Ok", MessageAlert.class).getTitle());
        after("Ok", PageScreen.class);
        field.setDate(new Date(now + 400 * day));
        assertEquals("Too late", after("Ok", MessageAlert.class).getTitle());
        after("Ok", PageScreen.class);
        Calendar min = Calendar.getInstance();
        // Calendar is lenient by default, so a month below January rolls into the previous year.
        min.set(Calendar.MONTH, min.get(Calendar.MONTH) - 3);
        // Midnight three months back is accepted, unlike 100 days back or 400 days ahead.
        min.set(min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DATE), 0, 0, 0);
        field.setDate(min.getTime());
        text("Ok");
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(min.getTime()), value("DAY").toString());

        Calendar stamp = Calendar.getInstance();
        // Months count from 0, so 11 is December. 2019-12-31 14:30:15 is refused, and in 2024 it
        // is stored as "20241231143015".
        stamp.set(2019, 11, 31, 14, 30, 15);
        field = (DateField) ((PageScreen) show("SCRSTAMP", PageScreen.class)).get(0);
        field.setDate(stamp.getTime());
        assertEquals("Not before 2020", text("Ok"));
        after("Ok", PageScreen.class);
        stamp.set(Calendar.YEAR, 2024);
        field.setDate(stamp.getTime());
        text("Ok");
        assertEquals("20241231143015", value("STAMP").toString());
        field = (DateField) ((PageScreen) show("SCRSTAMP", PageScreen.class)).get(0);
        // Compared in whole seconds, because the stored text keeps no milliseconds.
        assertEquals(stamp.getTime().getTime() / 1000, field.getDate().getTime() / 1000);

        ((DateField) ((PageScreen) show("SCRTIME", PageScreen.class)).get(0)).setDate(stamp.getTime());
        text("Ok");
        assertEquals("143015", value("TIME").toString());

        show("SCRBOOL", PageScreen.class);
        text("Ok");
        assertSame(BooleanValue.TRUE, value("FLAG"));
    }

    @Test
    public void amountGoesToEmptyWrongOrItsVariables() throws Exception {
        // Item 3 of the form is the currency choice; index 1 is EUR and index 2 is Rouble.
        ChoiceGroup currencies = (ChoiceGroup) ((PageScreen) show("SCRAMOUNT", PageScreen.class)).get(3);
        assertEquals("Rouble", currencies.getString(2));
        assertEquals("Type an amount", text("Ok"));
        ((PageScreen) show("SCRAMOUNT", PageScreen.class)).inputField.setString("-5");
        assertEquals("That is not an amount", text("Ok"));

        PageScreen form = (PageScreen) show("SCRAMOUNT", PageScreen.class);
        form.inputField.setString("12.50");
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        assertEquals("Amount 12.50 EUR", text("Ok"));
        LabelledValue pay = (LabelledValue) value("PAY");
        assertEquals("12.50 Euro", pay.label + " " + pay.target.text);
    }

    @Test
    public void alertsShowTheirTextAndLeadOn() throws Exception {
        Alert alert = (Alert) show("SCRALINFO", ErrorAlert.class);
        assertEquals("Information: Serial number 5741593400000001", alert.getTitle() + ": " + alert.getString());
        assertSame(AlertType.INFO, alert.getType());
        // The information alert stays until dismissed, while the warning times out after 3000 ms.
        assertEquals(Alert.FOREVER, alert.getTimeout());
        assertEquals(3000, ((Alert) show("SCRALWARN", ErrorAlert.class)).getTimeout());

        show("SCRALASK", ErrorAlert.class);
        assertEquals("Alerts", ((ListForm) after("No", ListForm.class)).title);
        show("SCRALASK", ErrorAlert.class);
        assertEquals("Tables", ((ListForm) after("Yes", ListForm.class)).title);
    }

    @Test
    public void selectListsStoreTheChoiceAndRecordMenusActOnAMap() throws Exception {
        set("COLOUR", "B");
        MenuListScreen list = (MenuListScreen) show("SCRCOLOUR", MenuListScreen.class);
        assertEquals("Red|Green|Blue", labels(list));
        assertEquals(2, list.cursorRow);
        select("Green");
        assertEquals("G Green", value("COLOUR") + " " + value("COLOURNAME"));
        set("COLOUR", "B");
        show("SCRCOLOUR", MenuListScreen.class);
        // COLOUR is B again, yet the cursor stays on Green, the row picked last.
        assertEquals(1, list.cursorRow);

        assertEquals("There are no records", ((Alert) show("SCRRECORDS", ErrorAlert.class)).getString());
        show("SCRDATA", ListForm.class);
        show("SCRPICK", MenuListScreen.class);
        assertEquals("SCRPICKED|SCRMENU", labels(list));
        select("SCRMENU");
        assertEquals("SCRMENU G", value("PICK") + " " + value("COLOUR"));
        // A kept list keeps its position while the rows allow it; once SCRLIST shrinks to one row,
        // it falls back to 0.
        SelectFeature kept = (SelectFeature) StepFlow.createStep(midlet.settings, list("LIST", "keep", "Y", "items", "SCRLIST"));
        kept.loadFrom((MenuItem) kept.getItems().elementAt(1));
        kept.getItems();
        assertEquals(1, kept.getPosition());
        set("SCRLIST", list(((ItemList2) value("SCRLIST")).get(0)));
        kept.getItems();
        assertEquals(0, kept.getPosition());

        show("SCRRECORDS", MenuListScreen.class);
        select("Work");
        assertEquals("Colour Green (G), item SCRMENU, record Work in Tallinn", ((Alert) settle(ErrorAlert.class)).getString());
        show("SCRRECDEL", MenuListScreen.class);
        select("Work");
        show("SCRRECORDS", MenuListScreen.class);
        assertEquals(2, list.getItems().entries.size());
        assertFalse(labels(list).contains("Work"));
    }

    @Test
    public void tablesCopyTheSelectedRow() throws Exception {
        assertEquals("There are no rows", ((Alert) show("SCRTABLE", ErrorAlert.class)).getString());
        show("SCRDATA", ListForm.class);
        ScreenFactory table = (ScreenFactory) show("SCRTABLE", ScreenFactory.class);
        assertEquals(",Name,Amount,Paid,Note|ok,Rent,500.00,true,Flat|,Power,42.10,false,Electricity|,Phone,9.99,false,"
            + "The phone bill for the whole of last month, with roaming", cells(table));
        assertTrue(table.columnAt(0).icon && table.columnAt(4).footer && table.hGrid && table.rowSelect);
        // Row 0 is the header, so cursor row 2 is Power, which the page calls row 1.
        table.cursorRow = 2;
        assertEquals("Row 1: Power 42.10, picked ", text("Ok"));
        assertEquals(2, ((ScreenFactory) show("SCRTABLE", ScreenFactory.class)).cursorRow);
        // Rebuilt without SCRXROWS, the table leaves Power's note empty.
        midlet.settings.removeValue("SCRXROWS");
        set("CHOSEN", "Gas");
        assertTrue(cells((ScreenFactory) show("SCRTABLE", ScreenFactory.class)).contains("|,Power,42.10,false,|"));

        table = (ScreenFactory) show("SCRCELLS", ScreenFactory.class);
        assertEquals("Rent,500.00,Flat|Power,42.10,|Phone,9.99,The phone bill for the whole of last month, with roaming", cells(table));
        assertEquals(1, table.cursorRow);
        assertFalse(table.rowSelect || table.hGrid);
        table.cursorRow = 0;
        text("Ok");
        assertEquals("Rent", value("CHOSEN"));
        assertEquals(0, ((ScreenFactory) show("SCRCELLS", ScreenFactory.class)).cursorRow);

        show("SCRRO", ScreenFactory.class);
        assertEquals("Tables", ((ListForm) after("Ok", ListForm.class)).title);
        ((ScreenFactory) show("SCRMROWS", ScreenFactory.class)).cursorRow = 2;
        text("Ok");
        assertEquals("[ Power; ]", value("PICKED").toString());
    }

    @Test
    public void accountTableSetsTheCardAndGridShowsAReceipt() throws Exception {
        // PAN is not in VARS and the account table sets it, so it is restored in finally.
        Object pan = value("PAN");
        try {
            set("ACL", list(map("PAN", "4000001234567899", "CUR", "USD"), map("PAN", "5500005555555559", "CUR", "EUR")));
            set("BAL", list(map("BAL", "100.00"), map("BAL", "250.50")));
            ScreenFactory table = (ScreenFactory) show("SCRACCOUNTS", ScreenFactory.class);
            assertEquals("Card,Balance,Cur|4000001234567899,100.00,USD|5500005555555559,250.50,EUR", cells(table));
            table.cursorRow = 2;
            assertEquals("Current card 5500005555555559", text("Ok"));

            set("TXT", "Gift");
            table = (ScreenFactory) show("SCRRECEIPT", ScreenFactory.class);
            // The amount cell holds a single space and the date cell is empty.
            assertEquals("Card,5500005555555559|Amount, |Date,|Note,Gift", cells(table));
        } finally {
            set("PAN", pan);
        }
    }

    @Test
    public void callHandsTheUrlToThePlatform() throws Exception {
        Vector<String> messages = new Vector<>();
        // The emulator reports the platform request as a message whose text ends with the URL.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> messages.add(text));
        set("PHONE", "+441234567890");
        midlet.showPage(midlet.settings.findPage("SCRCALL"), false);
        // Waits up to 5 seconds for that message.
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(messages.toString(), messages.toString().endsWith("URL: tel:+441234567890]"));
    }
}
