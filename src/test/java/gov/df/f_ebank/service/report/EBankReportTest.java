/*
 * Tests the report beans through the host's JSON call path against the shared in-memory database,
 * covering the report tree, page templates, export and import, menu links, display, the fixed
 * grids and file export. The helpers addReport, reportId and link create fixtures with the same
 * calls a page would make, and the results are then read back with plain SQL through value and
 * rows. Each test uses its own finance codes and record ids (5100xx, 5110xx and so on), so rows
 * left by one test do not reach the assertions of another in the shared database.
 */
package gov.df.f_ebank.service.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.host.HostTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/**
 * Reports as their pages use them: configuration and page templates, menu links, display, the
 * fixed report grids and their export.
 */
public class EBankReportTest extends HostTestSupport {

	/**
	 * Current calendar year as text: used as set_year on inserted rows and as the year passed to
	 * getData, so the grid queries match those rows.
	 */
	private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

	/**
	 * A null parentId or dataSource is sent as JSON null through json(); code and finance are
	 * pasted in unescaped, so they must not contain quotes. The new id is read back by finance
	 * code and report code after asserting "success".
	 */
	private static String addReport(String finance, String parentId, String code, String dataSource) throws Throwable {
		Map result = (Map) call("EBankReportConfigBO", "saveOrUpdateReportInfo", "{\"editType\":\"add\",\"reportId\":" + json(parentId)
				+ ",\"reportCode\":\"" + code + "\",\"reportName\":\"报表" + code + "\",\"dataSource\":" + json(dataSource) + ",\"financeCode\":\"" + finance + "\"}");
		assertEquals(result.toString(), "success", result.get("result"));
		return reportId(finance, code);
	}

	/**
	 * queryForObject throws when no row or several rows match, so finance code and report code
	 * must identify exactly one report.
	 */
	private static String reportId(String finance, String code) {
		return (String) value("select report_id from ebank_report_conf where finance_code = ? and report_code = ?", finance, code);
	}

	/**
	 * Wraps text in quotes without escaping; null becomes the JSON literal null rather than a
	 * quoted string.
	 */
	private static String json(String text) {
		return text == null ? "null" : "\"" + text + "\"";
	}

	/**
	 * The menu id also serves as the menu code and name. seq becomes report_sequence, which
	 * display later selects through report_seq. The flag is compared with the Integer 1.
	 */
	private static void link(String menu, String reportId, String code, int seq, String finance) throws Throwable {
		Map result = (Map) call("EBankReportMenuRelationBO", "updateReportMenu", "{\"menu_id\":\"" + menu + "\",\"menu_code\":\"" + menu + "\",\"menu_name\":\"菜单"
				+ menu + "\",\"report_id\":\"" + reportId + "\",\"report_code\":\"" + code + "\",\"report_name\":\"报表" + code
				+ "\",\"report_sequence\":\"" + seq + "\",\"finance_code\":\"" + finance + "\"}");
		assertEquals(1, result.get("flag"));
	}

	@Test
	public void reportTreeAddCopyModifyAndDelete() throws Throwable {
		// Builds a three-level chain, T0 over T1 over T2, so that deleting the middle node can be
		// checked against its child.
		String top = addReport("510000", null, "T0", null);
		String mid = addReport("510000", top, "T1", "select 1 from dual");
		String leaf = addReport("510000", mid, "T2", null);
		// Adding code T2 a second time under finance code 510000 is expected to fail.
		Map dup = (Map) call("EBankReportConfigBO", "saveOrUpdateReportInfo", "{\"editType\":\"ADD\",\"reportCode\":\"T2\",\"financeCode\":\"510000\"}");
		assertEquals("fail", dup.get("result"));
		// After this call mid is expected to hold two templates, which is why the copy below is
		// expected to carry two as well.
		call("EBankReportConfigBO", "saveMouldInfo", "{\"pageNo\":\"-1\",\"reportId\":\"" + mid + "\",\"mouldNum\":\"1\"}");
		call("EBankReportConfigBO", "saveOrUpdateReportInfo", "{\"editType\":\"copy\",\"reportId\":\"" + mid + "\",\"reportCode\":\"T3\",\"reportName\":\"复制\",\"financeCode\":\"510000\"}");
		String copy = reportId("510000", "T3");
		assertEquals(2, ((List) call("EBankReportConfigBO", "queryMouldByReportId", copy)).size());
		// A modify is answered with res 1 instead of result; findAllReportInfo is expected to show
		// code and name joined by a space.
		Map modified = (Map) call("EBankReportConfigBO", "saveOrUpdateReportInfo", "{\"editType\":\"modify\",\"reportId\":\"" + copy + "\",\"reportCode\":\"T3\",\"reportName\":\"副本\"}");
		assertEquals(1, modified.get("res"));
		assertTrue(call("EBankReportConfigBO", "findAllReportInfo").toString().contains("T3 副本"));

		// The link is inserted directly so the copy counts as attached to a menu, and deleting it
		// must then throw with that message.
		jdbc().update("insert into ebank_report_menu_relation (report_id, menu_id, report_code, finance_code) values (?, 'M5100', 'T3', '510000')", copy);
		try {
			call("EBankReportConfigBO", "deleteReportInfo", copy);
			fail("a report linked to a menu was deleted");
		} catch (RuntimeException e) {
			assertEquals("该报表信息已维护菜单信息，不能删除", e.getMessage());
		}
		// Deleting a middle node is expected to move its child up to the grandparent and to remove
		// the deleted report's templates.
		call("EBankReportConfigBO", "deleteReportInfo", mid);
		assertEquals(top, value("select parent_id from ebank_report_conf where report_id = ?", leaf));
		assertEquals(0, rows("select * from ebank_report_mould where report_id = ?", mid).size());
		call("EBankReportConfigBO", "deleteReportInfo", leaf);
		assertEquals(0, rows("select * from ebank_report_conf where report_id = ?", leaf).size());
	}

