package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import tv.quarevo.JocaMIDlet;

/** The jobs of the stand-in content server, driven by keys in order, as a new user would. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    /**
     * Negative key codes for Emulator.press. Digit keys are passed as their characters ('5'), so
     * the two ranges never clash.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /**
     * Most tests end here, so the next test in name order can start from a ready home menu.
     */
    static NavigationScreen home() throws InterruptedException {
        NavigationScreen home = Emulator.await(NavigationScreen.class, null);
        assertTrue(home.ready);
        return home;
    }

    @Test
    public void a_firstStartAcceptsTermsAndOpensTheHomeMenu() throws Exception {
        // The terms page must come up before any setting exists, which is why "agb" is still null.
        Emulator.start(true);
        Emulator.await(MenuCanvas.class, "Terms of use: I accept the terms");
        assertNull(JocaMIDlet.settings.get("agb"));
        Emulator.press(RSK);
        assertEquals(Arrays.asList("joca", "games"), Arrays.asList(home().categoryNames));
        // Accepting the terms with the right soft key stores the flag as the string "true".
        assertEquals("true", JocaMIDlet.settings.get("agb"));
    }

    /**
     * Reads an int field of the home screen by reflection, so taps can be aimed at the advert area
     * without a getter.
     */
    static int field(NavigationScreen home, String name) throws Exception {
        java.lang.reflect.Field f = NavigationScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(home);
    }

    @Test
    public void b_opensAnOfferByPathAndTheInlineOne() throws Exception {
        NavigationScreen home = home();
        // a tap in the advert column more than a row above the first of the two adverts opens none
        home.pointerPressed(field(home, "advX") + 1, field(home, "advY") - field(home, "advHeight") - 1);
        // Focus area 0 means the tap neither opened an advert nor moved the focus.
        assertEquals(0, home.focusArea);
        Emulator.press(DOWN, RIGHT, FIRE);
        MenuCanvas offer = Emulator.await(MenuCanvas.class, "The offer you picked");
        // /client/selectedOffer.png: the picked row of the adverts' image (60x60, two rows)
        TextItem picked = (TextItem) offer.items.elementAt(0);
        assertEquals(60, picked.image.getWidth());
        // The 60-pixel-high image holds two rows, so one picked row is 60 / 2 = 30 pixels high.
        assertEquals(30, picked.image.getHeight());
        Emulator.press(LSK);
        home();
        Emulator.press(LEFT, FIRE);
        Emulator.await(MenuCanvas.class, "This offer came inline with the home menu.");
        // The inline offer adds no path of its own, so the single entry is the offer opened by
        // path earlier.
        assertEquals(Arrays.asList("/selectedOffer"), Emulator.midlet.pathHistory);
    }

    @Test
    public void c_followsLinksBackJumpsAndClearsHistory() throws Exception {
        Emulator.press(FIRE);
        MenuCanvas elements = Emulator.await(MenuCanvas.class, "Details: Jump to the details");
        assertEquals(Arrays.asList("/pages/elements"), Emulator.midlet.pathHistory); // history="clear"
        Emulator.press(FIRE);
        Emulator.await(MenuCanvas.class, "The second form of the same page.");
        Emulator.press(LSK);
        // Going back returns the very same canvas instance rather than a rebuilt page.
        assertSame(elements, Emulator.await(MenuCanvas.class, "Details: Jump to the details"));
        Emulator.press(DOWN, FIRE);
        Emulator.await(MenuCanvas.class, "A second page. Back returns to the elements.");
        assertEquals(Arrays.asList("/pages/elements", "/pages/more"), Emulator.midlet.pathHistory);
        Emulator.press(LSK);
        assertSame(elements, Emulator.await(MenuCanvas.class, "Details: Jump to the details"));
        // Going back removes the last path, leaving only the page that cleared the history.
        assertEquals(Arrays.asList("/pages/elements"), Emulator.midlet.pathHistory);
        Emulator.press(LSK); // the inline offer was cleared from the history
        home();
    }

    @Test
    public void d_submitsAFormThroughTheSummary() throws Exception {
        Emulator.press(DOWN, DOWN, FIRE);
        Emulator.await(MenuCanvas.class, "Fill in your order.");
        // Sending with the name still empty gets a message that names the field instead of the
        // summary.
        Emulator.press(RSK);
        Emulator.await(MenuCanvas.class, "Please fill in: Name");
        Emulator.press(LSK);
        Emulator.await(MenuCanvas.class, "Fill in your order.");
        // Multi-tap input: 5 gives j, 666 gives o and 33 gives e, which spells the name "joe".
        Emulator.press('5', '6', '6', '6', '3', '3', RSK);
        Emulator.await(MenuCanvas.class, "Please check your data:");
        Emulator.press(RSK);
        String result = Emulator.texts(Emulator.await(MenuCanvas.class, "The server decoded:"));
        for (String s : new String[] {"Name: joe", "Quantity: 1", "Size: M", "Colour: Red", "Total: 7",
                "Birthday: 2000-01-31", "Product: demo", "Stored: name,colour"}) {
            // Each expected line must end in a newline, so "Total: 7" cannot match a longer value
            // such as "Total: 70".
            assertTrue(result, result.contains(s + "\n"));
        }
        assertEquals("joe", JocaMIDlet.settings.get("name"));
        assertEquals("Red", JocaMIDlet.settings.get("colour"));
        Emulator.press(FIRE);
        home();
    }

    @Test
    public void e_movesOnFromATimedPage() throws Exception {
        Emulator.press(DOWN, FIRE);
        Emulator.await(MenuCanvas.class, "This page moves on by itself in 3 seconds.");
        // No key is pressed here, and the page moves on once its timeout has run out.
        Emulator.await(MenuCanvas.class, "Moved on after the timeout.");
        assertEquals(Arrays.asList("/pages/timed-next"), Emulator.midlet.pathHistory);
        Emulator.press(DOWN, FIRE);
        Emulator.await(MenuCanvas.class, "This page has no follow-up: in 2 seconds it goes back.");
        // The page without a follow-up returns to the page it came from, and the history stays the
        // same.
        Emulator.await(MenuCanvas.class, "Moved on after the timeout.");
        assertEquals(Arrays.asList("/pages/timed-next"), Emulator.midlet.pathHistory);
        Emulator.press(UP, FIRE);
        home();
    }

    @Test
    public void f_secondStartGoesStraightToTheCachedHomeMenu() throws Exception {
        // With the server stopped, the second start can only reach the home menu from what the
        // first run kept.
        Emulator.server.stop();
        JocaMIDlet first = Emulator.midlet;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Emulator.midlet = (JocaMIDlet) MIDletBridge.getCurrentMIDlet();
        assertNotSame(first, Emulator.midlet);
        // The screen on display must be the home screen built by the new MIDlet instance.
        assertSame(Emulator.midlet.homeScreen, home());
        assertEquals("joe", JocaMIDlet.settings.get("name"));
    }

    @Test
    public void g_clientNewEmptiesTheCache() throws Exception {
        Emulator.server.start();
        // Typed on the home menu, these digits open the Reload page.
        Emulator.press('2', '2', '0', '2');
        Emulator.await(MenuCanvas.class, "Reload: Reload the menu");
        RecordStore cache = RecordStore.openRecordStore("Joca-Cache", false);
        assertTrue(cache.getNumRecords() > 0);
        Emulator.server.stop();
        Emulator.press(DOWN, FIRE);
        // Without the cached menu, the home menu needs the (stopped) server again.
        Emulator.await(MenuCanvas.class, "The connection was interrupted. Continue tries again.");
        // The reload has emptied the record store that held more than zero records a moment
        // before.
        assertEquals(0, RecordStore.openRecordStore("Joca-Cache", false).getNumRecords());
        Emulator.server.start();
        // Continue retries the request, which succeeds now that the server is running again.
        Emulator.press(RSK);
        home();
    }

    @Test
    public void h_postsTheBodyOfTheOneMissingResource() throws Exception {
        LoadingScreen loader = new LoadingScreen(Emulator.midlet, null);
        loader.addResource("logo.png", null, 2, null); // in the jar, so at hand at once
        loader.addResource("/upload/photo?fmt=raw&kind=note", new byte[] {1, 2, 3}, 0, null);
        String page = new String((byte[]) loader.waitForResource(1), "UTF-8");
        assertTrue(page, page.contains("3 bytes"));
    }
}
