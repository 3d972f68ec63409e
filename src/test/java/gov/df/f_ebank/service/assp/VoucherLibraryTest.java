/*
 * Runs the host's serve part in this process on a free port and registers finance orgs whose
 * voucher-library address points at that port. Business objects are then driven through the
 * inherited call helper to check several flows: syncing and editing stamps, syncing voucher types
 * and stamp positions, voucher state changes in the library, the received-voucher log query,
 * interface logging, an unreachable library, and routing of page requests by finance org. serve
 * sets the static server and port once before any test, and every test shares them. Each test
 * works under its own finance code, and most of its asserts filter by that code.
 */
package gov.df.f_ebank.service.assp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.service.xml.bean.ParseBean;
import gov.df.f_ebank.service.xml.bean.ParseResult;
import gov.df.f_ebank.service.xml.parser.CTJAsspVoucherXmlParser;
import gov.df.fap.host.EBankHost;
import gov.df.fap.host.HostTestSupport;
import gov.df.fap.util.xml.XMLData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that talk to the voucher library, with the host's serve part (the library stand-in
 * and the routing filter) running in this process on a free port.
 */
public class VoucherLibraryTest extends HostTestSupport {

	/**
	 * Read from the clock when the class loads, then used as the set year both when vouchers are
	 * written and read and when the logged year is checked.
	 */
	private static final String YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

	private static Server server;

