/*
 * Static helpers shared by the UI classes: commands, string splitting, escaping and replacing,
 * line reading, "yyyy-mm-dd" dates, style-string parsing, building alert screens and skipping XML
 * elements. The static initializer builds the commands from their plain names, and initCommands
 * with a midlet rebuilds them from localized text. Because other classes compare commands by
 * identity against these fields, screens need building after the final initCommands call.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

import tv.quarevo.JocaMIDlet;

/**
 * This class contains static methods/constants used from other classes.
 */
public final class UiHelper {
	public static final Boolean TRUE = new Boolean(true);
	public static final Boolean FALSE = new Boolean(false);

	/**
	 * With a midlet the name becomes a localization key, e.g. "Back" looks up "back.cmd"; without
	 * one the plain name is the label.
	 */
	private static Command createCommand(JocaMIDlet midlet, String name, int type, int priority) {
		if (midlet != null)
			name = JocaMIDlet.localize(name.toLowerCase() + ".cmd");

		return new Command(name, type, priority);
	}

	public static Command newCommand, exitCommand, continueCommand, selectCommand, backCommand, cancelCommand;
	public static boolean flag;
	static {
		initCommands(null);
	}

	public static void initCommands(JocaMIDlet midlet) {
		backCommand = createCommand(midlet, "Back", Command.BACK, 1);
		cancelCommand = createCommand(midlet, "Cancel", Command.CANCEL, 0);
		continueCommand = createCommand(midlet, "Continue", Command.SCREEN, 0);
		createCommand(midlet, "Edit", Command.SCREEN, 0);
		exitCommand = createCommand(midlet, "Exit", Command.EXIT, 2);
		newCommand = createCommand(midlet, "New", Command.SCREEN, 2);
		createCommand(midlet, "Save", Command.SCREEN, 0);
		selectCommand = createCommand(midlet, "Select", Command.ITEM, 1);
	}

	/**
	 * n delimiters give n + 1 parts, empty ones kept, e.g. "a,,b" gives a, empty, b. A first pass
	 * stores delimiter positions as chars so the array can be sized before a second pass cuts the
	 * pieces.
	 */
	public static String[] split(String string, char delimiter) {
		int start = 0;
		// delimiter positions, stored as chars
		StringBuffer sb = new StringBuffer();
		int pos;
		while ((pos = string.indexOf(delimiter, start)) != -1) {
			sb.append((char) pos);
			start = pos + 1;
		}
		String[] result = new String[sb.length() + 1];
		int anchor = 0;
		for (int i = 0; i < sb.length(); i++) {
			int strIndex = sb.charAt(i);
			result[i] = string.substring(anchor, strIndex);
			anchor = sb.charAt(i) + 1;
		}
		result[sb.length()] = string.substring(anchor);
		return result;
	}

	/**
	 * Reads a line of text from the given reader, ending at LF or at the end of
	 * the stream; CR characters are skipped. Returns null at the end of the
	 * stream when nothing was read.
	 */
	public static String readLine(Reader reader) throws IOException {
		int ch;
		StringBuffer line = new StringBuffer();
	// The label lets the '\n' case leave the loop from inside the switch; a plain break, as for
	// '\r', only leaves the switch.
	x:  while (true) {
		ch = reader.read();

		switch (ch) {
		case -1:
			if (line.length() == 0) {
				return null;
			}
			// Fall through
		case '\n':
			break x;
		case '\r':
			break;
		default:
			line.append((char) ch);
		}
	}
		return line.toString();
	}

	static private String padNumber(int n, int width) {
		// Pads on the left with zeros, e.g. 7 with width 2 gives "07"; longer numbers stay as they
		// are.
		StringBuffer sb = new StringBuffer("" + n);
		while (sb.length() < width) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	// parses a date as "yyyy-mm-dd"; other input yields the current date
	static public Calendar parseDate(String st) {
		Calendar c = Calendar.getInstance();
		try {
			// Only the length is checked: characters 0-3 give the year, 5-6 the month (minus one,
			// as Calendar months start at zero) and 8-9 the day. A parse failure keeps the fields
			// set so far, and the time of day stays the current one.
			if (st != null && st.length() == 10) {
				c.set(Calendar.YEAR, Integer.parseInt(st.substring(0,4)));
				c.set(Calendar.MONTH, Integer.parseInt(st.substring(5,7)) - 1 + Calendar.JANUARY);
				c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(st.substring(8,10)));
			}
		}
		catch (Exception e) {
		}
		return c;
	}

	public static MenuCanvas createAlert(String title, Image image, String text, CommandListener listener,
	                                     Command cmd1, Command cmd2) {

		MenuCanvas form = new MenuCanvas(title, cmd1, cmd2);
		// A MenuCanvas listener lends its styles so the alert looks like the screen it came from.
		if (listener instanceof MenuCanvas) {
			System.arraycopy(((MenuCanvas) listener).styles, 0, form.styles, 0, form.styles.length);
		}

		if (text != null) {
			form.addItem(new TextItem(null, text, 0, 1));
		}
		form.setCommandListener(listener);

		return form;
	}

