/*
 * Checks how XmlParser reads WBXML that kXML's serializer writes. NavigationMenu must keep each
 * item's name, path and opaque page bytes. UiHelper.skipElement must leave the parser exactly at
 * the end of the element it skips.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlSerializer;

/** XmlParser reading WBXML as NavigationMenu and UiHelper.skipElement walk it. */
public class ParsingTest {
    /**
     * Returns the parser already standing on the root start tag, which is where NavigationMenu and
     * skipElement expect it.
     */
    private static XmlParser parse(byte[] wbxml) throws Exception {
        XmlParser parser = new XmlParser();
        parser.setInput(new ByteArrayInputStream(wbxml), null);
        parser.nextTag();
        return parser;
    }

    @Test
    public void navigationMenuKeepsPathsNamesAndOpaquePages() throws Exception {
        // The bytes go into the second item as WAP opaque data and must come back unchanged.
        byte[] page = {3, 1, 106, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = new WbxmlSerializer();
        s.setOutput(out, null);
        s.startDocument(null, null);
        s.startTag(null, "pros").attribute(null, "size", "2");
        s.startTag(null, "item").attribute(null, "name", "A").attribute(null, "path", "/a").endTag(null, "item");
        // The spaces around " B " are there to show that names come back trimmed.
        s.startTag(null, "item").attribute(null, "name", " B ");
        s.writeWapExtension(Wbxml.OPAQUE, page);
        s.endTag(null, "item");
        s.endTag(null, "pros");
        s.endDocument();

        XmlParser parser = parse(out.toByteArray());
        NavigationMenu menu = new NavigationMenu(parser, null, "pros", "1", false);
        assertEquals(2, menu.size);
        assertEquals("/a", menu.paths[0]);
        assertNull(menu.contents[0]);
        assertEquals("B", menu.names[1]);
        assertNull(menu.paths[1]);
        assertArrayEquals(page, menu.contents[1]);
        // 3 is XmlPullParser's END_TAG, so the menu constructor leaves the parser on the closing
        // pros tag.
        assertEquals(3, parser.getEventType());
    }

    @Test(timeout = 20000)
    public void skipElementSkipsNestedContent() throws Exception {
        Emulator.start(false); // UiHelper's commands need the device
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlSerializer s = new WbxmlSerializer();
        s.setOutput(out, null);
        s.startDocument(null, null);
        s.startTag(null, "jcl").startTag(null, "x").startTag(null, "y").text("t").endTag(null, "y");
        s.startTag(null, "z").endTag(null, "z").endTag(null, "x");
        s.startTag(null, "after").endTag(null, "after").endTag(null, "jcl");
        s.endDocument();

        XmlParser parser = parse(out.toByteArray());
        // Moves from jcl onto x, the element to be skipped.
        parser.nextTag();
        UiHelper.skipElement(parser);
        // skipElement stops on x's own end tag, after passing over y's text and the empty z.
        parser.require(3, null, "x");
        parser.nextTag();
        // 2 is START_TAG, which shows the next sibling is reached with nothing left over from x.
        parser.require(2, null, "after");
    }
}
