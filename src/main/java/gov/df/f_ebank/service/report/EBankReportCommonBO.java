/*
 * Spring service that turns report rows into files and passes report data queries through to
 * EBankReportDataBO. A voucher flag picks between PDF template filling and Excel export, and an
 * Excel-only path skips the flag. Export failures from missing files are logged and returned as
 * null rather than thrown. A preview file made by the export paths can be removed afterwards with
 * deletePreviewFile.
 */
package gov.df.f_ebank.service.report;

import gov.df.f_ebank.api.report.EBankReportInterface;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.util.FPaginationDTO;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EBankReportCommonBO implements EBankReportInterface {
	
	@Autowired
    private EBankReportDataBO eBankReportDataBO;
	
	@Autowired
	private ILog log;
	
	@Override
	public File getReportFile(List dataList, String isVoucher,String fileName,String realPath,String pagesize) {
		// Only the exact string "1" selects the PDF path; null, empty or any other value falls
		// through to the Excel export with the given page size.
		if("1".equals(isVoucher)){
			return createPDF.fillTemplate(fileName, dataList,realPath);
		}else{
			try {
				return createExcel.exportExcel(fileName, dataList,realPath,pagesize);
			} catch (FileNotFoundException e) {
				// A FileNotFoundException is logged with its stack trace and turned into a null
				// result, so callers must check for null before using the file.
				log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));
				return null;
			}
		}
    }
	
	
	@Override
	public File getReportExcelFile(List dataList,String fileName,String realPath,String pagesize) {
		try {
			return createExcel.exportOnlyExcel(fileName, dataList, realPath, pagesize);
		} catch (FileNotFoundException e) {
			log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));
			return null;
		}
	}

	
	@Override
	public boolean deletePreviewFile(String srcPath) throws Exception {
		// File.delete returns false instead of throwing when the path does not exist or cannot be
		// removed, and it also removes an empty directory.
		File dirFile = new File(srcPath);
		return dirFile.delete();
	}

	@Override
	public PageListBean getData(String reportType, String conditon,
			String financeCode, String setYear, FPaginationDTO page, String orderCondition) {
		// All filtering, paging and ordering work is delegated unchanged to the data service.
		return eBankReportDataBO.getData(reportType, conditon, financeCode, setYear, page, orderCondition);
	}

}
