/*
 * Lets the user mark numbers on a grid of cells for several fields, one field per page, and then
 * submit them. selected[field][cell] holds the marks, and page is the field being shown. The grid
 * model callbacks paint and toggle cells, while commandAction moves between pages, opens the
 * completion dialog, writes the chosen fields into answerStore and sends okCommand to listener. An
 * extra row below the numbers holds a button that fills the page with random numbers. create must
 * run first, since it sizes selected and the grid.
 */
package tv.quarevo.handler;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import tv.quarevo.JocaMIDlet;

import unnamed.DigitGridScreen;
import unnamed.MenuCanvas;
import unnamed.OptionList;
import unnamed.PageFactory;
import unnamed.TextItem;
import unnamed.TextStyle;
import unnamed.UiHelper;
import unnamed.Widget;
import unnamed.XmlParser;

public class LotteryHandler extends DigitGridScreen implements Widget, PageFactory {
	/**
	 * Holds five entries for each value from 0 to 9; paintCell takes the entry for one row of a
	 * 5x5 window and tests one bit per column.
	 */
	public static final byte[] digitPattern = {
			7, 5, 5, 5, 7,
			2, 2, 2, 2, 2,
			7, 1, 7, 4, 7,
			7, 1, 7, 1, 7,
			5, 5, 7, 1, 1,
			7, 4, 7, 1, 7,
			4, 4, 7, 5, 7,
			7, 1, 1, 1, 1,
			7, 5, 7, 5, 7,
			7, 5, 7, 1, 7
	};

	public static final TextStyle cellStyle = new TextStyle(0, 0, new int[] { 1, 0, 0, 0xA90306 }, new int[] { 32, 0xFFEFAD }, 0, 0, null, null, 0);
	public static final TextStyle markedCellStyle = new TextStyle(0, 0, new int[] { 1, 0, 0, 0xA90306 }, new int[] { 32, 0xFEDE5A }, 0, 0, null, null, 0);

	public TextStyle boxNormal;
	public TextStyle boxMarked;

	public JocaMIDlet midlet;
	public CommandListener listener;
	public static Random random = new Random();

	public String addNumbersText;
	public String completeText;
	public String pageTitle;
	public MenuCanvas dialog;

	public boolean selected[][];
	public int page, requiredPerPage, minFields, fieldCount;
	public OptionList answerStore;

	public int columns;
	public int rows, cellCount;
	public int offsetX, offsetY;
	public String nextLabel, submitLabel, randomLabel;

	public LotteryHandler() {
		super(null, null, MenuCanvas.screenHeight > 170, UiHelper.backCommand, UiHelper.continueCommand);
	}

	public final void create(JocaMIDlet midlet, CommandListener listener, XmlParser parser, OptionList options) {
		this.midlet = midlet;
		this.listener = listener;
		this.answerStore = options;
		super.model = this;

		boxNormal = UiHelper.parseStyle(parser.getAttributeValue(null, "box0"), cellStyle);
		boxMarked = UiHelper.parseStyle(parser.getAttributeValue(null, "box1"), markedCellStyle);

		nextLabel = parser.getAttributeValue(null, "nextLabel");
		parser.getAttributeValue(null, "backLabel");
		submitLabel = parser.getAttributeValue(null, "submitLabel");
		randomLabel = parser.getAttributeValue(null, "randomLabel");
		addNumbersText = parser.getAttributeValue(null, "addNumbersText");
		completeText = parser.getAttributeValue(null, "completeText");

		pageTitle = parser.getAttributeValue(null, "title");
		// "check" is how many numbers each field needs; "minFields" and "maxFields" bound how many
		// pages the user walks through.
		requiredPerPage = Integer.parseInt(parser.getAttributeValue(null, "check"));
		minFields = Integer.parseInt(parser.getAttributeValue(null, "minFields"));
		fieldCount = Integer.parseInt(parser.getAttributeValue(null, "maxFields"));

		columns = Integer.parseInt(parser.getAttributeValue(null, "cols"));
		cellCount = Integer.parseInt(parser.getAttributeValue(null, "cells"));
		// Rows round up, so 49 cells in 7 columns give 7 rows, and 49 cells in 10 columns give 5
		// rows with a partial last row.
		rows = (cellCount + columns - 1) / columns;

		// Centres the 5x5 window on the grid; with 7 columns and 7 rows both offsets are 1.
		offsetX = (columns - 5) / 2;
		offsetY = (rows - 5) / 2;

		selected = new boolean[fieldCount][cellCount];
		for (int i = 0; i < fieldCount; i++) {
			String line = parser.getAttributeValue(null, "field-" + i);
			if (line != null) {
				String f[] = UiHelper.split(line, ',');
				for (int j = 0; j < f.length; j++) {
					if (!"".equals(f[j].trim())) {
						// Preset numbers are 1-based, so "3,17" marks cell indices 2 and 16; blank
						// entries are skipped.
						int val = Integer.parseInt(f[j]) - 1;
						selected[i][val] = true;
					}
				}
			}
		}
		setCommandListener(this);
		refreshPage();
		lastHeight = -1;
	}

