/**
 * A page of type 11 that keeps TITLE, TEXT, SMS and SMC attributes in any letter case; names that
 * the Screen base accepts, such as next, exit or dotted names, are handled there first.
 */
public final class MessageStep extends Screen
{
   public String title, text, sms, smc;

   MessageStep()
   {
      super(11);     // SMS page type
   }

   final boolean setAttribute(String key, String value)
   {
      String normalizedKey;

      if (super.setAttribute(key, value))
         return true;
      normalizedKey = key.toUpperCase();
      if (normalizedKey.equals("TITLE"))
         title = value;
      else if (normalizedKey.equals("TEXT"))
         text = value;
      else if (normalizedKey.equals("SMS"))
         sms = value;
      else if (normalizedKey.equals("SMC"))
         smc = value;
      else
         return false;
      return true;
   }
}
