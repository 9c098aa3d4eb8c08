package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

import tv.quarevo.JocaMIDlet;

/** The PIN page from the stand-in server: a new PIN, a right one, wrong ones down to the wipe. */
public class PinControllerTest {
    /** From the result page's Home link to the home menu, then the PIN page anew. */
    static void again() throws Exception {
        press(-5);
        await(NavigationScreen.class, null);
        midlet.navigate("/pages/pin", 1);
    }

    @Test public void pin() throws Exception {
        start(true);
        await(MenuCanvas.class, "Terms of use");
        JocaMIDlet.settings.put("agb", "true");
        midlet.navigate("/pages/pin", 1);
        await(MenuCanvas.class, "New PIN: ");
        press('1', '2', '3', '4', -2, '4', '3', '2', '1', -7);
        await(MenuCanvas.class, "The two PINs do not match.");
        press(-7);
        await(MenuCanvas.class, "Confirm PIN: 4321");
        press(-6, -6, -6, -6, '1', '2', '3', '4', -7);
        await(MenuCanvas.class, "The server received the PIN 1234.");
        again();
        await(MenuCanvas.class, "Please enter your PIN.");
        press('1', '1', '1', '1', -7);
        await(MenuCanvas.class, "Wrong PIN. 2 tries left.");
        press(-6); // OK: try again
        press('1', '2', '3', '4', -7);
        await(MenuCanvas.class, "The server received the PIN 1234.");
        assertEquals(3, JocaMIDlet.settings.getInt("pinTries", 0));
        again();
        for (int tries = 2; tries > 0; tries--) {
            await(MenuCanvas.class, "Please enter your PIN.");
            press('9', '9', '9', '9', -7);
            await(MenuCanvas.class, "Wrong PIN. " + tries + " tries left.");
            press(-6);
        }
        press('9', '9', '9', '9', -7);
        await(MenuCanvas.class, "Wrong PIN. All settings were deleted.");
        assertNull(JocaMIDlet.settings.get("pin"));
        assertNull(JocaMIDlet.settings.get("agb"));
        press(-7);
        await(MenuCanvas.class, "New PIN: ");
    }
}