	@Test
	public void pageTemplatesAddSaveReadAndDelete() throws Throwable {
		String id = addReport("510000", null, "P1", null);
		// A new report already has a default page-0 template, whose text starts with "Object
		// Report".
		assertTrue(((String) call("EBankReportConfigBO", "queryMouldInfo", id, "0")).startsWith("Object Report"));
		call("EBankReportConfigBO", "saveMould", "{\"mould\":\"第一页模板\",\"reportId\":\"" + id + "\",\"pageNo\":\"0\"}");
		// With pageNo 0 and mouldNum 2, page 2 is then expected to read the page-0 template.
		call("EBankReportConfigBO", "saveMouldInfo", "{\"pageNo\":\"0\",\"reportId\":\"" + id + "\",\"mouldNum\":\"2\"}");
		assertEquals("第一页模板", call("EBankReportConfigBO", "queryMouldInfo", id, "2"));
		call("EBankReportConfigBO", "saveMould", "{\"mould\":\"第三页模板\",\"reportId\":\"" + id + "\",\"pageNo\":\"2\"}");
		// Deleting page 1 of three leaves two pages, and the former page 2 is expected to be read
		// back as page 1.
		call("EBankReportConfigBO", "deleteReportMouldByPageNo", "{\"reportId\":\"" + id + "\",\"pageNo\":\"1\"}");
		assertEquals(2, ((List) call("EBankReportConfigBO", "queryMouldByReportId", id)).size());
		assertEquals("第三页模板", call("EBankReportConfigBO", "queryMouldInfo", id, "1"));
	}

	@Test
	public void exportedReportImportsIntoAnotherFinanceOrgOnce() throws Throwable {
		String id = addReport("511000", null, "E1", "select 1 from dual");
		call("EBankReportConfigBO", "saveMould", "{\"mould\":\"导出模板\",\"reportId\":\"" + id + "\",\"pageNo\":\"0\"}");
		// The export comes back as text and is quoted so it can be passed as a JSON string
		// argument.
		String exported = "\"" + call("EBankReportConfigBO", "expReportInfo", id) + "\"";
		call("EBankReportConfigBO", "impReportInfo", exported, "512000", "{}");
		String imported = reportId("512000", "E1");
		assertEquals("导出模板", call("EBankReportConfigBO", "queryMouldInfo", imported, "0"));
		// A repeated import into the same finance code is answered with an error entry in the map,
		// not with an exception.
		Map again = (Map) call("EBankReportConfigBO", "impReportInfo", exported, "512000", "{}");
		assertEquals("该区划下的报表编码已经存在！", again.get("error"));

		// Serialises an ArrayList holding a java.io.File, a class the export format does not use,
		// and expects the import to reject it with a deserialisation error.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new ArrayList(Arrays.asList(new File("x"))));
		out.close();
		try {
			call("EBankReportConfigBO", "impReportInfo", "\"" + Base64.encodeBase64String(bytes.toByteArray()) + "\"", "512000", "{}");
			fail("an export holding another class was read");
		} catch (Exception e) {
			assertEquals("反序列化对象失败", e.getMessage());
		}
	}

