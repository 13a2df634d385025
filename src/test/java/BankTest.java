import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The BANK menu of the shipped script against the stand-in bank, started here on a free port. */
public class BankTest extends MidletRunner {
    BankServer bank;

    @Before
    public void startBank() throws Exception {
        start();
        bank = new BankServer();
        bank.start(0);
        midlet.settings.setValue("URL", bank.url);
    }

    @After
    public void stopBank() {
        bank.stop();
    }

    @AfterClass
    public static void cleanUp() {
        for (String name : new String[] {"URL", "$ACL", "BAL", "PAN", "AMOUNT", "ERR_STEP", "ERR_EXIT", "ERR_NEXT"}) {
            midlet.settings.removeValue(name);
        }
        midlet.showPage(midlet.settings.getStartPage(), false);
    }

    /** Waits for a screen of that type and title (Screen2 title, else Displayable title). */
    static Displayable waitFor(Class type, String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (type.isInstance(d) && title.equals(d instanceof Screen2 ? ((Screen2) d).title : d.getTitle())) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " \"" + title + "\", but " + current());
    }

    /**
     * Waits until the MIDlet has shown the alert page of that title. MicroEmulator puts an Alert on
     * screen at once but a Form later, so the progress form may still cover an alert that came fast.
     */
    static AlertStep alertPage(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (midlet.currentPage instanceof AlertStep && title.equals(((AlertStep) midlet.currentPage).title)) {
                return (AlertStep) midlet.currentPage;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert page \"" + title + "\", but " + midlet.currentPage);
    }

    static String rows(Screen2 table) {
        StringBuilder s = new StringBuilder();
        for (int r = table.topOffset; r < table.getItems().entries.size(); r++) {
            for (int c = 0; c < ((StringList) table.getItems().entries.elementAt(r)).items.length; c++) {
                s.append(table.getItems().cellAt(c, r)).append(c > 0 ? "" : ":");
            }
            s.append("|");
        }
        return s.toString();
    }

    static void enter(String text) throws Exception {
        ((PageScreen) waitFor(PageScreen.class)).inputField.setString(text);
        press("Ok");
    }

    @Test
    public void accountsAreFetchedIntoTheAccountTable() throws Exception {
        open("BANK", ListForm.class);
        select("Accounts");
        Screen2 table = (Screen2) waitFor(ScreenFactory.class, "Accounts");
        assertEquals("Visa Classic:1500.00EUR|MasterCard Gold:250.00USD|Maestro:40.00EUR|", rows(table));
        assertEquals(3, ((ItemList2) midlet.settings.licenseManager.store.getObject("ACL")).size());
        assertEquals("4000001234567899", midlet.settings.getString("PAN"));
    }

    @Test
    public void aReplyWithoutALengthIsReadToItsEnd() throws Exception {
        HttpServer chunked = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        chunked.createContext("/bank", x -> {
            try {
                byte[] reply = bank.reply(BankServer.readAll(x.getRequestBody()));
                x.sendResponseHeaders(200, 0);
                x.getResponseBody().write(reply);
            } catch (Exception ex) {
                throw new java.io.IOException(ex);
            }
            x.close();
        });
        chunked.start();
        try {
            midlet.settings.setValue("URL", "http://localhost:" + chunked.getAddress().getPort() + "/bank");
            open("BANK", ListForm.class);
            select("Accounts");
            Screen2 table = (Screen2) waitFor(ScreenFactory.class, "Accounts");
            assertEquals("Visa Classic:1500.00EUR|MasterCard Gold:250.00USD|Maestro:40.00EUR|", rows(table));
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void paymentLowersTheChosenCardsBalance() throws Exception {
        open("BANK", ListForm.class);
        select("Pay");
        Screen2 from = (Screen2) waitFor(ScreenFactory.class, "Pay from");
        from.cursorRow = from.topOffset + 1;
        press("Ok");
        enter("100");
        Screen2 paid = (Screen2) waitFor(ScreenFactory.class, "Paid 100");
        assertEquals("Visa Classic:1500.00EUR|MasterCard Gold:150.00USD|Maestro:40.00EUR|", rows(paid));
    }

    @Test
    public void paymentOverTheBalanceShowsTheRefusal() throws Exception {
        open("BANK", ListForm.class);
        select("Pay");
        Screen2 from = (Screen2) waitFor(ScreenFactory.class, "Pay from");
        from.cursorRow = from.topOffset + 2;
        press("Ok");
        enter("41");
        midlet.showPage(alertPage("Refused").gotoNext(), true);
        waitFor(ListForm.class, "Bank");
    }

    @Test
    public void menuUpdateInstallsAndStoresTheBanksMenu() throws Exception {
        Field screens = MidletEngine.class.getDeclaredField("screens");
        screens.setAccessible(true);
        Object shipped = screens.get(midlet.settings);
        String stored = midlet.settings.licenseManager.storePrefix + "M";
        try {
            open("BANK", ListForm.class);
            select("Menu update");
            waitFor(ListForm.class, "WAY4 Mobile");
            assertNotSame(shipped, screens.get(midlet.settings));
            RecordStore m = RecordStore.openRecordStore(stored, false);
            TlvMap menu = new TlvMap(m.getRecord(1));
            m.closeRecordStore();
            assertEquals("[ MENU; title; Bank; exit; MAIN; Accounts; GETACL; Pay; PAYACL; Menu update; GETMENU; "
                    + "Added pages; GETAMENU; New keys; KEYSPIN; ]", menu.getObject("BANK").toString());
        } finally {
            midlet.settings.setScreenRegistry((StepFlow) shipped);
            RecordStore.deleteRecordStore(stored);
        }
    }

    @Test
    public void addedPagesAreReachableByName() throws Exception {
        try {
            open("BANK", ListForm.class);
            select("Added pages");
            assertEquals("Deposit|Call the bank", labels((ListForm) waitFor(ListForm.class, "Bank offers")));
            select("Deposit");
            ErrorAlert offer = (ErrorAlert) waitFor(ErrorAlert.class, "Deposit");
            assertEquals("A deposit at 4.5% a year for 12 months", offer.getString());
        } finally {
            for (String name : new String[] {"OFFERS", "OFFERDEPOSIT", "OFFERCALL", "OFFERRATE", "OFFERTERM"}) {
                midlet.settings.removeValue(name);
            }
        }
    }

    @Test
    public void newKeysAreSavedAndOpenThePinSession() throws Exception {
        LicenseManager license = midlet.settings.licenseManager;
        byte[] emk = license.emkKey, abc = license.abcKey;
        String url = license.url;
        try {
            open("BANK", ListForm.class);
            select("New keys");
            enter("1234");
            alertPage("New keys");
            assertEquals(bank.url, license.url);
            Field token = ScriptLoader.class.getDeclaredField("tokenKey");
            token.setAccessible(true);
            assertArrayEquals(bank.tokenKey, (byte[]) token.get(midlet.settings.loader));
            assertNull(midlet.settings.getValue("PIN"));
        } finally {
            license.update(emk, abc, url);
            midlet.settings.resetLoader();
        }
    }

    @Test
    public void cancelStopsTheRequest() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            midlet.settings.setValue("URL", "http://localhost:" + silent.getLocalPort() + "/bank");
            open("GETACL", UploadForm.class);
            press("Back");
            Alert alert = (Alert) waitFor(Alert.class, "Error");
            assertEquals("Request was interrupt by user", alert.getString());
        }
    }

    @Test
    public void connectionAndReplyErrorsLeadToTheirPages() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            closed = s.getLocalPort();
        }
        HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        broken.createContext("/bank", x -> {
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write(new byte[] {9, 9});
            x.close();
        });
        broken.start();
        try {
            midlet.settings.setValue("URL", "http://localhost:" + closed + "/bank");
            midlet.showPage(midlet.settings.findPage("GETACL"), false);
            alertPage("No connection");

            midlet.settings.setValue("URL", "http://localhost:" + broken.getAddress().getPort() + "/bank");
            midlet.showPage(midlet.settings.findPage("GETACL"), false);
            alertPage("Bad reply");
        } finally {
            broken.stop(0);
        }

        // The reply itself: an unknown first byte, and an error code without a page of its name
        SubmitStep step = (SubmitStep) midlet.settings.findPage("GETACL");
        try {
            step.handleReply(new byte[] {9, 9}, 0, 2);
            fail("broken reply accepted");
        } catch (SessionError expected) {
            assertEquals("ERR_RESP", expected.getErrorName());
        }
        TlvMap error = new TlvMap();
        error.put("ERR", "-4");
        assertEquals("BANK", step.handleReply(BankServer.encode(error), 0, BankServer.encode(error).length));
    }
}
