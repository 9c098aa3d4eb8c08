package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A component that reports its size, paints itself and is assigned an area.
 */
public interface Widget
{
    /** Gets the minimum width of this widget */
    public int getMinWidth();

    /** Gets the minimum height of this widget */
    public int getMinHeight();

    /** Paints the widget */
    public void paint( final Graphics graphics, final int x, final int y, final boolean focused, final int width,
                                   final int height, final int color, final int opacity );

    /**
     * Assigns the area available to this widget.
     */
    public void setBounds( final int width, final int height );
}
