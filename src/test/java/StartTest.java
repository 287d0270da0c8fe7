/*
 * Checks that the app starts on its menu and loads the built-in services once per version. Rolling
 * the stored update setting back and building a new ServiceStore reloads them with no duplicates
 * and stores the current version again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsMenuWithBuiltInServicesLoadedOncePerVersion() throws Exception {
        JackSMS app = Ui.start();
        assertTrue(Ui.describe(), Ui.describe().startsWith("Menu|Kirim SMS|Kotak masuk|"));
        int count = app.getServiceNames().length;
        assertTrue(Arrays.asList(app.getServiceNames()).contains("EuroSMS"));
        assertEquals(JackSMS.version, app.getSetting("update"));
        // a new version loads the built-in services again, adding none twice
        app.setSetting("update", "0.9");
        new ServiceStore(app, true);
        assertEquals(count, app.getServiceNames().length);
        assertEquals(JackSMS.version, app.getSetting("update"));
    }
}
