/*
 * Pairs a bookmark label with the workbook read from a stream; Excel2Pdf reads both to build one
 * PDF page.
 */
package gov.df.f_ebank.service.report;

import java.io.IOException;
import java.io.InputStream;

/**
 * 转为PDF的一页：页标签及其Excel工作簿
 */
class ExcelObject {

	/** 页标签 */
	private String anchorName;

	private Excel excel;

	/**
	 * 读取Excel输入流（读完即关闭）
	 * @param anchorName 页标签
	 * @param inputStream Excel输入流
	 */
	public ExcelObject(String anchorName, InputStream inputStream) throws IOException {
		this.anchorName = anchorName;
		try {
			this.excel = new Excel(inputStream);
		} finally {
			// The stream is closed even when reading it fails.
			inputStream.close();
		}
	}

	public String getAnchorName() {
		return anchorName;
	}

	public Excel getExcel() {
		return excel;
	}
}
