package gov.df.fap.util.exception;

/**
 * Stand-in for the platform's application exception.
 */
public class FAppException extends Exception {

	private static final long serialVersionUID = 1L;

	public FAppException(String message) {
		super(message);
	}

	public FAppException(Throwable cause) {
		super(cause);
	}
}
