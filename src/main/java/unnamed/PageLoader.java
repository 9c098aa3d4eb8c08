/*
 * Builds and runs a page from a jcl XML document. Each top-level element becomes one entry of
 * items, and navigation.currentGroup selects the entry shown. With a url, a thread fetches and
 * parses the document. Without one, the cached bytes are parsed in the constructor and the thread
 * only shows the page. Images missing from the midlet's cache are queued while parsing, shown as
 * the logo meanwhile, and loaded in one batch at the end of parse(). commandAction turns user
 * commands into next-entry steps, in-page jumps, back steps over history, or navigation elsewhere.
 * run() also counts down when the page sets a timeout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import tv.quarevo.JocaMIDlet;

/**
 * Parses / loads a jcl page.
 *
 */
public final class PageLoader implements Runnable, CommandListener {
    public JocaMIDlet midlet;

    /**
     * Maps an element's id attribute to the Integer index of its entry in items. navigate uses it
     * to resolve "#id" targets.
     */
    public Hashtable idToIndex = new Hashtable();
    /**
     * Entries are indexed like navigation.currentGroup. An element whose handler throws still adds
     * an error alert here, so indexes stay aligned with the elements that produced something.
     */
    public Vector items = new Vector();
    /**
     * Holds one Option per form child across all forms of the page. Its currentGroup is the index
     * of the entry being parsed or shown.
     */
    public OptionList navigation;
    /**
     * When set, the next command that is not a soft-key type goes to the back handling of the
     * current entry instead of popping history.
     */
    public boolean timedOut;

    public String url;
    /**
     * Prefix for relative targets in resolve. The constructor takes the url up to its last slash:
     * "/pages/home" gives "/pages", and "/home" gives "".
     */
    public String baseUrl;

    /**
     * Filled at the end of parse: maps each queued image URL, including its "?w=" suffix, to the
     * loaded image.
     */
    public Hashtable images;

    /**
     * Static, so a kampagne value stays in effect for later pages until one sets another.
     */
    public static String campaign;

    /* stack for "back" navigation */
    public StringBuffer history = new StringBuffer();
    /**
     * Caller told about leaving the page past its first or last entry. When null, the midlet
     * handles it instead.
     */
    public CommandListener exitListener;

    /**
     * Target opened when the page timeout expires. Null means go back instead.
     */
    private String followUp;

    public PageLoader(JocaMIDlet midlet, PageFactory caller, String url, byte[] cached) {
        history.append('\0'); //navigation stack scheme: 0-entry marks end. dont pop back there
        exitListener = caller;
        this.midlet = midlet;
        this.navigation = new OptionList(midlet);

        this.url = url;

        // With no url, parsing happens here on the calling thread before the thread starts. A
        // PositionedException then fails the constructor as a RuntimeException.
        if (url == null) {
            baseUrl = "/";

            try {
                parse(cached);
            } catch (PositionedException pex) {
                pex.printStackTrace();
                throw new RuntimeException(pex.toString());
            }
        } else {
            int slashPos = url.lastIndexOf('/');
            baseUrl = (slashPos == -1) ? url : url.substring(0, slashPos);
        }

        // Started last so run() sees all fields. With a url, the fetch and parse happen on that
        // thread.
        new Thread(this).start();
    }

