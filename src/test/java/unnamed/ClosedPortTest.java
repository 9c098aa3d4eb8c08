package unnamed;

import org.junit.Test;

/** The loader against the server's port with nothing listening (no stand-in server in this JVM). */
public class ClosedPortTest {
    @Test
    public void loaderEndsInTheConnectionIssueAlert() throws Exception {
        Emulator.start(false);
        // Two failed downloads in a row pause the loader and ask the user.
        Emulator.await(MenuCanvas.class, "No connection to the server. Continue tries again.");
    }
}
