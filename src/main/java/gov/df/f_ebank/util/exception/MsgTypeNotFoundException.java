/*
 * Unchecked exception whose message names the message type code that has no configuration.
 */
package gov.df.f_ebank.util.exception;

/**
 * 报文类型未配置
 */
public class MsgTypeNotFoundException extends BaseException {

	private static final long serialVersionUID = 1L;

	public MsgTypeNotFoundException(String msgType) {
		super("报文类型[" + msgType + "]没有配置");
	}
}
