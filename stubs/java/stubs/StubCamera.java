/*
 * Stand-in for the phone's camera (JSR-135 VideoControl of a capture:// player). There is no
 * viewfinder: display settings are only kept. getSnapshot encodes a frame generated at that moment
 * (a colour gradient, a bar that moves with the clock, the time as text) through javax.imageio;
 * imageType like "encoding=jpeg&width=640&height=480" (png or jpeg), null: PNG of the source size.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public class StubCamera implements VideoControl {
    private Canvas canvas;
    private int x, y, width = 160, height = 120;
    private boolean fullScreen, visible;

    /**
     * No check is made here, and the setters below also work without this call, while JSR-135
     * throws IllegalStateException when initDisplayMode has not been called.
     */
    public Object initDisplayMode(int mode, Object arg) {
        if (arg instanceof Canvas) canvas = (Canvas) arg;
        return null;
    }

    public void setDisplayLocation(int x, int y) { this.x = x; this.y = y; }

    public int getDisplayWidth() { return fullScreen && canvas != null ? canvas.getWidth() : width; }

    public int getDisplayHeight() { return fullScreen && canvas != null ? canvas.getHeight() : height; }

    public void setVisible(boolean visible) { this.visible = visible; }

    /**
     * Zero or negative sizes are stored as given, whereas JSR-135 throws IllegalArgumentException
     * for them.
     */
    public void setDisplaySize(int width, int height) { this.width = width; this.height = height; fullScreen = false; }

    public void setDisplayFullScreen(boolean fullScreen) { this.fullScreen = fullScreen; }

    public int getSourceWidth() { return 160; }

    public int getSourceHeight() { return 120; }

    public byte[] getSnapshot(String imageType) throws MediaException {
        String encoding = "png";
        int w = getSourceWidth(), h = getSourceHeight();
        String[] params = imageType == null ? new String[0] : imageType.split("&");
        for (int i = 0; i < params.length; i++) {
            String[] kv = params[i].split("=", 2);
            if (kv.length < 2) continue;
            if (kv[0].equals("encoding")) encoding = kv[1].toLowerCase();
            else if (kv[0].equals("width")) w = Integer.parseInt(kv[1]);
            else if (kv[0].equals("height")) h = Integer.parseInt(kv[1]);
        }
        long now = System.currentTimeMillis();
        BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) frame.setRGB(i, j, (255 * i / w) << 16 | (255 * j / h) << 8 | (int) (now / 40 % 256));
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect((int) (now / 20 % w), 0, Math.max(2, w / 20), h / 2);
        g.drawString(new Date(now).toString(), 4, h - 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(frame, encoding, out)) throw new MediaException("Unsupported encoding: " + encoding);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
