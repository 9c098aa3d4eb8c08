/*
 * Runs the MIDlet in the emulator against the content server and opens pages that start device
 * jobs, then checks the player states, the saved files, the SMS log and the URLs passed to
 * platformRequest. The methods run in name order and share one MIDlet, which start brings to the
 * home menu once. The system properties set in start configure the download folder, the camera
 * formats and the SMS log file. Messages from MicroEmulator collect in requests, where
 * awaitRequest looks for a handed URL.
 */
package tv.quarevo.handler;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.app.ui.Message;

import unnamed.Emulator;
import unnamed.MenuCanvas;
import unnamed.NavigationScreen;

/** The device jobs (camera, media, SMS order, open URL) from the stand-in server's pages, opened as the home menu opens offers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DevicesTest {
    /** The URLs MicroEmulator's platformRequest was handed (it reports each as an info message). */
    static final StringBuffer requests = new StringBuffer();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("fileconn.dir.videos", "file:///c/");
        System.setProperty("video.snapshot.encodings", "encoding=png&width=160&height=120 encoding=jpeg&width=640&height=480");
        System.setProperty("stubs.sms.log", "target/sms.log");
        // Each message's text goes on a line of its own, so awaitRequest can match a whole URL
        // line.
        Message.addListener((level, title, text, e) -> requests.append(text).append('\n'));
        Emulator.start(true);
        Emulator.await(MenuCanvas.class, "Accept: Accept and open the menu");
        // The -7 soft key accepts the terms, and the loop waits until the home screen is ready
        // before any test navigates.
        Emulator.press(-7);
        while (Emulator.midlet.homeScreen == null || !Emulator.midlet.homeScreen.ready) Thread.sleep(50);
    }

    @Test(timeout = 30000)
    public void camera() throws Exception {
        Emulator.midlet.navigate("/pages/capture", 0);
        Emulator.await(MenuCanvas.class, "Bildformat: PNG 160 x 120");
        Emulator.press(-2, -5, -7); // JPEG 640 x 480, continue
        MediaHandler camera = Emulator.await(MediaHandler.class, null);
        while (camera.getPlayerState() != Player.STARTED) Thread.sleep(50);
        Emulator.press(-6); // cancel: back to the formats, the camera closed
        // The player is checked straight after the key press, so the cancel must close the camera
        // before it returns.
        assertEquals(Player.CLOSED, camera.getPlayerState());
        Emulator.await(MenuCanvas.class, "Bildformat: JPEG 640 x 480");
        Emulator.press(-7);
        while (camera.getPlayerState() != Player.STARTED) Thread.sleep(50);
        Emulator.press(-7); // photo
        String page = Emulator.texts(Emulator.await(MenuCanvas.class, "Kind: photo & more\n"));
        // The (?s) flag lets the pattern match across lines, picking the file name that follows
        // "Saved as: " and resolving it in target/stub-data.
        File photo = new File("target/stub-data", page.replaceAll("(?s).*Saved as: (\\S+).*", "$1"));
        assertTrue(page, page.contains("Size: " + photo.length() + " bytes") && photo.length() > 1000);
        assertEquals(Player.CLOSED, camera.getPlayerState());
    }

    @Test(timeout = 30000)
    public void media() throws Exception {
        File clip = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/clip.wav");
        clip.getParentFile().mkdirs();
        // Deleting the old copy means the comparison below can only pass on a fresh download.
        clip.delete();
        Emulator.midlet.navigate("/pages/media", 0);
        MediaHandler media = Emulator.await(MediaHandler.class, null);
        while (media.getPlayerState() != Player.STARTED) Thread.sleep(20);
        assertEquals("file:///c/clip.wav", media.url);
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/media/clip.wav").toPath()), Files.readAllBytes(clip.toPath()));
        while (media.getPlayerState() == Player.STARTED) Thread.sleep(50);
        // When the clip ends, the player stays PREFETCHED rather than closed.
        assertEquals(Player.PREFETCHED, media.getPlayerState());
        Emulator.midlet.navigate("/pages/beep", 0); // smaller than one chunk
        while (Emulator.current() == media || !(Emulator.current() instanceof MediaHandler)) Thread.sleep(20);
        MediaHandler beep = (MediaHandler) Emulator.current();
        while (beep.getPlayerState() != Player.STARTED) Thread.sleep(20);
        assertEquals("file:///c/beep.wav", beep.url);
    }

    @Test(timeout = 30000)
    public void mediaWhereTheDownloadFails() throws Exception {
        // A folder that does not exist makes saving the download fail; the page's URL is then
        // expected among the platformRequest messages, and the folder is restored for the later
        // tests.
        System.setProperty("fileconn.dir.videos", "file:///nowhere/");
        Emulator.midlet.navigate("/pages/media", 0);
        awaitRequest("http://127.0.0.1:18080/media/clip.wav");
        System.setProperty("fileconn.dir.videos", "file:///c/");
        assertEquals(Player.UNREALIZED, Emulator.await(MediaHandler.class, null).getPlayerState()); // nothing played
    }

    @Test(timeout = 30000)
    public void smsOrder() throws Exception {
        File log = new File("target/sms.log");
        log.delete();
        Emulator.midlet.navigate("/pages/form", 0);
        MenuCanvas form = Emulator.await(MenuCanvas.class, "Name: ");
        // Three presses of 5 within a second cycle through j, k and l, and -4 (right) commits the
        // l, which the Name check below shows.
        Emulator.press('5', '5', '5', -4);
        while (form.getCurrentItem() != form.items.lastElement()) Emulator.press(-2); // to "Buy now"
        Emulator.press(-5);
        Emulator.await(MenuCanvas.class, "Name: l");
        Emulator.press(-7); // the summary's continue
        Emulator.await(MenuCanvas.class, "Button: buy");
        // Each logged message is the number, a tab, and the text.
        assertEquals("12345\tORDER buy\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test(timeout = 30000)
    public void web() throws Exception {
        Emulator.midlet.navigate("/pages/web", 0);
        awaitRequest("http://127.0.0.1:18080/web/index.html");
        Emulator.await(NavigationScreen.class, null); // platformRequest gave false: back to the menu
    }

    /**
     * Polls every 50 ms, with no limit of its own; the test's 30 s timeout ends it.
     */
    static void awaitRequest(String url) throws InterruptedException {
        while (requests.indexOf("handle the following URL: " + url + "\n") < 0) Thread.sleep(50);
    }
}
