/*
 * Entry MIDlet that reads settings, turns the platform name into a normalised form to pick device
 * tweaks, and drives page navigation. navigate keeps two parallel vectors, pathHistory and
 * listenerHistory, where entry i holds a path and the screen showing it. trimHistory, goBack and
 * back-links cut both vectors together. createHandler builds page handlers by name and passes this
 * MIDlet to their create, so handlers reach the display and history through it. startApp sets
 * display, which navigate and goBack use.
 */
package tv.quarevo;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Invokable;
import unnamed.MenuCanvas;
import unnamed.NavigationScreen;
import unnamed.OptionList;
import unnamed.PageFactory;
import unnamed.PageLoader;
import unnamed.PinController;
import unnamed.Preferences;
import unnamed.RequestTask;
import unnamed.UiHelper;
import unnamed.XmlParser;
import unnamed.LoadingScreen;

public class JocaMIDlet extends MIDlet {
	public static String version = "3.20";

	public Display display;
	public int colorDepth;
	public static Image logoImage = MenuCanvas.loadImage("logo.png");
	public static Preferences settings;
	public NavigationScreen homeScreen; // Lazy init
	public boolean offerActive;

	public static Image backgroundImage;

	public MenuCanvas defaultScreen;

	public Invokable wmaImpl;
	public static String platform;
	/**
	 * Parallel to listenerHistory: index i of each describes the same page, oldest first.
	 */
	public Vector pathHistory = new Vector();
	public Vector listenerHistory = new Vector();
	/**
	 * A nonzero value makes the next non-root navigate drop the newest history entry before it
	 * looks for a back-link, and then resets it to 0.
	 */
	public long pendingNavTime;

