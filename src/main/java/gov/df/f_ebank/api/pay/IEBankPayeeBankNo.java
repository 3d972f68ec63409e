/*
 * Declares lookups of bank code, province and city lists, a paged payee bank number search, and
 * writing a payee bank number, name and account onto a bill or a batch detail by id. It also
 * declares save and delete of bank rows.
 */
package gov.df.f_ebank.api.pay;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;
import java.util.List;

public interface IEBankPayeeBankNo {

	List getBankleitzahl();

	List getBankProvince();

	List getBankCity(String provinceCode);

	PageListBean getPayeeBankNoList(String condition, FPaginationDTO page, String orderCondition);

	void inputBillPayeeBankNo(String id, String financeCode, String payeeBankNo, String payeeBankName, String payeeAccountNo, String set_year);

	/**
	 * Same parameters as inputBillPayeeBankNo.
	 */
	void inputBatchDetailPayeeBankNo(String id, String financeCode, String payeeBankNo, String payeeBankName, String payeeAccountNo, String set_year);

	void savePayeeBank(String provinceCode, String provinceName, String cityCode, String cityName, String bankleitzahlCode, String bankleitzahlName, String unitedBankNo, String unitedBankName);

	/**
	 * The only method here that declares Exception. Rows are keyed by unitedBankNo, which
	 * savePayeeBank also takes.
	 */
	void deletePayeeBank(String unitedBankNo) throws Exception;
}
