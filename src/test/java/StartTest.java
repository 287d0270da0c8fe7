import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsMenuWithBuiltInServicesLoadedOnce() throws Exception {
        JackSMS app = Ui.start();
        assertTrue(Ui.describe(), Ui.describe().startsWith("Menu|Kirim SMS|"));
        assertEquals(16, app.getServiceNames().length);
        assertEquals(JackSMS.version, app.getSetting("update"));
        // a second load in the same version adds nothing
        new ServiceStore(app, true);
        assertEquals(16, app.getServiceNames().length);
    }
}
