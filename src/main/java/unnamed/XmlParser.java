package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a WBXML document (kXML2). Events: 1 end of document, 2 start tag, 3 end tag, 4 text and
 * 64 opaque data, whose bytes are in data.
 */
public final class XmlParser {
	/** The current tag's name. */
	public String name;
	/** The current event. */
	public int type;
	/** The opaque bytes on event 64. */
	public Object data;

	private WbxmlParser parser;

	public final void setInput(InputStream in, String encoding) throws IOException, PositionedException {
		parser = new WbxmlParser();
		try {
			parser.setInput(in, encoding);
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
		type = 0;
	}

	/** The next event of 1, 2, 3, 4 or 64; text that is only white space is passed over. */
	public final int next() throws IOException, PositionedException {
		try {
			while (true) {
				type = parser.nextToken();
				if (type == 4 && parser.isWhitespace()) {
					continue;
				}
				if (type == 1 || type == 2 || type == 3 || type == 4 || type == WbxmlParser.WAP_EXTENSION) {
					name = parser.getName();
					data = type == WbxmlParser.WAP_EXTENSION ? parser.getWapExtensionData() : null;
					return type;
				}
			}
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
	}

	/** The next start or end tag. */
	public final int nextTag() throws IOException, PositionedException {
		next();
		if (type != 2 && type != 3) {
			throw new PositionedException("tag expected", this, null);
		}
		return type;
	}

	/** The text of the current element; leaves the parser on its end tag. */
	public final String nextText() throws IOException, PositionedException {
		require(2, null, null);
		StringBuffer sb = new StringBuffer();
		try {
			while ((type = parser.nextToken()) != 3) {
				if (type == 4) {
					sb.append(parser.getText());
				} else if (type == 1 || type == 2) {
					throw new PositionedException("text expected", this, null);
				}
			}
		} catch (XmlPullParserException e) {
			throw new PositionedException(null, this, e);
		}
		name = parser.getName();
		return sb.toString();
	}

	public final void require(int type, String ns, String name) throws PositionedException {
		if (this.type != type || (name != null && !name.equals(this.name))) {
			throw new PositionedException("expected " + type + " " + name + " but found " + this.type + " " + this.name, this, null);
		}
	}

	public final String getAttributeValue(String ns, String name) {
		return parser.getAttributeValue(ns, name);
	}

	public final int getEventType() {
		return type;
	}

	public final String position() {
		return parser == null ? "" : parser.getPositionDescription();
	}
}