	private static int port;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 makes the system pick a free port, so the real port has to be read back from the
		// connector on the next line.
		server = EBankHost.serve(0);
		// Assumes the first connector is a ServerConnector. financeOrg and get build every URL
		// from this port.
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stops the shared server once, after all tests of the class have run.
		server.stop();
	}

	/** A new finance org whose voucher library is the one served here. */
	private static void financeOrg(String code) throws Throwable {
		// The finance code doubles as the name suffix. The other positional arguments are fixed
		// values passed through as they are.
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", code, "财政" + code, "1", "X", "T", "TO", "000000", "0");
		// Pointing the org's library address at this process's AsspService path is what makes the
		// org's later stamp, voucher-type and voucher calls reach the server started in serve.
		param(code, "凭证库服务地址", "http://127.0.0.1:" + port + "/services/AsspService");
	}

	private static void param(String financeCode, String name, String value) throws Throwable {
		// The JSON is built by plain concatenation, so names and values passed here must not
		// contain quotes or backslashes.
		call("paramConfBO", "saveRecSql", "{\"chrName\":\"" + name + "\",\"chrValue\":\"" + value + "\",\"financeCode\":\"" + financeCode + "\"}");
	}

	@Test
	public void stampsAreSyncedFromTheLibraryOnce() throws Throwable {
		financeOrg("410000");
		call("EBankStampManageBO", "synStampInfo", "CERT01", "410000");
		// The second identical sync must leave the count at 4, which shows that a repeated sync
		// adds no duplicate stamps.
		call("EBankStampManageBO", "synStampInfo", "CERT01", "410000");
		List stamps = (List) ((Map) call("EBankStampManageBO", "findAllStamps", "410000")).get("ebankStamps");
		assertEquals(4, stamps.size());
		// show_name joins the stamp name and its code with a space.
		assertEquals("银行业务专用章 YZ001", ((Map) stamps.get(1)).get("show_name"));
		assertEquals("410000", ((Map) stamps.get(3)).get("chr_id"));
		// The cert id stored for YZ003 is CERT02, not the CERT01 passed to the sync, so each
		// stamp's cert id comes from the library's answer.
		assertEquals("CERT02", value("select certid from ebank_stamp where finance_code = '410000' and chr_code = 'YZ003'"));
	}

	@Test
	public void stampCodesStayUniqueAndAStampInUseIsKept() throws Throwable {
		assertEquals("success", stamp("add", "Z1", null, "名章"));
		// A second add with code Z1 is refused even though its name differs, so uniqueness is
		// checked on the code within the finance org.
		assertEquals("印章编码重复!", stamp("add", "Z1", null, "重复"));
		assertEquals("success", stamp("add", "Z2", null, "转讫章"));
		String z1 = (String) value("select chr_id from ebank_stamp where finance_code = '620000' and chr_code = 'Z1'");
		String z2 = (String) value("select chr_id from ebank_stamp where finance_code = '620000' and chr_code = 'Z2'");
		// Changing Z2's code to the existing Z1 is refused with the same message as a duplicate
		// add. Changing it to the unused Z3 then succeeds and also renames the stamp.
		assertEquals("印章编码重复!", stamp("modify", "Z1", z2, "转讫章"));
		assertEquals("success", stamp("modify", "Z3", z2, "改名章"));
		assertEquals("改名章", value("select chr_name from ebank_stamp where chr_id = ?", z2));
		// Linking Z1 to a user in the stamp-user table marks it as in use, and that link is what
		// blocks its deletion below.
		jdbc().update("insert into ebank_conf_stamp_user (user_id, stamp_id, finance_code) values ('U0001', ?, '620000')", z1);
		assertEquals("删除数据失败：印章信息已使用，请勿删除!", stamp("delete", null, z1, null));
		assertEquals("success", stamp("delete", null, z2, null));
		// Z1 was kept and Z2 was deleted, so exactly one stamp is left for 620000.
		assertEquals(1, rows("select * from ebank_stamp where finance_code = '620000'").size());
	}

	/**
	 * String.valueOf turns a null argument into the text "null", so absent codes, ids or names
	 * reach the business object as that string. The finance code is fixed at 620000 for all calls.
	 */
	private static String stamp(String editType, String code, String id, String name) throws Throwable {
		Map result = (Map) call("EBankStampManageBO", "saveOrUpdateOrDelStampInfo", editType, String.valueOf(code), String.valueOf(id),
				String.valueOf(name), "1", "620000");
		// Failures carry their message under reason, so reason is returned when present. Otherwise
		// the result value, such as success, is returned.
		return (String) (result.get("reason") == null ? result.get("result") : result.get("reason"));
	}

	@Test
	public void voucherTypesAndStampPositionsAreSyncedAndKeptWhileInUse() throws Throwable {
		financeOrg("430000");
		String sync = "{\"billTypeId\":\"1\",\"financeCode\":\"430000\"}";
		// The sync pulls the voucher types and their stamp positions for the org from the served
		// library.
		assertEquals("success", ((Map) call("EBankVoucherTypeManageBO", "creSynBillAndPosition", sync)).get("result"));
		List tree = (List) ((Map) call("EBankVoucherTypeManageBO", "findAllBillandPosition", "{\"financeCode\":\"430000\"}")).get("eleList");
		// The tree has 19 nodes in all, while initBillTypeList below returns 9 rows.
		assertEquals(19, tree.size());
		assertEquals("5108_银行签章 银行签章", ((Map) tree.get(13)).get("show_name"));
		assertEquals("5201_银行签章 银行签章", ((Map) tree.get(16)).get("show_name"));
		List top = (List) ((Map) call("EBankVoucherTypeManageBO", "initBillTypeList", "430000")).get("rows");
		assertEquals(9, top.size());
		String type = (String) value("select chr_id from ebank_billtypeaddr where finance_code = '430000' and chr_code = '8202'");
		String position = (String) value("select chr_id from ebank_billtypeaddr where parent_id = ?", type);
		// Binding the position under type 8202 to a menu and a stamp puts the type in use, so the
		// first delete is refused.
		jdbc().update("insert into ebank_conf_menu_addr_stamp (menu_id, addr_id, stamp_id, finance_code) values ('M1', ?, 'S1', '430000')", position);
		String delete = "{\"chr_id\":\"" + type + "\",\"financeCode\":\"430000\"}";
		assertEquals("删除失败，凭证正在使用不能删除！！！", ((Map) call("EBankVoucherTypeManageBO", "delElebillInfo", delete)).get("reason"));
		jdbc().update("delete from ebank_conf_menu_addr_stamp where finance_code = '430000'");
		// Once the binding is removed, the delete succeeds, and the next assert shows that the
		// type's child positions went with it.
		assertEquals("删除成功", ((Map) call("EBankVoucherTypeManageBO", "delElebillInfo", delete)).get("reason"));
		assertEquals(0, rows("select * from ebank_billtypeaddr where chr_id = ? or parent_id = ?", type, type).size());
		// Syncing again restores all 19 rows, so the sync re-adds types and positions that are
		// missing locally.
		call("EBankVoucherTypeManageBO", "creSynBillAndPosition", sync);
		assertEquals(19, rows("select * from ebank_billtypeaddr where finance_code = '430000'").size());
		assertEquals("银行签章", value("select b.chr_name from ebank_billtypeaddr a, ebank_billtypeaddr b where a.chr_code = '8202'"
				+ " and a.finance_code = '430000' and b.parent_id = a.chr_id"));
	}

	@Test
	public void voucherTypesAreAddedAndRenamedWithUniqueCodes() throws Throwable {
		String add = "{\"editType\":\"add\",\"billTypeCode\":\"9901\",\"billTypeName\":\"自定义\",\"financeCode\":\"640000\"}";
		assertEquals("success", ((Map) call("EBankVoucherTypeManageBO", "saveOrUpdateElebillInfo", add)).get("result"));
		// The same add a second time fails because code 9901 already exists for 640000.
		assertEquals("fail", ((Map) call("EBankVoucherTypeManageBO", "saveOrUpdateElebillInfo", add)).get("result"));
		String id = (String) value("select chr_id from ebank_billtypeaddr where finance_code = '640000'");
		Map modify = (Map) call("EBankVoucherTypeManageBO", "saveOrUpdateElebillInfo",
				"{\"editType\":\"MODIFY\",\"billTypeCode\":\"9902\",\"billTypeName\":\"改名\",\"financeCode\":\"640000\",\"chrId\":\"" + id + "\"}");
		// An upper-case editType is accepted, and the modify answers with res 1 rather than a
		// result string.
		assertEquals(1, modify.get("res"));
		assertEquals("9902 改名", ((Map) ((List) ((Map) call("EBankVoucherTypeManageBO", "initBillTypeList", "640000")).get("rows")).get(1)).get("show_name"));
	}

	@Test
	public void voucherStatusIsTheStateTheLibraryHolds() throws Throwable {
		financeOrg("450000");
		// The envelope declares two vouchers. V1 carries an amount and V2 an empty voucher, and
		// both are Base64-encoded by body.
		String mof = "<MOF><VoucherCount>2</VoucherCount>" + body("V1", "<Voucher><PayAmt>12.50</PayAmt></Voucher>")
				+ body("V2", "<Voucher/>") + "</MOF>";
		// The MOF text is passed wrapped in double quotes.
		call("EBankAsspServiceUtil", "writeVoucher", "admin", "450000", YEAR, "5201", "\"" + mof + "\"", "000", "102");
		assertEquals(0, call("voucherStatusViewBO", "getVoucherStatus", "450000", YEAR, "5201", "V1"));
		// readVoucher's answer is parsed into beans whose msgXml holds the decoded voucher text,
		// as the check on the first bean shows.
		ParseResult read = new CTJAsspVoucherXmlParser().parse((String) call("CTJAsspVoucherHandler", "readVoucher", "admin", "450000", YEAR, "5201", "10"));
		assertEquals(2, read.size());
		assertEquals("<Voucher><PayAmt>12.50</PayAmt></Voucher>", ((ParseBean) read.get(0)).msgXml);
		call("EBankAsspServiceUtil", "confirmVoucher", "admin", "450000", YEAR, "5201", "[\"V1\"]");
		call("EBankAsspServiceUtil", "returnVoucher", "admin", "450000", YEAR, "5201", "[\"V2\"]", "[\"金额不符\"]");
		// After the confirm V1 reads 2, after the return V2 reads 6, a freshly written voucher
		// reads 0, and a number the library never saw reads -1.
		assertEquals(2, call("voucherStatusViewBO", "getVoucherStatus", "450000", YEAR, "5201", "V1"));
		assertEquals(6, call("voucherStatusViewBO", "getVoucherStatus", "450000", YEAR, "5201", "V2"));
		assertEquals(-1, call("voucherStatusViewBO", "getVoucherStatus", "450000", YEAR, "5201", "V9"));
		// Confirmed and returned vouchers are no longer handed out, so a second read of the same
		// type returns none.
		assertEquals(0, new CTJAsspVoucherXmlParser().parse((String) call("CTJAsspVoucherHandler", "readVoucher", "admin", "450000", YEAR, "5201", "10")).size());
	}

	private static String body(String no, String voucher) {
		// getBytes() uses the platform charset, which does not matter here because the voucher
		// texts passed in are ASCII.
		return "<VoucherBody AdmDivCode='450000' StYear='" + YEAR + "' VtCode='5201' VoucherNo='" + no + "'><VoucherFlag>0</VoucherFlag>"
				+ "<Attach/><Voucher>" + Base64.getEncoder().encodeToString(voucher.getBytes()) + "</Voucher></VoucherBody>";
	}

	@Test
	public void receivedVoucherLogIsFilteredAndPaged() throws Throwable {
		// Type 5201 is inserted for two finance codes and 2301 for one, so the list below can show
		// whether codes are merged.
		jdbc().update("insert into ebank_msg_type (chr_id, chr_code, chr_name, finance_code) values ('T661', '5201', '直接支付', '660000'),"
				+ " ('T662', '5201', '直接支付', '000000'), ('T663', '2301', '划款', '660000')");
		List types = (List) ((XMLData) call("voucherSignHandlerBO", "getVt_code", "{}")).get("lsData");
		// The check passes only if 5201_直接支付 occurs exactly once although two rows carry that
		// code, so the list holds one entry per code.
		assertTrue(types.toString().contains("chr_name1=2301_划款") && types.toString().indexOf("5201_直接支付") == types.toString().lastIndexOf("5201_直接支付"));
		jdbc().update("insert into ebank_voucher_receive_log (id, finance_code, set_year, vt_code, voucher_no, voucher_flag, voucher_status, voucher_date, is_valid) values"
				+ " ('L1', '660000', 2026, '5201', 'A1', '0', '0', '2026-05-30 10:00:00', 1), ('L2', '660000', 2026, '5201', 'A2', '1', '1', '2026-05-31 23:00:00', 1),"
				+ " ('L3', '660000', 2026, '2301', 'A3', '2', '2', '2026-06-01 08:00:00', 1), ('L4', '669900', 2026, '5201', 'A4', '0', '3', '2026-05-31 09:00:00', 1)");
		// L4 belongs to another org, so 660000 has 3 rows. In voucher_no desc order they are A3,
		// A2, A1, and the page "2,1" holds only A1, the last of them.
		XMLData page = (XMLData) call("voucherSignHandlerBO", "getSubsysData", "{\"finance_code\":\"660000\",\"year\":\"2026\",\"pageInfo\":\"2,1\",\"order\":\"voucher_no desc\"}");
		assertEquals("3", page.get("count"));
		Map last = (Map) ((List) page.get("lsData")).get(0);
		assertEquals("A1 接收单 未处理", last.get("voucher_no") + " " + last.get("voucher_flag_name") + " " + last.get("voucher_status_name"));
		// This request has no finance-code filter. Only L2 matches the date, type and status
		// together, because L4 on the same day has status 3. L2 at 23:00 is included although the
		// end date equals the start date, so the end date covers the whole day.
		XMLData day = (XMLData) call("voucherSignHandlerBO", "getSubsysData", "{\"year\":\"2026\",\"isDataTables\":\"true\",\"start\":\"0\",\"length\":\"10\","
				+ "\"b_date\":\"2026-05-31\",\"e_date\":\"2026-05-31\",\"vt_code\":\"5201\",\"voucher_status\":\"1\",\"order\":\"voucher_no\"}");
		assertEquals("A2", ((Map) ((List) day.get("lsData")).get(0)).get("voucher_no"));
		assertEquals("1", day.get("count"));
		try {
			// An order value containing a semicolon is rejected before any query runs, with a
			// message naming the value.
			call("voucherSignHandlerBO", "getSubsysData", "{\"year\":\"2026\",\"pageInfo\":\"10,0\",\"order\":\"voucher_no;delete\"}");
			fail("an order clause with a statement in it was run");
		} catch (Exception e) {
			assertEquals("排序字段不合法：voucher_no;delete", e.getMessage());
		}
	}

	@Test
	public void namedOperationsOfTheLibraryAreLogged() throws Throwable {
		financeOrg("470000");
		// Only library methods listed by name in this parameter are written to the interface log.
		param("470000", "记录接口日志的凭证库方法", "queryStampList,queryVoucherType");
		call("EBankStampManageBO", "synStampInfo", "CERT67", "470000");
		Map log = rows("select * from assp_interface_log where finance_code = '470000'").get(0);
		assertEquals("queryStampList CERT67 " + YEAR, log.get("METHOD") + " " + log.get("CERT_ID") + " " + log.get("SET_YEAR"));
		// IN_PARAMS records the call's arguments, including a trailing empty one.
		assertEquals("[CERT67, 470000, " + YEAR + ", ]", log.get("IN_PARAMS"));
		assertTrue(((String) log.get("OUT_PARAMS")).contains("stamp_id=YZ001"));
		assertTrue(((Number) log.get("PROCESS_TIME")).longValue() >= 0);
		// batchQueryAllVoucherStatus is not on the list, so the log still holds only the single
		// queryStampList row.
		call("EBankAsspServiceUtil", "batchQueryAllVoucherStatus", "1", "470000", YEAR, "5201", "[\"V1\"]");
		assertEquals(1, rows("select * from assp_interface_log where finance_code = '470000'").size());
	}

	@Test
	public void aLibraryThatDoesNotAnswerIsReported() throws Throwable {
		financeOrg("480000");
		// Binding port 0 and closing the socket at once yields a port on which nothing is
		// listening afterwards.
		ServerSocket socket = new ServerSocket(0);
		int closed = socket.getLocalPort();
		socket.close();
		param("480000", "凭证库服务地址", "http://127.0.0.1:" + closed + "/services/AsspService");
		try {
			call("EBankStampManageBO", "synStampInfo", "CERT01", "480000");
			fail("the stamps were synced from a library that does not run");
		} catch (Exception e) {
			assertEquals("连接凭证库失败，请检查确认凭证库地址配置正确或凭证库服务已开启。", e.getMessage());
		}
		// The failed connection leaves no stamps stored for the org.
		assertEquals(0, rows("select * from ebank_stamp where finance_code = '480000'").size());
	}

	@Test
	public void requestsAreRoutedByTheirFinanceOrgs() throws Throwable {
		// Both routes replace the same pay list path, each for its own finance org.
		call("eBankRouteConfigBO", "insertRouteInfo", "支付", "/df/f_ebank/pay/list.do", "/df/f_ebank/r69/list.do", "690000", "");
		call("eBankRouteConfigBO", "insertRouteInfo", "支付", "/df/f_ebank/pay/list.do", "/df/f_ebank/r70/list.do", "700000", "");
		assertEquals("/df/f_ebank/r69/list.do", get("finance_code=690000"));
		// 710000 has no route, so the request stays on the original path.
		assertEquals("/df/f_ebank/pay/list.do", get("finance_code=710000"));
		// The bill list mixes 710000, which has no route, with 700000, so the one configured
		// route, r70, is used.
		assertEquals("/df/f_ebank/r70/list.do", get("billnosAndFinanceCode=" + bills("710000", "700000")));
		// Bills of two orgs that each have a different route make the request fail with status
		// 500.
		assertEquals("500", get("billnosAndFinanceCode=" + bills("690000", "700000")));
		call("eBankRouteConfigBO", "deleteRouteInfo", "支付", "/df/f_ebank/pay/list.do", "690000");
		// After 690000's route is deleted, the request falls back to the original path.
		assertEquals("/df/f_ebank/pay/list.do", get("financeCode=690000"));
	}

	private static String bills(String first, String second) throws Exception {
		// The two bills are URL-encoded as a JSON array so that they fit into one query parameter.
		return URLEncoder.encode("[{\"bill_no\":\"1\",\"finance_code\":\"" + first + "\"},{\"bill_no\":\"2\",\"finance_code\":\"" + second + "\"}]", "UTF-8");
	}

	/** The answer to the page's request of /df/f_ebank/pay/list.do with the query, or its status when it failed. */
	private static String get(String query) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/df/f_ebank/pay/list.do?" + query).openConnection();
		// The status is checked first because HttpURLConnection.getInputStream throws on error
		// statuses such as 500, so a failure comes back as its status code instead.
		if (connection.getResponseCode() != 200) {
			return String.valueOf(connection.getResponseCode());
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads the body byte by byte until end of stream and decodes it as UTF-8 only at the end,
		// so multi-byte characters are not split.
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
