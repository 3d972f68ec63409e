package gov.df.f_ebank.api.planQuery;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;
import java.util.List;

/**
 * Declares two paged queries by account_kind, finance code and year. The first also takes an
 * element list and the second a sum_id.
 */
public interface IEBankPlanQuery {

	PageListBean queryBalanceLimit(List eleList, String account_kind, String financeCode, String setYear, FPaginationDTO page, String condition) throws Exception;

	PageListBean doQueryPlanVoucher(String sum_id, String account_kind, String setYear, String financeCode, FPaginationDTO page, String condition) throws Exception;
}