	/** Resolves backslash escapes; note that \n gives CR and \r gives LF. */
	public static String unescape(String st) {
		// Without a backslash the same string object is returned.
		if (st.indexOf('\\') == -1) {
			return st;
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < st.length(); i++) {
			char c = st.charAt(i);
			if (c == '\\') {
				char c2 = st.charAt(++i);
				switch (c2) {
				case 'n':
					sb.append('\r');
					break;
				case 'r':
					sb.append('\n');
					break;
				case 'u':
					sb.append((char) Integer.parseInt(st.substring(i + 1, i + 5), 16));
					i += 4;
					break;
				case 't':
					sb.append('\t');
					break;
				case '\\':
					sb.append('\\');
					break;
				default:
					sb.append('\\').append(c2);
					break;
				}
			}
			else {
				sb.append(st.charAt(i));
			}
		}

		return sb.toString();
	}

	/** Replaces every occurrence of before in value with after. */
	public static String replaceAll(String value, String before, String after) {
		int index;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		// Matches are replaced left to right without overlap, e.g. "aaa" with "aa" to "b" gives
		// "ba".
		while ((index = value.indexOf(before, start)) != -1) {
			sb.append(value.substring(start, index));
			sb.append(after);
			start = index + before.length();
		}
		sb.append(value.substring(start));

		return sb.toString();
	}

	public static String formatDate(Calendar c) {
		StringBuffer sb = new StringBuffer();
		sb.append(padNumber(c.get(Calendar.YEAR), 4)).append('-');
		// Calendar months start at zero, hence the +1.
		sb.append(padNumber(c.get(Calendar.MONTH) + 1, 2)).append('-');
		sb.append(padNumber(c.get(Calendar.DAY_OF_MONTH), 2));

		return sb.toString();
	}

	/**
	 * Starts from the default style's values and overrides one field per "key:value" segment split
	 * on ';', e.g. "lc:ff0000;tf:1"; colour keys are hex, font keys decimal and unknown keys are
	 * ignored.
	 */
	public static TextStyle parseStyle(String styleString, TextStyle defaultStyle) {
		if (styleString == null) {
			return defaultStyle;
		}
		int nc = defaultStyle.normalColor;
		int nf = defaultStyle.normalFont;
		int ftag = defaultStyle.tag;
		int[] cbg = defaultStyle.normalFill;
		int[] cfr = defaultStyle.normalBorder;
		int c = defaultStyle.selectedColor;
		int f = defaultStyle.selectedFont;
		int[] bg = defaultStyle.selectedFill;
		int[] fr = defaultStyle.selectedBorder;

		int pos = 0;
		while (pos < styleString.length()) {
			int index = styleString.indexOf(';', pos);
			if (index == -1) {
				index = styleString.length();
			}
			String st = styleString.substring(pos, index);
			int ind2 = st.indexOf(':');
			// Each segment needs a ':' to split key from value.
			String key = st.substring(0, ind2).trim();
			String value = st.substring(ind2 + 1).trim();
			if (key.equals("lc")) {
				c = Integer.parseInt(value, 16);
			}
			else if (key.equals("lf")) {
				f = Integer.parseInt(value);
			}
			else if (key.equals("tc")) {
				nc = Integer.parseInt(value, 16);
			}
			else if (key.equals("tf")) {
				nf = Integer.parseInt(value);
			}
			else if (key.equals("xc")) {
				ftag = Integer.parseInt(value, 16);
			}
			else if (key.equals("bg") || key.equals("fr") || key.equals("cbg")
					|| key.equals("cfr")) {
				String[] parts = split(value, ',');
				int[] target = new int[parts.length];
				for (int i = 0; i < parts.length; i++) {
					// Six or more digits are read as hex, fewer as decimal, e.g. "ffffff,2" gives
					// 16777215 and 2.
					target[i] = Integer.parseInt(parts[i],
							parts[i].length() >= 6 ? 16 : 10);
				}
				// bg replaces selectedFill, fr replaces selectedBorder, cbg replaces normalFill
				// and cfr replaces normalBorder.
				if (key.equals("bg")) {
					bg = target;
				}
				else if (key.equals("fr")) {
					fr = target;
				}
				else if (key.equals("cbg")) {
					cbg = target;
				}
				else if (key.equals("cfr")) {
					cfr = target;
				}
			}
			pos = index + 1;
		}

		return new TextStyle(c, f, fr, bg, nc, nf, cfr, cbg, ftag);
	}

	/**
	 * Skips an element of XML together with all elements nested in it.
	 */
	public static void skipElement(XmlParser parser) throws IOException, PositionedException {
		// The parser must sit on a start tag; depth rises at each start tag (2) and falls at each
		// end tag (3), so the loop stops after the element's matching end tag.
		parser.require(2, null, null);
		int n = 1;
		do {
			switch (parser.next()) {
			case 2:
				n++;
				break;
			case 3:
				n--;
				break;
			}
		} while (n > 0);
	}
}
