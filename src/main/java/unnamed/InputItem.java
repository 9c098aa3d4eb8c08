package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A text field edited in the canvas. Numeric and date fields take digits; other fields type
 * letters by multi-tap: pressing the same key again within a second replaces the pending
 * character with the key's next one.
 */
public final class InputItem extends BaseItem {
	/** Constraints value marking a date field, edited as yyyy-mm-dd. */
	private static final int DATE = 256;
	/** The characters of keys 0 to 9. */
	private static String[] keys;

	public String text;
	/** TextField constraints, or 256 for a date. */
	public int constraints;
	/** The page's input mode (attribute mode). */
	public int inputMode;
	/** The key whose character is pending, 0 when none is. */
	public int editState;
	/** Characters before the cursor. */
	public int x;
	private int maxLength, cycle;
	private long editTime;

	public InputItem(String label, String text, int maxLength, int constraints) {
		super(label, 3, 4);
		this.text = text == null ? "" : text;
		this.constraints = constraints;
		this.maxLength = constraints == DATE ? 10 : maxLength;
		x = this.text.length();
	}

	/** Drops the cached key table; the next key builds it again. */
	public static void resetCache() {
		keys = null;
	}

	public final Calendar getDate() {
		return UiHelper.parseDate(text);
	}

	public final void layout() {
		super.layout();
		contentHeight = getStyle(state).getFont(1).getHeight() + MenuCanvas.unit * 2 + 2;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		if (editState != 0) {
			// The pending character is committed a second after its last key press.
			if (System.currentTimeMillis() - editTime >= 1000) {
				editState = 0;
			} else {
				menu.repaint();
			}
		}
		TextStyle s = getStyle(state);
		Font f = s.getFont(1);
		String shown = text;
		if ((constraints & TextField.PASSWORD) != 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				sb.append('*');
			}
			shown = sb.toString();
		}
		// The text scrolls left so that the cursor stays inside the field.
		int cursor = f.substringWidth(shown, 0, x);
		int tx = contentX + MenuCanvas.unit + 1 - Math.max(0, cursor - (contentWidth - MenuCanvas.unit * 2 - 2));
		int ty = contentY + MenuCanvas.unit + 1;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(contentX, contentY, contentWidth, contentHeight);
		g.drawString(shown, tx, ty, Graphics.TOP | Graphics.LEFT);
		if (state == 1) {
			g.drawLine(tx + cursor, ty, tx + cursor, ty + f.getHeight() - 1);
		}
		if (editState != 0) {
			// The pending character is underlined.
			g.drawLine(tx + f.substringWidth(shown, 0, x - 1), ty + f.getHeight() - 1, tx + cursor, ty + f.getHeight() - 1);
		}
		g.setClip(cx, cy, cw, ch);
		g.setColor(s.tag);
		g.drawRect(contentX, contentY, contentWidth - 1, contentHeight - 1);
	}

	/**
	 * Takes keys as MenuCanvas.translateKey gives them: digits as '0' to '9', game actions, -6
	 * and -7 for the soft keys and -8 for clear. UP, DOWN, FIRE and -7 are left to the menu.
	 */
	public final boolean handleKey(int key, int type) {
		if (type == 4) {
			return false;
		}
		if (key >= '0' && key <= '9') {
			// A held key does not type again.
			if (type == 1) {
				int kind = constraints & TextField.CONSTRAINT_MASK;
				long now = System.currentTimeMillis();
				if (kind == TextField.NUMERIC || kind == DATE) {
					editState = 0;
					// A date gets its separators as it is typed: "2024" and then 0 gives "2024-0".
					if (kind == DATE && (text.length() == 4 || text.length() == 7) && x == text.length()) {
						insert('-');
					}
					insert((char) key);
				} else if (editState == key && now - editTime < 1000) {
					String chars = getKeys()[key - '0'];
					cycle = (cycle + 1) % chars.length();
					text = text.substring(0, x - 1) + chars.charAt(cycle) + text.substring(x);
				} else {
					cycle = 0;
					editState = insert(getKeys()[key - '0'].charAt(0)) ? key : 0;
				}
				editTime = now;
				menu.repaint();
			}
			return true;
		}
		// Any other key commits the pending character.
		editState = 0;
		switch (key) {
		case -6:
		case -8:
			if (x == 0) {
				return false;
			}
			text = text.substring(0, x - 1) + text.substring(x);
			x--;
			break;
		case Canvas.LEFT:
			if (x == 0) {
				return false;
			}
			x--;
			break;
		case Canvas.RIGHT:
			if (x == text.length()) {
				return false;
			}
			x++;
			break;
		default:
			return false;
		}
		menu.repaint();
		return true;
	}

	/** Inserts c at the cursor unless the text is at its maximum length. */
	private boolean insert(char c) {
		if (text.length() >= maxLength) {
			return false;
		}
		text = text.substring(0, x) + c + text.substring(x);
		x++;
		return true;
	}

	private static String[] getKeys() {
		if (keys == null) {
			keys = UiHelper.split(" 0|.,?!1|abc2|def3|ghi4|jkl5|mno6|pqrs7|tuv8|wxyz9", '|');
		}
		return keys;
	}
}
