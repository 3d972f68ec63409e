/*
 * Renders a list of ExcelObject pages into one PDF written to the given stream. convert walks the
 * list in order, opens a page per object sized from the sheet's print orientation, adds a bookmark
 * labelled with the object's anchor name, and appends the table built by toTable. toTable copies
 * the sheet's grid, merged regions, column widths, row heights, fonts, alignment and borders into
 * a PdfPTable. font and baseFont supply a lazily created, shared STSong-Light font that createPDF
 * also uses.
 */
package gov.df.f_ebank.service.report;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * Excel转PDF：每个ExcelObject的当前工作表按顺序成为一页表格（合并单元格、列宽、行高、边框、对齐、字号照工作表），
 * 页标签为书签。中文用iText亚洲字体包的宋体（STSong-Light）
 */
class Excel2Pdf {

	/**
	 * Created once, on first use, by baseFont() and then shared by all instances and threads.
	 */
	private static BaseFont baseFont;

	private List<ExcelObject> objects;

	private OutputStream os;

	public Excel2Pdf(List<ExcelObject> objects, OutputStream os) {
		this.objects = objects;
		this.os = os;
	}

	/**
	 * 写出PDF；列表为空时不写任何页
	 */
	public void convert() throws DocumentException, IOException {
		if (objects.isEmpty()) {
			return;
		}
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, os);
		for (int i = 0; i < objects.size(); i++) {
			ExcelObject object = objects.get(i);
			Sheet sheet = object.getExcel() == null ? null : object.getExcel().getSheet();
			// The page size must be set before open() or newPage() because it applies to the page
			// those calls start; an object without a sheet gets portrait A4.
			document.setPageSize(sheet != null && sheet.getPrintSetup().getLandscape() ? PageSize.A4.rotate() : PageSize.A4);
			if (i == 0) {
				document.open();
			} else {
				document.newPage();
			}
			// Marks the page as used so that the next newPage() really starts a page even when no
			// table was added, keeping one page and one bookmark per object.
			writer.setPageEmpty(false);
			// The bookmark jumps to the current page number, fitted to the window.
			new PdfOutline(writer.getRootOutline(), PdfAction.gotoLocalPage(writer.getPageNumber(),
					new PdfDestination(PdfDestination.FIT), writer), object.getAnchorName());
			PdfPTable table = sheet == null ? null : toTable(sheet);
			if (table != null) {
				document.add(table);
			}
		}
		document.close();
	}

	/** 工作表转为表格，无单元格时为null */
	private PdfPTable toTable(Sheet sheet) throws DocumentException, IOException {
		Workbook workbook = sheet.getWorkbook();
		List<CellRangeAddress> regions = sheet.getMergedRegions();
		int columns = 0;
		// getLastCellNum is one past the last cell index, or -1 for a row without cells, so taking
		// the max with 0 and then with merged-region ends gives the column count; an empty sheet
		// has getLastRowNum -1 and skips this loop.
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			columns = Math.max(columns, row == null ? 0 : row.getLastCellNum());
		}
		for (int i = 0; i < regions.size(); i++) {
			columns = Math.max(columns, regions.get(i).getLastColumn() + 1);
		}
		if (columns <= 0) {
			return null;
		}
		float[] widths = new float[columns];
		for (int c = 0; c < columns; c++) {
			// Sheet column widths become relative widths; the floor of 1 keeps a zero-width column
			// from getting zero weight.
			widths[c] = Math.max(sheet.getColumnWidth(c), 1);
		}
		PdfPTable table = new PdfPTable(widths);
		table.setWidthPercentage(100);
		DataFormatter formatter = new DataFormatter();
		FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			for (int c = 0; c < columns; c++) {
				CellRangeAddress region = null;
				for (int i = 0; i < regions.size() && region == null; i++) {
					region = regions.get(i).isInRange(r, c) ? regions.get(i) : null;
				}
				// Only the top-left cell of a merged region is emitted, with col and row spans.
				// For example, a region over rows 0-1 and columns 0-2 yields one cell spanning 3
				// by 2, and the other five positions are skipped so the cell count matches the
				// grid.
				if (region != null && (region.getFirstRow() != r || region.getFirstColumn() != c)) {
					continue;
				}
				Cell cell = row == null ? null : row.getCell(c);
				CellStyle style = cell == null ? null : cell.getCellStyle();
				org.apache.poi.ss.usermodel.Font cellFont = style == null ? null : workbook.getFontAt(style.getFontIndex());
				PdfPCell pdfCell = new PdfPCell(new Phrase(cell == null ? "" : formatter.formatCellValue(cell, evaluator),
						font(cellFont == null ? 10 : cellFont.getFontHeightInPoints(), cellFont != null && cellFont.getBold())));
				if (region != null) {
					pdfCell.setColspan(region.getLastColumn() - region.getFirstColumn() + 1);
					pdfCell.setRowspan(region.getLastRow() - region.getFirstRow() + 1);
				}
				pdfCell.setMinimumHeight(row == null ? sheet.getDefaultRowHeightInPoints() : row.getHeightInPoints());
				pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				pdfCell.setBorder(Rectangle.NO_BORDER);
				if (style != null) {
					HorizontalAlignment align = style.getAlignmentEnum();
					// CENTER and CENTER_SELECTION centre the text, RIGHT aligns right, and every
					// other alignment, including GENERAL, falls back to left.
					pdfCell.setHorizontalAlignment(align == HorizontalAlignment.CENTER || align == HorizontalAlignment.CENTER_SELECTION
							? Element.ALIGN_CENTER : align == HorizontalAlignment.RIGHT ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
					// Each side whose border style is not NONE is ORed into the mask; cells
					// without a style keep the NO_BORDER set above.
					pdfCell.setBorder((style.getBorderTopEnum() == BorderStyle.NONE ? 0 : Rectangle.TOP)
							| (style.getBorderBottomEnum() == BorderStyle.NONE ? 0 : Rectangle.BOTTOM)
							| (style.getBorderLeftEnum() == BorderStyle.NONE ? 0 : Rectangle.LEFT)
							| (style.getBorderRightEnum() == BorderStyle.NONE ? 0 : Rectangle.RIGHT));
				}
				table.addCell(pdfCell);
			}
		}
		return table;
	}

	/**
	 * 可显示中文的字体
	 * @param size 字号
	 * @param bold 是否加粗
	 */
	static Font font(float size, boolean bold) throws DocumentException, IOException {
		return new Font(baseFont(), size, bold ? Font.BOLD : Font.NORMAL);
	}

	/** iText亚洲字体包（itext-asian）的宋体 */
	private static synchronized BaseFont baseFont() throws DocumentException, IOException {
		if (baseFont == null) {
			baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
		}
		return baseFont;
	}
}
