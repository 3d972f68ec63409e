/*
 * Declares a batch back operation that returns a Map over bill numbers with finance codes, and a
 * per-finance-code variant that returns a boolean. It also declares a lookup of bills with details
 * and a void doProcesssBack that takes the batch method's inputs except message.
 */
package gov.df.f_ebank.api.ibs;

import gov.df.fap.util.web.CurrentUser;
import java.util.List;
import java.util.Map;

public interface IEBankBackNormal {

	Map backPayVoucherBillNoDeleteWfAndData(CurrentUser user, String setYear, List billnosAndFinanceCode, final String vtCode, final String message) throws Exception;

	boolean backPayVoucherBillNoDeleteWfAndDataByFinanceCode(CurrentUser user, String financeCode, String setYear, List listBillNos, String vtCode, String message) throws Exception;

	/**
	 * Same signature as IEBankPayClear.findPayVoucherBillWithDetails.
	 */
	List findPayVoucherBillWithDetails(List bill_nos, String finance_code, String setYear);

	void doProcesssBack(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode) throws Exception;
}
