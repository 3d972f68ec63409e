/*
 * Declares input of collection bills from a list, deletion and lookup by bill number with finance
 * code and year, and generation of an id string.
 */
package gov.df.f_ebank.api.pay;

import gov.df.fap.util.web.CurrentUser;
import java.util.List;

/**
 * 说明：托收申请录入与删除
 */
public interface IEBankPayCollectionBill {

	void inputCollectionBill(List infoMap, String setYear, String vtCode, CurrentUser user) throws Exception;

	void doCollectionBillDelete(String billno, String financeCode, String setYear, CurrentUser user) throws Exception;

	/**
	 * Returns a List for one billno, not a single bill.
	 */
	List getCollBill(String billno, String financeCode, String setYear);

	String generateCollBillId();
}
