/*
 * Hands the page URL to the platform through MIDlet.platformRequest. create stores the URL; in
 * commandAction cancel goes back, and any other command makes the request.
 */
package tv.quarevo.handler;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import tv.quarevo.JocaMIDlet;

import unnamed.OptionList;
import unnamed.PageFactory;
import unnamed.UiHelper;
import unnamed.XmlParser;

/** Change to some URL by means of the platformRequest method. */
public class PlatformrequestHandler implements PageFactory {
  public JocaMIDlet midlet;
  public String url;
  public CommandListener listener;

  public final void create(JocaMIDlet midlet, CommandListener listener, XmlParser xml, OptionList options) {
    this.midlet = midlet;
    this.listener = listener;
    this.url = xml.getAttributeValue(null, "url");
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == UiHelper.cancelCommand) listener.commandAction(backCommand, null);
    else {
      try {
        // true means the MIDlet must exit before the request is served, so it destroys itself;
        // false just returns to the previous page. An exception shows an alert with its text.
        if (midlet.platformRequest(url)) midlet.notifyDestroyed();
        else listener.commandAction(backCommand, null);
      } catch (Exception e) {
        midlet.display.setCurrent(UiHelper.createAlert("Verbindungsfehler", null, "Verzweigung ins WAP wird von diesem Telefon nicht unterst\u00fctzt: " + e.toString(), this, UiHelper.cancelCommand, null));
        e.printStackTrace();
      }
    }
  }
  
}
