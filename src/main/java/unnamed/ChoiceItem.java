/*
 * A list of string options shown as a menu item in one of four modes. layout sizes the content
 * from a row height and the option count. paint draws either a one-line selector between two
 * arrows or one row per option with a marker icon. Keys and pointer taps move focusIndex or
 * selected and ask menu to repaint, so menu must be set before any input arrives; getValue then
 * reads the choice from selected or checked.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceItem extends BaseItem {
	public String[] options;
	/**
	 * One flag per option, sized in the constructor; getValue reads it only in mode 2.
	 */
	public boolean[] checked;

	/**
	 * Mode 1: single choice, 2: multiple choice, 3: the focused option is the
	 * marked one, 4: one-line selector cycling through the options.
	 */
	public int mode, selected, itemHeight;
	/**
	 * Row holding keyboard focus in modes 1 to 3; UP, DOWN and pointer taps move it.
	 */
	public int focusIndex = 0;

	public ChoiceItem(String label, int mode, String[] options) {
		// Layout type 4 indents the content by MenuCanvas.gap in BaseItem.layout; style base 4
		// makes unset styles fall back to menu.styles[4 + state].
		super(label, 4, 4);
		this.mode = mode;
		this.options = options;
		enabled = true;
		checked = new boolean[options.length];
	}

	public final void layout() {
		super.layout();
		itemHeight = Math.max(getStyle(state).getFont(1).getHeight(),
				MenuCanvas.narrowImage.getHeight());
		// Setting a non-negative height ends the stale state, so getHeight stops laying out again;
		// e.g. unit 2, itemHeight 12 and 3 options give 4 + 36 = 40, while mode 4 gives 4 + 12 =
		// 16.
		contentHeight = MenuCanvas.unit * 2
				+ (mode == 4 ? itemHeight : options.length * itemHeight);
	}

	public final String getValue() {
		if (mode != 2) {
			return options[selected];
		}

		// Mode 2 joins the checked options with commas, e.g. options a, b, c with a and c checked
		// give "a,c"; with none checked the result is empty.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < checked.length; i++) {
			if (checked[i]) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(options[i]);
			}
		}
		return sb.toString();
	}

	public final void paint(Graphics g) {
		super.paint(g);
		final int gap = MenuCanvas.gap;
		int cy = contentY + 1;
		int ch = contentHeight - 1;
		TextStyle s = getStyle(state);
		s.applyTextStyle(g, 1);

		if (mode == 4) {
			final int h = MenuCanvas.narrowImage.getHeight();
			final int h2 = s.getFont(1).getHeight();

			// The value returned for the left arrow, plus one, becomes the x offset of the option
			// text; tiles 0 and 2 distinguish focused from unfocused.
			int arrowX = 1 + MenuCanvas.drawTiledImage(g, MenuCanvas.narrowImage,
					gap, cy + (ch - h) / 2,
					state == 1 ? 0 : 2, 4);

			g.drawString(options[selected], gap + arrowX, cy
					+ (ch - h2) / 2, Graphics.TOP | Graphics.LEFT);

			int fontWidth = MenuCanvas.getFont(s.normalFont).stringWidth(
					options[selected]);

			// The right arrow follows the text but is clamped so it starts no later than
			// layoutWidth - arrowX.
			MenuCanvas.drawTiledImage(g, MenuCanvas.narrowImage, Math.min(
					MenuCanvas.layoutWidth - arrowX, fontWidth + arrowX
							+ gap + 1), cy + (ch - h) / 2, state == 1 ? 1
					: 3, 4);
		} else {
			for (int i = 0; i < options.length; i++) {
				// The dotted frame marks the focused row only while the whole item is focused; the
				// colour is reset afterwards so the text draws normally.
				if (state == 1 && i == focusIndex) {
					g.setColor(getStyle(1).tag);
					g.setStrokeStyle(Graphics.DOTTED);
					g.drawRect(gap, cy - 1, MenuCanvas.layoutWidth - gap - 1,
							itemHeight + 1);
					g.setStrokeStyle(Graphics.SOLID);
					g.setColor(getStyle(1).normalColor);
				}
				boolean selected = (mode == 1 && (i == this.selected))
						|| (mode == 3 && (i == focusIndex)) || (mode == 2 && (checked[i]));
				// Tile index (mode - 1) * 2 + marked picks tiles 0/1 for mode 1, 2/3 for mode 2
				// and 4/5 for mode 3 out of the 7 in iconsImage.
				final int w = MenuCanvas.drawTiledImage(g,
						MenuCanvas.iconsImage, gap, cy
								+ (itemHeight - MenuCanvas.iconsImage.getHeight()) / 2,
						(mode - 1) * 2 + (selected ? 1 : 0), 7);
				g.drawString(options[i], gap + w + 1,
						cy + 1 + (itemHeight - g.getFont().getHeight()) / 2,
						Graphics.TOP | Graphics.LEFT);
				cy += itemHeight;
			}
		}
	}

	public final boolean handleKey(int gameAction, int type) {
		if (type == 4) {
			return false;
		}
		if (mode == 4) {
			switch (gameAction) {
			case Canvas.RIGHT:
			case Canvas.FIRE:
				// Wraps both ways: with 3 options, RIGHT from 2 gives 0 and LEFT from 0 gives 2.
				selected = (selected + 1) % options.length;
				menu.repaint();
				return true;
			case Canvas.LEFT:
				selected--;
				if (selected < 0) {
					selected = options.length - 1;
				}
				menu.repaint();
				return true;
			}
			return false;
		}
		switch (gameAction) {
		case Canvas.UP:
			// At the first or last row the key is not consumed, so the caller can move focus off
			// the item.
			if (focusIndex > 0) {
				focusIndex--;
				menu.repaint();
				return true;
			}
			break;
		case Canvas.DOWN:
			if (focusIndex < options.length - 1) {
				focusIndex++;
				menu.repaint();
				return true;
			}
			break;
		case Canvas.FIRE:
			// Modes 1 and 3 always mark the focused option; mode 2 toggles its flag.
			setChecked(focusIndex, mode != 2 || (!checked[focusIndex]));
			menu.repaint();
			return true;
		}

		return false;
	}

	public final boolean handlePointer(int x, int y, int type) {
		if (mode == 4) {
			TextStyle s = getStyle(state);
			int w = MenuCanvas.getFont(s.normalFont).stringWidth(
					options[selected])
					+ MenuCanvas.gap * 2;

			// A tap right of min(text width + 2 gaps, half the menu width) steps forward, else
			// back; e.g. width 240, text 50, gap 4 gives 58, so x 100 steps forward.
			int half = menu.getWidth() / 2;
			return handleKey(
			x > Math.min(w, half) ? Canvas.RIGHT
					: Canvas.LEFT, type);
		}
		// The row comes from y below contentY, clamped to valid rows; e.g. contentY 20, itemHeight
		// 12, y 45 gives row 2. A first tap only focuses a row; a tap on the focused row acts as
		// FIRE.
		int n = Math.max(0, Math.min((y - contentY) / itemHeight,
				options.length - 1));
		if (n != focusIndex) {
			focusIndex = n;
			menu.repaint();
			return true;
		}
		return handleKey(Canvas.FIRE, type);
	}

	public final void setChecked(int index, boolean value) {
		checked[index] = value;
		// Recording the index here is what makes it the value getValue returns outside mode 2.
		selected = index;
	}
}
