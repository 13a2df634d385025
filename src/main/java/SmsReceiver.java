/*
 * Handles incoming SMS on a worker thread. Each notification starts a thread that receives one
 * message from the connection field, which must be set beforehand, and shows a text message in an
 * alert; read errors are ignored.
 */
import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

final class SmsReceiver implements Runnable, MessageListener {

	MessageConnection connection;

	public SmsReceiver() {
	}

	public final void notifyIncomingMessage(MessageConnection conn) {

		new Thread(this).start();
	}

	public final void run() {
		String sms;
		try {
			Message lastMessage = connection.receive();
			if (lastMessage != null) {
				if (lastMessage instanceof TextMessage) {
					TextMessage msg = (TextMessage) lastMessage;

					sms = msg.getPayloadText();
					WAY4Mobile.getInstance().showAlert("Income SMS", sms);
				}
			}
		} catch (IOException x) {
		}

	}

}
