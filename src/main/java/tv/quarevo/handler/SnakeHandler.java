/*
 * Runs a snake game on a 24 by 24 board drawn into an off-screen image. paint creates the image on
 * first use and builds the board from levelData through resetBoard; a direction key then starts a
 * worker thread whose run loop moves the snake one cell per tick. The snake body is a ring buffer
 * of coordinates in snakeX and snakeY between tailIndex and headIndex, while board holds a
 * character per cell that both the loop and drawCell read. gameState, changed through setState,
 * decides whether the loop keeps going, the next level loads or a game-over message is drawn.
 */
package tv.quarevo.handler;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tv.quarevo.JocaMIDlet;

import unnamed.MenuCanvas;
import unnamed.OptionList;
import unnamed.PageFactory;
import unnamed.UiHelper;
import unnamed.XmlParser;

public class SnakeHandler extends MenuCanvas implements Runnable, PageFactory {

    // 24 row bitmasks per level; a set bit marks a wall
    public static final int[] levelData = new int[] {

        // Level 0
        16777215, 8388609, 8388609, 8388609, 8388609, 8388609, 8388609, 8388609,
        8388609, 8388609, 8388609, 8388609, 8388609, 8388609, 8388609, 8388609,
        8388609, 8388609, 8388609, 8388609, 8388609, 8388609, 8388609, 16777215,

        // Level 1
        16777215, 8388609, 8388609, 8388609, 8388609, 8388609, 8650785, 8650785,
        277536, 262176, 262176, 262176, 262176, 262176, 262176, 277536,
        8650785, 8388609, 8388609, 8388609, 8388609, 8388609, 8388609, 16777215,

        // Level 2
        16762879, 8388609, 8388609, 8388609, 9437169, 8912913, 8912913, 8912913,
        8978193, 8945937, 8945937, 8945921, 8945921, 8945937, 8945937, 8949521,
        8945681, 8945681, 8945681, 8978417, 8388609, 8388609, 8388609, 16762879,

        // Level 3
        16777215, 8388609, 8388609, 10435833, 8469633, 8469633, 16252959, 8388609,
        8504193, 10027161, 1638552, 1638552, 1703832, 1572888, 9961497, 8469633,
        8469633, 16333983, 8454273, 8454273, 10479609, 8388609, 8388609, 16777215,

        // Level 4
        16646271, 16252959, 14712327, 12698499, 12779715, 8388609, 8919057, 1588248,
        1048584, 3145740, 2168964, 2309316, 2309316, 2168964, 3145740, 1048584,
        1588248, 8919057, 8388609, 12779715, 12698499, 14712327, 16252959, 16646271
    };

    public static final Random random = new Random();
    /**
     * Wraps back to 0 in resetBoard once it passes the last of the five levels in levelData.
     */
    public int levelIndex = 0;
    /**
     * Ring buffer of body x coordinates, kept in step with snakeY; headIndex and tailIndex both
     * wrap at its length of 128.
     */
    public int[] snakeX = new int[0x80];
    public int[] snakeY = new int[0x80];
    /**
     * Grows by 4 for each food; reaching targetLength finishes the level.
     */
    public int snakeLength=0;
    public JocaMIDlet midlet;
    public int headIndex;
    public int tailIndex;
    public int direction;
    public int targetLength;
    /**
     * Indexed [x][y]; each cell is '\0', 'w', 's' or 'f', and drawCell picks its colour from that
     * character.
     */
    public char[][] board;
    public Graphics bufferGraphics;
    public Image bufferImage;
    public int score;
    /**
     * Sleep in milliseconds between moves; it starts at 250 and drops by 1 for each level.
     */
    public int tickDelay;
    /**
     * Time of the last food eaten, used for scoring; it starts at 0, so the first food eaten after
     * construction scores the minimum of 5.
     */
    public long lastFoodTime;
    /**
     * A round only starts once a direction key arrives more than 1000 ms after this; it is set at
     * construction and on each level advance.
     */
    public long lastKeyTime;
    public int cellSize;
    /**
     * 1 waits for a key, 2 runs the move loop, 3 shows game over.
     */
    public int gameState;

