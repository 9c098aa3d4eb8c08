/*
 * Shows a 9 by 9 sudoku on a digit grid, loaded from XML attributes by create and written back to
 * an option store by saveState. Each board byte holds the digit in its low four bits and its kind
 * in bits 0x70: 0x30 for a preset digit, 0x40 or 0x60 for the player's two entry styles.
 * activateCell and handleInput change the byte under the cursor and then call recountDigits, which
 * rebuilds the column, row and box counts that paintCell uses to mark repeated digits when
 * checkMarks is on.
 */
package tv.quarevo.handler;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import tv.quarevo.JocaMIDlet;

import unnamed.DigitGridScreen;
import unnamed.OptionList;
import unnamed.PageFactory;
import unnamed.UiHelper;
import unnamed.Widget;
import unnamed.XmlParser;

public class SudokuHandler extends DigitGridScreen implements Widget, PageFactory {

    public JocaMIDlet midlet;
    public CommandListener listener;
    /**
     * Indexed [col][row]; 0 is an empty cell.
     */
    public byte[][] board = new byte[9][9];
    public boolean checkMarks;
    /**
     * columnCounts[c][v - 1] counts digit v in column c; rowCounts and boxCounts work the same way
     * for rows and for boxes numbered col / 3 + 3 * (row / 3).
     */
    public byte[][] columnCounts = new byte[9][9];
    public byte[][] rowCounts = new byte[9][9];
    public byte[][] boxCounts = new byte[9][9];
    /**
     * Each is null unless the XML gives its label; without lskLabel the shared back command is
     * added instead.
     */
    public Command lskCommand;
    public Command rskCommand;
    public OptionList store;
    public String refId;
    public String level;

    public SudokuHandler() {
        super("Sudoku", null, true, null, null);
        // The screen is its own grid model, supplying the size and cell painting to the base
        // class.
        model = this;
        setCommandListener(this);
    }

    public final int getColumnCount() {
        return 9;
    }

    public final int getRowCount() {
        return 9;
    }

    /**
     * Shades a box grey when exactly one of its column band and row band is an outer band: column
     * 4, row 1 is grey, while the four corner boxes and the centre box stay white.
     */
    public final void paintCell(Graphics graphics, int col, int row, boolean focused, int px, int py, int width, int height) {
        graphics.setColor((((col < 3) || (col >= 6)) ^ ((row < 3) || (row >= 6))) ? 0xcccccc : 0xffffff);
        graphics.fillRect(px, py, width, height);
        byte digit = board[col][row];
        // The high bits mark a preset digit (0x30) or a user entry (0x40, 0x60).
        boolean preset = (digit & 0x70) == 0x30;
        if (digit != 0) {
            int valueIndex = (digit & 0xf) - 1;
            // With checkMarks, a digit found more than once in its column, row or box is marked.
            // For the box index, col 7, row 4 gives 2 + 3 = 5.
            boolean hasViolation = checkMarks && ((columnCounts[col][valueIndex] > 1) || (rowCounts[row][valueIndex] > 1) || (boxCounts[(col / 3) + (3 * (row / 3))][valueIndex] > 1));
            // The digit is drawn inside a margin of a sixth of the cell width on each side.
            int inset = width / 6;
            if (hasViolation) {
                graphics.setColor(preset ? 0xff0000 : 0xff0088);
            } else {
                int color = 0;
                switch (digit & 0x70) {
                    case 0x30: {
                        color = 0;
                        break;
                    }
                    case 0x60: {
                        color = 0x008800;
                        break;
                    }
                    default: {
                        color = 0x4444ff;
                        break;
                    }
                }
                graphics.setColor(color);
            }
            DigitGridScreen.drawFittedText(graphics, "" + (digit & 0xf), 1, true, px + inset, py + inset, width - inset - inset, height - inset - inset);
        }
        // The focus frame is two rectangles drawn just outside the cell.
        if (focused) {
            graphics.setColor(0xff0000);
            graphics.drawRect(px - 1, py - 1, width + 1, height + 1);
            graphics.drawRect(px - 2, py - 2, width + 3, height + 3);
        }
    }

    /**
     * Any cell that is not a filled preset steps its digit up by one as a 0x40 entry, with 9
     * wrapping to empty: 0x65 becomes 0x46, and 0x49 becomes 0.
     */
    public final void activateCell(int col, int row) {
        byte digit = board[col][row];
        if (((digit & 0x70) != 0x30) || ((digit & 0xf) == 0)) {
            digit = (byte)((((digit & 0xf) + 1) % 10) | 0x40);
            if ((digit & 0xf) == 0) {
                digit = 0;
            }
            board[col][row] = digit;
        }
        recountDigits();
    }