	public final int countSelected(int field) {
		int n = 0;
		// Every field row has cellCount entries, so the current page's row length bounds any
		// field.
		for (int j = 0; j < selected[page].length; j++) {
			if (selected[field][j]) {
				n++;
			}
		}
		return n;
	}

	public final void refreshPage() {
		subtitle = Integer.toString(page + 1);
		setTitle(pageTitle);
		repaint();
	}

	// The interface for the "model" (i.e. data/callbacks)
	public final int getColumnCount() {
		return columns;
	}

	public final int getRowCount() {
		// One extra row beyond the numbers holds the random button.
		return rows + 1;
	}

	public final void paintCell(Graphics g, int columnNo, int rowNo, boolean focused, int x, int y, int w, int h) {
		// Only column 0 draws the button, widened across the whole row: a cell width of 20 with 7
		// columns gives (20 + 1) * 7 - 1 = 146. Style slot 8 is used when that row is selected,
		// and slot 7 otherwise.
		if (rowNo == rows) {
			if (columnNo == 0) {
				w = (w + 1) * columns - 1;
				styles[7 + (super.selectedRow == rowNo ? 1 : 0)].paintBox(g, x, y, w, h, 1);
				g.drawString(randomLabel, x + w / 2, y + (h - g.getFont().getHeight()) / 2 + 1, Graphics.HCENTER | Graphics.TOP);
			}
			return;
		}

		// A focused cell's box extends 4 pixels past each edge.
		int overrun = focused ? 4 : 0;
		TextStyle s = boxNormal;
		if (columnNo - offsetX >= 0 && columnNo - offsetX < 5 && rowNo - offsetY >= 0 && rowNo - offsetY < 5) {
			// The window shows the last digit of page + 1. From 10 on, bit 0x10 also marks the
			// window's first column; below 10, the row bits are shifted one column left. Column c
			// of the window tests bit 0x10 >> c, so column 0 tests 0x10 and column 4 tests 0x01.
			int digits = page + 1;
			int digit = digits % 10;
			int code = digitPattern[digit * 5 + (rowNo - offsetY)];
			if (digits >= 10) {
				code |= 0x10;
			} else {
				code <<= 1;
			}
			if ((code & (0x10 >> (columnNo - offsetX))) != 0) {
				s = boxMarked;
			}
		}
		s.paintBox(g, x - overrun, y - overrun, w - 1 + overrun + overrun, h - 1 + overrun + overrun, 2);

		int val = rowNo * columns + columnNo;
		// Cells past the last number, such as index 49 and up with 49 cells, keep only the box.
		if (val >= cellCount) {
			return;
		}
		int margin = Math.min(w, h) / 6;
		drawFittedText(g, val + 1 + "", 2, focused, x + margin, y + margin, w - margin - margin, h - margin - margin);
		g.setColor(s.tag);
		if (selected[page][columnNo + columns * rowNo]) {
			int mx = x + w / 2 - 1;
			int my = y + h / 2 - 1;
			int r = Math.min(h, w) / 2 - 3;
			// The cross is drawn twice, one pixel apart, which makes it two pixels thick.
			for (int j = 0; j < 2; j++) {
				g.drawLine(mx - r, my - r, mx + r, my + r);
				g.drawLine(mx + r, my - r, mx - r, my + r);
				mx++;
			}
		}
	}

	public final boolean handleInput(int key, int type) {
		// Page turning is skipped when type is 4 (a release).
		if (type != 4) {
			switch (key) {
				case Canvas.LEFT:
					// Moving left from column 0 turns back a page instead of moving the cursor.
					if (super.selectedCol == 0 && page > 0) {
						page--;
						refreshPage();
						return true;
					}
					break;
				case Canvas.RIGHT:
					// Moving right from the last column turns forward only when this page has
					// enough numbers and the next page already holds some; otherwise the grid
					// handles the key.
					if (super.selectedCol == model.getColumnCount() - 1 && page < fieldCount - 1
							&& countSelected(page) >= requiredPerPage && countSelected(page + 1) != 0) {
						page++;
						refreshPage();
						return true;
					}
					break;
			}
		}
		return super.handleInput(key, type);
	}

