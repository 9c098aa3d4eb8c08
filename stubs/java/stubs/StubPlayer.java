/*
 * Stand-in for the phone's media player (JSR-135 Player), made by the stand-in Manager's
 * createPlayer(String). A capture:// locator is the camera: it runs until stopped and offers a
 * StubCamera as its "VideoControl". Any other locator (file:// or http://) is audio played without
 * sound: realize reads the length of the file (FileConnection) or of the reply (ContentConnection),
 * and the player then "plays" a second for each 64 KB (3 seconds when the length is unknown),
 * goes back to PREFETCHED and reports END_OF_MEDIA.
 */
package stubs;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class StubPlayer implements Player {
    private final String locator;
    private final StubCamera camera;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    /** Microseconds played before the current start, and the wall clock (ms) of that start. */
    private long played, startedAt;

    public StubPlayer(String locator) {
        this.locator = locator;
        camera = locator.startsWith("capture://") ? new StubCamera() : null;
    }

    public synchronized void realize() throws MediaException {
        if (state == CLOSED) throw new IllegalStateException("closed");
        if (state != UNREALIZED) return;
        if (camera == null) try {
            long size = -1;
            Connection c = Connector.open(locator, Connector.READ);
            try {
                if (c instanceof FileConnection) {
                    if (!((FileConnection) c).exists()) throw new MediaException("Not found: " + locator);
                    size = ((FileConnection) c).fileSize();
                } else if (c instanceof ContentConnection) size = ((ContentConnection) c).getLength();
            } finally {
                c.close();
            }
            duration = size > 0 ? size * 1000000L / 65536 : 3000000L;
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public void start() throws MediaException {
        final long start;
        synchronized (this) {
            prefetch();
            if (state == STARTED) return;
            if (played >= duration && duration != TIME_UNKNOWN) played = 0;
            state = STARTED;
            start = startedAt = System.currentTimeMillis();
        }
        fire(PlayerListener.STARTED, Long.valueOf(played));
        if (duration != TIME_UNKNOWN) new Thread(() -> endAfter(start)).start();
    }

    /** Ends the run begun at start once its media time reaches the duration. */
    private void endAfter(long start) {
        synchronized (this) {
            try {
                for (long left; state == STARTED && startedAt == start && (left = duration - getMediaTime()) > 0; ) wait(left / 1000 + 1);
            } catch (InterruptedException e) {
                return;
            }
            if (state != STARTED || startedAt != start) return;
            played = duration;
            state = PREFETCHED;
        }
        fire(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            if (state == CLOSED) throw new IllegalStateException("closed");
            if (state != STARTED) return;
            played = getMediaTime();
            state = PREFETCHED;
            notifyAll();
        }
        fire(PlayerListener.STOPPED, Long.valueOf(played));
    }

    public void deallocate() {
        try {
            stop();
        } catch (MediaException e) {
        }
        synchronized (this) {
            if (state == PREFETCHED) state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) return;
            state = CLOSED;
            notifyAll();
        }
        fire(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        long t = Math.max(0, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
        played += t - getMediaTime();
        notifyAll();
        return t;
    }

    public synchronized long getMediaTime() {
        long t = played + (state == STARTED ? (System.currentTimeMillis() - startedAt) * 1000 : 0);
        return duration == TIME_UNKNOWN ? t : Math.min(t, duration);
    }

    public synchronized int getState() { return state; }

    public synchronized long getDuration() { return duration; }

    public String getContentType() { return camera != null ? "video/raw" : URLConnection.guessContentTypeFromName(locator); }

    public void setLoopCount(int count) { } // plays once: the app never loops

    public void addPlayerListener(PlayerListener listener) { if (listener != null) listeners.addElement(listener); }

    public void removePlayerListener(PlayerListener listener) { listeners.removeElement(listener); }

    public Control[] getControls() { return camera == null ? new Control[0] : new Control[] {camera}; }

    public Control getControl(String type) { return camera != null && type.endsWith("VideoControl") ? camera : null; }

    private void fire(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
    }
}
