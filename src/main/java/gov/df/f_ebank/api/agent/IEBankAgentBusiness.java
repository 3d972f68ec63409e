/*
 * Declares operations on agent bills keyed by bill number, finance code and set year. Several
 * batch methods take a list named billnosAndFinanceCode and return a Map or nothing, while lookups
 * return one bill DTO or raw Lists. Only confirm, cancel-confirm, back and dxpDataSyn declare
 * checked Exception, so implementations of the others must handle failures themselves.
 */
package gov.df.f_ebank.api.agent;

import gov.df.f_ebank.bean.domain.EBankPayAgentBillDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;
import java.util.List;
import java.util.Map;

public interface IEBankAgentBusiness {

	Map createAgentBill(List billnosAndFinanceCode, String vtCode, String setYear);

	/**
	 * Returns a single String rather than the Map that createAgentBill and registerAgentBill
	 * return.
	 */
	String createBillForPayMoney(final List detailList, final String vtCode, final String financeCode, final String setYear);

	void fillRefundAgentMessage(List billList, String setYear, String vtCode, String pay_dictate_no, String pay_msg_no, String pay_entrust_date, String num);

	Map registerAgentBill(List billnosAndFinanceCode, String vtCode, String setYear);

	Map cancelRegisterAgentBill(List billnosAndFinanceCode, String vtCode, String setYear);

	/**
	 * setYear is an int here, while every other method in this interface takes it as a String, so
	 * callers must convert it.
	 */
	EBankPayAgentBillDTO getPayAgentBillByBillNo(String billNo, String financeCode, int setYear);

	/**
	 * Takes a table name, a WhereObject, the user and an int year, and returns only a boolean,
	 * with no exception declared.
	 */
	boolean doJudgeUserDataRight(String table_name, WhereObject where, CurrentUser user, int setYear);

	void updateClearDate(String clearDate, String bill_no, String setYear, String financeCode);

	List findPayDetailDataByAgentBillNO(String bill_no, String setYear, String financeCode);

	List findPayDetailByAgentBillNo(final String billNo, String setYear, String financeCode);

	List findCollectedPayDetailByAgentBillNo(final String billNo, String setYear, String financeCode);

	void cancelfillRefundAgentMessage(List billList, String setYear, String vtCode);

	void confirmAgentBill(List billnosAndFinanceCode, String vtCode, String setYear) throws Exception;

	void cancelConfirmAgentBill(List billnosAndFinanceCode, String vtCode, String setYear) throws Exception;

	void backAgentBill(List billnosAndFinanceCode, String vtCode, String setYear) throws Exception;

	void dxpDataSyn(String bgn_date, String end_date, CurrentUser user, String pay_type, String ch_tx_code, String set_year, String finance_code) throws Exception;

	List getPayVoucherBillByOldPayIds(List billnosAndFinanceCode, String setYear);
}