	@Test
	public void menuTreeLinksAndPositions() throws Throwable {
		// M5131 is the parent but has the higher menuorder (5132); M5133 carries appid xx instead
		// of df.
		jdbc().update("insert into sys_menu (menu_id, menu_code, menu_name, parent_id, appid, menuorder) values"
				+ " ('M5131', '513001', '报表', null, 'df', 5132), ('M5132', '513002', '清单', 'M5131', 'df', 5131), ('M5133', '513003', '别的', null, 'xx', 5133)");
		List menus = (List) ((Map) call("EBankReportMenuRelationBO", "getReMenu", "{}")).get("mapMenu");
		String tree = "";
		for (int i = 0; i < menus.size(); i++) {
			tree += ((Map) menus.get(i)).get("menu_id") + ",";
		}
		// The expected order M5132 then M5131 follows menuorder rather than parent before child,
		// and menus of other appids are left out.
		assertTrue(tree, tree.contains("M5132,M5131,") && !tree.contains("M5133"));

		String a = addReport("513000", null, "A1", "select 2 from dual");
		String b = addReport("513000", null, "B1", null);
		// B is linked first with sequence 2, then A with sequence 1; the view must list A1 before
		// B1, which shows it sorts by sequence and not by insertion order.
		link("M5132", b, "B1", 2, "513000");
		link("M5132", a, "A1", 1, "513000");
		Map again = (Map) call("EBankReportMenuRelationBO", "updateReportMenu", "{\"menu_id\":\"M5132\",\"report_id\":\"" + a + "\",\"finance_code\":\"513000\"}");
		assertEquals("报表在菜单中已存在!", again.get("msg"));
		List view = (List) ((Map) call("EBankReportMenuRelationBO", "getMenuReportView", "{\"guid\":\"M5132\"}")).get("reportList");
		assertEquals("A1", ((Map) view.get(0)).get("report_code"));
		assertEquals("B1", ((Map) view.get(1)).get("report_code"));

		// Each entry is expected to carry the report's data_source and its linked menu_id; A1
		// comes first.
		Map all = (Map) call("EBankReportMenuRelationBO", "findAllReport", "{\"financeCode\":\"513000\"}");
		assertEquals("success", all.get("result"));
		Map first = (Map) ((List) all.get("eleList")).get(0);
		assertEquals("select 2 from dual", first.get("data_source"));
		assertEquals("M5132", first.get("menu_id"));

		// selguid holds comma-separated report ids; num counts the relation rows removed, here 2.
		Map removed = (Map) call("EBankReportMenuRelationBO", "delReportMenu", "{\"selguid\":\"" + a + "," + b + "\",\"menuid\":\"M5132\"}");
		assertEquals(2, removed.get("num"));
		assertEquals(0, rows("select * from ebank_report_menu_relation where menu_id = 'M5132'").size());
	}

