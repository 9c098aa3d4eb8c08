package unnamed;

import java.io.File;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import stubs.ContentServer;
import tv.quarevo.JocaMIDlet;

/**
 * Starts MicroEmulator's headless device with the MIDlet, as org.microemu.app.Headless does
 * (memory record stores), optionally behind the stand-in content server, and drives it by keys.
 * Surefire runs each test class in a JVM of its own, so each class starts one MIDlet.
 */
public final class Emulator {
    public static JocaMIDlet midlet;
    public static ContentServer server;

    public static JocaMIDlet start(boolean serve) throws Exception {
        if (midlet == null) {
            if (serve) {
                server = ContentServer.fromRegistry(new File("stubs/content"), new File("target/stub-data"));
                server.start();
            }
            Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
                    "tv.quarevo.JocaMIDlet"});
            midlet = (JocaMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static Displayable current() {
        return midlet.display.getCurrent();
    }

    /** Waits up to 20 s for a current screen of this class whose texts contain the given text. */
    public static <T> T await(Class<T> type, String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Displayable d = current();
            if (type.isInstance(d) && (text == null || texts(d).contains(text))) {
                return type.cast(d);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " with '" + text + "'; showing " + current() + ": " + texts(current()));
    }

    /** The labels and texts of a screen's items. */
    public static String texts(Displayable d) {
        StringBuilder sb = new StringBuilder();
        if (d instanceof MenuCanvas) {
            for (Object item : ((MenuCanvas) d).items) {
                BaseItem bi = (BaseItem) item;
                sb.append(bi.label).append(": ").append(bi instanceof TextItem ? ((TextItem) bi).text
                        : bi instanceof InputItem ? ((InputItem) bi).text
                        : bi instanceof ChoiceItem ? ((ChoiceItem) bi).getValue() : String.valueOf(bi)).append('\n');
            }
        }
        return sb.toString();
    }

    /** Presses and releases each key (MicroEmulator's codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys). */
    public static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            MenuCanvas canvas = (MenuCanvas) current();
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            Thread.sleep(30);
        }
    }
}
