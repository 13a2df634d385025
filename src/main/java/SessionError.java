/**
 * Error raised by the MIDlet with a numeric code and optional text.  Codes
 * 0 to -15 have symbolic names; all others are ERR_UNDEF.
 */

public final class SessionError extends RuntimeException
{
   private int errorCode;
   private String errorText;

   // symbolic names indexed by the negated error code

   final private static String [] errorNames = { "OK", "ERR_CONNECT",
      "ERR_PIN", "ERR_KEYLEN", "ERR_STATE", "ERR_KEYEXP", "ERR_CHAL",
      "ERR_CIPHER", "ERR_INT", "ERR_CURR", "ERR_RECV", "ERR_MESG",
      "ERR_RESP", "ERR_PLATFORM", "ERR_CONN_SMS", "ERR_NETWORK",
      "ERR_UNDEF" };

   /**
    * Initializes a session error of the specified code.
    *
    * @param code the specified error code
    */

   public SessionError(int code)
   {
      errorCode = code;
   }

   /**
    * Initializes a session error of the specified code.  The exception
    * is not kept.
    *
    * @param code the specified error code
    */

   public SessionError(Exception ex, int code)
   {
      // The exception is dropped and not kept as a cause.
      errorCode = code;
   }

   /**
    * Creates an ERR_INT session error with the specified text.
    *
    * @param message the specified error text
    */

   public SessionError(Exception ex, String message)
   {
      errorText = message;
      // -8 is ERR_INT.
      errorCode = -8;
   }

   /**
    * Creates an ERR_INT session error with the specified text.
    *
    * @param message the specified error text
    */

   public SessionError(String message)
   {
      errorText = message;
      errorCode = -8;
   }

   /**
    * Initializes a session error of the specified code and text.
    *
    * @param code the specified error code
    * @param message the specified error text
    */

   public SessionError(int code, String message)
   {
      errorText = message;
      errorCode = code;
   }

   /**
    * Throws a key length error.
    *
    * @exception SessionError always
    */

   public static void throwKeyLength() throws SessionError
   {
      // -3 is ERR_KEYLEN.
      throw new SessionError(-3);
   }

   /**
    * Throws a bad state error.
    *
    * @exception SessionError always
    */

   public static void throwBadState() throws SessionError
   {
      // -4 is ERR_STATE.
      throw new SessionError(-4);
   }

   /**
    * Throws a bad pin error.
    *
    * @exception SessionError always
    */

   public static void throwBadPin() throws SessionError
   {
      // -2 is ERR_PIN.
      throw new SessionError(-2);
   }

   /**
    * Throws a key expired error.
    *
    * @exception SessionError always
    */

   public static void throwKeyExpired() throws SessionError
   {
      // -5 is ERR_KEYEXP.
      throw new SessionError(-5);
   }

   /**
    * Throws a cipher error with the specified text.
    *
    * @param message the error text
    * @exception SessionError always
    */

   public static void throwWithText(String message) throws SessionError
   {
      // -7 is ERR_CIPHER.
      throw new SessionError(-7, message);
   }

   /**
    * Returns the session error code.
    *
    * @return the error code
    */

   public final int getErrorCode()
   {
      return errorCode;
   }

   /**
    * Returns the symbolic session error name.
    *
    * @return the error name
    */

   public final String getErrorName()
   {
      // Codes -15 to 0 map by table. Positive codes and codes below -15 give ERR_UNDEF, so -16
      // gives ERR_UNDEF.
      if (errorCode > -16 && errorCode <= 0)
         return errorNames[-errorCode];
      else
         return errorNames[16];
   }

   /**
    * Prints nothing.
    */

   public final void printStackTrace()
   {
   }
}
