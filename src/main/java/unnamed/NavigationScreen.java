/*
 * Shows the home menu described by a navigation/structure.xml document. run downloads that XML
 * through a LoadingScreen, parses its categories, styles and properties, and queues the images it
 * names. It then waits for each image in the order it was added before showing the screen.
 * Categories appear as a horizontal strip cut from one tile image, with a list of "pros" entries
 * below and up to three advert rows beside it. focusArea picks which of the three has key focus.
 * paintBackground computes the layout fields that pointerPressed later uses for hit testing.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tv.quarevo.JocaMIDlet;

public final class NavigationScreen extends MenuCanvas implements Runnable, CommandListener {
	/**
	 * The title is passed only in landscape. exitOnFailure decides whether a failed load quits or
	 * retries once.
	 */
	public NavigationScreen(JocaMIDlet midlet, boolean exitOnFailure) {
		super(landscape ? JocaMIDlet.localize("nav.title") : null, UiHelper.selectCommand, UiHelper.exitCommand);
		this.midlet = midlet;
		this.exitOnFail = exitOnFailure;
		setCommandListener(this);
	}

	/**
	 * Index of the shown category; selectGroup keeps it in 0..categoryCount-1.
	 */
	private int selected;
	public int prosIndex;
	public int advIndex;
	/**
	 * 0 is the category strip, 1 the pros list, and 2 the advert rows.
	 */
	public int focusArea;

	public int categoryCount;
	public String[] categoryNames;
	public NavigationMenu[] advsGroups;
	public NavigationMenu[] prosGroups;

	public NavigationMenu currentAdvs;
	public NavigationMenu currentPros;

	public Image tileImage;

	private int tileWidth;
	private int tileHeight;
	private int listX;
	private int listY;
	/**
	 * Pixel offset of the strip from its resting place; each paint moves it toward 0 to animate a
	 * category change.
	 */
	private int scrollOffset;
	/**
	 * Last four digits typed; for example, keys 1,2,3,4,5 leave 2345.
	 */
	public int codeBuffer;

	/**
	 * Layout written by paintBackground and read by pointerPressed, so taps use the positions from
	 * the latest paint.
	 */
	private int labelX;
	private int labelWidth;
	private int rowY;
	private int rowHeight;
	private int firstRow;
	private int bottomMargin;

	private int advX;
	private int advY;
	private int advWidth;
	private int advHeight;

	public JocaMIDlet midlet;
	private void selectGroup(int index) {
		// Wraps in both directions. With 5 categories, index -1 selects 4. This needs index >=
		// -categoryCount and categoryCount > 0.
		selected = (index + categoryCount) % categoryCount;
		currentAdvs = advsGroups[selected];
		currentPros = prosGroups[selected];
		prosIndex = 0;
		focusArea = 0;
		// Resetting the frame time keeps the first animation step after a switch from jumping by
		// the time since the last paint.
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * Touches are routed by area: the strip row above listY+tileHeight, the pros labels, then the
	 * advert column. Anything else goes to MenuCanvas.
	 */
	public final void pointerPressed(int x, int y) {
		if (y <= listY + tileHeight) {
			// The tap's distance from the focused tile, in whole tiles, picks the category. With
			// tileWidth 40, x = listX+50 moves one category right. The offset then starts 40
			// pixels off so the strip slides into place.
			selectGroup(selected + (x - listX) / tileWidth);
			scrollOffset = (x - listX) / tileWidth * tileWidth;
			repaint();
		} else if (x >= labelX && x <= labelX + labelWidth && y < getHeight() - bottomMargin) {
			focusArea = 1;
			// The row under the finger counts from the first visible row and is clamped to the
			// last entry.
			prosIndex = Math.min(firstRow + (y - rowY) / rowHeight, currentPros.size-1);
			openOffer(true);
		} else if (x >= advX && x <= advX + advWidth && y >= advY && y < getHeight() - bottomMargin && currentAdvs.size > 0) {
			focusArea = 2;
			advIndex = Math.min((y - advY) / advHeight, currentAdvs.size-1);
			openOffer(true);
		} else
			super.pointerPressed(x, y);
	}

	public boolean ready;
	/**
	 * MenuCanvas gets the first chance at each event. Events of type 4 go no further; every other
	 * event ends with a repaint and returns true.
	 */
	public final boolean handleInput(int keyCode, int type) {
		if (super.handleInput(keyCode, type))
			return true;
		if (type == 4)
			return false;
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			codeBuffer = (codeBuffer * 10 + (keyCode - KEY_NUM0)) % 10000;
			if (codeBuffer == 2202) {
				midlet.navigate("/file", 0);
				return true;
			}
		}
		boolean rim = JocaMIDlet.platform.startsWith("rim");
		// On platforms whose name starts with "rim", up and down act as left and right while the
		// strip has focus.
		if (rim && focusArea == 0) {
			if (keyCode == UP)
				keyCode = Canvas.LEFT;
			else if (keyCode == DOWN)
				keyCode = Canvas.RIGHT;
		}
		switch (keyCode) {
			case UP:
				switch (focusArea) {
					case 0: // Categories
						focusArea = 1;
						// Moving up from the strip wraps to the bottom pros row.
						prosIndex = currentPros.size - 1;
						break;
					case 1: // Pros
						if (prosIndex > 0)
							prosIndex--;
						else
							focusArea = 0;
						break;
					case 2: // Advs
						if (advIndex > 0)
							advIndex--;
						else if (advIndex == 0)
							focusArea = 0;
						break;
				}
				break;
			case DOWN:
				switch (focusArea) {
					case 0: // Categories
						focusArea = 1;
						break;
					case 1: // Pros
						if (prosIndex < currentPros.size-1)
							prosIndex++;
						else {
							// Stepping down past the last pros row returns focus to the strip and
							// resets the row to 0.
							focusArea = 0;
							prosIndex = 0;
						}
						break;
					case 2: // Advs
						if (advIndex < currentAdvs.size-1)
							advIndex++;
						break;
				}
				break;
			case LEFT:
				if (focusArea == 2)
					focusArea = 1;
				else {
					// The offset moves by a tile against the selection, so the strip first stays
					// where it was and then slides. The bound keeps the offset within two tiles.
					selectGroup(selected - 1);
					if (!rim && scrollOffset >= -tileWidth)
						scrollOffset -= tileWidth;
				}
				break;
			case RIGHT:
				// Right moves into the adverts only from the pros list and only if there are any.
				// advIndex is clamped, because the previous category may have had more rows.
				if (focusArea == 1 && currentAdvs.size > 0) {
					focusArea = 2;
					if (advIndex >= currentAdvs.size)
						advIndex = currentAdvs.size-1;
				} else {
					selectGroup(selected + 1);
					if (!rim && scrollOffset <= tileWidth)
						scrollOffset += tileWidth;
				}
				break;
			case KEY_NUM0:
				// Key 0 also feeds codeBuffer above before toggling this flag.
				UiHelper.flag = !UiHelper.flag;
				break;
			case FIRE:
				if (focusArea == 0)
					focusArea = 1;
				else
					openOffer(true);
				break;
		}
		repaint();
		return true;
	}

	/**
	 * Draws the advert image once and frames up to three rows of advHeight each, so a group's
	 * image is expected to stack its rows vertically.
	 */
	private void drawAdvRows(Graphics g) {
		int rows = Math.min(currentAdvs.size, 3);
		if (rows > 0) {
			// Fewer than three rows are centred in the three-row slot. One row of height 40 moves
			// advY down by 40. advY is recomputed before every call in each paint.
			advY += (3-rows) * advHeight / 2;
			int yPos = advY;
			g.drawImage(currentAdvs.image, advX, yPos, Graphics.TOP|Graphics.LEFT);
			for (int i = 0; i < rows; ++i) {
				g.setColor(0);
				g.drawRect(advX-1, yPos, advWidth+1, advHeight);
				yPos += advHeight;
			}
			if (focusArea == 2) {
				yPos = advY + advIndex * advHeight;
				g.setColor(0xA90306);
				g.drawRect(advX-1, yPos, advWidth+1, advHeight);
				g.drawRect(advX-2, yPos-1, advWidth+3, advHeight+2);
			}
		}
	}

	public long lastFrameTime;
	/**
	 * Each frame computes the layout, advances the strip animation and draws the strip, lists,
	 * adverts, focus frames and news marker. The caller's clip is saved first and restored at the
	 * end.
	 */
	public final void paintBackground(Graphics g, int dirtyX, int dirtyY, int width, int height) {
		super.paintBackground(g, dirtyX, dirtyY, width, height);

		int sx = g.getClipX();
		int sy = g.getClipY();
		int sw = g.getClipWidth();
		int sh = g.getClipHeight();
		g.setClip(dirtyX, dirtyY, width, height);

		screenHeight = Math.max(screenHeight, getHeight());
		// Space kept free for soft keys: with softKeyHeight 20 it is 20 + 23/4 = 25 pixels.
		bottomMargin = softKeyHeight + (softKeyHeight + 3) / 4;
		Image img;
		if ((img = currentAdvs.image) != null) {
			// Row height comes from the advert image split into size equal rows.
			advHeight = img.getHeight() / currentAdvs.size;
			advWidth = img.getWidth();
		}

		// The tile image holds every category side by side at equal width.
		tileWidth = tileImage.getWidth() / categoryCount;
		tileHeight = tileImage.getHeight();

		long diff = System.currentTimeMillis() - lastFrameTime;
		lastFrameTime = System.currentTimeMillis();
		if (scrollOffset > 0) {
			// Each step covers elapsed ms times tileWidth/88 pixels, so a full tile slides in
			// about 88 ms. The +1 keeps it moving when no time has passed, and the clamp stops it
			// at 0.
			scrollOffset -= diff * tileWidth / 88 + 1;
			if (scrollOffset < 0)
				scrollOffset = 0;
		} else if (scrollOffset < 0) {
			scrollOffset += diff * tileWidth / 88 + 1;
			if (scrollOffset > 0)
				scrollOffset = 0;
		}

		// Leftover width decides the strip's indent. With width 240, tile 60 and adverts 120,
		// slack is 56, and the indent is min(18, 20) = 18. Below 12 spare pixels the indent is 2.
		int slack = width - tileWidth - advWidth - 4;
		listX = dirtyX + (slack >= 12 ? Math.min(slack / 3, tileWidth / 3) : 2);
		listY = dirtyY;

		g.setColor(0x888888);
		{
			firstRow = 0;
			labelX = listX;
			rowY = listY + tileHeight + 2;
			labelWidth = tileWidth;

			if (currentPros.image != null) {
				rowHeight = currentPros.image.getHeight() / currentPros.size;
				labelWidth = currentPros.image.getWidth();
			} else {
				// Without a pros image, names are drawn as text. The label column widens to the
				// longest name plus 2 and is re-centred under the tile, but never left of x = 1.
				Font ti = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
				rowHeight = ti.getHeight() + 2;

				for (int i = 0; i < currentPros.size; ++i) {
					labelWidth = Math.max(labelWidth, ti.stringWidth(currentPros.names[i]) + 2);
				}
				labelX = Math.max(1, labelX - (labelWidth - tileWidth) / 2);
				g.setFont(ti);
			}

			// scroll the list so that the focused row stays above the soft keys
			while (rowY + (prosIndex + 1 - firstRow) * (rowHeight + 1) > getHeight() - bottomMargin)
				firstRow++;
			// Top of the focused pros row, after scrolling by firstRow.
			int offerRow = rowY + (prosIndex - firstRow) * rowHeight;

			// Adverts are centred in the space right of the labels, but pulled back if they would
			// pass the screen's right edge.
			advX = labelX + labelWidth + (width - labelWidth - (labelX - dirtyX) - advWidth) / 2;
			if (advX + advWidth > getWidth())
				advX = getWidth() - advWidth;
			// advY centres a three-row block in the area below the strip.
			advY = rowY + (height - rowY - advHeight * 3 - 2) / 2;

			// Unfocused adverts are drawn before the list and focused ones after it, so the focus
			// frame ends up on top.
			if (focusArea != 2)
				drawAdvRows(g);

			if (currentPros.image != null) {
				g.drawImage(currentPros.image, labelX, rowY - firstRow * rowHeight, 0);
				g.setColor(0x666666);
				int sdx = labelWidth / 10;
				// A shadow strip, one tenth of the label width, runs down the right side of the
				// pros image.
				g.fillRect(labelX + labelWidth, rowY - firstRow * rowHeight - 2, sdx, rowHeight * currentPros.size - sdx);
			} else {
				g.setColor(0xffffff);
				g.fillRect(labelX, rowY - firstRow * rowHeight - 2, labelWidth, rowHeight * currentPros.size + 2);
				g.setColor(0);
				g.drawRect(labelX - 1, rowY - firstRow * rowHeight - 2, labelWidth + 1, rowHeight * currentPros.size + 2);

				for (int i = 0; i < currentPros.size; ++i) {
					g.drawString(currentPros.names[i], labelX + 1 + labelWidth / 2, 1 + rowY + (i - firstRow) * rowHeight, Graphics.HCENTER | Graphics.TOP);
				}
			}

			// xp is where tile 0 must start so the selected tile lands at listX plus the offset.
			// Stepping back by whole image widths and repeating the image across the screen makes
			// the strip wrap around.
			int xp = listX - selected * tileWidth + scrollOffset;
			while (xp > 0)
				xp -= tileImage.getWidth();
			while (xp < getWidth()) {
				g.drawImage(tileImage, xp, listY, 0);
				xp += tileImage.getWidth();
			}
			g.setColor(focusArea == 0 ? 0xA90306 : 0);
			g.drawRect(listX-1, listY-1, tileWidth+1, tileHeight+1);
			g.drawRect(listX-2, listY-2, tileWidth+3, tileHeight+3);

			if (focusArea == 1) {
				g.setColor(0xA90306);
				g.drawRect(labelX - 2, offerRow - 2, labelWidth + 3, rowHeight + 3);
				g.drawRect(labelX - 1, offerRow - 1, labelWidth + 1, rowHeight + 1);
				// When adverts exist, narrowImage is drawn at the right end of the focused row.
				if (currentAdvs.size > 0)
					drawTiledImage(g, narrowImage, labelX + labelWidth, offerRow + (rowHeight - narrowImage.getHeight()) / 2, 1, 4);
			} else if (focusArea == 2) {
				drawAdvRows(g);
			}

			if ("joca".equals(categoryNames[selected])) {
				String news = JocaMIDlet.settings.getValueOr("news", "");
				String oldNews = JocaMIDlet.settings.getValueOr("oldNews", "");
				// On the first run oldNews is empty, so it is set to the current news and no
				// marker appears. The marker shows only while the two differ.
				if (!news.equals(oldNews) && oldNews.equals("")) {
					oldNews = news;
					JocaMIDlet.settings.put("oldNews", news);
				}
				if (!oldNews.equals(news)) {
					// pulsing marker on the advert area
					// ofs cycles 0..511 about every 2 s, so the green and blue level goes 255 to 0
					// and back, fading red against white.
					int ofs = ((int)(System.currentTimeMillis() >> 2) & 0x1ff);
					int r = Math.min(0xff, Math.abs(ofs - 0xff));
					g.setColor(0xff, r, r);
					int sz = advHeight / 4;
					int arcX = advX + advWidth - sz - 2;
					int arcY = advY + 2;
					g.fillArc(arcX, arcY, sz, sz, 0, 360);
					// While the strip is still, only the marker area is repainted to keep it
					// pulsing; during scrolling the full repaint below covers it.
					if (scrollOffset == 0) {
						Thread.yield();
						repaint(arcX, arcY, sz + 1, sz + 1);
					}
				}
			}
		}

		paintSoftKeys(g);

		g.setColor(0xA90306);
		styleHeader.getFont(Font.STYLE_BOLD);
		// Repainting continues until the scroll offset reaches 0.
		if (scrollOffset != 0) {
			Thread.yield();
			repaint();
		}
		g.setClip(sx, sy, sw, sh);
	}

    private void showExitDialog() {
		midlet.display.setCurrent(UiHelper.createAlert(JocaMIDlet.localize("exit.title"), JocaMIDlet.logoImage, JocaMIDlet.localize("exit.text"), this, UiHelper.exitCommand, UiHelper.cancelCommand));
    }

	public boolean exitOnFail;
	public final void commandAction(Command c, Displayable d) {
		String currentVersion = JocaMIDlet.settings.getValueOr("v", "");
		String oldVersion = JocaMIDlet.settings.getValueOr("oldV", "");
		// An empty "oldV" is first set to the current "v", so a first run does not count as a
		// version change.
		if (!oldVersion.equals(currentVersion) && oldVersion.equals("")) {
			oldVersion = currentVersion;
			JocaMIDlet.settings.put("oldV", currentVersion);
		}
		if (c == UiHelper.exitCommand) {
			// Exit on this screen asks for confirmation. The alert sends its commands back with
			// itself as the displayable, and confirming there closes the cache and quits.
			if (d == this)
				showExitDialog();
			else {
				LoadingScreen.closeCache();
				midlet.notifyDestroyed();
			}
		} else if (!oldVersion.equals(currentVersion)) {
			JocaMIDlet.settings.put("oldV", currentVersion);
			new Thread(this).start();
		} else if (isSoftKeyType(c))
			handleInput(FIRE, 1);
		else
			midlet.display.setCurrent(this);
	}

	/**
	 * Adverts are used when focusArea is 2, pros otherwise. An entry with a path navigates there.
	 * One without a path goes to "/selectedOffer" when animating, or else is returned as a
	 * PageLoader built on its content bytes. Every other case returns null.
	 */
	public final PageLoader openOffer(boolean showAnimation) {
		if (showAnimation)
			midlet.offerActive = false;

		String newPath = focusArea == 2 ? currentAdvs.paths[advIndex] : currentPros.paths[prosIndex];
		byte[] data = focusArea == 2 ? currentAdvs.contents[advIndex] : currentPros.contents[prosIndex];
		if (newPath != null) {
			midlet.navigate(newPath, 0);
		} else {
			if (showAnimation) {
				midlet.navigate("/selectedOffer", 0);
			} else {
				return new PageLoader(midlet, null, null, data);
			}
		}
		return null;
	}

	public final void run() {
		try {
			// The first loader fetches only the structure XML, so waiting for index 0 returns its
			// bytes.
			LoadingScreen loader = new LoadingScreen(midlet, "Initialization");
			loader.addResource("navigation/structure.xml", null, 2, JocaMIDlet.settings.get("v"));
			byte[] structureXml = (byte[])loader.waitForResource(0);
			ByteArrayInputStream in = new ByteArrayInputStream(structureXml);
			XmlParser parser = new XmlParser();
			parser.setInput(in, null);
			parser.nextTag();
			loader = new LoadingScreen(midlet, "Loading Navigation");
			// A reply whose root element is not "nav" clears the cache and shows the raw reply
			// text in an alert instead of the menu.
			if (!"nav".equals(parser.name)) {
				LoadingScreen.clearCache();
				midlet.display.setCurrent(UiHelper.createAlert(JocaMIDlet.localize("connection.issue.title"), null, JocaMIDlet.localize("connection.failed.text") + ": " + new String(structureXml), this, UiHelper.exitCommand, null));
				return;
			}
			advWidth = Integer.parseInt(parser.getAttributeValue(null, "advW"));
			// Advert height defaults to half the width until an advert image supplies the real row
			// height.
			advHeight = advWidth / 2;

			boolean navImages = parser.getAttributeValue(null, "img") != null;
			if (navImages) {
				loader.addResource("/navigation/" + parser.getAttributeValue(null, "img"), null, 3, parser.getAttributeValue(null, "bgtime"));
			}

			JocaMIDlet.settings.put("installedNavVersion", parser.getAttributeValue(null, "v"));

			parser.nextTag();
			// require(2, …) checks for a start tag with the given name and require(3, …) for the
			// matching end tag, so the document must follow this exact nesting.
			parser.require(2, null, "cats");
			loader.addResource("/navigation/" + parser.getAttributeValue(null, "img"), null, 3, parser.getAttributeValue(null, "time"));
			categoryCount = Integer.parseInt(parser.getAttributeValue(null, "size"));

			categoryNames = new String[categoryCount];
			advsGroups = new NavigationMenu[categoryCount];
			prosGroups = new NavigationMenu[categoryCount];
			for (int i = 0; i < categoryCount; ++i) {
				parser.nextTag();
				parser.require(2, null, "cat");
				String id = parser.getAttributeValue(null, "id");
				String nm = parser.getAttributeValue(null, "name");
				if (nm != null)
					categoryNames[i] = nm.toLowerCase();

				parser.nextTag();
				prosGroups[i] = new NavigationMenu(parser, loader, "pros", id, navImages);
				parser.nextTag();
				advsGroups[i] = new NavigationMenu(parser, loader, "advs", id, true);

				parser.nextTag();
				parser.require(3, null, "cat");
			}

			parser.nextTag();
			parser.require(3, null, "cats");

			parser.nextTag();
			parser.require(2, null, "style");

			styleHeaderCurrent = UiHelper.parseStyle(parser.getAttributeValue(null, "s0"), styleHeaderCurrent);
			styleItem = UiHelper.parseStyle(parser.getAttributeValue(null, "s1"), styleItem);
			styleItemFocus = UiHelper.parseStyle(parser.getAttributeValue(null, "s2"), styleItemFocus);
			styleSelected = UiHelper.parseStyle(parser.getAttributeValue(null, "s4"), styleSelected);
			styleSelectedFocus = UiHelper.parseStyle(parser.getAttributeValue(null, "s5"), styleSelectedFocus);
			styleSoftKey = UiHelper.parseStyle(parser.getAttributeValue(null, "s7"), styleSoftKey);
			styleSoftKeyFocus = UiHelper.parseStyle(parser.getAttributeValue(null, "s8"), styleSoftKeyFocus);
			styleHeaderCurrent = UiHelper.parseStyle(parser.getAttributeValue(null, "s10"), styleHeaderCurrent);
			styleHeader = UiHelper.parseStyle(parser.getAttributeValue(null, "s11"), styleHeader);
			parser.nextTag();
			parser.require(3, null, "style");

			parser.nextTag();
			parser.require(2, null, "props");
			// Each prop's n and v attributes become a settings entry until the end tag of props.
			while (parser.nextTag() != 3) {
				parser.require(2, null, "prop");
				JocaMIDlet.settings.put(parser.getAttributeValue(null, "n"), parser.getAttributeValue(null, "v"));
				parser.nextTag();
				parser.require(3, null, "prop");
			}
			parser.require(3, null, "props");


			loader.statusText = "Background";
			// i walks the second loader's resources in the order they were added: the optional
			// background, then the category strip, then each category's pros and advert images.
			// Every wait must line up with that order.
			int i = 0;
			if (navImages)
				super.overlayImage = JocaMIDlet.backgroundImage = (Image) loader.waitForResource(i++);

			tileImage = (Image)loader.waitForResource(i++);

			loader.statusText = "" + categoryCount + " Categories";
			for (int k = 0; k < categoryCount; ++k)	{
				if (prosGroups[k].size > 0 && navImages)
					prosGroups[k].image = (Image)loader.waitForResource(i++);
				if (advsGroups[k].size > 0)
					advsGroups[k].image = (Image)loader.waitForResource(i++);
			}

			in.close();
			removeCommand(UiHelper.selectCommand);
			removeCommand(UiHelper.exitCommand);
			UiHelper.initCommands(midlet);
			addCommand(UiHelper.selectCommand);
			addCommand(UiHelper.exitCommand);

			ready = true;
			styles[10] = styles[11];

			// Selecting group 0 sets currentAdvs and currentPros, which paintBackground needs
			// before the screen is shown.
			selectGroup(0);

			// A single category holding a single pros entry skips the menu and opens that entry
			// directly.
			if (categoryCount == 1 && prosGroups[0].size == 1) {
				openOffer(true);
			} else {
				midlet.display.setCurrent(this);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LoadingScreen.clearCache();
			if (exitOnFail)
				midlet.notifyDestroyed();
			else {
				midlet.homeScreen = new NavigationScreen(midlet, true);
				new Thread(midlet.homeScreen).start();
			}
		}
	}
}
