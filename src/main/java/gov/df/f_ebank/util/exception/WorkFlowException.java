/*
 * Unchecked business exception for workflow failures, always built with both a message and a
 * cause.
 */
package gov.df.f_ebank.util.exception;

/**
 * 工作流处理异常
 */
public class WorkFlowException extends BaseException {

	private static final long serialVersionUID = 1L;

	public WorkFlowException(String message, Throwable cause) {
		super(message, cause);
	}
}