    private void parse(byte[] body) throws PositionedException {
        try {
            // Maps an image URL to a Vector of objects that receive the image once the batch load
            // finishes.
            Hashtable imageQueue = new Hashtable();

            XmlParser parser = new XmlParser();
            parser.setInput(new ByteArrayInputStream(body), null);

            parser.nextTag();
            parser.require(2, null, "jcl");

            String basePath;
            if ((basePath = parser.getAttributeValue(null, "base")) != null) {
                // Strips one trailing slash so resolve adds exactly one: base "/a/" becomes "/a".
                baseUrl = basePath.endsWith("/") ? basePath.substring(0, basePath.length() - 1) : basePath;
            }

            // history="clear" empties the midlet's history, then records this page and loader as
            // its only entry. Cached pages are recorded as "/client/selectedOffer".
            if ("clear".equals(parser.getAttributeValue(null, "history"))) {
                midlet.trimHistory(0);

                midlet.pathHistory.addElement((url == null) ? "/client/selectedOffer" : url);
                midlet.listenerHistory.addElement(this);
            }

            String timeout;
            if ((timeout = parser.getAttributeValue(null, "timeout")) != null) {
                // The timeout is in seconds and becomes an absolute deadline: "30" gives now +
                // 30000 ms.
                midlet.pendingNavTime = System.currentTimeMillis() + 1000L * Long.parseLong(timeout);
                followUp = parser.getAttributeValue(null, "followup");
            }

            String kampagne;
            if ((kampagne = parser.getAttributeValue(null, "kampagne")) != null) {
                campaign = kampagne;
            }

            // Handles each top-level child while the next tag is of type 2. Each branch must leave
            // the parser on that child's closing tag, which is checked below.
            while (parser.nextTag() == 2) {
                String name = parser.name;
                // The entry built from this element gets index items.size().
                String id = parser.getAttributeValue(null, "id");
                // The item built from this element will get the index items.size(), and
                // navigation.currentGroup points there while the element is parsed.
                navigation.currentGroup = items.size();

                Object item = null;

                /* standard shortcuts for the user */
                String headerTitle = parser.getAttributeValue(null, "title");
                String bg = parser.getAttributeValue(null, "bg");
                String icon = parser.getAttributeValue(null, "icon");
                String iconSize = parser.getAttributeValue(null, "w");

                // form elements get their own parser. prop stores n→v in the settings and adds no
                // entry. v is logged and skipped.
                if (name.equals("form")) {
                    item = parseForm(parser, imageQueue);
                } else if (name.equals("prop")) {
                    JocaMIDlet.settings.put(parser.getAttributeValue(null, "n"), parser.getAttributeValue(null, "v"));
                    UiHelper.skipElement(parser);
                } else if (name.equals("v")) {
                    System.out.println("Unknown form level element: " + name);
                    UiHelper.skipElement(parser);
                } else {
                    // On exception, an alert is added in place of the entry, using
                    // instantiationErrorText when given. item stays null, so id, title, bg and
                    // icon are not applied. A null return adds nothing, and the next element
                    // reuses the index.
                    try {
                        item = midlet.createHandler(name, this, parser, navigation);
                    } catch (Exception ex) {
                        String text;
                        if ((text = parser.getAttributeValue(null, "instantiationErrorText")) == null) {
                            text = ex.toString();
                        }
                        items.addElement(UiHelper.createAlert("Error", null, text, this, UiHelper.cancelCommand, null));
                    }

                    // createHandler may already have consumed the element. Skipping happens only
                    // if it stopped short of type 3.
                    if (parser.type != 3) {
                        UiHelper.skipElement(parser);
                    }
                }

                if (item != null) {
                    items.addElement(item);

                    // set headerText and bg if necessary - only for
                    // real MenuCanvas instances
                    if (item instanceof MenuCanvas) {
                        MenuCanvas menu = (MenuCanvas) item;

                        if (headerTitle != null) {
                            menu.setTitle(headerTitle);
                        }

                        if (bg != null) {
                            // The viewport, not the menu, is queued as the receiver of the
                            // background if it is not cached.
                            menu.overlayImage = loadImage(resolve(bg), "100", menu.viewport, imageQueue);
                        }

                        if (icon != null) {
                            // Icon width: the w attribute, else "100" without a title or "8" with
                            // one. layout() runs again so the new title image is taken into
                            // account.
                            menu.titleImage = loadImage(resolve(icon), (iconSize != null) ? iconSize : ((headerTitle == null) ? "100" : "8"), menu, imageQueue);
                            menu.layout();
                        }
                    }

                    if (id != null) {
                        // Registered after the add, so the id maps to the index of this element's
                        // entry.
                        idToIndex.put(id, new Integer(items.size() - 1));
                    }
                }

                parser.require(3, null, name);
            }

            // One LoadingScreen fetches every queued URL. Both loops enumerate the unchanged
            // imageQueue in the same order, so the counter-th resource waited for is taken to be
            // the counter-th key's image.
            LoadingScreen loader = new LoadingScreen(midlet, null);
            for (Enumeration e = imageQueue.keys(); e.hasMoreElements();) {
                loader.addResource((String) e.nextElement(), null, 1, null);
            }

            int counter = 0;
            images = new Hashtable();

            for (Enumeration e = imageQueue.keys(); e.hasMoreElements();) {
                String id = (String) e.nextElement();
                Image image = (Image) loader.waitForResource(counter++);
                images.put(id, image);

                Vector connectedItems = (Vector) imageQueue.get(id);
                for (int i = 0; i < connectedItems.size(); i++) {
                    Object connectedItem = connectedItems.elementAt(i);

                    // Receivers by type: an Option sets its TextItem's image; a MenuCanvas sets
                    // its title image and lays out again; a ScrollPanel sets its list overlay.
                    if (connectedItem instanceof Option) {
                        ((TextItem) ((Option) connectedItem).value).image = image;
                    } else if (connectedItem instanceof MenuCanvas) {
                        ((MenuCanvas) connectedItem).titleImage = image;
                        ((MenuCanvas) connectedItem).layout();
                    } else if (connectedItem instanceof ScrollPanel) {
                        ((ScrollPanel) connectedItem).list.overlayImage = image;
                    }
                }
            }
        } catch (IOException ioex) {
            ioex.printStackTrace();
            // IOExceptions become RuntimeExceptions. A PositionedException passes to the caller
            // unchanged.
            throw new RuntimeException(ioex.toString());
        }

        // The first entry is shown after parsing.
        navigation.currentGroup = 0;
    }

