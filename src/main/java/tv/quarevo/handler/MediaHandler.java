/*
 * Shows a canvas that either plays media from a URL or shows the camera and returns a snapshot.
 * create reads texts, URL and format from the page XML and, for camera capture with no fixed
 * format, builds a format choice dialog from the video.snapshot.encodings property. commandAction
 * drives the flow: showing the page opens the format dialog or starts run on a new thread. run
 * copies http URLs to a local file in ranges, then creates, realizes and sizes the Player. The
 * photo command stores the snapshot in result.rawData and passes okCommand to the listener. run
 * and paintBackground share paintState and progress, which hand the screen from the progress bar
 * over to the video.
 */
package tv.quarevo.handler;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import tv.quarevo.JocaMIDlet;

import unnamed.ChoiceItem;
import unnamed.Invokable;
import unnamed.MenuCanvas;
import unnamed.OptionList;
import unnamed.PageFactory;
import unnamed.TextBlock;
import unnamed.UiHelper;
import unnamed.XmlParser;

/** Plays media from a URL or takes a snapshot from the camera */
public class MediaHandler extends MenuCanvas implements PageFactory, PlayerListener, Runnable {
  /**
   * Created in run and null before that; getPlayerState and the catch blocks in stopAndClose cover
   * the null case.
   */
  private Player player;
  private VideoControl videoControl;
  public JocaMIDlet midlet;
  public CommandListener listener;
  public OptionList result;
  /**
   * Snapshot encoding given by the page; it is used when no format dialog exists.
   */
  public String format;
  public Command photoCommand;
  public final static Command DETAILS_COMMAND = new Command(".", Command.SCREEN, 0);
  public String initErrorText = "Init Error";
  public String captureErrorText = "Capture Error";
  public String playingText = "Playing";
  public String loadingText = "Loading";
  public String errorTitle;
  public Exception exception;
  /**
   * Defaults to camera capture; after a successful download it is replaced by the local file URL
   * so the player reads the copy.
   */
  public String url;
  /**
   * Percent from 0 upwards; any value of 100 or more makes paintBackground draw a bouncing bar
   * instead of a filled one.
   */
  public int progress = 0;
  public TextBlock progressText;
  public MenuCanvas formatDialog;
  public ChoiceItem formatList;
  /**
   * Raw encoding strings in the same order as the labels in formatList, so formatList.selected
   * indexes straight into it.
   */
  public Vector formatUrls = new Vector();

  public boolean isNokia6280 = JocaMIDlet.platform.startsWith("nokia") && JocaMIDlet.platform.indexOf("6280") != -1;
  /** 0 .. paint background and progress bar
   *  1 .. paint background once more, then switch to 2
   *  2 .. paint nothing, the video is shown
   */
  public int paintState;
  
  /** Returns the player state, or UNREALIZED while no player exists */
  public final int getPlayerState() {
    // A missing player never compares equal to STARTED.
    return player == null ? Player.UNREALIZED : player.getState();
  }

  public MediaHandler() {
    super(null, UiHelper.cancelCommand, null);
    setCommandListener(this);
  }

