/*
 * Declares advance, cancel-advance, pay, delete, next, recall, refund cancellation and agent
 * business number operations. Most batch forms take a list named billIdsAndFinanceCode or
 * billnosAndFinanceCode and return a Map. Each has a ByFinanceCode partner that takes a
 * financeCode with a plain id list and returns a List. Every method except loadVoucherBillDtoList
 * and getBusinessCardPayExportMessage declares Exception.
 */
package gov.df.f_ebank.api.pay;

import gov.df.fap.util.web.CurrentUser;
import java.util.List;
import java.util.Map;

public interface IEBankPayBusiness {

	/**
	 * btype and dc are strings and payeeMessage is a raw Map. The ByFinanceCode form below takes
	 * the same three.
	 */
	Map doCommonAdvance(final CurrentUser user, List billIdsAndFinanceCode, final String setYear, final String btype, final String dc, final Map payeeMessage) throws Exception;

	List doCommonAdvanceByFinanceCode(CurrentUser user, String financeCode, String setYear, List billIdList, final String btype, final String dc, final Map payeeMessage) throws Exception;

	List loadVoucherBillDtoList(String financeCode, int setYear, List ids);

	/**
	 * isReturn is a String flag while isDiscard is a boolean. doCancelRefund takes the same
	 * parameters in the same order.
	 */
	Map doCommonCancelAdvance(final CurrentUser user, final String setYear, List billIdsAndFinanceCode, final String btype, final String dc, final String isReturn, final String vtCode, final boolean isDiscard) throws Exception;

	List doCommonCancelAdvanceByFinanceCode(final CurrentUser user, final String financeCode, final String setYear, List billids, final String btype, final String dc, final String isReturn, final String vtCode, final boolean isDiscard) throws Exception;

	/**
	 * Here the list comes before setYear, the reverse of doCommonCancelAdvance, so positional
	 * calls must follow each signature.
	 */
	Map doCommonPay(final CurrentUser user, List billIdsAndFinanceCode, final String setYear, final String btype, final boolean isFlow) throws Exception;

	/**
	 * Argument order is user, ids, btype, financeCode, set_year, unlike the other ByFinanceCode
	 * forms, which put financeCode right after the user.
	 */
	List doCommonPayByFinanceCode(final CurrentUser user, List ids, final String btype, final String financeCode, final String set_year, final boolean isFlow) throws Exception;

	void doCommonDelete(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode) throws Exception;

	void doCommonNext(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode) throws Exception;

	void doCommonRecall(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode) throws Exception;

	/**
	 * Handles one billNo with its financeCode, while doBatchAgentBusinessNoNext below takes a
	 * list.
	 */
	void doAgentBusinessNoNext(String agentBusinessNo, String billNo, String financeCode, CurrentUser user, String setYear, String vtCode) throws Exception;

	/**
	 * Takes no agentBusinessNo, unlike doAgentBusinessNoNext.
	 */
	void doAgentBusinessNoRecall(String billNo, String financeCode, CurrentUser user, String setYear, String vtCode) throws Exception;

	/**
	 * setYear is an int here.
	 */
	Map getBusinessCardPayExportMessage(String id, String financeCode, int setYear);

	Map doCancelRefund(CurrentUser user, String setYear, List billIdsAndFinanceCode, String btype, String dc, String isReturn, String vtCode, boolean isDiscard) throws Exception;

	List doCancelRefundByFinanceCode(CurrentUser user, final String financeCode, final String setYear, List billIdList, String btype, String dc, String isReturn, String vtCode, final boolean isDiscard) throws Exception;

	/**
	 * Takes psTZ and staff_num strings with the user and returns a Map.
	 */
	Map sendFingerMatchAndGetStatus(String psTZ, CurrentUser user, String staff_num) throws Exception;

	Map doBatchAgentBusinessNoNext(final String agentBusinessNo, List billIdsAndFinanceCode, CurrentUser user, final String setYear, final String vtCode) throws Exception;

	/**
	 * Argument order is user, ids, financeCode, set_year, agentBusinessNo, vtCode.
	 */
	List doBatchAgentBusinessNoNextByFinanceCode(CurrentUser user, final List ids, final String financeCode, final String set_year, final String agentBusinessNo, final String vtCode) throws Exception;
}
