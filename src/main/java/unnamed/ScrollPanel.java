/*
 * Shows a window onto the items of a MenuCanvas, asking it for item counts and heights and having
 * it paint each item. paint moves firstVisible so that the selected index is on screen, paints
 * items under a clip with translated coordinates, and then sets the hasMore flags. handleKey moves
 * selectedIndex and, for items taller than the panel, scrollOffset. getItemAt and getItemTop rely
 * on the firstVisible and contentOffset left by the last paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling viewport over the items of a list.
 */
public final class ScrollPanel {
    public boolean centerContent = true;
    public int x;
    public int y;
    public int width;
    public int height;
    public MenuCanvas list;
    private int firstVisible;
    public boolean hasMoreAbove;
    public boolean hasMoreBelow;
    /**
     * Pixels that a tall selected item is shifted up; DOWN adds 16 at a time and a selection
     * change resets it.
     */
    public int scrollOffset;
    public int selectedIndex;
    /**
     * Top padding, nonzero only when the list is shown from its first item without scrolling.
     */
    public int contentOffset;

    public ScrollPanel(MenuCanvas list, int x, int y, int width, int height) {
        this.list = list;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final synchronized void paint(Graphics g) {
        if (this.list.getItemCount() == 0) return;
        // If the selection is above the window, the window jumps so that it starts at the
        // selection.
        if (this.firstVisible > this.selectedIndex) this.firstVisible = this.selectedIndex;

        // scroll up so that as many items as fit are shown above the selected one
        int remaining = this.height - this.list.getItemHeight(this.selectedIndex);

        int first = this.selectedIndex;

        while (first > this.firstVisible && (remaining -= this.list.getItemHeight(first - 1)) >= 0) first--;

        this.firstVisible = first;

        // The caller's clip is saved here and restored after painting.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        g.setClip(this.x, this.y, this.width, this.height);
        this.contentOffset = 0;

        if (this.scrollOffset == 0 && this.firstVisible == 0) {
            int totalHeight = 0;

            // The item that overflows is still added before the check, so totalHeight can exceed
            // the height; the padding is then negative and is clamped to zero.
            for (int index = this.firstVisible; index < this.list.getItemCount() && (totalHeight += this.list.getItemHeight(index)) <= this.height; index++) ;

            // Example: with a height of 100 and two items of 20, total is 40 and the padding is
            // 15.
            this.contentOffset = (this.height - totalHeight) / 4;
            if (this.contentOffset < 0 || !this.centerContent) this.contentOffset = 0;
        }

        g.translate(this.x, this.y - this.scrollOffset + this.contentOffset);
        int bottom = this.y;

        for (int index = this.firstVisible; index < this.list.getItemCount(); index++) {
            this.list.paintItem(index, g);
            int itemHeight = this.list.getItemHeight(index);
            bottom += itemHeight;
            // Each item paints with its top at y=0 in local coordinates; painting stops after the
            // first item that reaches past the bottom edge.
            g.translate(0, itemHeight);
            if (bottom > this.height + this.y) break;
        }

        // This cancels every translation made above, since bottom equals y plus the summed item
        // heights.
        g.translate(-this.x, -bottom + this.scrollOffset - this.contentOffset);
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        this.hasMoreAbove = this.firstVisible > 0;
        this.hasMoreBelow = bottom > this.height + this.y;
    }

    /**
     * The result is relative to the panel top and includes contentOffset but not y or
     * scrollOffset.
     */
    public final int getItemTop(int index) {
        int top = this.contentOffset;

        for (int i = this.firstVisible; i < index; i++) top += this.list.getItemHeight(i);

        return top;
    }

    /**
     * pointY is absolute. A point above the first visible item still returns firstVisible, and a
     * point past the last item returns -1.
     */
    public final int getItemAt(int pointY) {
        int count = this.list.getItemCount();
        int bottom = this.y + this.contentOffset;
        int i = this.firstVisible;

        while (i < count) {
            bottom += this.list.getItemHeight(i);
            if (pointY < bottom) return i;

            i++;
        }

        return -1;
    }

    public final boolean handleKey(int action, int type) {
        // Only key types 1 and 2 are handled here.
        if (type != 1 && type != 2) return false;
        int listSelection = this.list.getSelectedIndex();
        boolean moved;

        switch (action) {
            case Canvas.DOWN:
                // a tall item is scrolled through in steps first
                if (this.list.getItemHeight(this.selectedIndex) > this.height + this.scrollOffset) {
                    this.scrollOffset += 16;
                    return true;
                }
                moved = false;

                while (this.selectedIndex < this.list.getItemCount() - 1) {
                    this.scrollOffset = 0;
                    moved = true;
                    this.selectedIndex++;
                    // Stepping stops at a selectable item past the list's own selection, or once
                    // the item just below the view is at or before the new index.
                    if (this.selectedIndex > listSelection && this.list.selectItem(this.selectedIndex)) return true;

                    int belowView;

                    if ((belowView = this.getItemAt(this.y + this.height + 1)) != -1 && belowView <= this.selectedIndex) return true;
                }

                return moved;
            case Canvas.UP:
                // The first UP press on a scrolled tall item only returns it to its top.
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                    return true;
                }
                if (this.selectedIndex == 0) return false;
                // When the list's selection is lower, stepping starts from there.
                if (listSelection < this.selectedIndex) this.selectedIndex = listSelection;
                while (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    if (this.list.selectItem(this.selectedIndex) || this.selectedIndex < this.firstVisible) break;
                }

                return true;
            default:
                return false;
        }
    }
}
