/*
 * Sends one text message, meant to run on its own thread: run opens a message connection to
 * address, sends text to that same address and then shows the step's next page. Any failure
 * becomes an ERR_CONN_SMS error (-14), which shows that error's page. Callers must set address,
 * text and step before starting it.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender implements Runnable
{
   String address, text;
   Screen step;

   public SmsSender()
   {
   }

   public final void run()
   {
      MessageConnection conn;
      Screen target;
      TextMessage msg;

      conn = null;
      target = null;
      try
      {
         conn = (MessageConnection)Connector.open(address);
         msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
         msg.setAddress(address);
         msg.setPayloadText(text);
         conn.send(msg);
         // When the step has no next target, target stays null and showPage receives null.
         if (step.hasNext())
            target = step.gotoNext();
         WAY4Mobile.getInstance().showPage(target, false);
      }
      catch (Exception ex)
      {
         try
         {
            // Throwing and catching at once wraps the exception as code -14, so gotoError can pick
            // a page named after the error or fall back to the exit target.
            throw new SessionError(ex, -14);
         }
         catch (SessionError error)
         {
            if (step.hasNext())
               target = step.gotoError(error);
            WAY4Mobile.getInstance().showPage(target, false);
         }
      }
      finally
      {
         if (conn != null)
            try { conn.close(); } catch (IOException ex) { }
      }
   }
}
