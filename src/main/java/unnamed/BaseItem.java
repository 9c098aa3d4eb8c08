package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A menu-item may have a titlebar, used to display the item's label.
 */
public abstract class BaseItem {
	public String label;
	public TextStyle normalStyle, focusStyle; //Alternative styles; when null the menu's styles are used
	public TextStyle altStyle; 
	/**
	 * The menu this item belongs to; supplies the fallback styles.
	 */
	public MenuCanvas menu;

	public int state = 0;
	public boolean enabled = true;

	/**
	 * Layout type, determines how the content is positioned.
	 */
	public int layoutType;

	/**
	 * A contentHeight of -1 marks the layout as stale; getHeight then lays the item out again.
	 */
	public int contentHeight = -1, contentX, contentWidth, bottomPad;
	public int contentY; //own Y value

	public int styleBase;
	// progress marker, updated while laying out and painting
	public int step;

	/**
	 * Create a BaseItem with a title and a layoutstyle (will be passed to the
	 * layout later on).
	 */
	public BaseItem(String label, int layoutType, int styleBase) {
		this.label = label;
		this.layoutType = layoutType;
		this.styleBase = styleBase;
	}

	/**
	 * Setting the macro-layout of this item.
	 */
	public final void setType(int type) {
		this.layoutType = type;
		// Changing the type invalidates the current layout.
		contentHeight = -1;
	}

	public void layout() {
		step = 20;
		TextStyle s = getStyle(state);
		step = 30;

		contentX = 0;
		contentWidth = MenuCanvas.layoutWidth;
		bottomPad = 0;
		contentY = 0;

		step = 40;
		switch (layoutType) {
		case 3:
			contentX = MenuCanvas.gap;
			// Content is inset by gap on both sides and padded by a third of gap vertically. For
			// example, a gap of 6 gives 2 pixels top and bottom.
			contentWidth -= (MenuCanvas.gap * 2);
			contentY = (MenuCanvas.gap / 3);
			bottomPad = (MenuCanvas.gap / 3);
			break;
		case 5:
			// The left column fits one icon tile (the image holds 7 across) or "88." in the big
			// font, whichever is wider, plus two units.
			contentX = Math.max(
					MenuCanvas.iconsImage.getWidth() / 7,
					s.getFont(2).stringWidth("88.")) + MenuCanvas.unit * 2;
			contentWidth -= contentX;
			break;
		case 4:
			contentX = MenuCanvas.gap;
			contentWidth -= contentX;
		}

		step = 50;

		if (label != null) {
			step = 60;
			Font bigFont = getStyle(0).getFont(2);
			step = 70;
			// The label bar is rebuilt on every layout. Content goes below it, except in type 5,
			// where the label takes the left column.
			bar = new TextBlock(bigFont, label, MenuCanvas.layoutWidth - 2,
			                      MenuCanvas.getFontWidth(getStyle(0).selectedFont));
			step = 80;
			if (layoutType != 5) {
				step = 90;
				contentY += bar.getHeight() + MenuCanvas.unit;
				step = 91;
			}
			else {
				step = 81;
			}
		}
	}

	private TextBlock bar;

	public final int getHeight() {
		if (contentHeight == -1) {
			layout();
		}
		int h = contentY + contentHeight + bottomPad;

		// These labels are drawn as an icon, so the item is at least as tall as the icon image.
		if (layoutType == 5 && (">".equals(label) || "*".equals(label))) {
			h = Math.max(h, MenuCanvas.iconsImage.getHeight());
		}

		return h;
	}

	/**
	 * The item will be drawn with the given graphics-context translated to the
	 * top-left corner of its itemContext, and clipped on its right and left sides.
	 */
	public synchronized void paint(Graphics g) {
		int h= getHeight();

		TextStyle s = getStyle(state);
		s.paintBox(g, 0, 0, MenuCanvas.layoutWidth, h, 2);

		if (label!=null) {
			if (">".equals(label) && layoutType==5) {
				// The icon is inset by one unit only when that still fits inside the height.
				int y = MenuCanvas.iconsImage.getHeight() + MenuCanvas.unit * 2 < h ? MenuCanvas.unit : 0;
				MenuCanvas.drawTiledImage( g, MenuCanvas.iconsImage, MenuCanvas.unit, y, state==1 ? 5 : 4, 7 );
			}
			else if ("*".equals(label) && layoutType==5) {
				int y = MenuCanvas.iconsImage.getHeight() + MenuCanvas.unit * 2 < h ? MenuCanvas.unit : 0;
				MenuCanvas.drawTiledImage( g, MenuCanvas.iconsImage, MenuCanvas.unit, y, 6, 7 );
			}
			else {
				bar.paint( g, MenuCanvas.unit, MenuCanvas.unit, Graphics.LEFT );
			}
		}
		step = 50;

		s.paintBox(g,  contentX,  contentY, contentWidth, contentHeight, 1);
		step = 60;
	}

	public boolean setFocused(boolean focus) {
		if (enabled) {
			// A focus change forces a new layout. Disabled items keep their state and return
			// false.
			contentHeight = -1;
			state = focus ? 1 : 0;
			return true;
		}
		return false;
	}

	public boolean handleKey(int gameAction, int type) {
		return false;
	}

	public boolean handlePointer(int x, int y, int type) {
		// By default every pointer event acts as FIRE.
		return handleKey(Canvas.FIRE, type);
	}

	public final TextStyle getStyle(int state) {
		TextStyle style;
		switch (state) {
		case 0:
			style = normalStyle;
			break;
		// State 2 falls through to the focus style when altStyle is null.
		case 2:
			if (altStyle != null) {
				style = altStyle;
				break;
			}
		case 1:
			style = focusStyle;
			break;
		default:
			throw new RuntimeException("Illegal State:"+state);
		}
		// Menu styles are indexed by styleBase + state, so with styleBase 4 a focused item uses
		// styles[5]. Without its own style or a menu, the lookup throws.
		if (style == null && menu != null)
			return menu.styles[styleBase + state];
		else if (style == null)
			throw new RuntimeException("Style lookup failed!"); 
		else
			return style;
	}
}
