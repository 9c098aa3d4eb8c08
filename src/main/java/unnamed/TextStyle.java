/*
 * Holds a box style for a normal and a selected state, and any state other than 2 counts as
 * normal. paintBox fills the background (solid or gradient), draws border rings, and then calls
 * applyTextStyle to set the font and colour for the text. Element 0 of each fill and border array
 * is a flag word, and a null array draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Colours, fonts, background and border settings for a box in its normal and selected state.
 */
public final class TextStyle {
    public final int normalColor;
    public final int normalFont;
    public final int selectedColor;
    public final int selectedFont;
    /**
     * Fill layout: flag 32 uses one solid colour at [1]. Flags 64 or 128 give a gradient laid out
     * as colour, stop (0–255), colour, and so on, where the last colour may have no stop.
     */
    public final int[] selectedFill;
    public final int[] selectedBorder;
    /**
     * Border layout: flag 1 enables it, [1]..[2] is the range of ring offsets outward, and colours
     * start at [3]; flag 16 uses [3] for top and left and [4] for bottom and right, and flag 4
     * rounds the corners.
     */
    public final int[] normalBorder;
    public final int[] normalFill;
    public final int tag;

    public TextStyle(int selectedColor, int selectedFont, int[] selectedBorder, int[] selectedFill, int normalColor, int normalFont, int[] normalBorder, int[] normalFill, int tag) {
        this.selectedColor = selectedColor;
        this.selectedFont = selectedFont;
        this.normalColor = normalColor;
        this.normalFont = normalFont;
        this.selectedBorder = selectedBorder;
        this.selectedFill = selectedFill;
        this.normalBorder = normalBorder;
        this.normalFill = normalFill;
        this.tag = tag;
    }

    public final int paintBox(Graphics g, int x, int y, int width, int height, int state) {
        int[] background = (state == 2 ? this.selectedFill : this.normalFill);
        int[] border = (state == 2 ? this.selectedBorder : this.normalBorder);
        int backgroundFlags = (background == null ? 0 : background[0]);
        int borderFlags = (border == null ? 0 : border[0]);

        if ((backgroundFlags & 32) != 0) {
            g.setColor(background[1]);
            g.fillRect(x, y, width, height);
        } else if ((backgroundFlags & 192) != 0) {
            // vertical gradient through colour stops; red, green and blue are kept in the 0xff0000 position
            int red = 0, green = 0, blue = 0, redStep = 0, greenStep = 0, blueStep = 0;
            int nextStop = y;
            int i = 1;
            int line = y;

            while (line < y + height) {
                if (line >= nextStop) {
                    // After the last colour, the steps become zero and the final colour holds to
                    // the bottom.
                    if (i > background.length - 2) {
                        redStep = greenStep = blueStep = 0;
                        nextStop = 9999;
                    } else {
                        int fromColor = background[i++];
                        // With [64, c0, c1], i reaches the last index, so 256 pushes the stop past
                        // the end and it is clamped to the last line, which gives one ramp over
                        // the full height.
                        if ((nextStop = y + height * (i == background.length - 1 ? 256 : background[i++]) / 255) >= y + height) nextStop = y + height - 1;
                        int toColor = background[i];
                        int span = nextStop - line;
                        if (span == 0) span = 1;
                        // Each channel is moved into bits 16–23 so that the per-line steps keep 16
                        // bits of fraction; a ramp from 0 to 0xff over 255 lines steps by 0x10000
                        // per line.
                        red = fromColor & 0xff0000;
                        green = fromColor << 8 & 0xff0000;
                        blue = fromColor << 16 & 0xff0000;

                        redStep = ((toColor & 0xff0000) - red) / span;
                        greenStep = ((toColor << 8 & 0xff0000) - green) / span;
                        blueStep = ((toColor << 16 & 0xff0000) - blue) / span;
                    }
                }

                // Each channel's top byte is shifted back into its RGB position.
                g.setColor(red & 0xff0000 | green >> 8 & 0xff00 | blue >> 16 & 0xff);
                g.drawLine(x, line, x + width, line);

                red += redStep;
                green += greenStep;
                blue += blueStep;

                line++;
            }
        }

        if ((borderFlags & 1) != 0) {
            int colorIndex = 3;

            // Ring i is offset i pixels outward; {1, 0, 1, c} draws two rings, and the last colour
            // repeats once the colours run out.
            for (int i = border[1]; i <= border[2]; i++) {
                if ((borderFlags & 16) != 0) {
                    // two-tone bevelled border
                    g.setColor(border[3]);
                    g.drawLine(x - i, y - i, x + width + i - 1, y - i);
                    g.drawLine(x - i, y - i, x - i, y + height + i - 1);
                    g.setColor(border[4]);
                    g.drawLine(x - i, y + height + i - 1, x + width + i - 1, y + height + i - 1);
                    g.drawLine(x + width + i - 1, y - i, x + width + i - 1, y + height + i - 1);
                } else {
                    g.setColor(border[colorIndex]);
                    if ((borderFlags & 4) != 0) g.drawRoundRect(x - i, y - i, width + i + i - 1, height + i + i - 1, 1 + i, 1 + i);
                    else g.drawRect(x - i, y - i, width + i + i - 1, height + i + i - 1);
                    if (colorIndex < border.length - 1) colorIndex++;
                }
            }
        }

        // The return value is whatever MenuCanvas.getFontWidth gives for the chosen font code.
        return this.applyTextStyle(g, state);
    }

    public final int applyTextStyle(Graphics g, int state) {
        if (state == 2) {
            g.setFont(MenuCanvas.getFont(this.selectedFont));
            g.setColor(this.selectedColor);
            return MenuCanvas.getFontWidth(this.selectedFont);
        }
        g.setFont(MenuCanvas.getFont(this.normalFont));
        g.setColor(this.normalColor);
        return MenuCanvas.getFontWidth(this.normalFont);
    }

    public final Font getFont(int state) {
        return MenuCanvas.getFont(state == 2 ? this.selectedFont : this.normalFont);
    }
}
