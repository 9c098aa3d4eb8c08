/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (microemu-midp), whose
 * createPlayer(String) returns null. It shadows that class (target/classes comes first on the
 * classpath) with the one member the app calls: createPlayer(String) gives a stubs.StubPlayer, the
 * camera for capture:// locators, an audio player for any other locator. Never packed into the
 * MIDlet's jar.
 */
package javax.microedition.media;

import stubs.StubPlayer;

public final class Manager {
    public static Player createPlayer(String locator) {
        return new StubPlayer(locator);
    }
}