	@Test
	public void displayFillsPlaceholdersFromTheQuery() throws Throwable {
		jdbc().update("insert into ebank_pay_bill (id, bill_no, finance_code, set_year, pay_money, pk_code) values"
				+ " ('B5141', 'ZF5141', '514000', ?, 10, '11'), ('B5142', 'ZF5142', '514000', ?, 20, '12'), ('B5143', 'XX5143', '514000', ?, 30, '11')", YEAR, YEAR, YEAR);
		// #name# placeholders take the request's values, and %#bill_no#% makes a contains match.
		// Of the three bills, XX5143 differs in prefix and ZF5142 in pk_code.
		String source = "select bill_no from ebank_pay_bill where finance_code = #finance_code# and bill_no like %#bill_no#% and pk_code = #pk_code# order by bill_no";
		link("M5141", addReport("514000", null, "D1", source), "D1", 1, "514000");
		link("M5141", addReport("514000", null, "D2", null), "D2", 2, "514000");
		// The menu id in the user JSON, together with report_seq, chooses the report linked at
		// that sequence.
		String user = "{\"menuId\":\"M5141\"}";

		// Without pk_code both ZF bills come back with codes 11 and 12, so a placeholder left
		// without a value drops its condition; XX5143 fails the contains match.
		Map shown = (Map) call("EBankReportDisplayBO", "getReportDataInfo", user, "{\"finance_code\":\"514000\",\"report_seq\":\"1\",\"bill_no\":\"ZF\"}");
		assertEquals("<report>\n<xml>\n<row><bill_no>ZF5141</bill_no></row>\n<row><bill_no>ZF5142</bill_no></row>\n</xml>\n</report>", shown.get("xml"));
		// bill_no 5 matches all three bills, and the bracketed list limits pk_code to 11, leaving
		// XX5143 and ZF5141 in bill_no order; the doubled quote inside the list is accepted.
		shown = (Map) call("EBankReportDisplayBO", "getReportDataInfo", user, "{\"finance_code\":\"514000\",\"report_seq\":\"1\",\"bill_no\":\"5\",\"pk_code\":\"('11', 'x''y')\"}");
		assertEquals("<report>\n<xml>\n<row><bill_no>XX5143</bill_no></row>\n<row><bill_no>ZF5141</bill_no></row>\n</xml>\n</report>", shown.get("xml"));
		// A value with a stray quote gives the empty-result message rather than a query error.
		shown = (Map) call("EBankReportDisplayBO", "getReportDataInfo", user, "{\"finance_code\":\"514000\",\"report_seq\":\"1\",\"bill_no\":\"'none\"}");
		assertEquals("未查询到数据!", shown.get("result"));
		// No report is linked at sequence 9, which gives errorCode -1; D2 has no data source,
		// which raises an exception naming its code.
		assertEquals("-1", ((Map) call("EBankReportDisplayBO", "getReportDataInfo", user, "{\"finance_code\":\"514000\",\"report_seq\":\"9\"}")).get("errorCode"));
		try {
			call("EBankReportDisplayBO", "getReportDataInfo", user, "{\"finance_code\":\"514000\",\"report_seq\":\"2\"}");
			fail("a report without data source was shown");
		} catch (Exception e) {
			assertEquals("D2数据源配置有误，请配置报表数据源", e.getMessage());
		}

		Map mould = (Map) call("EBankReportDisplayBO", "getMouldbyReportId", user, "1", "514000");
		assertTrue(((String) mould.get("mould")).startsWith("Object Report"));
		// Two parameter sets, of which NO5149 matches no bill: one XML comes back, and the failed
		// bill number is listed in the error.
		Map printed = (Map) call("EBankReportDisplayBO", "getMultiReportDataInfo", user,
				"[{\"finance_code\":\"514000\",\"bill_no\":\"ZF5142\"},{\"finance_code\":\"514000\",\"bill_no\":\"NO5149\"}]", "0", "\"" + mould.get("data_source") + "\"");
		assertEquals(1, ((List) printed.get("xml")).size());
		assertEquals("主单号为NO5149,的单据数据查询失败，请重新打印这些单据!", printed.get("error"));
	}

	@Test
	public void fixedGridsArePagedPerFinanceOrg() throws Throwable {
		jdbc().update("insert into ebank_finance_org (chr_code, chr_name, enabled) values ('515000', '甲', '1'), ('516000', '乙', '1')");
		// For 515000, pb 5150001 sums 10.5 + 20 = 30.5 over two rows; D5155 (99) has is_valid 0;
		// D5161 belongs to 516000.
		jdbc().update("insert into ebank_pay_detail (id, finance_code, set_year, pay_money, pb_code, pb_name, is_valid) values"
				+ " ('D5151', '515000', ?, 10.5, '5150001', '一', 1), ('D5152', '515000', ?, 20, '5150001', '一', 1), ('D5153', '515000', ?, 5, '5150002', '二', 1),"
				+ " ('D5154', '515000', ?, 7, '5150003', '三', 1), ('D5155', '515000', ?, 99, '5150003', '三', 0), ('D5161', '516000', ?, 1, '5150001', '一', 1)",
				YEAR, YEAR, YEAR, YEAR, YEAR, YEAR);
		// Three pb_code groups with two per page, so page 2 holds only 5150003: one row, 7, with
		// the invalid 99 left out.
		PageListBean page = (PageListBean) call("EBankReportCommonBO", "getData", "pay997", "\"\"", "515000", YEAR, "{\"currpage\":2,\"pagecount\":2}", "pb_code");
		assertEquals(3, page.getPage().getTotalrows());
		Map row = (Map) page.getList().get(0);
		assertEquals("5150003", row.get("pb_code"));
		assertEquals("1", row.get("pay_total"));
		assertEquals("7", row.get("pay_count_money"));
		// Finance code 000000 spans every org: 30.5 from 515000 plus 1 from 516000 gives 31.5. The
		// filter is passed as a JSON string.
		List all = ((PageListBean) call("EBankReportCommonBO", "getData", "pay997", "\"pb_code = '5150001'\"", "000000", YEAR, "{\"currpage\":0,\"pagecount\":2}", "pb_code")).getList();
		assertEquals("31.5", ((Map) all.get(0)).get("pay_count_money"));

		jdbc().update("insert into ebank_clearmoney_recount (main_id, bill_no, finance_code, set_year, total_money) values"
				+ " ('C5151', 'QS5151', '515000', ?, 150), ('C5152', 'QS5152', '515000', ?, 0)", YEAR, YEAR);
		// Only the 150 row comes back, as pay_money, and the row with zero total_money is left
		// out; pay999 is not a known grid, so getData returns null.
		List agent = ((PageListBean) call("EBankReportCommonBO", "getData", "pay960", "\"\"", "515000", YEAR, "{\"currpage\":1,\"pagecount\":10}", "bill_no")).getList();
		assertEquals(1, agent.size());
		assertEquals("150", ((Map) agent.get(0)).get("pay_money"));
		assertNull(call("EBankReportCommonBO", "getData", "pay999", "\"\"", "515000", YEAR, "{}", "pb_code"));
	}

