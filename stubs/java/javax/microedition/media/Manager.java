/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (microemu-midp), whose
 * createPlayer(String) returns null. It shadows that class (target/classes comes first on the
 * classpath) and keeps its public members; createPlayer(String) gives a stubs.StubPlayer: the
 * camera for capture:// locators, an audio player for any other locator. Never packed into the
 * MIDlet's jar.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

import stubs.StubPlayer;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";
    private static PCTone pcTone;

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        return new StubPlayer(locator);
    }

    /** As MicroEmulator's: sampled and MIDI audio through javax.sound. */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (pcTone == null) pcTone = new PCTone();
        pcTone.play(note, duration, volume);
    }
}
