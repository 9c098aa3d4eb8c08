package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import tv.quarevo.JocaMIDlet;

public final class RequestTask implements CommandListener, Runnable, PageFactory {

   /**
    * Gathers the fields necessary for performing a request.
    * The request is made when the <code>showCommand</code>
    * or the <code>continueCommand</code> is triggered (on this object).
    * <p/>
    * This object acts as the PageFactory for the <code>PageLoader</code>
    * that is given the received data.
    */

   private JocaMIDlet midlet;
   private CommandListener listener;
   private String path;
   public String progressText;
   public int options;
   private OptionList store;
   public String orderKeyword, orderShortcode;

   //--- PageFactory methods ----------------

   /**
    * Reads the request attributes and the data values from the parser.
    */
   public final void create(JocaMIDlet midlet, CommandListener listener, XmlParser xr, OptionList store) {
      this.midlet = midlet;
      this.listener = listener;
      this.store = store;
      path = xr.getAttributeValue(null, "path");

      String value;
      if((value = xr.getAttributeValue(null, "options")) != null && !"".equals(value)) {
         options = Integer.parseInt(value);
      }
      progressText = xr.getAttributeValue(null, "progresstext");
      orderKeyword = xr.getAttributeValue(null, "orderKeyword");
      orderShortcode = xr.getAttributeValue(null, "orderSmsShortcode");

      try {
         while(xr.next() != 3) {
            xr.require(2, null, null);
            if(xr.name.equals("data")) {
               store.setValue(xr.getAttributeValue(null, "id"), xr.getAttributeValue(null, "value"));
               xr.next();
               xr.require(3, null, "data");
            } else {
               UiHelper.skipElement(xr);
            }
         }
      } catch(Exception ex) {
         throw new RuntimeException(ex.toString());
      }
   }

   /**
    * Starts the request in a new thread, or first shows the summary
    * when option bit 0x10 is set; back and cancel are passed on to the listener.
    */
   public final void commandAction(Command cmd, Displayable current) {
      if(cmd == PageFactory.showCommand) {
         if((options & 0x10) != 0) {
            midlet.display.setCurrent(store.buildSummary(this));
         } else {
            new Thread(this).start();
         }
      } else if(cmd == UiHelper.continueCommand) {
         new Thread(this).start();
      } else if(cmd == PageFactory.backCommand || cmd == UiHelper.cancelCommand) {
         listener.commandAction(PageFactory.backCommand, current);
      }
   }

   /**
    * Displays the progress screen and performs the request.
    */
   public final void run() {

      // Drop the last history entry if a navigation is pending.
      if(midlet.pendingNavTime != 0) {
         midlet.pendingNavTime = 0;
         int p = midlet.pathHistory.size() - 1;
         if(p >= 0)
            midlet.trimHistory(p);
      }

      // Validating and applying the user's choices, then gathering them.

      store.validateAndApply();

      Hashtable values = store.collectValues();

      if(orderShortcode != null && !"".equals(orderShortcode) && midlet.wmaImpl != null) {
         try {
            midlet.wmaImpl.invoke(new String[]{orderShortcode, orderKeyword + ' ' + values.get("submitId")});
            values.put("smsSent", "true");
         } catch(Exception ex) {}
      }

      int i;
      LoadingScreen progress = new LoadingScreen(midlet, progressText);

      if(PageLoader.campaign != null) {
         values.put("kampagne", PageLoader.campaign);
      }

      // timestamp sent along as the request id
      values.put("iasRequestId", "" + System.currentTimeMillis());

      if(store.rawData == null) {
         StringBuffer data = new StringBuffer();
         for(Enumeration enu = values.keys(); enu.hasMoreElements(); ) {
            String key = (String)enu.nextElement();
            data.append(key);
            data.append('=');
            data.append("" + values.get(key));
            data.append("\r\n");
         }

         byte[] dataBytes = data.toString().getBytes();

         // XOR the body with the hex-encoded "key" setting
         String k = JocaMIDlet.settings.get("key");
         byte[] kbytes = new byte[k.length() / 2];
         for(i = 0; i < kbytes.length; i++) {
            kbytes[i] = (byte)((Character.digit(k.charAt(i << 1), 16) << 4) | Character.digit(k.charAt((i << 1) + 1), 16));
         }
         for(i = 0; i < dataBytes.length; i++) {
            dataBytes[i] ^= kbytes[i % kbytes.length];
         }

         progress.addResource(path, dataBytes, 0, null);

      } else {
         StringBuffer url = new StringBuffer(path);
         url.append("?fmt=raw");
         for(Enumeration enu = values.keys(); enu.hasMoreElements(); ) {
            String key = (String)enu.nextElement();
            url.append("&");
            url.append(key);
            url.append('=');
            url.append(LoadingScreen.urlEncode("" + values.get(key)));
         }

         progress.addResource(url.toString(), store.rawData, 0, null);
      }

      byte[] result;
      try {
         result = (byte[])progress.waitForResource(0);

      } catch(IOException e) {
         return;
      }

      PageLoader pl = new PageLoader(midlet, this, null, result);
      pl.commandAction(PageFactory.showCommand, midlet.display.getCurrent());

   }

}
