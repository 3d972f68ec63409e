/*
 * Writes a PDF file under realPath, named from the report name plus the current millisecond time,
 * with one page per record. Each page has a centred bold title and a two-column table of each map
 * entry's key and value, using the shared font from Excel2Pdf.
 */
package gov.df.f_ebank.service.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONNull;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * 凭证式报表PDF：每条数据一页，页首为报表名，其下为字段名、字段值两列
 */
public class createPDF {

	/**
	 * 生成凭证式报表PDF（无数据时只有报表名一页）
	 * @param fileName 报表名，也是生成文件名的前缀
	 * @param list 数据（Map）
	 * @param realPath 文件生成路径
	 * @return 生成的PDF文件
	 */
	public static File fillTemplate(String fileName, List list, String realPath) {
		File dir = new File(realPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File pdfFile = new File(realPath, fileName + System.currentTimeMillis() + ".pdf");
		try {
			OutputStream os = new FileOutputStream(pdfFile);
			try {
				Document document = new Document(PageSize.A4);
				PdfWriter.getInstance(document, os);
				document.open();
				// The i == 0 test makes the loop run once for an empty list, so the file still
				// gets the title page.
				for (int i = 0; i == 0 || i < list.size(); i++) {
					if (i > 0) {
						document.newPage();
					}
					Paragraph title = new Paragraph(fileName, Excel2Pdf.font(16, true));
					title.setAlignment(Element.ALIGN_CENTER);
					title.setSpacingAfter(12);
					document.add(title);
					if (i < list.size()) {
						PdfPTable table = new PdfPTable(new float[] { 1, 2 });
						table.setWidthPercentage(100);
						for (Iterator it = ((Map) list.get(i)).entrySet().iterator(); it.hasNext();) {
							Map.Entry entry = (Map.Entry) it.next();
							Object value = entry.getValue();
							table.addCell(new PdfPCell(new Phrase(String.valueOf(entry.getKey()), Excel2Pdf.font(10, true))));
							// Null and JSONNull values print as empty cells, and other values use
							// String.valueOf; rows follow the map's own iteration order.
							table.addCell(new PdfPCell(new Phrase(value == null || value instanceof JSONNull ? "" : String.valueOf(value),
									Excel2Pdf.font(10, false))));
						}
						document.add(table);
					}
				}
				document.close();
			} finally {
				os.close();
			}
		} catch (Exception e) {
			// Any failure is rethrown unchecked, with the report name in the message.
			throw new RuntimeException("生成报表" + fileName + "的PDF失败：" + e.getMessage(), e);
		}
		return pdfFile;
	}
}
