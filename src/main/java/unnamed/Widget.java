package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of cells that reports its size, paints a cell and acts on a cell.
 */
public interface Widget
{
    /** Gets the number of columns of this widget */
    public int getWidth2();

    /** Gets the number of rows of this widget */
    public int getHeight2();

    /** Paints the cell at column, row into the given box */
    public void paint2( final Graphics graphics, final int column, final int row, final boolean focused, final int x,
                                   final int y, final int width, final int height );

    /**
     * Activates the cell at column, row.
     */
    public void setBounds( final int column, final int row );
}
