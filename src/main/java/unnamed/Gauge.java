/*
 * Draws a labelled progress bar. Layout limits the content height to 10 pixels or the style font's
 * height, whichever is smaller. Paint outlines the bar in the normal colour and fills value/max of
 * its width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Simple "progress bar" - an empty box with a filled rectangle.
 *
 */
public final class Gauge extends BaseItem {

    public int value, max;

    public Gauge(String text, int value, int max) {
        super(text, 0, 1);
        this.value = value;
        this.max = max;
    }

    public final void layout() {
        super.layout();
        contentHeight = Math.min(10, getStyle(state).getFont(1).getHeight());
    }

    public final void paint(Graphics g) {
        super.paint(g);

        int barWidth = MenuCanvas.layoutWidth - MenuCanvas.gap - 4;
        // Integer arithmetic truncates: barWidth 100, value 30 and max 120 give 3000 / 120 = 25
        // pixels filled.
        int filledWidth = barWidth * value / max;

        g.setColor(getStyle(state).normalColor);
        g.drawRect(MenuCanvas.gap, contentY + 1, barWidth + 1, contentHeight - 4);

        g.fillRect(MenuCanvas.gap + 1, contentY + 2, filledWidth, contentHeight - 5);
    }
}