    /**
     * Rebuilds every count from scratch instead of adjusting it, so the counts match the board
     * after any kind of change.
     */
    private void recountDigits() {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                // All three tables are 9 by 9, so swapping the indices here still clears every
                // entry.
                columnCounts[row][col] = 0;
                rowCounts[row][col] = 0;
                boxCounts[row][col] = 0;
            }
        }
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                // An empty cell gives -1 and is skipped.
                int index = (board[col][row] & 0xf) - 1;
                if (index != -1) {
                    columnCounts[col][index]++;
                    rowCounts[row][index]++;
                    boxCounts[(col / 3) + (3 * (row / 3))][index]++;
                }
            }
        }
        repaint();
    }

    /**
     * Digit keys edit the selected cell unless type is 4; every other key, and any key with type
     * 4, goes to the base class.
     */
    public final boolean handleInput(int key, int type) {
        if ((type != 4) && (key >= KEY_NUM0) && (key <= KEY_NUM9)) {
            byte digit = board[selectedCol][selectedRow];
            if ((digit & 0x70) != 0x30) {
                // value is the key's digit, 0..9. Pressing digit v steps a cell
                // through 0x40|v, 0x60|v and then empty, and key 0 clears the cell. Preset cells
                // ignore digits but still consume the key.
                int value = key - KEY_NUM0;
                if (value != 0) {
                    value = (digit == (value | 0x40)) ? (value | 0x60) : ((digit == (value | 0x60)) ? 0 : (value | 0x40));
                }
                board[selectedCol][selectedRow] = (byte)value;
                recountDigits();
            }
            return true;
        }
        return super.handleInput(key, type);
    }

    /**
     * Each attribute l1 to l9 must hold at least nine characters; a character other than '0' is
     * stored as it is, so '5' (0x35) becomes a preset 5, and a letter written by saveState keeps
     * its entry style.
     */
    public final void create(JocaMIDlet midlet, CommandListener commandListener, XmlParser xmlParser, OptionList store) {
        listener = commandListener;
        this.midlet = midlet;
        this.store = store;
        checkMarks = "true".equals(xmlParser.getAttributeValue(null, "checkMark"));
        String lskLabel = xmlParser.getAttributeValue(null, "lskLabel");
        refId = xmlParser.getAttributeValue(null, "refID");
        level = xmlParser.getAttributeValue(null, "level");
        // Without lskLabel the shared back command is added, which commandAction forwards to the
        // listener as a back action.
        addCommand((lskLabel == null) ? UiHelper.backCommand : (lskCommand = new Command(lskLabel, Command.CANCEL, 0)));
        String rskLabel = xmlParser.getAttributeValue(null, "rskLabel");
        if (rskLabel != null) {
            rskCommand = new Command(rskLabel, Command.OK, 0);
            addCommand(rskCommand);
        }
        String title = xmlParser.getAttributeValue(null, "title");
        if (title != null) {
            setTitle(title);
        }
        for (int row = 0; row < 9; row++) {
            String line = xmlParser.getAttributeValue(null, "l" + (row + 1));
            for (int col = 0; col < 9; col++) {
                char ch = line.charAt(col);
                if (ch != '0') {
                    board[col][row] = (byte)ch;
                }
            }
        }
    }

    /**
     * Writes the board in the form create reads: empty cells as '0' and other bytes as their
     * character, so a 0x45 entry is saved as 'E'. The listener then receives the ok command and
     * can read the lines, level, refID and action id from the store.
     */
    public final void saveState(String actionId) {
        char[] buffer = new char[9];
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                char ch = (char)board[col][row];
                buffer[col] = ((ch == 0) ? '0' : ch);
            }
            store.setValue("l" + (row + 1), new String(buffer));
        }
        store.setValue("level", level);
        store.setValue("refID", refId);
        store.setValue("action", actionId);
        listener.commandAction(PageFactory.okCommand, this);
    }

    /**
     * The right and left soft keys both save, differing only in the action id; the show and back
     * commands bring this screen to the front.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == UiHelper.backCommand) {
            listener.commandAction(backCommand, this);
        } else if (command == rskCommand) {
            saveState("rsk");
        } else if (command == lskCommand) {
            saveState("lsk");
        } else if ((command == showCommand) || (command == PageFactory.backCommand)) {
            midlet.display.setCurrent(this);
        }
    }
}
