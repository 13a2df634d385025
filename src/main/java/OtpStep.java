/**
 * An alert step that computes an OTP and shows its body text expanded with
 * the OTP value set as OTP.
 */

final class OtpStep extends AlertStep
{
   private String codeField, amountField, currencyField, tdField;

   /**
    * Computes an OTP, expands the body text with the value set as OTP and
    * returns the result, or null if the OTP cannot be computed.
    */

   public final String getText()
   {
      ValueItem currencyItem;
      String value, code, amount, currency, td;
      int codeNumber;
      long amountLong;

      // Stays empty when no TD value or code is found, and the body is then expanded with an empty
      // OTP.
      value = "";
      try
      {
         // When TD is set, the CODE and AMOUNT fields are ignored.
         if (tdField != null)
         {
            // OTP over transaction data given as hex digits, padded with F
            // to an even length

            if ((td = context.getString(tdField)) != null && td.length() > 0)
            {
               // For example, "ABC" becomes "ABCF" so the hex string has whole bytes.
               if (td.length() % 2 != 0)
                  td = new StringBuffer().append(td).append("F").
                     toString();
               value = context.loader.generateOtp(0, 0L, 0, 
                  StringUtil.hexToBytes(td));
            }
         }
         else
         {
            // load the code value for the OTP

            if (codeField != null && (code = context.getString(codeField))
               != null)
            {
               // An empty code counts as 0. A non-numeric code throws and makes getText return
               // null.
               if (code.length() <= 0)
                  code = "0";
               codeNumber = Integer.parseInt(code);
               if (amountField == null)
                  value = context.loader.generateOtp(codeNumber, 0L, 0, null);
               else
               {
                  // The default is stored in the field, so it also applies to later calls.
                  if (currencyField == null)
                     currencyField = "CURR";

                  amount = context.getString(amountField);
                  if (amount == null)
                     throw new SessionError("OTP amount field is null");
                  else if (amount.length() <= 0)
                     amount = "0";

                  currency = context.getString(currencyField);
                  if (currency == null)
                     throw new SessionError("OTP currency field is null");
                  else if ((currencyItem = context.findItem(currency)) == null)
                     throw new SessionError("Bad currency: " + currency);

                  // A negative result means the amount could not be parsed; no OTP is set and null
                  // is returned.
                  if ((amountLong = StringUtil.parseAmount(amount, currencyItem.length)) < 0)
                     return null;

                  value = context.loader.generateOtp(codeNumber, amountLong, 
                     currencyItem.start, null);
               }
            }
         }
      }
      catch (Exception ex)
      {
         return null;
      }

      // set local context value and evaluate the body in local scope

      context.setValue("OTP", value);
      value = context.expand(body);
      context.removeValue("OTP");
      return value;
   }

   /**
    * Reads the CODE, TD and AMOUNT (amount[,currency]) field names; other
    * attributes go to the superclass.
    */

   final boolean setAttribute(String key, String value)
   {
      String normalizedKey;
      int commaPos;

      // Attribute names and the field names they hold are upper-cased.
      normalizedKey = StringUtil.toUpper(key);
      if (normalizedKey.equals("CODE"))
         codeField = StringUtil.toUpper(value);
      else if (normalizedKey.equals("TD"))
         tdField = StringUtil.toUpper(value);
      else if (normalizedKey.equals("AMOUNT"))
      {
         // For example, "amt,cur" sets the amount field to AMT and the currency field to CUR; text
         // after the first comma is taken as the currency field.
         if ((commaPos = value.indexOf(",")) >= 0)
         {
            amountField = StringUtil.toUpper(value.substring(0, commaPos));
            currencyField = StringUtil.toUpper(value.substring(commaPos + 1));
         }
         else
            amountField = StringUtil.toUpper(value);
      }
      else
         return super.setAttribute(key, value);
      return true;
   }
}
