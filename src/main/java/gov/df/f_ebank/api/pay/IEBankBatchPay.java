package gov.df.f_ebank.api.pay;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;
import java.util.List;
import java.util.Map;

/**
 * Declares paged loads of batch pay and pay card data, each taking a WhereObject and
 * FPaginationDTO, a where-building helper, and pay and confirm operations on bill maps or detail
 * lists.
 */
public interface IEBankBatchPay {

	PageListBean loadBatchPayDetailData(String currentState, String financeCode, String setYear, WhereObject where, FPaginationDTO page, String vt_code) throws Exception;

	PageListBean loadPayCardBillData(String currentState, String financeCode, String setYear, WhereObject where, FPaginationDTO page) throws Exception;

	/**
	 * Returns a WhereObject built from the user, the incoming where and a state.
	 */
	WhereObject figureLoadSql(CurrentUser user, WhereObject where, String state);

	/**
	 * Pay card details are loaded by bill_no and take a WhereObject.
	 */
	PageListBean loadPayCardDetailData(String bill_no, String financeCode, String setYear, FPaginationDTO page, WhereObject where) throws Exception;

	Map doPayCardPay(Map bill) throws Exception;

	List doPayBusinessCardPay(final CurrentUser user, final String financeCode, final String setYear, List detail);

	Map doBatchBillPay(final CurrentUser user, final String setYear, List detail);

	PageListBean loadPayCardConfirmData(Map bill, FPaginationDTO page, WhereObject where) throws Exception;

	/**
	 * isPay is a String flag, passed with an xagentBusinessNo.
	 */
	Map<String, Object> doConfirm(List confirmBills, String isPay, String xagentBusinessNo);
}
