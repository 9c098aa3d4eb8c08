package tv.quarevo.wma;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.Invokable;

public class WmaImpl implements Invokable {
  // Sends args[1] as a text message to the address args[0].
  public final Object invoke(Object[] args) {
    MessageConnection conn = null;
    try {
      conn = (MessageConnection) Connector.open("sms://" + args[0]);
      TextMessage tm = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
      tm.setPayloadText(args[1].toString());
      conn.send(tm);
      conn.close();
    } catch (Exception e) {
      System.out.println("WMA error");
      // A connection that was opened is closed here too.
      try {
        conn.close();
      } catch (Exception e2) {
      }
      // Every failure reaches the caller as an unchecked exception that keeps only the original
      // exception's text.
      throw new RuntimeException(e.toString());
    }
    return null;
  }
}
