package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import tv.quarevo.JocaMIDlet;

/** The start, and the loader against the server's port with nothing listening (no stand-in server in this JVM). */
public class ClosedPortTest {
    @Test
    public void loaderEndsInTheConnectionIssueAlert() throws Exception {
        Emulator.start(false);
        // Two failed downloads in a row pause the loader and ask the user.
        Emulator.await(MenuCanvas.class, "No connection to the server. Continue tries again.");
    }

    @Test
    public void startsOnADeviceThatNamesNoPlatform() throws Exception {
        Emulator.start(false);
        String named = System.clearProperty("microedition.platform"), platform = JocaMIDlet.platform;
        try {
            new JocaMIDlet();
            assertEquals("j2me", JocaMIDlet.platform);
        } finally {
            System.setProperty("microedition.platform", named);
            JocaMIDlet.platform = platform;
        }
    }
}
