/*
 * Declares report display for the current user: one report from a query map, several from a query
 * list for a page and data source, and a report's template.
 */
package gov.df.f_ebank.api.report.reportDisplay;

import gov.df.fap.util.web.CurrentUser;
import java.util.List;
import java.util.Map;

public interface IEBankReportDisplayBusiness {

	Map getReportDataInfo(CurrentUser user, Map queryMap) throws Exception;

	Map getMultiReportDataInfo(CurrentUser user, List queryList, String pageNo, String data_source) throws Exception;

	Map getMouldbyReportId(CurrentUser user, String reportSeq, String financeCode) throws Exception;
}
