/*
 * A canvas menu screen that lays out a title area, a scrolling content viewport of BaseItem rows
 * and a soft-key bar, in portrait or landscape. Key and pointer events are mapped to internal
 * codes and offered first to the focused item, then to the viewport, then to the two soft-key
 * commands. In full screen the soft keys are drawn on the canvas and fired through the stored
 * listener; otherwise they go to the platform's command menu. All instances share the static font
 * cache, screen metrics, styles and offscreen buffer. Painting calls layout again whenever the
 * canvas height changes, so metrics and the viewport follow size changes.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tv.quarevo.JocaMIDlet;

public class MenuCanvas extends Canvas {

   /** Collects pregenerated styled fonts. */
   public static Font[] fonts = new Font[32];
   /**
    * Parallel to fonts: the ink height of an 'M' below the baseline for each cached font, filled
    * in by getFont together with the font and read through getFontWidth.
    */
   public static int[] fontMWidths = new int[32];

   public static Display display;
   /**
    * Shared by all menus; layout sets them from the canvas size. softKeyHeight is only computed
    * for a portrait full-screen layout.
    */
   public static int screenHeight, screenWidth, layoutWidth, softKeyHeight;

   /**
    * Each of these is null when the resource cannot be read, since loadImage swallows the
    * IOException.
    */
   public static final Image iconsImage = loadImage("kui/icons.png");
   public static final Image flatImage = loadImage("kui/flat.png");
   public static final Image narrowImage = loadImage("kui/narrow.png");
   /**
    * Device key codes that translateKey maps to the internal left soft key (-6), right soft key
    * (-7) and clear key (-8).
    */
   public static int leftSoftKeyCode = -6;
   public static int rightSoftKeyCode = -7;
   public static int clearKeyCode = -8;

   /** Gap, a twelfth of the layout width. */
   public static int gap = 10;
   /** Basic unit, a 72nd of the layout width. */
   public static int unit = 1;

   public static final Command emptyCommand = new Command("", Command.ITEM, 0);

   /**
    * fullScreenRequested is the caller's wish; fullScreen is what the constructor actually
    * achieved and decides whether commands are drawn here or handed to the platform.
    */
   public static boolean fullScreenRequested = false;
   public static boolean fullScreen = true;

   public static boolean landscape = false;
   /**
    * Label shown on the left soft key while an input item has x > 0; set to null for good once a
    * dedicated clear key is seen.
    */
   public static String clearLabel = "Löschen";

   /**  content background */
   public static TextStyle styleBackground = new TextStyle(0x888888, 8, null, new int[]{32, 0xeeeeee}, 0, 8, null, null, 0);

   public static TextStyle styleHeader = new TextStyle(0x000000, 1, null, new int[]{128, 0xd1d1d1, 1, 0xffffff, 196, 0xbcbcbc, 240, 0xb7b7b7, 256, 0xc4c4c4}, 0, 1, null, null, 0);
   
   /**
    * Same object as styleHeader, so changing either one changes title painting.
    */
   public static TextStyle styleHeaderCurrent = styleHeader;

   public static TextStyle styleItem = new TextStyle(0x444444, 8, null, null, 0, 8, null, null, 0);
   /**  item focused */
   public static TextStyle styleItemFocus = new TextStyle(0xe33703, 8, null, new int[]{32, 0xfede5a}, 0, 8, null, null, 0);
   /**  selected item unfocused */
   public static TextStyle styleSelected = new TextStyle(0x444444, 8, null, new int[]{32, 0xeeeeee}, 0, 9, null, new int[]{32, 0xffffff}, 0xa90306);
   /**  selected item focused */
   public static TextStyle styleSelectedFocus = new TextStyle(0xe33703, 8, null, new int[]{32, 0xfede5a}, 0, 9, null, new int[]{32, 0xffefad}, 0xa90306);

   public static TextStyle styleSoftKey = new TextStyle(0x888888, 8, null, null, 0, 9, new int[]{5, 1, 1, 0xacacac}, new int[]{128, 0xffffff, 128, 0xffffff, 129, 0xededed, 256, 0xededed}, 0);
   public static TextStyle styleSoftKeyFocus = new TextStyle(0x000000, 8, null, null, 0, 9, new int[]{5, 1, 1, 0xe33703}, new int[]{128, 0xffefad, 128, 0xffefad, 129, 0xfede5a, 256, 0xfede5a}, 0);

   /**
    * Only used when the canvas is not double buffered; layout drops the graphics on a height
    * change and creates a new buffer of the current size.
    */
   public static Graphics offscreenGraphics;
   public static Image offscreenImage;

   public Vector items = new Vector();

   /**
    * Loads the image for the specified name.
    */
   public static Image loadImage(final String name) {
      Image cachedImage = null;
      try {
         // Resource names are made absolute so that a name without a leading slash is not resolved
         // relative to this class's package.
         cachedImage = Image.createImage(name.startsWith("/") ? name : '/' + name);
      } catch(IOException ex) {}
      return cachedImage;
   }

   private int selectedIndex = 0;
   private Command leftCommand;
   private Command rightCommand;
   private CommandListener commandListener;
   private String title;
   public String subtitle;
   public ScrollPanel viewport;
   private int titleHeight, contentBottom, contentLeft, contentRight;
   /**
    * A value of -1 never matches a real height, so the next paint runs layout in full.
    */
   public int lastHeight = -1;

   /**
    * Index 0 paints the content background, index 10 the title area and index 11 the soft-key bar;
    * paint code here reads only those three.
    */
   public TextStyle styles[] = new TextStyle[]{
      styleBackground,
      styleItem, styleItemFocus, styleItemFocus, styleSelected, styleSelectedFocus, styleSelectedFocus, styleSoftKey, styleSoftKeyFocus, styleSoftKeyFocus,
      styleHeaderCurrent, styleHeader
   };

   public Image overlayImage;
   public Image titleImage;

   public MenuCanvas(String title, Command left, Command right) {
      String javaVersion = "midp-2";
      String javaPlatform = "";
      // If reading the properties throws, javaVersion keeps its default, so full screen is still
      // attempted.
      try {
         javaVersion = System.getProperty("microedition.profiles");
         javaPlatform = System.getProperty("microedition.platform");
      } catch(Exception ex) {}

      // When full screen was not requested it is still tried on MIDP-2 profiles except the two
      // excluded platforms; if setFullScreenMode throws, fullScreen stays false and commands use
      // the platform menu.
      fullScreen = fullScreenRequested;
      if(!fullScreen) {
         if(javaVersion != null
               && javaVersion.toLowerCase().indexOf("midp-2") != -1 && !"intent JTE".equals(javaPlatform) && !"RIM Wireless Handheld".equals(javaPlatform)) {
            try {
               setFullScreenMode(true);
               fullScreen = true;
            } catch(Exception ex) {}
         }
      } else {
         // A requested full screen is set too, since the commands are then drawn on the canvas.
         setFullScreenMode(true);
      }

      this.title = title;
      addCommand(left);
      addCommand(right);

      // Layout runs here so the viewport exists before the first paint or item insertion.
      layout();
   }

   /**
    * Draws the <code>ofs</code>-th of <code>num</code> equally wide
    * frames of <code>img</code> at the given position.
    * Returns the width of one frame.
    */
   public static int drawTiledImage(final Graphics g, final Image img, final int x, final int y, final int ofs, final int num) {
      // Frame width is the image width divided by num; for a 64-pixel image with 8 frames w is 8,
      // and ofs 3 shifts the image 24 pixels left so only that frame falls inside the clip. The
      // old clip is restored afterwards.
      int w = img.getWidth() / num;
      int bx = g.getClipX();
      int by = g.getClipY();
      int bw = g.getClipWidth();
      int bh = g.getClipHeight();
      g.clipRect(x, y, w, img.getHeight());
      g.drawImage(img, x - ofs * w, y, Graphics.LEFT | Graphics.TOP);
      g.setClip(bx, by, bw, bh);
      return w;
   }

   /**
    * Returns the value measured by <code>measureAscent</code> for the specified style.
    */

   public static int getFontWidth(final int font) {
      // Calling getFont first fills the cache, so the width array is populated for this style.
      getFont(font);
      return fontMWidths[font];
   }

   /**
    * Returns a {@link Font} for the specified style bits: the low three bits
    * are the font style, bits 3 and 4 the size.
    * Once the screen height is known, sizes too small for the screen
    * are replaced by larger ones.
    */
   public static Font getFont(int style) {
      // Bits 0–2 pick the face style and bits 3–4 the size; sel indexes the 32-entry cache.
      int sel = style & 31;
      final int face = sel & 7;
      final int size = sel & 0x18;
      // Before the first layout there is no screen height to judge by, so an uncached platform
      // font is returned.
      if(screenHeight == 0) {
         return Font.getFont(Font.FACE_SYSTEM, face, size);
      } else if(fonts[sel] == null) {
         Font sm = Font.getFont(Font.FACE_SYSTEM, face, Font.SIZE_SMALL);
         Font md = Font.getFont(Font.FACE_SYSTEM, face, Font.SIZE_MEDIUM);
         Font lg = Font.getFont(Font.FACE_SYSTEM, face, Font.SIZE_LARGE);
         Font t;
         // sort heights
         if(sm.getHeight() > md.getHeight()) {
            t = md;
            md = sm;
            sm = t;
         }
         if(sm.getHeight() > lg.getHeight()) {
            t = lg;
            lg = sm;
            sm = t;
         }
         if(md.getHeight() > lg.getHeight()) {
            t = lg;
            lg = md;
            md = t;
         }
         // drop font if too small
         if(sm.getHeight() < screenHeight / 20) {
            sm = md.getHeight() < screenHeight / 20 ? md : lg;
         }
         // With a 320-pixel screen the limit is 21: a medium font of height 18 is replaced by the
         // large one.
         if(md.getHeight() < screenHeight / 15) {
            md = lg;
         }

         // All three sizes of the face are cached at once, so later calls for any size of this
         // face skip the measurement.
         fonts[face | Font.SIZE_SMALL] = sm;
         fonts[face | Font.SIZE_MEDIUM] = md;
         fonts[face | Font.SIZE_LARGE] = lg;
         fontMWidths[face | Font.SIZE_SMALL] = measureAscent(sm);
         fontMWidths[face | Font.SIZE_MEDIUM] = measureAscent(md);
         fontMWidths[face | Font.SIZE_LARGE] = measureAscent(lg);
      }
      return fonts[sel];
   }

   /**
    * Draws an 'M' into an image as high as the space below the baseline
    * and returns the number of rows from the first inked row to the bottom.
    */

   private static int measureAscent(Font f) {
      final int w = f.charWidth('M');
      // The image is as high as the space under the baseline minus one row; a font with no such
      // space measures 0.
      final int h = f.getHeight() - f.getBaselinePosition() - 1;
      if(h <= 0) return 0;
      Image im = Image.createImage(w, h);
      Graphics g = im.getGraphics();
      g.setColor(0xffffff);
      g.fillRect(0, 0, w, h);
      g.setFont(f);
      g.setColor(0);
      g.drawChar('M', 0, 0, Graphics.LEFT | Graphics.TOP);
      int[] pix = new int[w];
      for(int y = 0; y < h; y++) {
         im.getRGB(pix, 0, w, 0, y, w, 1);
         for(int x = 0; x < w; x++) {
            // Pixels whose channels all keep the top four bits set count as background, so
            // antialiased near-white pixels are ignored.
            if((pix[x] & 0xf0f0f0) == 0xf0f0f0) {
               continue;
            }
            // The first inked row from the top gives the count; ink starting at row 2 of a 6-row
            // image returns 4.
            return h - y;
         }
      }
      return 0;
   }

   public final void layout() {

      if(lastHeight != getHeight()) {
         lastHeight = getHeight();
         // screenHeight only follows growth or a drop of more than 50 pixels, so small shrinks
         // keep the old value; at 320, a new height of 300 is ignored.
         if(lastHeight > screenHeight || lastHeight < screenHeight - 50)
            screenHeight = lastHeight;
         screenWidth = getWidth();
         offscreenGraphics = null;

         // Landscape means height/2 < width/3: 400×240 gives 120 < 133 and is landscape, 240×320
         // is not. Landscape lays out on half the width, and gap and unit derive from that width
         // (200 gives 16 and 2).
         landscape = getHeight() / 2 < getWidth() / 3;
         layoutWidth = landscape ? screenWidth / 2 : screenWidth;
         gap = layoutWidth / 12;
         unit = layoutWidth / 72;
      }

      // Landscape splits the width into quarters: title column on the left, content in the middle
      // half and soft keys on the right.
      if(landscape) {
         contentLeft = getWidth() / 4;
         contentRight = contentLeft * 3;
         titleHeight = 0;
         contentBottom = lastHeight;
      } else {
         contentLeft = 0;
         contentRight = getWidth();
         // A portrait panel has a title row on top and, in full screen, a soft key bar at the bottom.
         Font f = getFont(styles[10].normalFont);
         // Title height is the font height plus its measured 'M' height, or 0 without a title.
         int h = getFontWidth(styles[10].normalFont);
         titleHeight = title == null ? 0 : f.getHeight() + h;
         // Oversized icons force title area to grow
         if(titleImage != null) {
            titleHeight = Math.max(titleHeight, titleImage.getHeight());
         }
         contentBottom = lastHeight;

         if(fullScreen) {
            // The soft-key bar is at least 17 pixels high and reuses the title style's 'M' height
            // as padding.
            softKeyHeight = Math.max(17, (f = getFont(styles[11].normalFont)).getHeight() + h);
            contentBottom -= softKeyHeight;
         }
      }
      // The viewport is rebuilt for the new bounds; only its centering flag is carried over.
      ScrollPanel old = viewport;
      viewport = new ScrollPanel(this, contentLeft, titleHeight, contentRight - contentLeft,
            contentBottom - titleHeight);
      if(old != null) {
         viewport.centerContent = old.centerContent;
      }

      // Runs after the size block so a buffer dropped because of a height change is recreated at
      // the new size.
      if(!isDoubleBuffered() && offscreenGraphics == null) {
         offscreenImage = Image.createImage(getWidth(), getHeight());
         offscreenGraphics = offscreenImage.getGraphics();
      }
   }

   public void removeCommand(Command cmd) {
      // In full screen the commands live in the two fields, so removal clears the matching slot; a
      // null argument clears any empty slot match and only repaints.
      if(cmd == null || fullScreen) {
         if(rightCommand == cmd) {
            rightCommand = null;
         }
         if(leftCommand == cmd) {
            leftCommand = null;
         }
         repaint();
      } else {
         super.removeCommand(cmd);
      }
   }

   public synchronized void paint(Graphics realG) {
      // Size changes such as rotation are caught here, since layout otherwise only runs from the
      // constructor.
      if(lastHeight != getHeight()) {
         layout();
      }

      // Everything is drawn to the offscreen buffer when one exists and copied in a single step to
      // avoid flicker.
      Graphics c = offscreenGraphics != null ? offscreenGraphics : realG;
      paintBackground(c, contentLeft, titleHeight, contentRight - contentLeft, contentBottom - titleHeight);
      paintTitle(c);
      paintSoftKeys(c);

      if(offscreenGraphics != null) {
         realG.drawImage(offscreenImage, 0, 0, 0);
      }
   }

   public final void paintTitle(Graphics c) {
      TextStyle s = styles[10];
      Font tfont = getFont(s.normalFont);
      if(landscape) {
         // In landscape the title fills the left column with the title at the top and the subtitle
         // at the bottom.
         s.paintBox(c, 0, 0, contentLeft, contentBottom, 2);
         s.applyTextStyle(c, 1);
         if(title != null) {
            c.drawString(title, 0, 0, Graphics.LEFT | Graphics.TOP);
         }
         if(subtitle != null) {
            c.drawString(subtitle, 0, contentBottom, Graphics.LEFT | Graphics.BOTTOM);
         }
      } else {
         int ofsx;
         int y;

         if(title != null) {
            // In portrait mode, the heading is centered; with a title image,
            // a subtitle or too long a heading it is left-aligned.

            s.paintBox(c, 0, 0, contentRight, titleHeight, 2);
            y = s.applyTextStyle(c, 1);
            // Centered start for the title; a 100-pixel title on a 240-pixel bar starts at 70,
            // while a negative value means it is too wide.
            ofsx = (contentRight - tfont.stringWidth(title)) / 2;
            if(titleImage != null) {
               c.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               ofsx = titleImage.getWidth() + unit;
            } else if(ofsx < 0 || subtitle != null) {
               ofsx = 0;
            }
            // Centers the text vertically below the style's top offset: height 30, font 20, offset
            // 2 gives (30−20−2)/2+2 = 6.
            y = (titleHeight - tfont.getHeight() - y) / 2 + y;

            c.drawString(title, ofsx, y, Graphics.LEFT | Graphics.TOP);
            if(subtitle != null) {
               c.drawString(subtitle, getWidth(), y, Graphics.RIGHT | Graphics.TOP);
            }
         } else if(titleImage != null) {
            c.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   public void paintBackground(Graphics g, int x, int y, int w, int h) {
      // Background, then the optional overlay, then the viewport's items, so items are drawn on
      // top.
      styles[0].paintBox(g, x, y, w, h, 2);
      if(overlayImage != null) {
         g.drawImage(overlayImage, x, y, Graphics.TOP | Graphics.LEFT);
      }
      viewport.paint(g);
   }

   public final void paintSoftKeys(Graphics c) {
      int anchorLeft, anchorRight;
      int yLeft, yRight;
      int xLeft, xRight;

      if(landscape) {
         // soft keys in the right-hand column, one at the top and one at the bottom
         styles[11].paintBox(c, contentRight, 0, screenWidth - contentRight, screenHeight, 2);
         styles[11].applyTextStyle(c, 1);
         xLeft = xRight = screenWidth;
         anchorLeft = Graphics.RIGHT | Graphics.TOP;
         anchorRight = Graphics.RIGHT | Graphics.BOTTOM;
         yLeft = 0;
         yRight = screenHeight;
      } else {
         // softkeys have one common background
         styles[11].paintBox(c, 0, contentBottom, contentRight, screenHeight - contentBottom, 2);
         int y = styles[11].applyTextStyle(c, 1);
         xLeft = 0;
         anchorLeft = Graphics.LEFT | Graphics.TOP;
         xRight = screenWidth;
         anchorRight = Graphics.RIGHT | Graphics.TOP;
         // Both labels share one baseline centered in the bar, using the same centering as the
         // title.
         yLeft = yRight = contentBottom + (screenHeight - contentBottom - c.getFont().getHeight() - y) / 2 + y;
      }

      if(rightCommand != null) {
         c.drawString(rightCommand.getLabel(), xRight, yRight, anchorRight);
      }
      BaseItem item = getCurrentItem();
      // The clear label takes the left soft key's place while the current input item has x > 0.
      if(clearLabel != null && item instanceof InputItem && ((InputItem)item).x > 0) {
         c.drawString(clearLabel, xLeft, yLeft, anchorLeft);
      } else if(leftCommand != null) {
         c.drawString(leftCommand.getLabel(), xLeft, yLeft, anchorLeft);
      }

      if(viewport != null && getItemCount() > 0 && fullScreen && !landscape) {
         // Scroll arrows are drawn centered in the bar from two frames of the 8-frame image: the
         // upper shows frame 1 when more is above, else 3; the lower frame 0 when more is below,
         // else 2.
         int capy = contentBottom + (screenHeight - contentBottom - flatImage.getHeight() * 2) / 2;
         int capx = (contentRight - contentLeft) / 2 - 8;
         drawTiledImage(c, flatImage, capx, capy, viewport.hasMoreAbove ? 1 : 3, 8);
         drawTiledImage(c, flatImage, capx, capy + flatImage.getHeight(), viewport.hasMoreBelow ? 0 : 2, 8);
      }
   }

   /**
    * Selects the item at the specified index.
    * The element may not request focus, in which case
    * the selection is not allowed (false is returned).
    */
   public final boolean selectItem(final int index) {
      // The new item is asked to take focus before the old one loses it, so a refusal leaves the
      // old selection untouched.
      final BaseItem item = (BaseItem)items.elementAt(index);
      if(!item.setFocused(true)) {
         repaint();
         return false;
      } else if(selectedIndex == index) {
         return true;
      } else {
         BaseItem oldItem;
         if((oldItem = getCurrentItem()) != null) {
            oldItem.setFocused(false);
         }
         selectedIndex = index;
         repaint();
         return true;
      }
   }

   public final int getSelectedIndex() {
      return selectedIndex;
   }

   public void pointerPressed(int x, int y) {
      // The bottom 16 pixels act as the soft-key bar: left of center−8 is the left key, right of
      // center+8 the right key, and the middle 16-pixel strip sends UP or DOWN by which half was
      // hit.
      if(y >= getHeight() - 16) {
         if(x < getWidth() / 2 - 8) {
            keyPressed(-6);
         } else if(x > getWidth() / 2 + 8) {
            keyPressed(-7);
         } else {
            keyPressed(getKeyCode(y > getHeight() - 8 ? DOWN : UP));
         }
         return;
      }

      int itemIndex;
      // A first tap only selects the row; a tap on the already selected row is passed to the item
      // with coordinates relative to the item's top.
      if((itemIndex = viewport.getItemAt(y)) == -1) {
         return;
      } else if(itemIndex != selectedIndex) {
         selectItem(itemIndex);
      } else {
         BaseItem item = getCurrentItem();
         item.handlePointer(x, y - viewport.y - viewport.getItemTop(itemIndex), 1);
      }
   }

   public final int translateKey(int keyCode) {
      // Codes 32 to 64, such as digits, '*' and '#', are passed through unmapped.
      if(keyCode >= 32 && keyCode <= 64) {
         return keyCode;
      }

      // getGameAction can throw for unknown codes, which is caught so mapping falls through to the
      // tables below.
      try {
         // fetches the correct game key code based on the device's keypad layout
         switch(getGameAction(keyCode)) {
            case FIRE:
            case UP:
            case RIGHT:
            case DOWN:
            case LEFT:
               // trust gameActions only for digited keys
               if(getKeyCode(getGameAction(keyCode)) == keyCode
                     || getKeyCode(getGameAction(keyCode)) >= '0') {
                  return getGameAction(keyCode);
               }
         }
      } catch(Exception ex) {}

      if(keyCode == leftSoftKeyCode) {
         return -6;
      } else if(keyCode == rightSoftKeyCode) {
         return -7;
      } else if(keyCode == clearKeyCode) {
         // Seeing a real clear key hides the on-screen clear label and records that in the
         // settings.
         if(clearLabel != null) {
            clearLabel = null;
            JocaMIDlet.settings.put("delete-sk", "");
         }
         return -8;
      } else if(JocaMIDlet.platform.equals("j2me")) {
         switch(keyCode) {
            case -21:
            case -22:
            case 21:
            case 22:
               JocaMIDlet.settings.put("Joca-J2ME-Platform", "motorola");
         }
      } else if(JocaMIDlet.platform.equals("jbed")) {
         switch(keyCode) {
            case -202:
            case -203:
            case -204:
               JocaMIDlet.settings.put("Joca-J2ME-Platform", "lg");
         }
      }

      // When the stored platform name differs from the current one it is adopted and the InputItem
      // cache is reset.
      if(!JocaMIDlet.platform.equals(JocaMIDlet.settings.getValueOr("Joca-J2ME-Platform", JocaMIDlet.platform))) {
         JocaMIDlet.platform = JocaMIDlet.settings.get("Joca-J2ME-Platform");
         InputItem.resetCache();
      }

      // Device key codes for the soft keys, fire and clear.
      switch(keyCode) {
         // Device codes are folded into -7 (right soft key), FIRE, -6 (left soft key) and -8
         // (clear).
         case -1103:
         case -203:
         case -22:
         case -7:
         case -4:
         case -2:
         case 22:
            return -7;

         case -1102:
         case -5:
         case 10:
            return FIRE;

         case -1101:
         case -202:
         case -21:
         case -11:
         case -6:
         case -1:
         case 21:
            return -6;

         case -1008:
         case -204:
         case -16:
         case 8:
         case 127:
            if(clearLabel != null) {
               clearLabel = null;
               JocaMIDlet.settings.put("delete-sk", "");
            }
            return -8;

         // These two codes become the LEFT and RIGHT game actions.
         case 131:
            return LEFT;
         case 132:
            return RIGHT;
      }

      // Anything unmapped is returned as the raw device code for items to interpret.
      return keyCode;
   }

   public final void keyPressed(int keyCode) {
      // Action values are 1 for press, 2 for repeat and 4 for release.
      handleInput(translateKey(keyCode), 1);
   }

   public final void keyReleased(int keyCode) {
      handleInput(translateKey(keyCode), 4);
   }

   public final void keyRepeated(int keyCode) {
      handleInput(translateKey(keyCode), 2);
   }

   public boolean handleInput(int keyCode, int action) {
      // The focused item gets the key first and the viewport second; a viewport that handles it
      // triggers a repaint here.
      if(getItemCount() > 0) {
         BaseItem item;
         if((item = getCurrentItem()) != null) {
            if(item.handleKey(keyCode, action)) {
               return true;
            }
         }
         if(viewport.handleKey(keyCode, action)) {
            repaint();
            return true;
         }
      }

      // released
      if(action == 4) {
         return false;
      }

      // Only presses and repeats reach the soft keys, so a command fires once per press and not
      // again on release.
      switch(keyCode) {
         case -6:
            if(leftCommand != null) {
               fireCommand(leftCommand);
               return true;
            }
            break;
         case -7:
            if(rightCommand != null) {
               fireCommand(rightCommand);
               return true;
            }
      }
      return false;
   }

   public final void fireCommand(Command command) {
      // Both a listener and a command are required; a missing left or right command does nothing.
      if(commandListener != null && command != null) {
         commandListener.commandAction(command, this);
      }
   }

   public void addCommand(Command cmd) {
      if(cmd == null) {
         return;
      } else if(fullScreen) {
         // A third command in full screen overwrites a slot instead of being queued.
         boolean tooMany = leftCommand != null && rightCommand != null;
         if(tooMany) {
            System.out.println("Too many commands!");
         }
         // When both slots are empty or full the type decides: BACK, CANCEL, STOP and EXIT go
         // left, every other type right. Otherwise the command takes whichever slot is free.
         if((leftCommand == null && rightCommand == null) || tooMany) {
            if(!isSoftKeyType(cmd)) {
               leftCommand = cmd;
            } else {
               rightCommand = cmd;
            }
         } else if(leftCommand == null) {
            leftCommand = cmd;
         } else {
            rightCommand = cmd;
         }
         repaint();
      } else {
         super.addCommand(cmd);
      }
   }

   public void setCommandListener(CommandListener l) {
      // The listener is always kept for fireCommand; only without full screen is it also handed to
      // the platform.
      if(!fullScreen) {
         super.setCommandListener(l);
      }
      commandListener = l;
   }

   public final void paintItem(int index, Graphics g) {
      try {
         ((BaseItem)items.elementAt(index)).paint(g);
      } catch(Exception ex) {
         // A failing item paints its exception and state fields at the top-left of the clip
         // instead of breaking the whole paint.
         BaseItem bi = ((BaseItem)items.elementAt(index));
         g.drawString(ex.toString() + "/" + bi.layoutType + "/" + bi.state + "/" + bi.styleBase + "/" + bi.step + "/" + bi.label, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final int getItemHeight(int index) {
      try {
         int height = ((BaseItem)items.elementAt(index)).getHeight();
         // Items reporting -1, or whose height lookup throws, get a default height of 16.
         return height == -1 ? 16 : height;
      } catch(Exception ex) {
         return 16;
      }
   }

   public final int getItemCount() {
      return items.size();
   }

   public final void insertItem(int index, BaseItem item) {
      item.menu = this;
      // Setting the back reference before insertion lets the item reach this menu during the focus
      // call below.
      items.insertElementAt(item, index);
      // The selected item keeps its selection when one is inserted at or before it.
      if(index <= selectedIndex && selectedIndex < getItemCount() - 1) {
         // Inserting at or before the selection shifts it so it follows the same item: selection 1
         // of 3, insert at 0, becomes 2. A selection equal to the old count was pointing past the
         // end and is not shifted.
         selectedIndex++;
      }
      if(item.enabled) {
         // Is no item selected already?
         BaseItem bi;
         // A new enabled item takes the selection when nothing valid is selected or it is the only
         // item.
         if((bi = getCurrentItem()) == null || !bi.enabled || getItemCount() == 1) {
            // Select this item if focus rules permit it.
            selectItem(index);
         }
      }
   }

   public final void setTitle(String title) {
      this.title = title;
      // Resetting lastHeight makes the next paint rerun layout so the title height is recomputed.
      this.lastHeight = -1;
   }

   public final void addItem(BaseItem b) {
      insertItem(items.size(), b);
   }

   public final BaseItem getCurrentItem() {
      // Returns null when selectedIndex is past the end, for example in an empty menu.
      return selectedIndex < getItemCount() ? (BaseItem)items.elementAt(selectedIndex)
            : null;
   }

   /**
    * Returns false for the back-like types, which addCommand places on the left soft key.
    */
   public static boolean isSoftKeyType(Command command) {
      int commandType = command.getCommandType();
      switch(commandType) {
         case Command.BACK:
         case Command.CANCEL:
         case Command.STOP:
         case Command.EXIT:
            return false;
         default:
            return true;
      }
   }
}
