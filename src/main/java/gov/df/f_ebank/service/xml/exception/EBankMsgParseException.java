/*
 * Unchecked exception raised when a voucher XML message cannot be parsed; each constructor passes
 * its message and cause to RuntimeException.
 */
package gov.df.f_ebank.service.xml.exception;

/**
 * @description <p>
 *              电子银行支出指令解析异常
 *              </p>
 */
public class EBankMsgParseException extends RuntimeException {
	private static final long serialVersionUID = 9148824199970298107L;

	public EBankMsgParseException() {
		super();
	}

	public EBankMsgParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public EBankMsgParseException(String message) {
		super(message);
	}

	public EBankMsgParseException(Throwable cause) {
		super(cause);
	}
}