  /** Reads texts, URL and format from the page description and lists the available snapshot formats */
  public final void create(JocaMIDlet midlet, CommandListener listener, XmlParser xml, OptionList result) {
    this.midlet = midlet;
    this.listener = listener;
    this.result = result;
    String s;
    if ((s = xml.getAttributeValue(null, "initErrorText")) != null) initErrorText = s;
    if ((s = xml.getAttributeValue(null, "captureErrorText")) != null) captureErrorText = s;
    if ((s = xml.getAttributeValue(null, "photoCmd")) != null) {
      photoCommand = new Command(s, Command.OK, 0);
      addCommand(photoCommand);
    }
    if ((s = xml.getAttributeValue(null, "playingText")) != null) playingText = s;
    if ((s = xml.getAttributeValue(null, "loadingText")) != null) loadingText = s;
    this.url = xml.getAttributeValue(null, "url");
    this.format = xml.getAttributeValue(null, "format");
    if (url == null) url = "capture://video";
    
    // Only camera capture without a fixed format probes the encodings. Any exception, such as a
    // non-numeric width, is printed and leaves formatDialog null, so the snapshot falls back to
    // format.
    if (url.equals("capture://video") && format == null) try {
      Vector formats = new Vector();
      String encodings = System.getProperty("video.snapshot.encodings");
      String[] encodingList = UiHelper.split(encodings, ' ');
      for (int i=0; i<encodingList.length; i++) {
        String encoding = encodingList[i];
        // Parameters without '=' are ignored. For example "encoding=jpeg&width=640&height=480"
        // gives the label "JPEG 640 x 480"; an entry with neither a name nor both sizes gets no
        // label and is skipped.
        String[] params = UiHelper.split(encoding, '&');
        int width = -1, height = -1;
        String encodingName = null;
        for (int j=0; j<params.length; j++) {
          String param = params[j];
          int eqIndex = params[j].indexOf('=');
          if (eqIndex != -1) {
            String key = param.substring(0, eqIndex);
            String value = param.substring(eqIndex + 1);
            if (key.equals("width")) width = Integer.parseInt(value);
            else if (key.equals("height")) height = Integer.parseInt(value);
            else if (key.equals("encoding")) encodingName = value;
          }
        }
        StringBuffer sb = new StringBuffer();
        if (encodingName != null) sb.append(encodingName.toUpperCase()).append(" ");
        if (width != -1 && height != -1) sb.append(width).append(" x ").append(height);
        if (sb.length() > 0) {
          formats.addElement(sb.toString());
          // The whole unparsed entry is kept because it is passed to getSnapshot exactly as the
          // device reported it.
          formatUrls.addElement(encoding);
        } 
      }
      // The dialog appears only with two or more formats. With fewer, format is still null here,
      // and getSnapshot(null) takes the device default encoding.
      if (formatUrls.size() > 1) {
        formatDialog = UiHelper.createAlert("Bildformat", null, null, this, UiHelper.cancelCommand, UiHelper.continueCommand);
        String[] formatArray = new String[formats.size()];
        for (int i=0; i<formatArray.length; i++) {
          formatArray[i] = (String) formats.elementAt(i);
        }
        formatList = new ChoiceItem("Bildformat", 1, formatArray);
        formatDialog.addItem(formatList);
      }
    } catch (Exception e) {
      System.out.println("Obtaining formats failed:");
      e.printStackTrace();
    }
  }

  /** Release system resources */
  public final void stopAndClose() {
    // stop and setVisible share one try, so audio playback, which has no videoControl, just skips
    // the hide. close sits in its own try so it still runs when stopping fails.
    try {
      player.stop();
      videoControl.setVisible(false);
    } catch (Exception e) {
    }
    try {
      player.close();
    } catch (Exception e) {
    }
  }
  
  private void showError(Exception e, String message) {
    // Kept so that DETAILS_COMMAND on the alert can show the exception.
    exception = e;
    midlet.display.setCurrent(UiHelper.createAlert(errorTitle, null, message, this, UiHelper.cancelCommand, DETAILS_COMMAND));
  }

  public void commandAction(Command cmd, Displayable d) {
    if (cmd == photoCommand) {
      try {
        // Uses the encoding picked in the dialog, or the page format when there is no dialog.
        byte[] data = videoControl.getSnapshot(formatDialog == null ? format : (String) formatUrls.elementAt(formatList.selected));
        result.rawData = data;
        stopAndClose();
        // The listener is called only after rawData is filled and the camera is closed.
        listener.commandAction(okCommand, this);
      } catch (MediaException e) {
        showError(e, captureErrorText);
        stopAndClose();
      }
    } else if (cmd == UiHelper.cancelCommand) {
      // Cancel on the camera view closes the camera and returns to the format dialog when there is
      // one. Cancel on the dialog, or with no dialog, leaves the page.
      if (d == formatDialog || formatDialog == null) {
        listener.commandAction(backCommand, this);
        stopAndClose();
      } else {
        stopAndClose();
        midlet.display.setCurrent(formatDialog);
      }
    } else if (cmd == showCommand || cmd == backCommand || cmd == UiHelper.continueCommand) {
      // Created before the thread starts, because paintBackground reads progressText.
      progressText = new TextBlock(styles[1].getFont(1), loadingText, layoutWidth - 2 * gap, 0);
      // showCommand goes through the format dialog first; its continueCommand starts the player.
      if (formatDialog != null && cmd == showCommand) midlet.display.setCurrent(formatDialog);
      else {
        midlet.display.setCurrent(this);
        new Thread(this).start();
      }
    } else if (cmd == DETAILS_COMMAND) {
      // getClass().toString() yields e.g. "class javax.microedition.media.MediaException"; cutting
      // after the last dot leaves "MediaException" as the alert title.
      String className = exception.getClass().toString();
      int lastPoint = className.lastIndexOf('.');
      if (lastPoint != -1) className = className.substring(lastPoint + 1);
      midlet.display.setCurrent(UiHelper.createAlert(className, null, "" + exception, this, UiHelper.cancelCommand, null));
    }
  }
  
