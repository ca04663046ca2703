package cc.fenlabex.printbai.exception;

/**
 * 系统异常
 */
@SuppressWarnings("serial")
public class AppException extends Throwable {

}
