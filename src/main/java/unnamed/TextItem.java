package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapped text below an optional image. The image is either shown whole or is a strip of equal
 * frames side by side, as many as the largest frame count; each state plays its first frames.
 * Plain text takes no focus; an enabled (clickable) item fires the page's OK command.
 */
public final class TextItem extends BaseItem {
	public String text;
	public Image image;
	/** 1 centres the image and the text; anything else aligns them left. */
	public int align;
	/** Frames played in states 0, 1 and 2, from the strip's first; all 0 shows the whole image still. */
	private int[] frames = new int[3];
	private int fps;
	private TextBlock lines;

	public TextItem(String label, String text, int layoutType, int styleBase) {
		super(label, layoutType, styleBase);
		this.text = text;
		enabled = false;
	}

	public final void setImage(Image image, int urect, int orect, int nrect, int fps) {
		this.image = image;
		frames = new int[] {urect, orect, nrect};
		this.fps = fps;
		contentHeight = -1;
	}

	public final void layout() {
		super.layout();
		lines = (text == null || text.length() == 0) ? null : new TextBlock(
				getStyle(state).getFont(1), text, contentWidth - MenuCanvas.unit * 2, 0);
		// One unit of padding above and below, and one between the image and the text.
		contentHeight = MenuCanvas.unit * 2 + (image == null ? 0 : image.getHeight())
				+ (lines == null ? 0 : lines.getHeight())
				+ (image != null && lines != null ? MenuCanvas.unit : 0);
	}

	public final void paint(Graphics g) {
		super.paint(g);
		int y = contentY + MenuCanvas.unit;
		if (image != null) {
			int total = Math.max(frames[0], Math.max(frames[1], frames[2]));
			int w = total == 0 ? image.getWidth() : image.getWidth() / total;
			int x = align == 1 ? contentX + (contentWidth - w) / 2 : contentX + MenuCanvas.unit;
			if (total == 0) {
				g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				int n = frames[state];
				// With fps 3 and 4 frames, the frame advances every third of a second: 0, 1, 2, 3, 0.
				boolean animated = n > 1 && fps > 0;
				MenuCanvas.drawTiledImage(g, image, x, y,
						animated ? (int) (System.currentTimeMillis() * fps / 1000 % n) : 0, total);
				if (animated) {
					menu.repaint();
				}
			}
			y += image.getHeight() + MenuCanvas.unit;
		}
		if (lines != null) {
			lines.paint(g, contentX + MenuCanvas.unit, y, align == 1 ? Graphics.HCENTER : Graphics.LEFT);
		}
	}

	public final boolean handleKey(int gameAction, int type) {
		// A tap arrives here as FIRE too.
		if (enabled && type == 1 && gameAction == Canvas.FIRE) {
			menu.fireCommand(PageFactory.okCommand);
			return true;
		}
		return false;
	}
}
