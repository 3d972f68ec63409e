/*
 * Declares paged queries that build a PageListBean from a condition string and an FPaginationDTO,
 * and list-based confirm, pay-query and pay-trade operations that return a String-keyed map. It
 * also declares a converter from one XMLData row to an EBankProductToCoreDTO. Only the three
 * map-returning operations declare Exception.
 */
package gov.df.f_ebank.api.agent;

import gov.df.f_ebank.bankcore.api.dto.EBankProductToCoreDTO;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.xml.XMLData;
import java.util.List;
import java.util.Map;

public interface IEBankClearToAdvanceNoWf {

	PageListBean queryAgentBill(String status, String condition, final String finance_code, String set_year, FPaginationDTO page, String orderCondition);

	PageListBean doQueryClearmoneyRecount(String bill_no, String set_year, String finance_code, FPaginationDTO page, String condition);

	Map<String,Object> clearToAdvanceConfirm(List billnosAndFinanceCode, final String status, final String set_year) throws Exception;

	List doFindClearmoneyRecount(List bill_nos, String set_year, String finance_code);

	Map<String,Object> clearToAdvancePayQuery(List billnosAndFinanceCode, final String set_year) throws Exception;

	Map<String,Object> clearToAdvancePayTrade(List billnosAndFinanceCode, final String set_year) throws Exception;

	/**
	 * Takes a single XMLData row, not a list.
	 */
	EBankProductToCoreDTO getProductToCoreDTO(XMLData onedata);
}