  public void playerUpdate(Player player, String event, Object eventData) {
    // Every player event only triggers a redraw, so the bar and the state are painted again.
    repaint();
  }
      
  public void run() {
    try {
      // Remote http media is first copied to a local file and played from there. If the copy
      // fails, the URL goes to platformRequest instead.
      if (url != null && url.startsWith("http:")) {
        int slashPos = url.lastIndexOf('/');
        StreamConnection connection = null;
        OutputStream out = null;
        HttpConnection hc = null;
        try {
          // The target directory is taken from fileconn.dir.videos and the file name is everything
          // after the last slash, so a URL ending in /clip.3gp is stored as dirPath + "clip.3gp".
          String dirPath = System.getProperty("fileconn.dir.videos");
          if (dirPath == null) dirPath = "file:///home/user/";
          String newUrl = dirPath + url.substring(slashPos + 1);
          String className = "tv.quarevo.file.FileConnectionImpl";
          // The file connection class is loaded by name and driven through string verbs. An
          // existing file is deleted before create, so the download starts with an empty file.
          Invokable inv = (Invokable) Class.forName(className).newInstance();
          connection = (StreamConnection) inv.invoke(new Object[] {"open", newUrl});
          if (UiHelper.TRUE.equals(inv.invoke(new Object[] {"exists"}))) {
            inv.invoke(new Object[] {"delete"});
          }
          inv.invoke(new Object[] {"create"});
          out = connection.openOutputStream();

          int offset = 0;
          // total starts at MAX_VALUE so the loop runs at least once; the first Content-Range
          // reply then sets the real size.
          int total = Integer.MAX_VALUE;
          final int CHUNKSIZE = 65536;
          byte[] array = new byte[CHUNKSIZE];

          // download in ranges; the total size is taken from the Content-Range header
          while (offset < total) {
            // Each chunk uses a fresh connection. The Range header must be set before
            // getHeaderField, because reading a header sends the request. Trace for a 100000-byte
            // file: bytes=0-65535, then len=min(65536,34464), so bytes=65536-99999; offset becomes
            // 131072 and the loop ends.
            hc = (HttpConnection)Connector.open(url);
            int len = Math.min(CHUNKSIZE, total - offset);
            hc.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + len - 1));
            //Media Header field: Content-Range: bytes 0-294911/807282
            String contentRange = hc.getHeaderField("Content-Range");
            int rangeSlashPos = contentRange.lastIndexOf('/');
            total = Integer.parseInt(contentRange.substring(rangeSlashPos + 1));
            // A file smaller than the first chunk is read whole.
            len = Math.min(len, total - offset);
            DataInputStream in = hc.openDataInputStream();
            in.readFully(array, 0, len);
            in.close();
            hc.close();
            out.write(array, 0, len);
            offset += CHUNKSIZE;
            // The long multiplication keeps 100*offset from overflowing an int once files pass
            // about 21 MB. In the trace above the first pass gives 65.
            progress = (int) (100L * offset / total);
            repaint();
          }
          out.close();
          connection.close();
          url = newUrl;
        } catch (Exception e) {
          // Each stream is closed on its own, so a null or failed one does not stop the others.
          try {
            hc.close();
          } catch (Exception ignored) {
          }
          try {
            out.close();
          } catch (Exception ignored) {
          }
          try {
            connection.close();
          } catch (Exception ignored) {
          }
          try {
            // When platformRequest returns true the MIDlet must exit before the request is served.
            // Either way the method returns without a player; only ConnectionNotFoundException
            // falls through to play the http URL directly.
            if (midlet.platformRequest(url)) midlet.notifyDestroyed();
            return;
          } catch (ConnectionNotFoundException e2) {
            midlet.display.setCurrent(UiHelper.createAlert("Fehler", null, e.toString(), this, UiHelper.cancelCommand, null));
            e2.printStackTrace();
          }
        }
      }
      player = Manager.createPlayer(url.startsWith("capture://video") && isNokia6280 ? "capture://image" + url.substring(15) : url);
      player.addPlayerListener(this);

