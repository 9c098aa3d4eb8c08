/*
 * Minesweeper on an 11 by 11 grid; the page sets itself as model and answers column count, row
 * count, cell painting and cell activation with grid coordinates starting at 0. cells has a
 * one-cell border, so neighbour lookups at the edges need no bounds checks. Positive values are
 * bit sets (1 covered, 2 mine, 4 flag); zero or negative values are uncovered cells holding minus
 * their neighbouring mine count. setState starts or ends a game, and a timer thread repaints the
 * header every second while a game runs and the screen is shown.
 */
package tv.quarevo.handler;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import tv.quarevo.JocaMIDlet;

import unnamed.DigitGridScreen;
import unnamed.OptionList;
import unnamed.PageFactory;
import unnamed.TextStyle;
import unnamed.XmlParser;
import unnamed.Widget;

/** Minesweeper game page */
public class MinesHandler extends DigitGridScreen implements PageFactory, Runnable, Widget {
  public final static Command FLAG_COMMAND = new Command("Flag", Command.ITEM, 0);
  public final static Command START_COMMAND = new Command("Start", Command.SCREEN, 0);
  public final static Command EXIT_COMMAND = new Command("Exit", Command.EXIT, 0);
  public Thread timerThread;
  public CommandListener listener;
  public JocaMIDlet midlet;
  public int w = 11, h = 11;
  /**
   * remainingCells counts safe cells still covered; reaching 0 is a win.
   */
  public int mineCount, remainingCells;
  /**
   * Indexed by neighbour count 0 to 8 to colour the digit.
   */
  public int[] palette = {0xffffff, 0x000000, 0x0000ff, 0x4444ff, 0xff0000, 0xff4444, 0xff8888, 0xffcccc, 0x888888};
  /**
   * Game cells are at indices 1..w and 1..h. The border stays 0, which stops the flood fill and
   * counts as no mine.
   */
  public int[][] cells;
  /**
   * timer holds elapsed seconds and freezes at game end, because paintBackground only updates it
   * while running.
   */
  public long startTime, timer;
  public final static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public Random random = new Random();
  /** 0 .. running, otherwise the game is over */
  public int gameState;

  public MinesHandler() {
    super(null, null, true, EXIT_COMMAND, null);
    font.getHeight();
    model = this;
    styles[0] = new TextStyle(0, 0, null, new int[] {32, 0xbbbbbb}, 0x888888, Font.SIZE_SMALL, null, null, 0);
    setCommandListener(this);
    cells = new int[w + 2][h + 2];
    // Starts the first game right away, including its timer thread.
    setState(0);
  }

  public final void create(JocaMIDlet midlet, CommandListener listener, XmlParser xml, OptionList options) {
    this.midlet = midlet;
    this.listener = listener;
  }

  /** State 0 starts a new game, any other state ends it */
  public final void setState(int state) {
    gameState = state;
    if (state == 0) {
      for (int x=1; x<=w; x++) for (int y=1; y<=h; y++) cells[x][y] = 1;
      // 121/10 gives 12 mines.
      mineCount = w*h/10;
      for (int i=0; i<mineCount;) {
        // Masking with 0xffff makes nextInt non-negative before the modulo. Draws that hit an
        // existing mine fail the ==1 test and are retried, so exactly mineCount distinct cells are
        // mined.
        int x = (random.nextInt() & 0xffff) % w + 1, y = (random.nextInt() & 0xffff) % h + 1;
        if (cells[x][y] == 1) {
          cells[x][y] = 2 | 1;
          ++i;
        }
      }
      remainingCells = w * h - mineCount;
      removeCommand(START_COMMAND);
      addCommand(FLAG_COMMAND);
      startTime = System.currentTimeMillis();
      timerThread = new Thread(this);
      timerThread.start();
    } else {
      removeCommand(FLAG_COMMAND);
      addCommand(START_COMMAND);
    }
    repaint();
  }
  
  public final int getColumnCount() {
    return w;
  }
  
  public final int getRowCount() {
    return h;
  }

  public final void paintCell(Graphics g, int x, int y, boolean focused, int x0, int y0, int width, int height) {
    boolean isEnd = gameState != 0;
    if (focused) {
      g.setColor(0xff0000);
      g.drawRect(x0 - 1, y0 - 1, width + 2, height + 2);
      g.drawRect(x0 - 2, y0 - 2, width + 4, height + 4);
    }
    g.setColor(((x ^ y) & 1) == 0 ? 0xdddddd : 0xbbbbbb);
    g.fillRect(x0, y0, width, height);
    // Grid coordinates are shifted by one into the bordered array.
    int cell = cells[x+1][y+1];
    if (cell < 0) {
      g.setColor(palette[-cell]);
      // An uncovered cell with 0 neighbours is stored as 0, goes to the other branch and shows
      // only the checkered background.
      drawFittedText(g, "" + -cell, 1, false, x0, y0, width, height);
    }    
    else {
      boolean mine = (cell & 2) != 0, flag = (cell & 4) != 0, covered = (cell & 1) != 0;
      if (covered) {
        g.setColor(0xffffff);
        g.drawLine(x0, y0, x0 + width, y0);    
        g.drawLine(x0, y0, x0, height + y0);    
        g.setColor(0x000000);
        g.drawLine(x0 + width, y0, x0 + width, y0 + height);    
        g.drawLine(x0, y0 + height, x0 + width, y0 + height);
        if (flag) {
          g.setColor(0x000000);
          g.drawLine(width / 3 - 1 + x0, height / 6 + y0, width / 3 - 1 + x0, height - height / 6 + y0);
          g.setColor(0xff0000);
          g.fillRect(width / 3 + x0, height / 6 + y0, width / 3, height / 3);
          // At game end a flag on a cell without a mine is crossed out.
          if (isEnd) if (!mine) {
            g.setColor(0x000000);
            g.drawLine(x0, y0, x0 + width - 1, y0 + height - 1);    
            g.drawLine(x0, y0 + height - 1, x0 + width - 1, y0);    
          }
        }
      }

      // At game end mines without a flag are revealed.
      if (isEnd && mine && !flag) {
        g.setColor(0x000000);
        g.fillArc(x0 + 1, y0 + 1, width - 4, height - 4, 0, 360);    
        g.setColor(0xffffff);
        g.fillArc(width / 5 + x0 + 1, height / 5 + y0 + 1, width / 5, height / 5, 0, 360);    
      }
    }
  }

