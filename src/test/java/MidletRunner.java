import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Starts the MIDlet once in MicroEmulator's headless host (in this JVM, on the system class
 * loader, so tests see the MIDlet's own statics) and waits for its screens.
 */
public abstract class MidletRunner {
    /**
     * One MIDlet per JVM. All test classes share it and its engine, which is why each test removes
     * the names it set.
     */
    static WAY4Mobile midlet;

    /**
     * Synchronized so that two callers cannot start the emulator twice.
     */
    static synchronized WAY4Mobile start() throws Exception {
        if (midlet == null) {
            smsPorts();
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "WAY4Mobile"});
            SplashCanvas splash = (SplashCanvas) waitFor(SplashCanvas.class);
            midlet = WAY4Mobile.getInstance();
            splash.dismiss();
        }
        return midlet;
    }

    /**
     * Puts this JVM's SMS stand-in ports (the phone's sms://:5759, the bank's SMS gateway) on free
     * TCP ports, apart from a phone window, a bank stand-in or another test run, unless given.
     */
    static void smsPorts() throws Exception {
        // An offset that is already given is used as it stands, without probing.
        if (System.getProperty("sms.portOffset") != null) {
            return;
        }
        java.util.Random random = new java.util.Random();
        // Up to 20 tries; the loop stops at the first success, since the property is then set.
        for (int i = 0; i < 20 && System.getProperty("sms.portOffset") == null; i++) {
            // Offsets lie in 10000..39999, so the phone port lies in 15759..45758.
            int offset = 10000 + random.nextInt(30000);
            // Opening both shows the ports are free. Both close when the try ends, so the MIDlet
            // can bind them; port 0 lets the system choose the gateway port.
            try (java.net.ServerSocket phone = new java.net.ServerSocket(5759 + offset);
                    java.net.ServerSocket gateway = new java.net.ServerSocket(0)) {
                System.setProperty("sms.portOffset", String.valueOf(offset));
                System.setProperty("sms.gateway.port", String.valueOf(gateway.getLocalPort()));
            } catch (java.io.IOException inUse) {
            }
        }
    }

    static Displayable current() {
        return midlet.display.getCurrent();
    }

    /** Waits up to 10 seconds for a screen of that type. */
    static Displayable waitFor(Class type) throws InterruptedException {
        // 200 × 50 ms gives 10 seconds.
        for (int i = 0; i < 200; i++) {
            WAY4Mobile m = WAY4Mobile.getInstance();
            // The instance or its display can still be null while the MIDlet starts.
            Displayable d = m == null || m.display == null ? null : m.display.getCurrent();
            if (type.isInstance(d)) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getName() + " on screen, but " + current());
    }

    /** Shows a page of the script as the MIDlet does and waits for its screen. */
    static Displayable open(String page, Class type) throws InterruptedException {
        midlet.showPage(midlet.settings.findPage(page), false);
        return waitFor(type);
    }

    /** The labels of the menu or select list on screen. */
    static String labels(ListForm list) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < list.getItems().entries.size(); i++) {
            s.append(i > 0 ? "|" : "").append(list.getItems().cellAt(2, i));
        }
        return s.toString();
    }

    /** Presses the command with that label on the screen shown, as its soft key does. */
    static void press(String label) throws Exception {
        Displayable d = current();
        // getCommands and getCommandListener are not public, so reflection is used. The listener
        // runs on the calling thread.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // The first command with that label wins.
        for (Object c : (java.util.Vector) commands.invoke(d)) {
            if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) {
                ((javax.microedition.lcdui.CommandListener) listener.invoke(d))
                        .commandAction((javax.microedition.lcdui.Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Waits until the display has run what was posted to it (setCurrent of a screen is posted). */
    static void settle() throws InterruptedException {
        final Object done = new Object();
        // The lock is taken before callSerially, so the notify cannot run before wait starts and
        // be lost.
        synchronized (done) {
            midlet.display.callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            // Returns after 5 seconds even without a notify; nothing fails here.
            done.wait(5000);
        }
    }

    /** Selects the row with that label in the menu on screen. */
    static void select(String label) throws InterruptedException {
        ListForm list = (ListForm) waitFor(ListForm.class);
        settle();
        // indexOf gives -1 for a missing label, which the next assertion reports.
        list.cursorRow = java.util.Arrays.asList(labels(list).split("\\|")).indexOf(label);
        org.junit.Assert.assertTrue(label + " not in " + labels(list), list.cursorRow >= 0);
        list.commandAction(list.selectCommand, list);
    }
}
