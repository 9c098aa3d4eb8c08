/*
 * Reads one element named nName from the parser into three parallel arrays of length size, one
 * slot per item child. Each item stores a name and either its path attribute or inline content
 * taken from the parser's data. When withImage is set and the menu has entries, a png under
 * /navigation/<nName>/ is queued on the loader, with the element's time attribute. The parser must
 * start on the nName element and is left on its closing tag.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A navigation menu. Consists of a variable number of entries and a menu image.
 *
 */
public final class NavigationMenu {

    public int size;
    public Image image;
    public byte[][] contents;
    public String[] paths;
    public String[] names;

    public NavigationMenu(XmlParser xp, LoadingScreen loader, String nName, String imageName, boolean withImage) throws IOException, PositionedException {
        xp.require(2, null, nName);
        
        // Missing or non-numeric size makes Integer.parseInt throw NumberFormatException. Size 0
        // gives empty arrays and skips both the image and the item loop.
        size = Integer.parseInt(xp.getAttributeValue(null, "size"));

        paths = new String[size];
        names = new String[size];
        contents = new byte[size][];

        if (size > 0) {
            if (withImage) {
                loader.addResource("/navigation/" + nName + "/" + imageName + ".png", null, 3, xp.getAttributeValue(null, "time"));
            }

            for (int i = 0; i < size; i++) {
                xp.nextTag();
                xp.require(2, null, "item");

                /* path has priority over resolved content */
                String path = xp.getAttributeValue(null, "path");
                names[i] = xp.getAttributeValue(null, "name");
                names[i] = (names[i] == null) ? "???" : names[i].trim();

                // Exactly one of paths[i] and contents[i] is set per item. Without a path, the
                // event after the item tag must be of type 64, and its data is taken as bytes.
                if (path == null) {
                    xp.next();
                    xp.require(64, null, null);
                    contents[i] = (byte[]) xp.data;
                    xp.next();
                } else {
                    paths[i] = path;
                    xp.nextTag(); //skip end tag
                }

                xp.require(3, null, "item");
            }
        }

        // After the last item, the next tag must close the nName element.
        xp.nextTag();
        xp.require(3, null, nName);
    }
}
