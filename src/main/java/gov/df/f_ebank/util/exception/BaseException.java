/*
 * Unchecked business exception. The cause-only constructor takes the cause's message, or no
 * message for a null cause, instead of Throwable's default cause text.
 */
package gov.df.f_ebank.util.exception;

/**
 * 电子支付业务异常
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}

	public BaseException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