	public final void activateCell(int columnNo, int rowNo) {
		// Random button
		if (rowNo >= rows) {
			// A full page is cleared and refilled completely; otherwise only the missing numbers
			// are added, so 6 required with 4 marked adds 2.
			int needed = requiredPerPage - countSelected(page);
			if (needed == 0) {
				for (int i = 0; i < cellCount; i++) {
					selected[page][i] = false;
				}
				needed = requiredPerPage;
			}
			for (int i = 0; i < needed; i++) {
				int rand;
				do {
					// Masking to 16 bits keeps the value non-negative before the modulo; when the
					// cell is already marked, a new one is drawn.
					rand = (random.nextInt() & 0xFFFF) % cellCount;
				} while (selected[page][rand]);
				selected[page][rand] = true;
			}
			midlet.display.setCurrent(this);
			return;
		}

		int cell = columnNo + (columns * rowNo);
		if (cell >= cellCount) {
			return;
		}
		// Unmarking is always allowed; marking is allowed only while the page holds fewer than
		// requiredPerPage numbers.
		if (selected[page][cell]) {
			selected[page][cell] = false;
		} else if (countSelected(page) < requiredPerPage) {
			selected[page][cell] = true;
		}
		refreshPage();
	}

	public void commandAction(Command command, Displayable d) {
		if (command == PageFactory.showCommand) {
			midlet.display.setCurrent(this);
		} else if (d == dialog) { // Page complete: next or submit
			if (command == UiHelper.backCommand) {
				midlet.display.setCurrent(this);
			} else { // Enter / OK
				String label = ((TextItem)dialog.getCurrentItem()).text;
				// The chosen dialog item is identified by its label text.
				if (label.equals(nextLabel)) {
					page++;
					midlet.display.setCurrent(this);
				} else if (label.equals(submitLabel)) {
					int field = 0;
					// Only fields with at least requiredPerPage marks are written, renumbered from
					// 0. If fields 0 and 2 are complete and field 1 is not, they become field-0
					// and field-1, and fields is 2. Each value lists 1-based numbers, such as
					// "3,17,42".
					for (int i = 0; i < fieldCount; i++) {
						if (countSelected(i) >= requiredPerPage) {
							StringBuffer val = new StringBuffer();
							for (int j = 0; j < cellCount; j++) {
								if (selected[i][j]) {
									if (val.length() > 0) {
										val.append(',');
									}
									val.append(j + 1);
								}
							}
							answerStore.setValue("field-" + field, val.toString());
							field++;
						}
					}
					answerStore.setValue("fields", field + "");
					answerStore.validateAndApply();
					listener.commandAction(PageFactory.okCommand, this);
				}
			}
		} else if (d == this) {
			if (command == UiHelper.backCommand) {
				// Back from the first page clears the group selection and leaves the handler.
				if (page > 0) {
					page--;
				} else {
					answerStore.clearGroupSelection();
					listener.commandAction(PageFactory.backCommand, this);
				}
			} else { // OK / Enter
				// A page that is short shows an alert with {0} replaced by the count still
				// missing.
				int needed = requiredPerPage - countSelected(page);
				if (needed > 0) {
					midlet.display.setCurrent(UiHelper.createAlert(pageTitle, null, UiHelper.replaceAll(addNumbersText, "{0}",
							Integer.toString(needed)), this, UiHelper.backCommand, null));
				} else if (page < minFields - 1 || (page < fieldCount - 1 && countSelected(page + 1) != 0)) {
					// Advances while still below minFields, or when the next page already has
					// marks.
					page++;
				} else {
					// The completion dialog always offers submit, and offers next only while more
					// fields remain.
					dialog = UiHelper.createAlert(pageTitle, null, UiHelper.replaceAll(completeText, "{0}", (page + 1) + ""),
						this, UiHelper.backCommand, UiHelper.continueCommand);
					if (page < fieldCount - 1) {
						TextItem nextItem = new TextItem(null, nextLabel, 3, 7);
						nextItem.enabled = true;
						dialog.addItem(nextItem);
					}
					TextItem submitItem = new TextItem(null, submitLabel, 3, 7);
					submitItem.enabled = true;
					dialog.addItem(submitItem);
					midlet.display.setCurrent(dialog);
				}
			}
		} else {
			midlet.display.setCurrent(this);
		}
		// Runs for every command, so the subtitle and title follow page changes.
		refreshPage();
	}
}
