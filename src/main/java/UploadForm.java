/*
 * Posts a request built by a submit step over HTTP while a gauge shows progress, then sends the
 * reply to the next page. The constructor shows the form and starts run on a new thread. run
 * writes the body, reads the reply and passes it to the step's handleReply, and it sends any
 * exception to the step's error page. commandAction runs on the UI thread, sets the cancel flag
 * and closes the shared streams and connection. That makes the worker stop writing or fail its
 * read, and run then returns quietly.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class UploadForm extends Form implements Runnable,
		CommandListener {

	private HttpConnection connection;
	private Gauge progressGauge;
	private Command cancelCommand;
	private SubmitStep source;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private boolean cancelled = false;
	private String errorText = "";

	UploadForm(SubmitStep source) {
		super(source.getTitle());
		progressGauge = new Gauge(source.getSubmitText(), false, 100, 0);

		append(progressGauge);
		this.source = source;
		cancelCommand = new Command(WAY4Mobile.getButtonLabel(source, true),
				Command.CANCEL, 1);
		addCommand(cancelCommand);
		setCommandListener(this);

		WAY4Mobile.getInstance().display.setCurrent(this);

		new Thread(this).start();
	}

	public final void commandAction(Command cmd, Displayable form) {
		if (cmd == cancelCommand) {
			cancelled = true;
			appendError("Request was interrupt by user");
		}

		try {
			if (inputStream != null) {
				inputStream.close();
			}

			inputStream = null;

			if (outputStream != null) {
				outputStream.close();
			}
			outputStream = null;

			if (connection != null) {
				connection.close();
			}
			connection = null;

			WAY4Mobile.getInstance().showAlert("Error", errorText);

		} catch (IOException x) {

			appendError("Network error: " + x.getMessage());

			WAY4Mobile.getInstance().showAlert("Error", errorText);

		}
	}

	public final void run() {
		int stage = 0;

		try {

			progressGauge.setValue(0);
			WAY4Mobile.getInstance().startLockTimer();

			String url = source.context.getString("URL");
			// A missing URL, or one of nine characters or fewer, falls back to the license
			// manager's URL.
			if (url == null || url.length() <= 9) {
				url = source.context.licenseManager.url;
			}

			connection = (HttpConnection) Connector.open(url,
					Connector.READ_WRITE);

			progressGauge.setLabel(source.getSubmitText());
			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Language", "ru");
			connection.setRequestProperty("Content-Type", "image/png");

			byte[] bytes = source.buildRequest();

			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "close");

			connection.setRequestProperty("Content-Length", Integer
					.toString(bytes.length));

			outputStream = connection.openOutputStream();
			// The loop also ends when a cancel has closed the output stream and set it to null.
			for (int i = 0; i < bytes.length && outputStream != null; i++) {
				outputStream.write(bytes[i]);
				// The gauge moves only in jumps of more than 5 points. For 1000 bytes at i = 60, p
				// is 6, and 6 minus 0 exceeds 5, so the gauge shows 6. Since p stays below 100
				// inside the loop, the gauge is set to 100 afterwards.
				int p = 100 * i / bytes.length;
				if ((p - progressGauge.getValue()) > 5) {

					progressGauge.setValue(p);
				}
			}
			progressGauge.setValue(100);

			if (outputStream != null) {
				outputStream.close();
			}
			outputStream = null;

			if (cancelled) {
				cancelled = false;
				return;
			}

			WAY4Mobile.getInstance().startLockTimer();
			int rc = connection.getResponseCode();
			// From here on a failure is reported as a reply error rather than a connect or send
			// error.
			stage = 1;
			if (rc != HttpConnection.HTTP_OK) {
				if (rc >= 220) {

					appendError("Network error: " + rc);
					progressGauge.setLabel("Network error: " + rc);
				}
			}

			progressGauge.setValue(0);
			inputStream = connection.openInputStream();

			byte[] responseBytes;
			int responseLength = (int) connection.getLength();

			// With no usable length the reply is read one byte at a time until the end of the
			// stream, and the array grows by one each time.
			if (responseLength <= 0) {
				byte[] tmp = new byte[1];
				responseBytes = new byte[0];

				// read until the end of the stream
				while (inputStream != null) {

					int ch = inputStream.read();

					if (ch == -1) {
						break;
					}

					tmp[0] = (byte) ch;

					byte[] enlarged = new byte[responseBytes.length + 1];
					System.arraycopy(responseBytes, 0, enlarged, 0,
							responseBytes.length);
					enlarged[responseBytes.length] = tmp[0];
					responseBytes = enlarged;
				}

			} else {
				int bytesRead = 0;
				int readCount = 0;
				responseBytes = new byte[responseLength];
				while (readCount != responseLength && bytesRead != -1
						&& inputStream != null) {
					bytesRead = inputStream.read(responseBytes, readCount,
							responseLength - readCount);
					// A stream that ends before the stated length is treated as an error.
					if (bytesRead == -1) {
						throw new IOException("Reply cut short");
					}
					readCount += bytesRead;

					int p = 100 * readCount / responseLength;
					if ((p - progressGauge.getValue()) > 5) {

						progressGauge.setValue(p);
					}
				}
			}

			if (inputStream != null) {
				inputStream.close();
			}

			inputStream = null;
			if (connection != null) {
				connection.close();
			}
			connection = null;

			if (cancelled) {
				cancelled = false;
				return;
			}

			WAY4Mobile.getInstance().startLockTimer();

			Screen page = source.context.findPage(source.handleReply(
					responseBytes, 0, responseBytes.length));
			WAY4Mobile.getInstance().showPage(page, false);

		} catch (Exception x) {

			if (cancelled) {
				cancelled = false;
				return;
			}

			try {
				// Failures at stage 0, before the response code is read, map to code -1, and later
				// ones map to -10.
				if (stage == 0) {
					throw new SessionError(x, -1);
				}
				throw new SessionError(x, -10);
			} catch (SessionError error) {
				Screen page = source.gotoError(error);
				WAY4Mobile.getInstance().showPage(page, false);
			}
		} finally {

			// Closing again here covers exits through return and through exceptions. Each
			// reference is set to null, so a later cancel finds nothing to close.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				inputStream = null;
				if (outputStream != null) {
					outputStream.close();
				}
				outputStream = null;
				if (connection != null) {
					connection.close();
				}
				connection = null;
				System.gc();

			} catch (IOException x) {
			}
		}
	}

	/**
	 * Messages are added only while this form is on screen, each on its own line.
	 */
	private void appendError(String message) {

		if (WAY4Mobile.getInstance().display.getCurrent() == this) {
			StringBuffer s = new StringBuffer();
			String oldStr = errorText;
			s.append(oldStr);

			if (oldStr.length() > 0) {
				s.append('\n');
			}

			s.append(message);

			errorText = s.toString();
		}
	}

}
