import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The SECURITY menu of the shipped script: PIN session, OTP, activation, personalisation, idle lock. */
public class SecurityTest extends MidletRunner {
    LicenseManager license;
    byte[] abc, emk, serial;
    java.util.Vector history;
    Displayable last;

    /**
     * Runs before each test. It saves the keys, the serial number and the page history so that
     * restore can put them back. The lock timer is stopped first so that it cannot take the screen
     * during a test.
     */
    @Before
    public void keepKeys() throws Exception {
        start();
        stopLockTimer();
        license = midlet.settings.licenseManager;
        abc = license.abcKey;
        emk = license.emkKey;
        serial = license.serialNumber;
        // The copy is taken with clone, so pages the test adds do not change the saved history.
        history = (java.util.Vector) midlet.settings.history.clone();
        // next() waits for a screen other than this one.
        last = current();
    }

    @After
    public void restore() throws Exception {
        license.serialNumber = serial;
        LicenseManager.writeRecord(license.storePrefix, serial);
        // The serial record is written before the keys, so the restored keys sit under the saved
        // serial number.
        license.update(emk, abc, null);
        midlet.settings.resetLoader();
        for (String name : new String[] {"PINSET", "LOCKTIME", "URL", "TICKET", "PIN", "PINVAL"}) {
            midlet.settings.removeValue(name);
        }
        // Stopped again because a test may start a timer by setting LOCKTIME.
        stopLockTimer();
        // The saved pages are copied back into the same Vector, so the midlet keeps the object it
        // already holds.
        midlet.settings.history.removeAllElements();
        midlet.settings.history.addAll(history);
        show("MAIN");
    }

    static void stopLockTimer() throws Exception {
        Field timer = WAY4Mobile.class.getDeclaredField("lockTimer");
        timer.setAccessible(true);
        // lockTimer is private, so it is read by reflection. A null value means no timer is
        // running.
        IdleTimerThread thread = (IdleTimerThread) timer.get(midlet);
        if (thread != null) {
            thread.stopped = true;
            midlet.clearLockTimer();
            thread.join(); // a stopped timer still ends its last second
        }
    }

    /** The next screen of that type other than the one handled last. */
    Displayable next(Class type) throws Exception {
        // Polls up to 200 × 25 ms = 5 s. When no such screen appears, the outcome is left to
        // waitFor.
        for (int i = 0; i < 200 && (!type.isInstance(current()) || current() == last); i++) {
            Thread.sleep(25);
        }
        last = waitFor(type);
        return last;
    }

    /** Types text into the next input page and presses its OK command. */
    void enter(String text) throws Exception {
        ok((PageScreen) next(PageScreen.class), text);
    }

    /**
     * Presses OK by calling commandAction with the page's private okCommand, read by reflection.
     */
    static void ok(PageScreen page, String text) throws Exception {
        page.inputField.setString(text);
        Field ok = PageScreen.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        page.commandAction((Command) ok.get(page), page);
    }

    String alert() throws Exception {
        ErrorAlert alert = (ErrorAlert) next(ErrorAlert.class);
        // For example "PIN: The session is open".
        return alert.getTitle() + ": " + alert.getString();
    }

    void show(String page) {
        midlet.showPage(midlet.settings.findPage(page), false);
    }

    String otp(String page, String... inputs) throws Exception {
        show(page);
        for (String input : inputs) {
            enter(input);
        }
        return alert();
    }

    int atc() throws Exception {
        RecordStore store = RecordStore.openRecordStore(license.storePrefix + "K", false);
        // Record 1 of the storePrefix + "K" store holds the counters.
        byte[] atc = new TlvMap(store.getRecord(1)).getBytes("ATC");
        store.closeRecordStore();
        // A big-endian unsigned 16-bit value, so bytes 01 80 give 384. Without & 0xff, 0x80 would
        // count as -128.
        return (atc[0] & 0xff) << 8 | (atc[1] & 0xff);
    }

