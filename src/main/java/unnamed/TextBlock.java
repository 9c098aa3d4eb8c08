package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text wrapped into lines no wider than a given width, painted left aligned, centred or right
 * aligned within that width.
 */
public final class TextBlock {
	private final Font font;
	private final int width, lineHeight;
	private final Vector lines = new Vector();

	/**
	 * Breaks at line feeds and carriage returns, else after the last space that still fits; a word
	 * wider than the width is broken between characters. Each line is extra pixels taller than
	 * the font.
	 */
	public TextBlock(Font font, String text, int width, int extra) {
		this.font = font;
		this.width = width;
		lineHeight = font.getHeight() + extra;
		if (text == null) {
			text = "";
		}
		int start = 0, space = -1, i = 0;
		while (i <= text.length()) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == '\n' || c == '\r') {
				lines.addElement(text.substring(start, i));
				start = ++i;
				space = -1;
				continue;
			}
			if (c == ' ') {
				space = i;
			}
			if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
				// The line ends before the last space (which is dropped) or before this character.
				lines.addElement(text.substring(start, space > start ? space : i));
				start = space > start ? space + 1 : i;
				space = -1;
			} else {
				i++;
			}
		}
	}

	public final int getHeight() {
		return lines.size() * lineHeight;
	}

	/**
	 * Paints the lines from (x, y) down in the current colour. Graphics.HCENTER centres each line
	 * and Graphics.RIGHT right-aligns it within [x, x + width]; anything else aligns left at x.
	 */
	public final void paint(Graphics g, int x, int y, int align) {
		g.setFont(font);
		for (int i = 0; i < lines.size(); i++) {
			String s = (String) lines.elementAt(i);
			int w = font.stringWidth(s);
			g.drawString(s, (align & Graphics.HCENTER) != 0 ? x + (width - w) / 2
					: (align & Graphics.RIGHT) != 0 ? x + width - w : x,
					y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
