package gov.df.f_ebank.api.payClear;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;
import java.util.List;
import java.util.Map;

/**
 * Declares paged loads of clear bills, clear notes and their details, a where-building helper that
 * takes a detail table name, and pay, return and back operations with an isFlow flag.
 */
public interface IEBankPayClear {

	PageListBean loadPayClearBillData(String currentState, String financeCode, String setYear, WhereObject where, FPaginationDTO page) throws Exception;

	PageListBean loadPayClearNoteData(String currentState, String financeCode, String setYear, WhereObject where, FPaginationDTO page) throws Exception;

	/**
	 * Unlike IEBankBatchPay.figureLoadSql, it also takes detailTable.
	 */
	WhereObject figureLoadSql(CurrentUser user, WhereObject where, String state, String detailTable);

	/**
	 * Bill details are loaded by bill_no and note details by bill_id, both with a condition string
	 * rather than a WhereObject.
	 */
	PageListBean loadPayClearDetailData(String bill_no, String financeCode, String setYear, FPaginationDTO page, String condition) throws Exception;

	PageListBean loadPayClearNoteDetailData(String bill_id, String financeCode, String setYear, FPaginationDTO page, String condition) throws Exception;

	/**
	 * Takes a billnosAndFinanceCode list rather than a single finance code and returns a Map.
	 */
	Map doCommonPayByFinanceCode(CurrentUser user, final String vt_code, List billnosAndFinanceCode, String set_year, final boolean isFlow) throws Exception;

	List loadVoucherBillDtoList(String financeCode, int setYear, List ids);

	/**
	 * isBenHang is a String flag, also taken by the back method below.
	 */
	Map doReturnEXFundByFinanceCode(CurrentUser user, final String vt_code, List billnosAndFinanceCode, String set_year, final boolean isFlow, String isBenHang) throws Exception;

	/**
	 * Returns a boolean for a plain bill number list under one financeCode.
	 */
	boolean backPayVoucherBillNoDeleteWfAndDataByFinanceCode(CurrentUser user, final String financeCode, final String setYear, List listBillNos, String vtCode, String message, String isBenHang) throws Exception;

	List findPayVoucherBillWithDetails(List bill_nos, String financeCode, String setYear);
}