    /**
     * Tries to load the image identified by it's path. if it isnt in cache, the
     * builtin logo is returned as a placeholder and the "sender" object is added
     * to the queue of items that need the image to be set.
     *
     */
    private Image loadImage(String imageUrl, final String w, Object sender, Hashtable imageQueue) {
        // The returned image is never null. It is either the cached image or JocaMIDlet.logoImage as a
        // placeholder until the batch load in parse().
        Image image;

        // joca logo is builtin
        if (imageUrl.startsWith("/client/joca.png")) {
            // The built-in logo gets no width suffix and is never queued.
            image = JocaMIDlet.logoImage;
        } else {
            /* apply the width desired */
            imageUrl += "?w=" + ((w == null || w.length() == 0) ? "50" : w);

            // The cache key includes the width: "/img/a.png" with no w looks up "/img/a.png?w=50".
            // The same image at two widths is looked up and queued separately.
            image = midlet.findImage(imageUrl);

            if (image == null) {
                image = JocaMIDlet.logoImage;

                // One Vector per URL lets a single load serve every object that asked for that
                // image.
                Vector v = (Vector) imageQueue.get(imageUrl);
                if (v == null) {
                    v = new Vector();
                    imageQueue.put(imageUrl, v);
                }

                /* will be set later - just store the reference so
                that we can set the image afterwards
                 */
                v.addElement(sender);
            }
        }

        return image;
    }

