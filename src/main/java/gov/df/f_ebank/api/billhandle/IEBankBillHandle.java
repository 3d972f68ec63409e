/*
 * Declares bill creation and cancellation over a list of bill numbers with finance codes, each
 * returning a Map, plus a void cancel for one finance code's bill number list.
 */
package gov.df.f_ebank.api.billhandle;

import java.util.List;
import java.util.Map;

public interface IEBankBillHandle {

	Map doCreateBill(List billnosAndFinanceCode, final String setYear, final String vtCode);

	Map doCreateBillByBillNos(List billnosAndFinanceCode, final String setYear, final String vtCode, final String oriCode);

	/**
	 * Takes an ori_code, as doCreateBillByBillNos takes oriCode, while doCreateBill has no such
	 * argument.
	 */
	Map cancelCreateBill(List billnosAndRgCode, final String setYear, final String vtCode, final String ori_code);

	void doCancelCreateBillByfinanceCode(List billnos, String setYear, String vtCode, String financeCode, String ori_code);
}