	public JocaMIDlet() {
		settings = new Preferences();
		// The application property overrides the built-in version string when present.
		version = settings.getValueOr("MIDlet-Version", version);
		MenuCanvas.clearLabel = settings.get("delete-sk");
		// A blank soft-key label is treated as no label at all.
		if (MenuCanvas.clearLabel != null && MenuCanvas.clearLabel.trim().length() == 0) {
			MenuCanvas.clearLabel = null;
		}

		platform = settings.getValueOr("Joca-J2ME-Platform", System.getProperty("microedition.platform"));
		platform = platform == null ? "j2me" : platform.trim().toLowerCase();
		String wmaImplName = "tv.quarevo.wma.WmaImpl";
		StringBuffer sb = new StringBuffer();
		// After lowercasing, each underscore, slash, ampersand, question mark or space becomes a
		// hyphen, so "Ab_c/1 2" becomes "ab-c-1-2" before the substring tests below.
		for (int i = 0; i < platform.length(); i++) {
			char c = platform.charAt(i);
			sb.append("_/&? ".indexOf(c) == -1 ? c : '-');
		}
		platform = sb.toString();
		if (platform.startsWith("sonyericsson")) {
			if (platform.indexOf("v800") != -1) {
				wmaImplName = null;
			}
			if (platform.indexOf("p9") != -1) {
				MenuCanvas.fullScreenRequested = true;
			}
		} else if (platform.equals("symbian-os")) {
			MenuCanvas.fullScreenRequested = true;
		} else if (platform.indexOf("sf65") != -1) {
			MenuCanvas.leftSoftKeyCode = 0x69;
			MenuCanvas.rightSoftKeyCode = 0x6A;
		} else if (platform.indexOf("intent") != -1) {
			wmaImplName = null;
		}

		// The WMA helper is loaded by name, and any failure to load it leaves wmaImpl null.
		if (wmaImplName != null && !"".equals(wmaImplName)) {
			try {
				wmaImpl = (Invokable)Class.forName(wmaImplName).newInstance();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * "submit" and "pin" are built directly. Other names load tv.quarevo.handler.<Name>Handler, e.g.
	 * "lottery" gives LotteryHandler and "capture" gives MediaHandler. Any failure, including an
	 * empty name, is rethrown as RuntimeException.
	 */
	public final PageFactory createHandler(String handler, CommandListener listener, XmlParser parser, OptionList options) {
		try {
			PageFactory screen;
			if (handler.equals("submit")) {
				screen = new RequestTask();
			} else
			if (handler.equals("pin")) {
				screen = new PinController();
			} else {
				if (handler.equals("capture")) {
					handler = "media";
				}
				screen = (PageFactory)Class.forName("tv.quarevo.handler." + Character.toUpperCase(handler.charAt(0)) + handler.substring(1) + "Handler").newInstance();
			}
			if (screen instanceof MenuCanvas) {
				MenuCanvas c = (MenuCanvas)screen;
				// Each style slot i is overridden from attribute "s" + i, so a canvas with three
				// slots reads s0, s1 and s2; this happens before create runs.
				for (int i = 0; i < c.styles.length; i++) {
					c.styles[i] = UiHelper.parseStyle(parser.getAttributeValue(null, "s" + i), c.styles[i]);
				}
			}
			screen.create(this, listener, parser, options);
			return screen;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}

	public void startApp() {
		display = Display.getDisplay(this);
		MenuCanvas.display = display;

		// Finds the smallest depth with 2^(depth-1) >= numColors: 256 colours give 9 and 2 colours
		// give 2. For a display that is not colour, the depth is stored negated.
		colorDepth = 1;
		int colors = display.numColors();
		while (colors > (1 << (colorDepth - 1))) {
			colorDepth++;
		}
		if (!display.isColor()) {
			colorDepth = -colorDepth;
		}

		// With "agb" set, the home page is shown and rebuilt unless a ready one exists; otherwise
		// the init path is built from "mandant" (default "joca") and the stored or device
		// language.
		if (settings.getBoolean("agb", false)) {
			if (homeScreen == null || !homeScreen.ready) {
				homeScreen = null;
				navigate("/", 0);
			} else {
				display.setCurrent(homeScreen);
			}
		} else {
			String language = settings.get("lang");
			if (language == null) {
				try {
					language = System.getProperty("microedition.locale");
				} catch (Exception e) {
				}
			}
			navigate("/navigation/init/" + settings.getValueOr("mandant", "joca") + '/' + language, 0);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void navigate(String path, int navType) {
		if (!path.startsWith("/")) {
			path = '/' + path;
		}
		// "/client/new" resets the stored navigation timestamp and the cache, drops the home
		// screen, then continues below as "/".
		if ("/client/new".equals(path)) {
			settings.put("jar-nav-timestamp", "0");
			LoadingScreen.clearCache();
			homeScreen = null;
			path = "/";
		} else if ("/client/exit".equals(path)) {
			LoadingScreen.closeCache();
			notifyDestroyed();
			return;
		} // no "else" below here

		// A repeated "/selectedOffer" while an offer is already showing just returns to the home
		// screen.
		if ("/selectedOffer".equals(path) && offerActive) {
			display.setCurrent(homeScreen);
			return;
		}
		offerActive = "/selectedOffer".equals(path);
		// Type 0 starts from an empty history and skips the back-link search, so a path is opened
		// as a new page even if it was visited before.
		if (navType == 0) {
			trimHistory(0); // navigating to root
			offerActive = true;
		} else {
			if (pendingNavTime != 0) {
				pendingNavTime = 0;
				int last = pathHistory.size() - 1;
				if (last >= 0) {
					trimHistory(last);
				}
			}

			// Look for a back-link (shorten/truncate end of history list)
			for (int i = pathHistory.size() - 1; i >= 0; i--) {
				// A match sends showCommand to that screen and keeps it as the newest entry; for
				// example, history [a, b, c] with path b leaves [a, b].
				if (pathHistory.elementAt(i).equals(path)) {
					CommandListener screen = (CommandListener)listenerHistory.elementAt(i);
					screen.commandAction(PageFactory.showCommand, display.getCurrent());
					trimHistory(i + 1);
					return;
				}
			}
		}

		// The root is never pushed onto history; the home screen is built on its own thread when
		// absent and reused while it is kept.
		if ("/".equals(path)) {
			trimHistory(0);
			offerActive = false;
			if (homeScreen == null) {
				homeScreen = new NavigationScreen(this, false);
				new Thread(homeScreen).start();
			} else {
				display.setCurrent(homeScreen);
			}
			return;
		}

		PageLoader screen;
		// When openOffer returns null, history is left untouched.
		if (path.equals("/selectedOffer")) {
			screen = homeScreen.openOffer(false);
			offerActive = true;
			if (screen == null) {
				return;
			}
		} else {
			screen = new PageLoader(this, null, path, null);
		}
		// Only a page actually opened is recorded, as the new newest entry.
		listenerHistory.addElement(screen);
		pathHistory.addElement(path);
	}

	public static String localize(String key) {
		// Falls back to the key itself, so a missing entry shows its key.
		return settings.getValueOr(key, key);
	}

	public final void goBack() {
		offerActive = false;
		int plen = pathHistory.size();
		pendingNavTime = 0;
		// With one entry or none there is no previous page: the home screen gets backCommand if it
		// is ready, and otherwise defaultScreen is shown.
		if (plen < 2) {
			if (homeScreen != null && homeScreen.ready) {
				homeScreen.commandAction(PageFactory.backCommand, display.getCurrent());
			} else {
				display.setCurrent(defaultScreen);
			}
		} else {
			// Drops the newest entry, then sends backCommand to the entry that is now newest, at
			// index plen - 2.
			trimHistory(plen - 1);
			CommandListener target = (CommandListener)listenerHistory.elementAt(plen - 2);
			target.commandAction(PageFactory.backCommand, display.getCurrent());
		}
	}

	public final void confirmExit() {
		// Exits unless the home screen is ready and has more than one category or a first group
		// with size above 1; in that case the home screen is shown instead.
		if (homeScreen == null || !homeScreen.ready || (homeScreen.categoryCount <= 1 && homeScreen.prosGroups[0].size <= 1)) {
			notifyDestroyed();
		} else {
			display.setCurrent(homeScreen);
		}
	}

	public final Image findImage(String path) {
		// Searches PageLoader entries oldest first; the first image found under path wins, and the
		// result is null if there is none.
		for (int i = 0; i < listenerHistory.size(); i++) {
			if (listenerHistory.elementAt(i) instanceof PageLoader) {
				Hashtable m = ((PageLoader)listenerHistory.elementAt(i)).images;
				if (m != null) {
					Image img = (Image)m.get(path);
					if (img != null) {
						return img;
					}
				}
			}
		}
		return null;
	}

	public final void trimHistory(int plen) {
		// Keeps the first plen entries of both vectors, removing from the end; a plen at or beyond
		// the size removes nothing.
		for (int i = listenerHistory.size() - 1; i >= plen; i--) {
			listenerHistory.setElementAt(null, i); // help GC
			listenerHistory.removeElementAt(i);
			pathHistory.removeElementAt(i);
		}
	}
}
