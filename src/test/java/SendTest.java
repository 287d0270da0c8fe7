import org.junit.Test;

public class SendTest {

    /** Makes sure an account of this name exists for the service. */
    static void account(String service, String name) throws Exception {
        Ui.start();
        Ui.menu("Account");
        Ui.await(() -> Ui.current() instanceof javax.microedition.lcdui.List ? "" : null);
        if (Ui.describe().contains("|" + name + "|")) return;
        AccountsTest.addAccountForm(service, name);
        Ui.set("Username", "alice");
        Ui.set("Password", "rahasia");
        Ui.fire("Simpan");
        Ui.awaitText("|" + name + "|");
    }
}
