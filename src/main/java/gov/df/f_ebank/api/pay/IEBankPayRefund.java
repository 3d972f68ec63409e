/*
 * Declares refund input from a list of ids with finance codes, and delete, next and cancel steps
 * over bill number lists. It also declares lookups of original bill details and voucher bills, and
 * two id generators.
 */
package gov.df.f_ebank.api.pay;

import gov.df.fap.util.web.CurrentUser;
import java.util.List;

public interface IEBankPayRefund {

	List getOriBillDetailList(String financeCode, String billNo, String oriVtCode, String setYear, CurrentUser user, String order);

	/**
	 * isBatchAllRefund and newRefundMoney are Strings, and oriBillNo and financeCode come last.
	 */
	void inputPayRefund(List idAndFinanceList, String isBatchAllRefund, String vtCode, String setYear, String refundReasion, String newRefundMoney, CurrentUser user, String oriBillNo, String financeCode) throws Exception;

	String generateBillId();

	String generateVoucherId();

	void doCommonRefundDelete(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode) throws Exception;

	void doCommonRefundNext(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode) throws Exception;

	void doCancelRefundNext(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode) throws Exception;

	/**
	 * setYear is an int here.
	 */
	List loadVoucherBillDtoList(String financeCode, int setYear, List billNos);
}