	@Test
	public void exportsPagedPdfZippedWorkbookAndVoucherPdf() throws Throwable {
		String dir = Files.createTempDirectory("ebank-report").toString();
		StringBuffer list = new StringBuffer("[");
		for (int i = 1; i <= 25; i++) {
			// Row i has pay_count_money i.10, so the rows total 325 + 2.5 = 327.50.
			list.append(i == 1 ? "" : ",").append("{\"pb_code\":\"" + (5170000 + i) + "\",\"pb_name\":\"科目\",\"pay_total\":\"1\",\"pay_count_money\":\"" + i + ".10\"}");
		}
		list.append("]");
		File pdf = (File) call("EBankReportCommonBO", "getReportFile", list.toString(), "0", "pay997", dir, "\"\"");
		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(2, reader.getNumberOfPages());
		String last = PdfTextExtractor.getTextFromPage(reader, 2);
		// Page 2 holds rows 21 to 25, twenty rows per page by default: 21.1 + … + 25.1 = 115.50
		// for the page, plus the grand total of 327.50.
		assertTrue(last, last.contains("5170025") && last.contains("115.50") && last.contains("327.50") && !last.contains("5170020"));
		reader.close();
		// With "2" as the last argument, page 1 shows 3.20 = 1.10 + 2.10, the sum of the first two
		// rows.
		reader = new PdfReader(((File) call("EBankReportCommonBO", "getReportFile", list.toString(), "0", "pay997", dir, "\"2\"")).getPath());
		assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("3.20"));
		reader.close();

		File zip = (File) call("EBankReportCommonBO", "getReportExcelFile", list.toString(), "pay997", dir, "\"undefined\"");
		ZipFile zipped = new ZipFile(zip);
		// The workbook is the zip's first entry; the 25 rows are spread over two sheets.
		Workbook workbook = WorkbookFactory.create(zipped.getInputStream(zipped.entries().nextElement()));
		assertEquals(2, workbook.getNumberOfSheets());
		Sheet second = workbook.getSheet("sheet2");
		DataFormatter cells = new DataFormatter();
		assertEquals("25", cells.formatCellValue(second.getRow(3).getCell(2)));
		assertEquals("5", cells.formatCellValue(second.getRow(24).getCell(2)));
		assertEquals("2", cells.formatCellValue(second.getRow(25).getCell(1)));
		zipped.close();

		// Mode "1" prints vouchers: one PDF page per bill given.
		File voucher = (File) call("EBankReportCommonBO", "getReportFile", "[{\"bill_no\":\"ZF5171\"},{\"bill_no\":\"ZF5172\"}]", "1", "pay997", dir, "20");
		reader = new PdfReader(voucher.getPath());
		assertEquals(2, reader.getNumberOfPages());
		assertTrue(PdfTextExtractor.getTextFromPage(reader, 2).contains("ZF5172"));
		reader.close();
		assertEquals(true, call("EBankReportCommonBO", "deletePreviewFile", voucher.getPath()));
		assertFalse(voucher.exists());

		// no template pay999: logged, and the copy is left empty
		ZipFile empty = new ZipFile((File) call("EBankReportCommonBO", "getReportExcelFile", "[{\"pb_code\":\"1\"}]", "pay999", dir, "20"));
		// With no pay999 template, the zip entry is expected to be empty rather than the call
		// failing.
		assertEquals(0, empty.entries().nextElement().getSize());
		empty.close();
	}
}