      // Controls can only be fetched once the player is realized.
      player.realize();
      videoControl = (VideoControl) player.getControl("VideoControl");
      if (videoControl != null) {
        // Direct video is drawn onto this canvas.
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        try {
          int width = videoControl.getSourceWidth(), height = videoControl.getSourceHeight();
          // Sources smaller than 64 pixels on either side go full screen.
          if (width < 64 || height < 64 || isNokia6280) videoControl.setDisplayFullScreen(true);
          else try {
            int displayWidth = layoutWidth, displayHeight = screenHeight - 2 * softKeyHeight;
            // Scales are 16.16 fixed point, and the smaller one keeps the aspect ratio. For a
            // 176x144 source on a 240x280 area: 89367 vs 127431, so the size is
            // (176*89367)>>16=239 by (144*89367)>>16=196.
            int shiftWidth = (displayWidth << 16) / width, shiftHeight = (displayHeight << 16) / height;
            int shift = isNokia6280 ? shiftHeight : Math.min(shiftWidth, shiftHeight);
            videoControl.setDisplaySize((width * shift) >> 16, (height * shift) >> 16);
          } catch (Exception e) {
          }
          // Centers the video on the canvas.
          videoControl.setDisplayLocation((getWidth() - videoControl.getDisplayWidth()) / 2,
            (getHeight() - videoControl.getDisplayHeight()) / 2);
        } catch (Exception e) {
        }
        // paintState 1 lets the next paintBackground clear the progress bar once and set 2.
        // Polling every 50 ms until then ensures the bar is gone before the video is made visible.
        paintState = 1;
        while (true) {
          repaint();
          if (paintState == 2) break;
          else Thread.sleep(50);
        }
        videoControl.setVisible(true);
        player.start();
      } else { // audio only
        // Audio keeps the progress bar. progress 100 makes it bounce unless paintBackground can
        // compute a real value from the duration. The loop repaints until playback leaves STARTED.
        showLoading(playingText);
        player.start();
        progress = 100;
        while (getPlayerState() == Player.STARTED) {
          Thread.sleep(50);
          repaint();
        }
      }
    } catch (Exception e){
      e.printStackTrace();
      exception = e;
      // Any failure while creating or setting up the player shows initErrorText, with a Details
      // command for the stored exception.
      midlet.display.setCurrent(UiHelper.createAlert(errorTitle, null, initErrorText, this, UiHelper.cancelCommand, DETAILS_COMMAND));
    }
  }

  public final void showLoading(String message) {
    progressText = new TextBlock(styles[1].getFont(1), message, layoutWidth - 2 * gap, 0);
    repaint();
  }

  public final void paintBackground(Graphics g, int x0, int y0, int width, int height) {
    // In state 2 nothing is drawn, so the video overlay is not painted over.
    if (paintState == 2) return;
    super.paintBackground(g, x0, y0, width, height);
    if (paintState == 1) {
      paintState = 2;
      return;
    }
    g.setColor(styles[0].tag);
    int barHeight = progressText.getHeight();
    styles[1].paintBox(g, x0 + gap, y0 + height - barHeight - 3 * gap, layoutWidth - 2 * gap, barHeight, 1);
    progressText.paint(g, x0 + gap, y0 + height - barHeight - 3 * gap, Graphics.TOP | Graphics.LEFT);
    int x = x0 + gap, y = y0 + height - 2 * gap, w = width - 2 * gap, h = gap;
    g.drawRect(x, y, w, h);
    // Media time and duration share a unit, so their ratio gives the percent directly.
    if (getPlayerState() == Player.STARTED) {
      long dur = player.getDuration();
      if (dur != Player.TIME_UNKNOWN) {
        long time = player.getMediaTime();
        if (time != Player.TIME_UNKNOWN) progress = (int) (time * 100 / dur);
      }
    }
    if (progress >= 100) {
      // bar bouncing back and forth while the length is unknown
      int progressWidth = w / 4;
      int subMilli = 20;
      // A quarter-width block sweeps over the bar. With w=200 the travel is 150 and the counter
      // runs 0..299 in 20 ms steps; values above 150 are mirrored, e.g. 200 becomes 100, so one
      // cycle there and back takes 6 s.
      int offset = (int) (System.currentTimeMillis() / subMilli % (2 * (w - progressWidth)));
      if (offset > w - progressWidth) offset = w - progressWidth + w - progressWidth - offset;
      x += offset;
      w = progressWidth;
    } else w = w * progress / 100;
    g.fillRect(x, y, w, h);
  }

}
