package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows the value of a formula of integers, + - * /, parentheses and names, where a name stands
 * for the value of the page's option of that id. The formula is evaluated again whenever the
 * value is painted or read, so it follows the inputs it names.
 */
public final class CalcItem extends BaseItem {
	private final String formula;
	private final OptionList options;
	private int pos;

	public CalcItem(String label, String formula, OptionList options) {
		super(label, 0, 1);
		this.formula = formula;
		this.options = options;
		enabled = false;
	}

	public final void layout() {
		super.layout();
		contentHeight = getStyle(state).getFont(1).getHeight() + MenuCanvas.unit * 2;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		g.drawString(toString(), contentX + MenuCanvas.unit, contentY + MenuCanvas.unit,
				Graphics.TOP | Graphics.LEFT);
	}

	/** The value of the formula; empty when it cannot be computed (e.g. a division by zero). */
	public final String toString() {
		try {
			pos = 0;
			return Integer.toString(sum());
		} catch (RuntimeException e) {
			return "";
		}
	}

	private int sum() {
		int v = product();
		for (char c; (c = next()) == '+' || c == '-';) {
			pos++;
			v = c == '+' ? v + product() : v - product();
		}
		return v;
	}

	private int product() {
		int v = factor();
		for (char c; (c = next()) == '*' || c == '/';) {
			pos++;
			v = c == '*' ? v * factor() : v / factor();
		}
		return v;
	}

	/** A number, a name or a parenthesised sum. */
	private int factor() {
		char c = next();
		if (c == '(') {
			pos++;
			int v = sum();
			pos++; // ')'
			return v;
		}
		int start = pos;
		while (pos < formula.length() && (Character.isDigit(c = formula.charAt(pos))
				|| Character.isLowerCase(c) || Character.isUpperCase(c) || c == '_' || c == '.')) {
			pos++;
		}
		String token = formula.substring(start, pos);
		if (!Character.isDigit(token.charAt(0))) {
			// An option whose value is not a number counts as 0.
			try {
				return Integer.parseInt(options.findOption(token).getValueText().trim());
			} catch (RuntimeException e) {
				return 0;
			}
		}
		return Integer.parseInt(token);
	}

	/** The next character that is not a space, or 0 at the end. */
	private char next() {
		while (pos < formula.length() && formula.charAt(pos) == ' ') {
			pos++;
		}
		return pos < formula.length() ? formula.charAt(pos) : 0;
	}
}
