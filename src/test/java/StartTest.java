import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileOutputStream;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest extends MidletRunner {

    @Test
    public void splashLeadsToTheMainMenuOfTheShippedScript() throws Exception {
        start();
        midlet.showPage(midlet.settings.getStartPage(), false);
        ListForm menu = (ListForm) waitFor(ListForm.class);
        assertEquals("WAY4 Mobile", menu.title);
        assertEquals("Script engine|Screens|Bank|Security|Messages|About|Close", labels(menu));

        select("About");
        ErrorAlert about = (ErrorAlert) waitFor(ErrorAlert.class);
        assertTrue(about.getString(), about.getString().startsWith("Platform "));
        assertTrue(about.getString(), about.getString().endsWith("serial 5741593400000001"));
    }

    @Test
    public void corruptedInitDatIsRefused() throws Exception {
        start();
        byte[] data = StringUtil.loadResource(this, "/init.dat");
        // Flipping one bit of the last byte is enough for the file to be refused.
        data[data.length - 1] ^= 1;
        String[] stores = RecordStore.listRecordStores();
        // Deletes every record store, so that no saved keys are loaded in place of init.dat.
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // The changed copy goes to the root of the test class path. It is deleted in finally,
        // whatever the outcome.
        java.io.File shadow = new java.io.File(getClass().getResource("/").toURI().getPath(), "init.dat");
        FileOutputStream out = new FileOutputStream(shadow);
        out.write(data);
        out.close();
        try {
            new MidletEngine(midlet);
            fail("corrupted init.dat accepted");
        } catch (SessionError expected) {
            assertEquals("ERR_INT", expected.getErrorName());
        } finally {
            shadow.delete();
        }
    }
}