    private MenuCanvas parseForm(XmlParser parser, Hashtable imageQueue) throws IOException, NumberFormatException, PositionedException {
        // Each form element becomes one MenuCanvas. Its children become options and, mostly, items
        // of that menu.
        MenuCanvas menu = new MenuCanvas(null, null, null);

        if ("top".equals(parser.getAttributeValue(null, "valign"))) {
            menu.viewport.centerContent = false;
        }

        // Attributes s0, s1, … are each parsed over the menu's default style in the same slot.
        for (int i = 0; i < menu.styles.length; i++) {
            menu.styles[i] = UiHelper.parseStyle(parser.getAttributeValue(null, "s" + i), menu.styles[i]);
        }

        menu.setCommandListener(this);

        // Every child, even an unrecognized tag, adds an Option to navigation. Its value stays
        // null when no branch sets one.
        while (parser.nextTag() != 3) {
            String name = parser.name;
            String label = parser.getAttributeValue(null, "label");
            String id = parser.getAttributeValue(null, "id");
            String flags = parser.getAttributeValue(null, "flags");
            String layout = parser.getAttributeValue(null, "layout");
            String style = parser.getAttributeValue(null, "style");
            String focus = parser.getAttributeValue(null, "focus");

            Option option = new Option(id, null, null);

            // Flag bits tested here: 8 prefills the value from settings under the option's id, and
            // 4 keeps the value out of the visible menu.
            if (flags != null && (flags = flags.trim()).length() > 0) {
                option.flags = Integer.parseInt(flags.trim());
            }

            navigation.addOption(option);

            if (name.equals("a") || name.equals("p") || name.equals("button") ||
                    name.equals("li") || name.equals("img")) {
                option.href = parser.getAttributeValue(null, "href");

                String alignString = parser.getAttributeValue(null, "align");
                String imageUrl = parser.getAttributeValue(null, name.equals("img") ? "src" : "img");
                String width = (imageUrl == null) ? null : parser.getAttributeValue(null, "w");

                // Defaults: layout 0, style base 1. button gives 3/7, li gives 5 with label "*". a
                // without a label gives 5 with ">"; a with a label gives 4.
                int layoutType = 0;
                int styleBase = 1;

                if (name.equals("button")) {
                    layoutType = 3;
                    styleBase = 7;
                } else if (name.equals("li")) {
                    layoutType = 5;

                    if (label == null) {
                        label = "*";
                    }
                } else if (name.equals("a")) {
                    if (label == null) {
                        layoutType = 5;
                        label = ">";
                    } else {
                        layoutType = 4;
                    }
                }

                // Label "1." has length 2 and starts with '1', so it becomes layout 5. "Go" starts
                // with 'G' and keeps its layout.
                if ((name.equals("p") || name.equals("a")) && label != null && label.length() > 0) {
                    /* if a paragraph or link consists only of
                    a few chars, make a bullet point out of it */
                    if (label.length() < 4 && ("*<0123456789".indexOf(label.charAt(0)) != -1)) {
                        layoutType = 5;
                    }
                }

                // The element's text becomes the item body. The parser must end on the closing tag
                // checked at the bottom of the loop.
                TextItem item = new TextItem(label, parser.nextText(), layoutType, styleBase);

                if (name.equals("img")) {
                    // Set before the align attribute is read, so an explicit align overrides this
                    // centring.
                    item.align = 1;
                }

                option.value = item;

                // Only items with a target, and links and buttons, are enabled.
                if (option.href != null || name.equals("a") || name.equals("button")) {
                    item.enabled = true;
                }

                if (alignString != null && !"".equals(alignString)) {
                    item.align = Integer.parseInt(alignString);
                }

                if (imageUrl != null) {
                    String ref;

                    int urect = 0;
                    int orect = 0;
                    int nrect = 0;
                    int fps = 1;

                    /* check for animation - #urect[,orect[,nrect]]/fps */

                    int hashPos = imageUrl.indexOf('#');

                    // Example: "anim.png#0,1,2/4" gives urect 0, orect 1, nrect 2, fps 4 and URL
                    // "anim.png". "x.png#3/2" sets all three rects to 3 with fps 2.
                    if (hashPos != -1) {
                        int slashPos = imageUrl.indexOf('/', hashPos + 1);
                        String[] rects = UiHelper.split(imageUrl.substring(hashPos + 1, slashPos), ',');
                        fps = Integer.parseInt(imageUrl.substring(slashPos + 1));

                        urect = Integer.parseInt(rects[0]);
                        orect = (rects.length > 1) ? Integer.parseInt(rects[1]) : urect;
                        nrect = (rects.length > 2) ? Integer.parseInt(rects[2]) : orect;
                        imageUrl = imageUrl.substring(0, hashPos);
                    }
                    
                    Image image;
                    
                    /* branch: dynamic joca graphics */
                    if ((ref = resolve(imageUrl)).startsWith("/client/selectedOffer.png")) {
                        // This image is the home screen's selected row, cut out of its group
                        // image. It is never queued and overrides any rects or fps given after the
                        // '#': it is shown still.
                        NavigationMenu group;
                        int row;
                        // Focus area 2 takes the advs group and its index; any other area takes
                        // the pros group.
                        if(midlet.homeScreen.focusArea == 2) {
                            group = midlet.homeScreen.currentAdvs;
                            row = midlet.homeScreen.advIndex;
                        } else {
                            group = midlet.homeScreen.currentPros;
                            row = midlet.homeScreen.prosIndex;
                        }
                        // The group image stacks its entries as equal rows: height 120 with size 4
                        // gives rows of 30, and row 2 is cut from y = 60.
                        int rowHeight = group.image.getHeight() / group.size;
                        image = Image.createImage(group.image, 0, row * rowHeight, group.image.getWidth(), rowHeight, 0);
                        fps = 0;
                        urect = orect = nrect = 0;
                    } else {
                        // The option is the receiver, so a queued image later replaces the
                        // placeholder in its TextItem.
                        image = loadImage(ref, width, option, imageQueue);
                    }

                    item.setImage(image, urect, orect, nrect, fps);
                }
            } else if (name.equals("calc")) {
                option.value = new CalcItem(label, parser.nextText(), navigation);
            } else if (name.equals("gauge")) {
                // Both attributes are required and numeric. parseInt throws on a missing or
                // non-numeric value.
                int value = Integer.parseInt(parser.getAttributeValue(null, "value"));
                int max = Integer.parseInt(parser.getAttributeValue(null, "max"));

                option.value = new Gauge(label, value, max);
                UiHelper.skipElement(parser);
            } else if (name.equals("lsk") || name.equals("rsk")) {
                if (label == null) {
                    // Default labels are localized: "continue.cmd" for rsk, "back.cmd" for lsk.
                    label = JocaMIDlet.localize("rsk".equals(name) ? "continue.cmd" : "back.cmd");
                }

                // rsk becomes an OK command and lsk a BACK command. The Command is stored as
                // option.value so navigation.findByValue(c) can later return its href.
                Command cmd = new Command(label, "rsk".equals(name) ? Command.OK : Command.BACK, 0);

                option.value = cmd;
                option.href = parser.getAttributeValue(null, "href");

                menu.addCommand(cmd);
                UiHelper.skipElement(parser);
            } else if (name.equals("select")) {
                Vector texts = new Vector();
                Vector values = new Vector();

                String type = parser.getAttributeValue(null, "type");
                StringBuffer enabled = new StringBuffer();

                // With flag 8, the stored setting is wrapped in commas so whole comma-separated
                // entries match: setting "a,c" becomes ",a,c,", which contains ",c," but not
                // ",a,c" alone.
                String selected = ((option.flags & 8) != 0) ?
                    "," + JocaMIDlet.settings.get(option.name) + "," : null;

                // Each option child records its text, its value (the text when value is absent)
                // and a 't' or 'f' selection mark at the same position.
                while (parser.nextTag() != 3) {
                    parser.require(2, null, "option");

                    String value = parser.getAttributeValue(null, "value");
                    boolean sel = "true".equals(parser.getAttributeValue(null, "selected"));

                    String text = parser.nextText();
                    texts.addElement(text);

                    if (value == null) {
                        value = text;
                    }

                    if (selected != null && (selected.indexOf("," + value + ",") != -1)) {
                        sel = true;
                    }

                    enabled.append(sel ? 't' : 'f');

                    values.addElement(value);
                }

                String[] textsArray = new String[texts.size()];
                String[] optionIds = new String[values.size()];

                for (int i = 0; i < textsArray.length; i++) {
                    textsArray[i] = (String) texts.elementAt(i);
                    optionIds[i] = (String) values.elementAt(i);
                }

                // Without a type, the choice type follows the option count: 1 gives "2", 2 gives
                // "1", and any other count gives "4".
                if (type == null || type.equals("")) {
                    switch (values.size()) {
                        case 1:
                            type = "2";
                            break;

                        case 2:
                            type = "1";
                            break;

                        default:
                            type = "4";
                            break;
                    }

                }

                ChoiceItem ci = new ChoiceItem(label, Integer.parseInt(type), textsArray);

                // Marks are applied by position, so choice i matches the i-th option child.
                for (int i = enabled.length() - 1; i >= 0; i--) {
                    if (enabled.charAt(i) == 't') {
                        ci.setChecked(i, true);
                    }
                }

                option.value = ci;
                // Option values run parallel to the choice texts, index for index.
                option.options = optionIds;
            } else if (name.equals("input")) {
                String type = parser.getAttributeValue(null, "type");
                String len = parser.getAttributeValue(null, "len");

                String value;

                // An empty or missing value is taken from settings only when flag 8 is set. len
                // defaults to 30 and type to 0.
                if ((((value = parser.getAttributeValue(null, "value")) == null) || "".equals(value)) && ((option.flags & 8) != 0)) {

                    value = JocaMIDlet.settings.get(option.name);
                }

                option.value = new InputItem(label, value, (len == null || "".equals(len)) ? 30 : Integer.parseInt(len), (type == null) ? 0 : Integer.parseInt(type));

                String mode;
                if ((mode = parser.getAttributeValue(null, "mode")) != null && !"".equals(mode)) {
                    ((InputItem) option.value).inputMode = Integer.parseInt(mode);
                }

                // The askSaveId attribute is kept in option.condition.
                option.condition = parser.getAttributeValue(null, "askSaveId");

                UiHelper.skipElement(parser);
            } else {
                System.out.println("unrecognized tag: " + name);
                UiHelper.skipElement(parser);
            }

            // Flag 4 keeps the item out of the menu while its option remains in navigation. A
            // layout attribute replaces the item's type before it is added. The style and focus
            // attributes are then parsed over the item's current styles 0 and 1.
            if (option.value instanceof BaseItem && (option.flags & 4) == 0) {
                BaseItem bi = (BaseItem) option.value;
                if (layout != null && layout.length() > 0) {
                    bi.setType(Integer.parseInt(layout));
                }

                menu.addItem(bi);

                bi.normalStyle = UiHelper.parseStyle(style, bi.getStyle(0));
                bi.focusStyle = UiHelper.parseStyle(focus, bi.getStyle(1));
            }

            // Each child must end on its own closing tag before the next child is read.
            parser.require(3, null, name);
        }

        return menu;
    }

