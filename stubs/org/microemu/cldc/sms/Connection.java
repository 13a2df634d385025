/*
 * Stand-in for the phone network: SMS over loopback TCP. It takes the place of microemu-jsr-120's
 * own org.microemu.cldc.sms.Connection (whose open returns null) because stubs/ comes first on the
 * classpath. MicroEmulator's Connector instantiates org.microemu.cldc.<scheme>.Connection and calls
 * ConnectionImplementation.openConnection for "sms://...".
 *
 * Wire format, one message per TCP connection to 127.0.0.1: DataOutputStream.writeUTF(sender
 * address) then writeUTF(text), then close.
 * System properties:
 *   sms.portOffset   added to an SMS port to get the TCP port (default 0: sms://:5759 = TCP 5759)
 *   sms.gateway.port TCP port of the bank stand-in's SMS gateway, used when the address has no
 *                    port, e.g. sms://+123456 (default 5760; the offset is not added)
 *   sms.number       this phone's number, the sender address of what it sends (default +15550100)
 */
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation, Runnable {

    private String address;          // "sms://+num:port" (client) or "sms://:port" (server)
    private int smsPort = -1;        // SMS port of a server connection
    private ServerSocket server;
    private Thread listenerThread;   // joined on close: the port is free only once it has left accept
    private MessageListener listener;
    private final Vector<Message> queue = new Vector<Message>();
    private volatile boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        address = name;
        if (host(name).length() == 0) {
            smsPort = port(name);
            if (smsPort < 0) {
                throw new IllegalArgumentException("no port: " + name);
            }
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                    smsPort + Integer.getInteger("sms.portOffset", 0).intValue()));
            listenerThread = new Thread(this, "sms listener " + name);
            listenerThread.setDaemon(true);
            listenerThread.start();
        }
        return this;
    }

    /** Accepts deliveries until closed. */
    public void run() {
        while (!closed) {
            try {
                Socket s = server.accept();
                try {
                    s.setSoTimeout(5000);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    String sender = in.readUTF();
                    String text = in.readUTF();
                    deliver(new TextMessageImpl(sender, text, new Date()));
                } finally {
                    s.close();
                }
            } catch (IOException e) {
                // closed, or a broken delivery: go on unless closed
            }
        }
    }

    private void deliver(Message m) {
        synchronized (queue) {
            queue.addElement(m);
            queue.notifyAll();
        }
        notifyListener();
    }

    private void notifyListener() {
        final MessageListener l = listener;
        if (l != null) {
            new Thread(new Runnable() {
                public void run() { l.notifyIncomingMessage(Connection.this); }
            }).start();
        }
    }

    public Message newMessage(String type) {
        return newMessage(type, server == null ? address : null);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new TextMessageImpl(address, null, new Date());
    }

    public int numberOfSegments(Message msg) {
        String text = ((TextMessage) msg).getPayloadText();
        int len = text == null ? 0 : text.length();
        return len == 0 ? 1 : (len + 159) / 160;
    }

    public Message receive() throws IOException {
        if (server == null) {
            throw new IOException("client connection cannot receive");
        }
        synchronized (queue) {
            while (queue.isEmpty() && !closed) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
            if (closed) {
                throw new IOException("connection closed");
            }
            Message m = queue.firstElement();
            queue.removeElementAt(0);
            return m;
        }
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        String to = msg.getAddress();
        if (to == null || !to.startsWith("sms://")) {
            throw new IllegalArgumentException("bad address: " + to);
        }
        int p = port(to);
        int tcp = p < 0 ? Integer.getInteger("sms.gateway.port", 5760).intValue()
                        : p + Integer.getInteger("sms.portOffset", 0).intValue();
        String from = "sms://" + System.getProperty("sms.number", "+15550100")
                + (smsPort < 0 ? "" : ":" + smsPort);
        String text = ((TextMessage) msg).getPayloadText();
        Socket s = new Socket(InetAddress.getByName("127.0.0.1"), tcp);  // refused = IOException
        try {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeUTF(from);
            out.writeUTF(text == null ? "" : text);
            out.flush();
        } finally {
            s.close();
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (server == null || closed) {
            throw new IOException("not an open server connection");
        }
        listener = l;
        int waiting = queue.size();
        for (int i = 0; i < waiting; i++) {
            notifyListener();  // WMA: one notification for each message already queued
        }
    }

    public void close() throws IOException {
        closed = true;
        synchronized (queue) {
            queue.notifyAll();
        }
        if (server != null) {
            server.close();
            if (listenerThread != Thread.currentThread()) {
                try {
                    listenerThread.join();
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
        }
    }

    /** "sms://+123:5759" -> "+123", "sms://:5759" -> "". */
    private static String host(String name) {
        String rest = name.substring("sms://".length());
        int c = rest.indexOf(':');
        return c < 0 ? rest : rest.substring(0, c);
    }

    /** The port after the colon, -1 if none. */
    private static int port(String name) {
        String rest = name.substring("sms://".length());
        int c = rest.indexOf(':');
        return c < 0 ? -1 : Integer.parseInt(rest.substring(c + 1));
    }
}