    /**
     * Settings are set here, but the buffer and the first board layout wait for paint, because
     * resetBoard and drawCell draw into bufferGraphics.
     */
    public SnakeHandler() {
        super("JOCA Snake", UiHelper.backCommand, null);
        direction = 0;
        targetLength = 40;
        tickDelay = 250;
        gameState = 1;
        board = new char[24][24];
        setCommandListener(this);
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * Entering state 1 from state 2 means the run loop finished a level: the next level gets 1 ms
     * less delay and, while targetLength is below 126, 5 more cells to reach. From any other state
     * it starts a fresh game. Entering state 3 draws the message over the current board and offers
     * the new-game command, whose action calls back into this method with 1.
     */
    public final void setState(int state) {
        if (state == 1) {
            if (gameState == 2) {
                lastKeyTime = System.currentTimeMillis();
                tickDelay--;
                levelIndex++;
                if (targetLength < snakeX.length - 2) {
                    targetLength += 5;
                }
            }
            else {
                removeCommand(UiHelper.newCommand);
                levelIndex = 0;
                score = 0;
                tickDelay = 250;
                targetLength = 40;
            }
            resetBoard();
        }
        else if (state == 3) {
            bufferGraphics.setColor(0xa90306);
            bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
            bufferGraphics.drawString("GAME OVER", bufferImage.getWidth() / 2, bufferImage
                .getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
            addCommand(UiHelper.newCommand);
            paintSoftKeys(bufferGraphics);
            repaint();
        }
        // Set last so the checks above still see the old state; when called from run, the loop
        // then stops because the state is no longer 2.
        gameState = state;
    }

    /**
     * The buffer is made on the first paint, when the canvas size is known; for a 176 by 208
     * screen, cellSize is 176 / 24 = 7.
     */
    public void paint(Graphics g) {
        if (bufferGraphics == null) {
            bufferImage = Image.createImage(getWidth(), getHeight());
            bufferGraphics = bufferImage.getGraphics();
            cellSize = Math.min(getWidth(), getHeight()) / 24;
            resetBoard();
        }
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Retries random cells until one is empty, so the board must have at least one empty cell.
     */
    public final void placeItem(char ch) {
        while (true) {
            int x = Math.abs(random.nextInt()) % 24;
            int y = Math.abs(random.nextInt()) % 24;
            if (board[x][y] == '\0') {
                board[x][y] = ch;
                drawCell(x, y);
                return;
            }
        }
    }

    /**
     * Needs bufferGraphics, so it may only run after paint has created it.
     */
    public final void resetBoard() {
        super.paint(bufferGraphics);
        // levelData holds five levels of 24 entries each; levelIndex 5 gives 120, the array
        // length, so play returns to level 0.
        if ((levelIndex * 24) >= levelData.length) {
            levelIndex = 0;
        }
        for (int col = 0; col < 24; col++) {
            int bits = levelData[col + (levelIndex * 24)];
            // Each entry describes the board line at y = col, and the mask moves one bit lower for
            // each step along x, so x runs from the high bits towards the low bits.
            int mask = 8388609;
            for (int row = 0; row < 24; row++) {
                board[row][col] = (char) ((bits & mask) != 0 ? 'w' : '\0');
                mask >>= 1;
                drawCell(row, col);
            }
        }
        headIndex = 1;
        tailIndex = 0;
        int randX;
        int randY;
        // Picks a free start cell for the snake.
        do {
            randX = Math.abs(random.nextInt()) % 24;
            randY = Math.abs(random.nextInt()) % 24;
        }
        while (board[randX][randY] != '\0');
        // Both ring slots start on that cell with headIndex 1 and tailIndex 0, so the first move
        // clears slot 0's cell as the tail.
        for (int step = 0; step < 2; step++) {
            snakeX[step] = randX;
            snakeY[step] = randY;
        }
        board[snakeX[1]][snakeY[1]] = 's';
        drawCell(snakeX[1], snakeY[1]);
        // Food is placed while the start cell is still marked 's', so it never lands under the
        // snake.
        placeItem('f');
        board[snakeX[0]][snakeY[0]] = '\0';
        snakeLength = 2;
        repaint();
    }

    /**
     * Every direction key turns the snake, even mid-game; in state 1 it also starts the move
     * thread, once more than a second has passed since lastKeyTime. Other keys go to the base
     * class.
     */
    public final boolean handleInput(int key, int type) {
        switch (key) {
            case UP:
            case LEFT:
            case RIGHT:
            case DOWN:
                direction = key;
                if ((gameState == 1) && ((System.currentTimeMillis() - lastKeyTime) > 1000)) {
                    gameState = 2;
                    (new Thread(this)).start();
                }
                return true;
            default:
                return super.handleInput(key, type);
        }
    }

    /**
     * Centres the 24-cell grid: with 7-pixel cells on a 176 by 208 image the grid spans 168
     * pixels, so x gets (176 - 168) / 2 = 4 and y gets (208 - 168) / 2 = 20 added.
     */
    public final void drawCell(int x, int y) {
        int px = ((x * cellSize) + ((bufferImage.getWidth() - (24 * cellSize)) / 2));
        int py = ((y * cellSize) + ((bufferImage.getHeight() - (24 * cellSize)) / 2));
        int color = 0;
        switch (board[x][y]) {
            case '\0': // empty
                color = 0xFCF7CF;
                break;
            case 'w': // wall
                color = 0x545454;
                break;
            case 's': // snake
                color = 0xF18E19;
                break;
            case 'f': // food
                color = 0xAC0001;
                break;
        }
        bufferGraphics.setColor(color);
        bufferGraphics.fillRect(px, py, cellSize, cellSize);
    }

    /**
     * Runs on its own thread for one level or one game, until setState moves gameState away from
     * 2.
     */
    public void run() {
        setTitle("Score: " + score);
        paintTitle(bufferGraphics);
        while (gameState == 2) {
            try {
                Thread.sleep(tickDelay);
            } catch (InterruptedException e) {
                // Ignore.
            }
            int x = snakeX[headIndex];
            int y = snakeY[headIndex];
            // The head slot moves forward in the ring, and the new position is built from the old
            // head's coordinates.
            headIndex++;
            if (headIndex >= snakeX.length) {
                headIndex = 0;
            }
            // Moving off one edge enters from the opposite one, for example x 0 moving LEFT
            // becomes 23.
            switch (direction) {
                case LEFT:
                    if (--x < 0) {
                        x = 23;
                    }
                    break;
                case RIGHT:
                    if (++x >= 24) {
                        x = 0;
                    }
                    break;
                case UP:
                    if (--y < 0) {
                        y = 23;
                    }
                    break;
                case DOWN:
                    if (++y >= 24) {
                        y = 0;
                    }
                    break;
            }
            snakeX[headIndex] = x;
            snakeY[headIndex] = y;
            // Anything but an empty cell or food ends the game, including the snake's own body.
            int element = board[x][y];
            switch (element) {
                case '\0': // empty
                    break;
                case 'f': // food
                    snakeLength += 4;
                    // Faster eating scores more: 2500 ms after the previous food gives 60 - 25 =
                    // 35 points, and from 5500 ms on the score stays at 5.
                    score += Math.max(60 - (System.currentTimeMillis() - lastFoodTime) / 100, 5);
                    lastFoodTime = System.currentTimeMillis();
                    setTitle("Score: " + score);
                    paintTitle(bufferGraphics);
                    // Reaching targetLength ends the level without drawing this move; setState(1)
                    // loads the next level and the return stops the loop.
                    if (snakeLength < targetLength) {
                        placeItem('f');
                        // Growth steps tailIndex back 4 slots and fills them with the current tail
                        // cell, so the tail stays on that cell for the next ticks while the head
                        // advances and the snake gets 4 cells longer.
                        int ix = tailIndex;
                        for (int step = 0; step < 4; step++) {
                            if (--ix < 0) {
                                ix = snakeX.length - 1;
                            }
                            snakeX[ix] = snakeX[tailIndex];
                            snakeY[ix] = snakeY[tailIndex];
                            tailIndex = ix;
                        }
                        break;
                    } else {
                        setState(1);
                        return;
                    }
                default: // wall or snake
                    setState(3);
                    return;
            }
            // The head cell is marked before the tail cell is cleared and the tail slot moves
            // forward, so an ordinary move keeps the length unchanged.
            board[x][y] = 's';
            drawCell(x, y);
            int sx = snakeX[tailIndex];
            int sy = snakeY[tailIndex];
            board[sx][sy] = '\0';
            drawCell(sx, sy);
            tailIndex++;
            if (tailIndex >= snakeX.length) {
                tailIndex = 0;
            }
            repaint();
        }
    }

    /**
     * The new-game command restarts through setState(1); the show command brings this canvas up
     * and any other command returns to the home screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == UiHelper.newCommand) {
            setState(1);
            return;
        }
        midlet.display.setCurrent(command == PageFactory.showCommand ? (Displayable)this : midlet.homeScreen);
    }

    /**
     * Only the midlet is kept, for the screen switches in commandAction.
     */
    public final void create(JocaMIDlet midlet, CommandListener commandListener, XmlParser xmlParser, OptionList store) {
        this.midlet = midlet;
    }
}
