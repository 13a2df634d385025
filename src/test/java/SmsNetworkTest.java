import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

/** The SMS network stand-in (stubs/org/microemu/cldc/sms/Connection) over MicroEmulator's Connector. */
public class SmsNetworkTest {

    private static final int PORT = 15759;

    @Test
    public void deliversToListenerAndReceive() throws Exception {
        MessageConnection server = (MessageConnection) Connector.open("sms://:" + PORT);
        try {
            final CountDownLatch notified = new CountDownLatch(1);
            server.setMessageListener(new MessageListener() {
                public void notifyIncomingMessage(MessageConnection c) { notified.countDown(); }
            });
            MessageConnection client = (MessageConnection) Connector.open("sms://+123456:" + PORT);
            TextMessage msg = (TextMessage) client.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText("BAL 100,00 EUR");
            client.send(msg);
            client.close();

            assertTrue(notified.await(5, TimeUnit.SECONDS));
            TextMessage got = (TextMessage) server.receive();
            assertEquals("BAL 100,00 EUR", got.getPayloadText());
            assertEquals("sms://" + System.getProperty("sms.number", "+15550100"), got.getAddress());
        } finally {
            server.close();
        }
        // the port is free again
        Connector.open("sms://:" + PORT).close();
    }

    @Test
    public void sendingToNobodyFails() throws Exception {
        MessageConnection client = (MessageConnection) Connector.open("sms://+123456:" + (PORT + 1));
        TextMessage msg = (TextMessage) client.newMessage(MessageConnection.TEXT_MESSAGE);
        msg.setPayloadText("hello");
        try {
            client.send(msg);
            fail("no listener, yet sent");
        } catch (IOException expected) {
        } finally {
            client.close();
        }
    }
}
