/*
 * Contract for running one voucher message, with its type, number, flag, region and return reason,
 * through processing to a result string.
 */
package gov.df.f_ebank.service.sign;

import gov.df.fap.util.web.CurrentUser;

public interface IEBankVoucherProcessor {
	String process(CurrentUser user, String voucherType, String voucherNo, String voucherFlag,String msgXml, String backReason, String rgCode) throws Exception;
}
