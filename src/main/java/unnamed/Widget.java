package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of cells that reports its size, paints a cell and acts on a cell.
 */
public interface Widget
{
    /** Gets the number of columns of this widget */
    public int getColumnCount();

    /** Gets the number of rows of this widget */
    public int getRowCount();

    /** Paints the cell at column, row into the given box */
    public void paintCell( final Graphics graphics, final int column, final int row, final boolean focused, final int x,
                                   final int y, final int width, final int height );

    /**
     * Activates the cell at column, row.
     */
    public void activateCell( final int column, final int row );
}
