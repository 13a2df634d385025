import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Starts the MIDlet once in MicroEmulator's headless host (in this JVM, on the system class
 * loader, so tests see the MIDlet's own statics) and waits for its screens.
 */
public abstract class MidletRunner {
    static WAY4Mobile midlet;

    static synchronized WAY4Mobile start() throws Exception {
        if (midlet == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "WAY4Mobile"});
            SplashCanvas splash = (SplashCanvas) waitFor(SplashCanvas.class);
            midlet = WAY4Mobile.getInstance();
            splash.dismiss();
        }
        return midlet;
    }

    static Displayable current() {
        return midlet.display.getCurrent();
    }

    /** Waits up to 10 seconds for a screen of that type. */
    static Displayable waitFor(Class type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            WAY4Mobile m = WAY4Mobile.getInstance();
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

    /** Selects the row with that label in the menu on screen. */
    static void select(String label) throws InterruptedException {
        ListForm list = (ListForm) waitFor(ListForm.class);
        list.cursorRow = java.util.Arrays.asList(labels(list).split("\\|")).indexOf(label);
        org.junit.Assert.assertTrue(label + " not in " + labels(list), list.cursorRow >= 0);
        list.commandAction(list.selectCommand, list);
    }
}
