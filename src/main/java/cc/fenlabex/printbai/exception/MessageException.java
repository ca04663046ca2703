/*
 * A Throwable subclass, not an Exception subclass, that carries only a message given by the
 * caller.
 */
package cc.fenlabex.printbai.exception;

public class MessageException extends Throwable {
   public MessageException(String message){
       super(message);
   }
}
