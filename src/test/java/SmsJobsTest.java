import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Messages menu (SMSMENU) of the shipped script over the SMS network and bank stand-ins. */
public class SmsJobsTest extends MidletRunner {
    BankServer bank;

    @Before
    public void startBank() throws Exception {
        start();
        bank = new BankServer();
        bank.start(0);
        open("SMSMENU", ListForm.class);
        settle();
    }

    @After
    public void stopBank() {
        bank.stop();
        midlet.settings.removeValue("SMSAMOUNT");
        midlet.showPage(midlet.settings.findPage("MAIN"), false);
    }

    /** Waits for an alert with that title and returns its text. */
    static String alert(String title) throws Exception {
        // Polls up to 200 × 50 ms = 10 s. The title must match exactly.
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (d instanceof Alert && title.equals(d.getTitle())) {
                return ((Alert) d).getString();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alert " + title + ", but " + current());
    }

    @Test
    public void incomingSmsShowsItsText() throws Exception {
        assertEquals("Y", midlet.settings.getString("HASSMS"));
        // The SMS goes to port 5759, the port the phone's incoming messages use.
        MessageConnection conn = (MessageConnection) Connector.open("sms://+15550123:5759");
        TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
        msg.setPayloadText("Hello phone");
        conn.send(msg);
        conn.close();
        assertEquals("Hello phone", alert("Income SMS"));
    }

    @Test
    public void smsPageSendsAndAFailedSendShowsTheError() throws Exception {
        select("Balances by SMS");
        // The balances come back as an SMS from the bank's gateway, not as an HTTP reply.
        assertEquals("Visa Classic 1500.00 EUR; MasterCard Gold 250.00 USD; Maestro 40.00 EUR",
                alert("Income SMS"));

        open("SMSMENU", ListForm.class);
        settle();
        select("SMS with no network");
        assertEquals("The message cannot be sent", alert("SMS not sent"));
        press("Ok");
        assertSame(midlet.settings.findPage("SMSMENU"), midlet.currentPage);
    }

    @Test
    public void smsModeRequestIsAnsweredBySms() throws Exception {
        select("Pay in SMS mode");
        ((PageScreen) waitFor(PageScreen.class)).inputField.setString("100");
        press("Ok");
        // 1500.00 - 100 = 1400.00 on the first card. The other cards are unchanged.
        assertEquals("Visa Classic 1400.00 EUR; MasterCard Gold 250.00 USD; Maestro 40.00 EUR",
                alert("Income SMS"));
        assertNull(midlet.settings.getString("SMSMODE"));
    }
}
