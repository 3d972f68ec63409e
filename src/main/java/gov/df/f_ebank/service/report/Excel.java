/*
 * Opens a spreadsheet from an input stream and keeps its workbook and its active sheet for
 * callers. When opening fails, the error is logged and both fields stay null.
 */
package gov.df.f_ebank.service.report;

import gov.df.fap.api.log.ILog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

class Excel {
    /**
	 * 日志对象
	 */
	protected ILog log;
	
	protected Workbook wb;
	protected Sheet sheet;
	
	/**
	 * 构造方法：根据 Microsoft Excel 输入流创建 Excel 对象
	 * @param is
	 */
	public Excel(InputStream is) {
	
		try {
			
			wb=WorkbookFactory.create(is);
			// The sheet kept is the one marked active in the file, not always the first one.
			sheet = wb.getSheetAt(wb.getActiveSheetIndex());

		} catch (FileNotFoundException e) {
			logError(e);
		} catch (IOException e) {
			logError(e);
		} catch (InvalidFormatException e) {
			logError(e);
		}
	}

	private void logError(Exception e) {
		// If log has not been set, the stack trace is printed to standard error instead.
		if (log != null) {
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		} else {
			e.printStackTrace();
		}
	}
    
	/**
	 * 获取当前活动工作表
	 * @return
	 */
	public Sheet getSheet() {
		return sheet;
	}
	
	/**
	 * 获取当前工作簿
	 * @return
	 */
	public Workbook getWorkbook() {
		return wb;
	}

}
