/*
 * Paints the cells of a Widget model as a grid centred in the area it is given. It keeps a
 * selected cell that arrow keys move with wrap-around and pointer taps set. Fire, or a second tap
 * on the same cell, calls activateCell. paintBackground works out the cell size and grid origin on
 * every paint and stores them in fields, and pointerPressed reads those fields to map a tap to a
 * cell, so taps rely on an earlier paint. The static drawFittedText draws digit text in a box,
 * using the largest of three system fonts that fits or else line strokes.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen showing the cells of a model as a grid, navigable by keys and pointer.
 */
public class DigitGridScreen extends MenuCanvas {
    // strokes for characters from '0': four bits per point on a 3x3 grid, 0 lifts the pen
    public static final long[] digitSegments = {80241L, 40L, 1270905L, 20541510L, 1335353L, 3229335L, 2390372L, 4952L, 328667206L, 7942470L, 0L, 0L, 841L, 0L, 359L, 0L, 0L, 118722630L, 74019109L, 12665L,
            1206385L, 51875910L, 3240006L, 3242341L, 386109510L, 318931065L, 14724L, 1508169L, 377L, 464185L, 29075L, 80241L, 463716L, 5861689L, 7419465L, 3229335L, 77864L, 6035L, 79971L, 95619L, 102455L,
            86071L, 4985L};
    // font size, digit width and baseline for the large, medium and small fonts
    public static int[] fontCache;
    public Widget model;
    /**
     * A value of -1 means nothing has been chosen yet; the first paint replaces it with the middle
     * cell.
     */
    public int selectedCol = -1;
    public int selectedRow = -1;
    /**
     * The origin and cell size are rewritten on every paint and used by pointerPressed for hit
     * testing.
     */
    public int originX;
    public int originY;
    public int cellWidth;
    public int cellHeight;
    public boolean keepSquare;

    public DigitGridScreen(String title, Widget model, boolean keepSquare, Command firstCommand, Command secondCommand) {
        super(title, firstCommand, secondCommand);
        this.model = model;
        this.keepSquare = keepSquare;
    }

    /**
     * Font fitting uses charCount, but the stroke fallback uses text.length(). The cache triples
     * at 0, 3 and 6 hold the MIDP small (8), medium (0) and large (16) sizes, so the loop steps
     * from 6 down to try large first.
     */
    public static void drawFittedText(Graphics g, String text, int charCount, boolean bold, int x, int y, int width, int height) {
        if (fontCache == null) {
            fontCache = new int[]{8, Font.getFont(0, 0, 8).charWidth('8'), Font.getFont(0, 0, 8).getBaselinePosition(),
                    0, Font.getFont(0, 0, 0).charWidth('8'), Font.getFont(0, 0, 0).getBaselinePosition(),
                    16, Font.getFont(0, 0, 16).charWidth('8'), Font.getFont(0, 0, 16).getBaselinePosition()};
        }

        // use the largest font that fits
        for (int i = 6; i >= 0; i -= 3) {
            // A font fits when the width of '8' times charCount fits the width and its baseline
            // fits the height; with an 8 that is 7 px wide and charCount 3, the box needs a width
            // of at least 21.
            if (fontCache[i + 1] * charCount <= width && fontCache[i + 2] <= height) {
                // Fitting was measured with plain fonts, so bold text may be a little wider than
                // the measured width.
                g.setFont(Font.getFont(Font.FACE_SYSTEM, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontCache[i]));
                // The x passed is the centre of the box.
                g.drawString(text, x + width / 2, y + (height - fontCache[i + 2]) / 2 - 1, Graphics.TOP | Graphics.HCENTER);
                return;
            }
        }
        // no font fits: draw the characters as line strokes
        if (width > text.length() * height * 2 / 3) {
            int fittedWidth = text.length() * height * 2 / 3;
            x += (width - fittedWidth) / 2;
            width = fittedWidth;
        }

        // The strokes keep a 1 px margin at the top, 2 px at the bottom and 2 px on the right of
        // each character cell; x0, px and x1 are the left, middle and right columns.
        int top = y + 1;
        int bottom = y + height - 2;
        int middleY = (top + bottom) / 2;

        int charWidth = width / text.length();
        int x0 = x + 1;
        int x1 = x + charWidth - 2;
        int px = (x0 + x1) / 2;

        for (int index = 0; index < text.length(); index++) {
            // The table has 43 entries, so only characters from '0' through 'Z' index it; any
            // other character throws ArrayIndexOutOfBoundsException.
            long packed = digitSegments[text.charAt(index) - '0'];
            int sx_prev = -1, sy_prev = -1, sx_cur = -1, sy_cur = -1;

            // Nibbles are read from the low end, and the loop stops once the remaining bits are
            // zero. A nonzero nibble n gives point n-1, whose column is (n-1)%3 and row (n-1)/3;
            // for example, 9 is the bottom-right point.
            while (packed != 0L) {
                int segment = (int) (packed & 15L);
                packed >>= 4L;
                if (segment == 0) {
                    sx_cur = sy_prev = sx_prev = sy_cur = -1;
                } else {
                    segment--;
                    switch (segment % 3) {
                        case 0:
                            sx_cur = x0;
                            break;
                        case 1:
                            sx_cur = px;
                            break;
                        case 2:
                            sx_cur = x1;
                            break;
                    }
                    switch (segment / 3) {
                        case 0:
                            sy_cur = top;
                            break;
                        case 1:
                            sy_cur = middleY;
                            break;
                        case 2:
                            sy_cur = bottom;
                            break;
                    }
                    // A line is drawn only when an earlier point exists, so the first point after
                    // a start or a pen lift just places the pen.
                    if (sx_prev != -1) g.drawLine(sx_prev, sy_prev, sx_cur, sy_cur);
                }

                sy_prev = sy_cur;
                sx_prev = sx_cur;
            }

            // All three column positions move one character width right for the next character.
            x0 += charWidth;
            px += charWidth;
            x1 += charWidth;
        }
    }