    public final void run() {
        // Any failure in fetching or parsing prints the error and goes back. The page is not
        // shown.
        if (url != null) {
            LoadingScreen loader = new LoadingScreen(midlet, null);
            loader.addResource(url, null, 0, null);

            try {
                parse((byte[]) loader.waitForResource(0));
            } catch (Exception ex) {
                ex.printStackTrace();
                midlet.goBack();
                return;
            }
        }

        handleCommand(PageFactory.showCommand);

        // The loop runs while midlet.pendingNavTime is non-zero. Nothing in this class resets it.
        while (midlet.pendingNavTime != 0) {
            // Milliseconds left until the deadline.
            long d = midlet.pendingNavTime - System.currentTimeMillis();

            if (d <= 0) {
                timedOut = true;
                // timedOut is set first, so a later back from the follow-up page uses backCommand
                // instead of popping history. A page without a follow-up goes back.
                if (followUp == null) {
                    midlet.goBack();
                } else {
                    midlet.navigate(resolve(followUp), 1);
                }
                return;
            } else {
                /* update timeout */
                Displayable current = midlet.display.getCurrent();

                if (current instanceof MenuCanvas) {
                    MenuCanvas mc = (MenuCanvas) current;
                    // Shows whole seconds left: d = 4700 gives "4".
                    mc.subtitle = "" + (d / 1000);
                    mc.repaint();
                }

                try {
                    // Sleeps to the next whole-second boundary: 4700 sleeps 700, so the next pass
                    // sees about 4000.
                    Thread.sleep(d % 1000);
                } catch (InterruptedException ioex) {
                }
            }
        }
    }

