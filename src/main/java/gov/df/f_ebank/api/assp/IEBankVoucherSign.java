/*
 * Declares three void operations, each taking a type code, a year and a code list, and none
 * declaring checked exceptions.
 */
package gov.df.f_ebank.api.assp;

import java.util.List;

/**
 * CTJ签收电子凭证客户端接口调用->发送
 */
public interface IEBankVoucherSign {

	void sign(final String voucherType, final String set_year, List rgCodeList);

	void querySendVoucherStatus(final String vtCode, List rg_codes, final String set_year, final String beforeDay);

	/**
	 * The only one that takes an int maxNum and a menuCode.
	 */
	void signAndSend(final String vtCode, final String setYear, final List financeList, final String menuCode, final int maxNum);
}
