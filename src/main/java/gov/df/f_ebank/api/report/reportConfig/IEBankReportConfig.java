/*
 * Declares upkeep of report definitions and their page templates (moulds), keyed by report ID and
 * page number, including export to a string and import from raw bytes for a finance code.
 */
package gov.df.f_ebank.api.report.reportConfig;

import java.util.List;
import java.util.Map;

public interface IEBankReportConfig {

	Map<String, Object> findAllReportInfo();

	Map<String, Object> saveOrUpdateReportInfo(Map<String, Object> params);

	void deleteReportInfo(String report_id) throws Exception;

	void saveMouldInfo(Map params) throws Exception;

	List queryMouldByReportId(String reportId) throws Exception;

	/**
	 * Returns the template of one page as a string, chosen by report ID and page number.
	 */
	String queryMouldInfo(String reportId, String pageNo) throws Exception;

	void saveMould(Map<String, Object> params) throws Exception;

	void deleteReportMouldByPageNo(Map<String, Object> params) throws Exception;

	String expReportInfo(String reportId) throws Exception;

	Map impReportInfo(byte[] bytes, String financeCode, Map map) throws Exception;

	List queryReportInfoByFinanceCodeAndREPORTCode(String financeCode, String reportCode);
}