    private void jumpTo(int index) {
        // Each jump pushes the new index onto history, so back can return to the index before it.
        navigation.currentGroup = index;

        /* 'remember' current page for later (when
        user goes back)
         */
        history.append((char) index);
        handleCommand(PageFactory.showCommand);
    }

    /**
     * A PageFactory entry receives the command with the current screen. A Displayable entry is
     * simply shown, whatever the command. Anything else is only logged.
     */
    private void handleCommand(Command cmd) {
        Object item = items.elementAt(navigation.currentGroup);

        if (item instanceof PageFactory) {
            ((PageFactory) item).commandAction(cmd, midlet.display.getCurrent());
        } else if (item instanceof Displayable) {
            midlet.display.setCurrent((Displayable) item);
        } else {
            System.err.println("Dont know how to handle: " + item);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        MenuCanvas mc;

        Option option;

        // Only this command is compared by identity. Other commands are classified through
        // MenuCanvas.isSoftKeyType.
        if (c == PageFactory.showCommand) {
            //show: restart at the first item
            timedOut = false;

            navigation.currentGroup = 0;
            handleCommand(PageFactory.showCommand);
        } else if (!MenuCanvas.isSoftKeyType(c) && timedOut) {
            /* after a timeout or an error: back */

            timedOut = false;
            // The current entry receives backCommand, so a PageFactory entry handles it and a
            // Displayable is shown again.
            handleCommand(PageFactory.backCommand);
        } else if (!MenuCanvas.isSoftKeyType(c)) {
            /* back */

            if ((option = navigation.findByValue(c)) != null && option.href != null) {
                /* back to definite position ... */
                navigate(option.href, 0);
            } else {
                // History starts as "\0", so length above 1 means at least one jumpTo. From
                // "\0\2\5", back selects entry 2 and trims to "\0\2". From "\0\2", back selects 0.
                if (history.length() > 1) {
                    navigation.clearGroupSelection();

                    /* the second last, as the current page is "fake"-
                    pushed to the end of the stack
                     */
                    navigation.currentGroup = history.charAt(history.length() - 2);
                    history.setLength(history.length() - 1);
                    handleCommand(PageFactory.backCommand);
                } else {
                    // At the bottom of the stack, the page is left through the caller or the
                    // midlet.
                    if (exitListener == null) {
                        midlet.goBack();
                    } else {
                        exitListener.commandAction(PageFactory.backCommand, midlet.display.getCurrent());
                    }
                }
            }
        } else {
            /* its some variant of "ok" */

            if ((option = navigation.findByValue(c)) == null || option.href == null) {
                /* no target given by the command itself - use the
                currently focused item of the form */
                BaseItem view;
                Object item;
                // Only a MenuCanvas entry has a focused item. Its option is the navigation entry
                // whose value is that view, and it may be null.
                if ((item = items.elementAt(navigation.currentGroup)) instanceof MenuCanvas) {
                    mc = (MenuCanvas) item;

                    /* reset text input */
                    view = mc.getCurrentItem();

                    if (view instanceof InputItem) {
                        ((InputItem) view).editState = 0;
                    }

                    option = navigation.findByValue(view);
                }
            }

            String validationError;
            // Validation failure shows an alert and sets timedOut. A following non-soft-key
            // command then takes the back branch instead of popping history.
            if ((validationError = navigation.validateAndApply()) != null) {
                timedOut = true;

                midlet.display.setCurrent(UiHelper.createAlert("Ungültige Daten", null, validationError, this, UiHelper.cancelCommand, null));
                return;
            }

            // A target wins and is opened in mode 1. Without one, an option with an id submits it
            // as submitId and applies again.
            if (option != null) {
                if (option.href != null) {
                    navigate(option.href, 1);
                    return;
                } else {
                    if (option.name != null) {
                        navigation.setValue("submitId", option.name);
                        navigation.validateAndApply();
                    }
                }
            }

            // A command with no matching option stops here unless it is okCommand.
            if ((option == null) && (c != PageFactory.okCommand)) {
                return;
            }

            // Steps to the next entry through jumpTo, which pushes history. At index 1 of 3
            // entries this opens entry 2. On the last entry, the caller gets okCommand. With no
            // caller, "/" is opened only when no option was found.
            if (navigation.currentGroup < items.size() - 1) {
                jumpTo(navigation.currentGroup + 1);
            } else {
                if (exitListener == null) {
                    if (option == null) {
                        midlet.navigate("/", 0);
                    }
                } else {
                    exitListener.commandAction(PageFactory.okCommand, midlet.display.getCurrent());
                }
            }
        }
    }

    private void navigate(String target, int mode) {
        int colon = target.indexOf(':');
        if (colon > 0 && colon <= 5) {
            /* url */

            try {
                if (midlet.platformRequest(target)) {
                    midlet.notifyDestroyed();
                }
            } catch (Exception ex) {
                midlet.display.setCurrent(UiHelper.createAlert("Verbindungsfehler", null, "Verzweigung ins WAP wird von diesem Telefon nicht unterstützt: " + ex.toString(), this, UiHelper.cancelCommand, null));
                ex.printStackTrace();
            }
        } else if (target.startsWith("#")) {
            /* jump within this page - by id or by index */
            if (mode != 1) {
                // Modes other than 1 empty history, including the "\0" marker. After the jump it
                // holds only the target index, so back leaves the page.
                history.setLength(0);
            }

            // An id lookup comes first: "#3" with no id "3" jumps to index 3. A non-numeric
            // unknown id makes parseInt throw.
            Integer given = (Integer) idToIndex.get(target.substring(1));
            jumpTo((given == null) ? Integer.parseInt(target.substring(1)) : given.intValue());
        } else {
            // Set as after a timeout, so a later non-soft-key command on this loader goes to back
            // handling.
            timedOut = true;
            midlet.navigate(resolve(target), mode);
        }
    }

    private String resolve(String url) {
        // Absolute paths pass unchanged. With baseUrl "/pages", "a.jcl" becomes "/pages/a.jcl".
        return (url.startsWith("/")) ? url : (baseUrl + "/" + url);
    }
}