    @Test
    public void pinOpensTheSessionAndAnEmptyKeyNameClosesIt() throws Exception {
        open("SECURITY", ListForm.class);
        select("Enter PIN");
        enter("123");
        assertEquals("PIN: The PIN must have 4 to 8 digits", alert());
        show("PINENTRY");
        enter("123456789");
        assertEquals("PIN: The PIN must have 4 to 8 digits", alert());
        // A refused PIN opens no session.
        assertNull(midlet.settings.loader);

        show("PINENTRY");
        enter("1234");
        assertEquals("PIN: The session is open", alert());
        assertEquals("Y", midlet.settings.getString("PINSET"));
        assertNull(midlet.settings.getString("PINVAL"));
        assertTrue(midlet.settings.loader != null);

        open("SECURITY", ListForm.class);
        select("Close session");
        // The session closes on its own; this polls up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && midlet.settings.loader != null; i++) {
            Thread.sleep(20);
        }
        assertNull(midlet.settings.loader);
        assertNull(midlet.settings.getString("PINSET"));
    }

    @Test
    public void otpForCodeAmountAndDataRaisesTheAtc() throws Exception {
        assertTrue(midlet.settings.openPinSession("1234"));
        int atc = atc();
        String first = otp("OTPCODE", "42"), second = otp("OTPCODE", "42");
        assertTrue(first, first.matches("One-time password: OTP \\d{8}"));
        assertNotEquals(first, second);
        assertEquals(atc + 2, atc());

        assertTrue(otp("OTPACODE", "42", "12.50", "USD").matches("One-time password: OTP \\d{8} for 12.50 USD"));
        // A refused amount or currency gives the text null and leaves the ATC unchanged.
        assertEquals("One-time password: null", otp("OTPACODE", "42", "12.50", "XXX"));
        assertEquals("One-time password: null", otp("OTPACODE", "42", "12.5", "JPY"));
        assertTrue(otp("OTPDATA", "ABC").matches("One-time password: OTP \\d{8}"));
        // 2 + 1 + 1 = 4, because the two refused requests do not count.
        assertEquals(atc + 4, atc());
    }

    @Test
    public void settingsSetTheDigitsAndTheSessionExpires() throws Exception {
        assertTrue(midlet.settings.openPinSession("1234"));
        show("OTPSETTINGS");
        enter("2,04,00");
        assertTrue(otp("OTPCODE", "7").matches("One-time password: OTP \\d{4}"));
        // After these settings the OTP has 4 digits, and the session has lapsed within this 2.1 s
        // sleep.
        Thread.sleep(2100);
        try {
            midlet.settings.loader.generateOtp(7, 0, 0, null);
            fail("expired session gave an OTP");
        } catch (SessionError expected) {
            assertEquals("ERR_KEYEXP", expected.getErrorName());
        }
        // Entering the PIN again opens a new session, whose OTPs have 8 digits again.
        show("PINENTRY");
        enter("1234");
        alert();
        assertTrue(otp("OTPCODE", "7").matches("One-time password: OTP \\d{8}"));
    }

    @Test
    public void activationCodeStoresANewKeyForThePin() throws Exception {
        // These are refused: a 6-digit first field, a 15-byte key, a 3-digit PIN, and a code with
        // short fields.
        for (String code : new String[] {"000002,00112233445566778899AABBCCDDEEFF,5678",
                "00000002,00112233445566778899AABBCCDDEE,5678", "00000002,00112233445566778899AABBCCDDEEFF,567",
                "123,00,2468"}) {
            show("ACTENTRY");
            enter(code);
            assertEquals("Activation: The activation code is refused", alert());
        }
        show("ACTENTRY");
        enter("00000002,00112233445566778899AABBCCDDEEFF,5678");
        // The serial number ends in the code's first field.
        assertEquals("Activation: Activated, serial 5741593400000002", alert());
        assertFalse(java.util.Arrays.equals(abc, license.abcKey));

        // The session key and the key stored for the PIN under the new ABC are the given key
        license.storeCounters(new byte[2], null);
        String otp = midlet.settings.loader.generateOtp(1, 0, 0, null);
        // Both OTPs follow the same storeCounters call, so they differ only if the keys do.
        license.storeCounters(new byte[2], null);
        assertEquals(otp, new ScriptLoader("5678", license).generateOtp(1, 0, 0, null));
    }

    @Test
    public void personalisationStoresTheSerialNumberFromTheBank() throws Exception {
        BankServer bank = new BankServer();
        bank.start(0);
        try {
            midlet.settings.setValue("URL", bank.url);
            open("SECURITY", ListForm.class);
            select("Personalise");
            enter("73459012");
            enter("2468");
            assertEquals("Personalisation: Token serial 5741593400000007", alert());
            RecordStore store = RecordStore.openRecordStore(license.storePrefix, false);
            // The serial number is kept as 8 raw bytes in record 1.
            assertArrayEquals(StringUtil.hexToBytes("5741593400000007"), store.getRecord(1));
            store.closeRecordStore();

            show("PERSOTICKET");
            enter("11111111");
            enter("2468");
            // An unknown ticket gets an empty reply, which BankServer sends as HTTP 500.
            assertEquals("Bad reply: The bank's reply cannot be read", alert());
        } finally {
            bank.stop();
        }
    }

    @Test
    public void idleLockShowsWakeupInASessionAndElseClearsTheInput() throws Exception {
        midlet.settings.setValue("LOCKTIME", "1");
        assertTrue(midlet.settings.openPinSession("1234"));
        show("OTPCODE");
        // This is the OTPCODE input page. The wakeup page replaces it once the 1 s lock time
        // passes.
        next(PageScreen.class);
        PageScreen wakeup = (PageScreen) next(PageScreen.class);
        assertEquals("Locked: enter the PIN", wakeup.getTitle());
        assertEquals("[WAKEUP, OTPCODE, INIT]", midlet.settings.history.lastElement().toString());
        ok(wakeup, "1234");
        assertEquals("Code", next(PageScreen.class).getTitle());

        stopLockTimer();
        midlet.settings.resetLoader();
        // Without a session the lock only clears the input. The clearing is polled for up to 60 ×
        // 50 ms = 3 s.
        show("OTPCODE");
        PageScreen input = (PageScreen) next(PageScreen.class);
        input.inputField.setString("77");
        for (int i = 0; i < 60 && input.inputField.getString().length() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("", input.inputField.getString());
        assertEquals(input, current());
    }

    @Test
    public void savedKeysLoadInsteadOfInitDatAndMoveFromTheOldRecordNames() throws Exception {
        byte[] other = StringUtil.hexToBytes("00112233445566778899AABBCCDDEEFF");
        license.update(other, null, null);
        assertArrayEquals(other, new MidletEngine(midlet).licenseManager.emkKey);

        RecordStore store = RecordStore.openRecordStore(license.storePrefix + "K", false);
        byte[] keys = store.getRecord(1);
        store.closeRecordStore();
        // The key record is moved to its old name ("OWMB_" plus the hex serial number). A new
        // engine must move it back to storePrefix + "K".
        RecordStore.deleteRecordStore(license.storePrefix + "K");
        String old = "OWMB_" + StringUtil.toHex(serial);
        LicenseManager.writeRecord(old + "K", keys);
        assertArrayEquals(other, new MidletEngine(midlet).licenseManager.emkKey);
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains(license.storePrefix + "K"));
        assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains(old + "K"));
    }
}
