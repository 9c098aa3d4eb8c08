package tv.quarevo.handler;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MenuCanvas;

/** The games as their pages open them from the stand-in server, played by keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GamesTest {
    static <T> T open(String page, Class<T> type) throws Exception {
        if (midlet == null) {
            start(true);
            await(MenuCanvas.class, "Terms of use"); // the first start's page, then the game's own
        }
        midlet.navigate("/pages/" + page, 1);
        return await(type, null);
    }

    static String picks(LotteryHandler l, int field) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.cellCount; i++) if (l.selected[field][i]) sb.append(sb.length() > 0 ? "," : "").append(i + 1);
        return sb.toString();
    }

    @Test public void a_lottery() throws Exception {
        LotteryHandler l = open("lottery", LotteryHandler.class);
        assertEquals("3,7,12", picks(l, 0));
        press(-7);
        await(MenuCanvas.class, "Mark 3 more numbers.");
        press(-6);
        l.activateCell(0, l.rows); // the random button tops the field up to check
        assertTrue(l.selected[0][2] && l.selected[0][6] && l.selected[0][11]);
        assertEquals(6, l.countSelected(0));
        l.activateCell(0, l.rows); // and draws a full one anew
        assertEquals(6, l.countSelected(0));
        int free = 0;
        while (l.selected[0][free]) free++;
        l.activateCell(free % l.columns, free / l.columns); // a seventh number is refused
        assertEquals(6, l.countSelected(0));
        String first = picks(l, 0);
        press(-7);
        await(MenuCanvas.class, "Field 1 is complete.");
        press(-5); // "Next field"
        assertEquals(1, l.page);
        l.activateCell(0, l.rows);
        String second = picks(l, 1);
        press(-7);
        await(MenuCanvas.class, "Field 2 is complete.");
        press(-5); // "Submit", the only choice on the last field
        String result = texts(await(MenuCanvas.class, "Fields: 2"));
        assertTrue(result, result.contains("Field 1: " + first + "\nField 2: " + second + "\n"));
    }

    static void lay(MinesHandler m, int x, int y) {
        for (int i = 1; i <= m.w; i++) for (int j = 1; j <= m.h; j++) m.cells[i][j] = 1;
        m.cells[x + 1][y + 1] = 3;
        m.remainingCells = m.w * m.h - 1;
    }

    @Test public void b_mines() throws Exception {
        MinesHandler m = open("mines", MinesHandler.class);
        lay(m, 0, 0);
        m.selectedCol = m.selectedRow = 10;
        press(-5); // the flood fill opens every free cell and wins
        assertEquals(-1, m.cells[2][2]);
        assertEquals(0, m.cells[11][11]);
        assertEquals(3, m.cells[1][1]); // the mine stays covered
        assertEquals(0, m.remainingCells);
        assertEquals(1, m.gameState);
        press(-7); // Start
        assertEquals(0, m.gameState);
        lay(m, 5, 5);
        m.selectedCol = m.selectedRow = 5;
        press(-5);
        assertEquals(1, m.gameState);
        assertEquals(120, m.remainingCells);
        press(-7); // Start
        lay(m, 4, 4);
        for (int i = 5; i <= 7; i++) for (int j = 5; j <= 7; j++) m.cells[i][j] = 3;
        m.cells[6][6] = 1; // a free cell with a mine on all eight sides
        m.selectedCol = m.selectedRow = 5;
        press(-5);
        assertEquals(-8, m.cells[6][6]);
        m.paintCell(Image.createImage(20, 20).getGraphics(), 5, 5, false, 0, 0, 20, 20); // in the ninth colour
    }

    @Test public void c_snake() throws Exception {
        SnakeHandler s = open("snake", SnakeHandler.class);
        while (s.snakeLength != 2) Thread.sleep(50);
        for (char[] col : s.board) for (int y = 0; y < 24; y++) if (col[y] != 'w') col[y] = 0;
        s.snakeX[0] = s.snakeX[1] = s.snakeY[0] = s.snakeY[1] = 5;
        s.board[7][5] = 'f';
        s.lastKeyTime = 0;
        press(-4); // right: two steps to the food, then on to the wall at x 23
        while (s.snakeLength == 2) Thread.sleep(20);
        assertEquals(6, s.snakeLength);
        assertTrue(s.score >= 5);
        while (s.gameState != 3) Thread.sleep(50);
        assertEquals(23, s.snakeX[s.headIndex]);
        assertEquals('w', s.board[23][5]);
    }

    @Test public void d_sudoku() throws Exception {
        SudokuHandler s = open("sudoku", SudokuHandler.class);
        s.selectedCol = 2;
        s.selectedRow = 0;
        press('5'); // row 0 and box 0 already hold a 5
        assertEquals(0x45, s.board[2][0]);
        assertEquals(2, s.rowCounts[0][4]);
        assertEquals(2, s.boxCounts[0][4]);
        assertEquals(1, s.columnCounts[2][4]);
        press('5', '5'); // marked, then empty
        assertEquals(0, s.board[2][0]);
        assertEquals(1, s.rowCounts[0][4]);
        press('4');
        s.selectedCol = 0;
        press('1'); // a preset stays
        assertEquals('5', s.board[0][0]);
        press(-7);
        String result = texts(await(MenuCanvas.class, "Game: demo-1 (easy), rsk"));
        assertTrue(result, result.contains("53D070000 600195000"));
    }
}
