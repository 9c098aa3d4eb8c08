package unnamed;

/**
 * Exception whose message contains the parser position, if a parser
 * is given, and the nested cause, if any.
 */

public final class PositionedException extends Exception {

   /**
    * The nested cause, printed by <code>printStackTrace</code>.
    */
   public Throwable cause;

   /**
    * Builds the message from the text, the parser position and the cause.
    */
   public PositionedException(String msg, XmlParser parser, Throwable cause) {
      super((msg == null ? "" : msg + " ")
            + (parser == null ? "" : "(position:" + parser.position() + ") ")
            + (cause == null ? "" : "caused by: " + cause));
      this.cause = cause;
   }

   /** 
    * Prints the stack trace of the nested cause, if any.
    */
   public final void printStackTrace() {
      if(cause == null)
         super.printStackTrace();
      else {
         synchronized(System.err) {
            System.err.println(super.getMessage() + "; nested exception is:");
            cause.printStackTrace();
         }
      }
   }

}
