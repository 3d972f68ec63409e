/*
 * Declares report output services: writing a report or Excel file from a list of rows under a
 * given path and page size, deleting a preview file, and fetching one page of report rows.
 */
package gov.df.f_ebank.api.report;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.bean.util.FPaginationDTO;
import java.io.File;
import java.util.List;

public interface EBankReportInterface {

	File getReportFile(List dataList, String isVoucher, String fileName, String realPath, String pagesize);

	File getReportExcelFile(List dataList, String fileName, String realPath, String pagesize);

	boolean deletePreviewFile(String srcPath) throws Exception;

	/**
	 * One page of rows, chosen by report type, condition, finance code, year, paging object and
	 * order condition.
	 */
	PageListBean getData(String reportType, String conditon, String financeCode, String setYear, FPaginationDTO page, String orderCondition);
}