    public void pointerPressed(int x, int y) {
        // Integer division truncates toward zero, so a tap less than one cell left of or above the
        // grid would give 0: such taps are told apart by the origin.
        int col = (x - this.originX) / this.cellWidth;
        int row = (y - this.originY) / this.cellHeight;

        // Taps outside the grid go to the superclass. A tap inside always repaints.
        if (x >= this.originX && y >= this.originY && col < this.model.getColumnCount() && row < this.model.getRowCount()) {
            // a second tap on the selected cell activates it
            if (col == this.selectedCol && row == this.selectedRow) this.model.activateCell(col, row);
            else {
                this.selectedCol = col;
                this.selectedRow = row;
            }

            this.repaint();
        }
        else super.pointerPressed(x, y);
    }

    /**
     * The superclass background is painted first, and the grid is drawn over it.
     */
    public void paintBackground(Graphics g, int x, int y, int width, int height) {
        super.paintBackground(g, x, y, width, height);
        if (this.selectedCol == -1) {
            this.selectedCol = this.model.getColumnCount() / 2;
            this.selectedRow = this.model.getRowCount() / 2;
        }

        // With an area of 176x200 and 8x10 cells, the sizes are 22x20; keepSquare makes them
        // 20x20, so the grid is 160 wide and left is x+8.
        this.cellWidth = width / this.model.getColumnCount();
        this.cellHeight = height / this.model.getRowCount();
        if (this.keepSquare) {
            this.cellWidth = Math.min(this.cellWidth, this.cellHeight);
            this.cellHeight = this.cellWidth;
        }

        int gridWidth = this.cellWidth * this.model.getColumnCount();
        int gridHeight = this.cellHeight * this.model.getRowCount();
        int left = x + (width - gridWidth) / 2;
        int top = y + (height - gridHeight) / 2;
        this.originX = left;
        this.originY = top;
        int row = 0;

        while (row < this.model.getRowCount()) {
            for (int col = 0; col < this.model.getColumnCount(); col++) {
                // Each cell is inset by 1 px and shrunk by 1 px, which leaves a one-pixel gap
                // between neighbours.
                if (col != this.selectedCol || row != this.selectedRow) this.model.paintCell(g, col, row, false,
                        left + col * this.cellWidth + 1, top + row * this.cellHeight + 1, this.cellWidth - 1,
                        this.cellHeight - 1);
            }
            row++;
        }

        // the selected cell is painted last
        this.model.paintCell(g, this.selectedCol, this.selectedRow, true, left + this.selectedCol * this.cellWidth + 1, top + this.selectedRow * this.cellHeight + 1, this.cellWidth - 1, this.cellHeight - 1);
    }

    public boolean handleInput(int action, int type) {
        // Input of type 4 goes straight to the superclass without any grid handling.
        if (type == 4) return super.handleInput(action, type);
        switch (action) {
            case UP:
                // Every move wraps around; UP on row 0 of a 6-row model selects row 5.
                if (this.selectedRow > 0) this.selectedRow--;
                else this.selectedRow = this.model.getRowCount() - 1;
                this.repaint();
                return true;
            case LEFT:
                if (this.selectedCol > 0) this.selectedCol--;
                else this.selectedCol = this.model.getColumnCount() - 1;
                this.repaint();
                return true;
            case RIGHT:
                if (this.selectedCol < this.model.getColumnCount() - 1) this.selectedCol++;
                else this.selectedCol = 0;
                this.repaint();
                return true;
            case DOWN:
                if (this.selectedRow < this.model.getRowCount() - 1) this.selectedRow++;
                else this.selectedRow = 0;
                this.repaint();
                return true;
            case FIRE:
                this.model.activateCell(this.selectedCol, this.selectedRow);
                this.repaint();
                return true;
        }
        return super.handleInput(action, type);
    }
}