  public final void paintBackground(Graphics g, int x0, int y0, int width, int height) {
    boolean isEnd = gameState != 0;
    // Running shows ":-)", a win (no safe cells left) ":-D", and a loss "X-(".
    String face = isEnd ? (remainingCells == 0 ? ":-D" : "X-(") : ":-)";
    int faceSize = Math.max(font.getHeight(), font.stringWidth(face)) * 3 / 2;
    int heightM = styles[10].getFont(1).getHeight();
    styles[0].paintBox(g, x0, y0, width, heightM, 2);
    g.setFont(font);
    g.setColor(0x000000);
    g.drawString("" + remainingCells, 0, 0, Graphics.TOP | Graphics.LEFT);
    if (!isEnd) timer = (System.currentTimeMillis() - startTime) / 1000;
    // Formats seconds as m:ss, e.g. 65 becomes "1:05".
    g.drawString("" + timer / 60 + ":" + (timer % 60 < 10 ? "0" : "") + timer % 60, getWidth(), 0, Graphics.TOP | Graphics.RIGHT);
    g.setColor(0xffff00);
    g.fillArc(getWidth() / 2 - faceSize / 2, font.getHeight() / 2 - faceSize / 2, faceSize, faceSize, 0, 360);
    g.setColor(0x000000);
    g.drawString(face, getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
    // The grid is painted below the header strip of height heightM.
    super.paintBackground(g, x0, y0 + heightM, width, height - heightM);
  }

  public final void activateCell(int x, int y) {
    if (gameState != 0) return;
    int cell = cells[x+1][y+1];
    // Zero or negative means already uncovered or border, which ends the recursion at the edges.
    if (cell<=0) return;
    // Clearing bits 1 and 4 leaves 0 for a safe cell and 2 for a mine.
    cell &= ~5; // uncover and remove the flag
    if (cell == 0) {
      --remainingCells;
      if (remainingCells == 0) setState(1);
      // Counts neighbours that are still covered (positive) with the mine bit set, flagged or not.
      int mines = isFlaggedMine(x - 1, y - 1) + isFlaggedMine(x, y - 1) + isFlaggedMine(x + 1, y - 1)
       + isFlaggedMine(x - 1, y) + isFlaggedMine(x + 1, y) + isFlaggedMine(x - 1, y + 1) + isFlaggedMine(x, y + 1) + isFlaggedMine(x + 1, y + 1);
      cells[x+1][y+1] = -mines;
      // A cell with no neighbouring mines uncovers all eight neighbours recursively.
      if (mines == 0) {
        activateCell(x - 1, y - 1);
        activateCell(x , y - 1);
        activateCell(x + 1, y - 1);
        activateCell(x - 1, y );
        activateCell(x + 1, y );
        activateCell(x - 1, y + 1);
        activateCell(x , y + 1);
        activateCell(x + 1, y + 1);
      }
    } else {
      cells[x+1][y+1] = cell;
      // An uncovered mine is stored as 2 and ends the game as a loss.
      if ((cell & 2) != 0) setState(1);
    }
  }
  
  public final int isFlaggedMine(int x, int y) {
    return cells[x+1][y+1] > 0 && (cells[x+1][y+1] & 2) != 0 ? 1 : 0;
  }

  public void commandAction(Command cmd, Displayable d) {
    if (cmd == showCommand) {
      midlet.display.setCurrent(this);
    } else if (cmd == FLAG_COMMAND) {
      // Flags can only be toggled on covered cells.
      if (cells[selectedCol+1][selectedRow+1] >=0 && (cells[selectedCol+1][selectedRow+1]&1) != 0) {
        cells[selectedCol+1][selectedRow+1] ^= 4;
        repaint();
      }
    } else if (cmd == EXIT_COMMAND) listener.commandAction(backCommand, this);
    else if (cmd == START_COMMAND) setState(0);
  }

  public void showNotify() {
    // run stops when the screen is hidden, so showing it again during a game starts a new timer.
    if (gameState == 0) {
      timerThread = new Thread(this);
      timerThread.start();
    }
  }
  
  public void run() {
    // A thread keeps running only while it is the latest timerThread, so starting another one
    // retires it after its current sleep.
    Thread thisThread = timerThread;
    while (thisThread == timerThread && isShown() && gameState == 0) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {}
      // Repaints only the header strip that holds the time.
      repaint(0, 0, getWidth(), font.getHeight());      
    }
  }

}
