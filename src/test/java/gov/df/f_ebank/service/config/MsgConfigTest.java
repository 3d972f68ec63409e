/*
 * Saves message types through EBankMsgConfigBO with one shared field list, then tests reading,
 * replacing and deleting them, validating received voucher XML, and building voucher XML from bill
 * and detail rows. `bills` updates the type row that `saveType` created, so `saveType` must run
 * first. Each test uses its own finance code. Generated messages are parsed with dom4j, and each
 * voucher inside a VoucherBody is Base64 text that is decoded and parsed again.
 */
package gov.df.f_ebank.service.config;

import static gov.df.f_ebank.service.config.AccountUserConfigTest.j;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.df.f_ebank.bean.msgConfig.EBankMsgFieldDTO;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.service.util.Base64;
import gov.df.f_ebank.util.catche.EBankServerCache;
import gov.df.fap.host.HostTestSupport;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * Message types with their bill and voucher field lists, the check of a received voucher against
 * them, and the voucher messages built from bills.
 */
public class MsgConfigTest extends HostTestSupport {

	/**
	 * The text starts with a comma because it is appended after the commonSetting object inside
	 * one JSON object. It holds two bill fields and three voucher fields, five in all. The rules
	 * are: VoucherNo is required with at most 10 characters; PayeeAcctNo is required with at least
	 * 4; SetModeCode takes its values from a #-separated set; and the voucher PayAmt uses the abs
	 * format.
	 */
	private static final String FIELDS = ",'billArray':[{'field_name':'VoucherNo','description':'凭证号','display_order':'1','disp_field_name':'bill_no',"
			+ "'data_type':'STRING','is_null':'0','len_max':'10'},{'field_name':'PayAmt','description':'金额','display_order':'2','disp_field_name':'pay_money','data_type':'MONEY'}],"
			+ "'voucherArray':[{'field_name':'PayeeAcctNo','description':'收款账号','display_order':'1','disp_field_name':'payee_account_no','data_type':'STRING','is_null':'0','len_min':'4'},"
			+ "{'field_name':'SetModeCode','description':'结算方式','display_order':'2','disp_field_name':'set_mode','data_type':'STRING','val_set':'1#2'},"
			+ "{'field_name':'PayAmt','description':'金额','display_order':'3','disp_field_name':'pay_money','data_type':'MONEY','data_format':'abs'}]}";

	private static void saveType(String finance, String code, String name, String reference) throws Throwable {
		// The reference argument names the detail column that links a detail to its bill. billId
		// and voucherId name the id columns of the two tables.
		Map result = (Map) call("EBankMsgConfigBO", "saveOrUpdateFieldInfo", j("{'financeCode':'" + finance + "','commonSetting':{'nameText':'" + name
				+ "','codeText':'" + code + "','billTableBox':'EBANK_PAY_BILL','voucherTableBox':'EBANK_PAY_DETAIL','rererenceId':'" + reference
				+ "','billId':'id','voucherId':'id'}" + FIELDS));
		assertEquals("success", result.get("result"));
	}

	/** Two bills of the finance org, the first with two details; the type reads them with their rg_code. */
	private static void bills(String finance, String code) {
		// Replaces the type's select statements so that rg_code comes from finance_code and each
		// bill's voucher_bill_id equals its id. refresh is then called so the service works with
		// the changed SQL.
		jdbc().update("update ebank_msg_type set bill_table_sql = 'select b.*, b.finance_code rg_code, b.id voucher_bill_id from ebank_pay_bill b',"
				+ " voucher_table_sql = 'select d.*, d.finance_code rg_code from ebank_pay_detail d' where chr_code = ? and finance_code = ?", code, finance);
		call0("EBankMsgConfigBO", "refresh", finance);
		// Bill B1 has 150.5 and bill B2 has 20.
		jdbc().update("insert into ebank_pay_bill (id, bill_no, vt_code, finance_code, pay_money) values (?, 'NO1', ?, ?, 150.5), (?, 'NO2', ?, ?, 20)",
				finance + "B1", code, finance, finance + "B2", code, finance);
		// D1 (100.5) and D2 (50) belong to B1, and D3 (-20) belongs to B2; every detail carries
		// the type code as vt_code.
		jdbc().update("insert into ebank_pay_detail (id, voucher_bill_id, vt_code, finance_code, payee_account_no, pay_money) values "
				+ "(?, ?, ?, ?, '62220001', 100.5), (?, ?, ?, ?, '62220002', 50), (?, ?, ?, ?, '62220003', -20)",
				finance + "D1", finance + "B1", code, finance, finance + "D2", finance + "B1", code, finance, finance + "D3", finance + "B2", code, finance);
	}

	/**
	 * Wraps any Throwable in an IllegalStateException, so that `bills`, which declares no
	 * exceptions, can make the call.
	 */
	private static void call0(String bean, String method, String... args) {
		try {
			call(bean, method, args);
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void savedTypeIsReadWithItsFieldListsThenReplacedAndDeleted() throws Throwable {
		// Two types are saved so that the type list later counts 2 and one type survives the
		// delete.
		saveType("410000", "5201", "支付凭证", "voucher_bill_id");
		saveType("410000", "8202", "划款凭证", "voucher_bill_id");
		EBankMsgSetDTO conf = (EBankMsgSetDTO) call("EBankMsgConfigBO", "getMsgConfig", "5201", "410000");
		assertEquals("支付凭证", conf.getChr_name());
		assertEquals("EBANK_PAY_BILL", conf.getBill_table());
		assertEquals("VoucherNo", ((EBankMsgFieldDTO) conf.getBillFieldList().get(0)).getField_name());
		assertEquals(3, conf.getVoucherFieldList().size());
		assertEquals("SetModeCode", ((EBankMsgFieldDTO) conf.getVoucherFieldList().get(1)).getField_name());

		// Saving code 5201 again replaces the type: one row remains and it carries the new name.
		saveType("410000", "5201", "支付凭证二", "voucher_bill_id");
		assertEquals(1, rows("select * from ebank_msg_type where chr_code = '5201' and finance_code = '410000'").size());
		assertEquals("支付凭证二", ((EBankMsgSetDTO) call("EBankMsgConfigBO", "getMsgConfig", "5201", "410000")).getChr_name());
		assertEquals(2, ((List) call("EBankMsgConfigBO", "loadAllMsgType", "410000")).size());
		// Lists the field columns of EBANK_ROUTE_CONFIG, six of them.
		assertEquals(6, ((List) call("EBankMsgConfigBO", "loadAllFieldList", "EBANK_ROUTE_CONFIG")).size());

		// as in a new process, where no page has loaded the finance org's types yet
		EBankServerCache.MSG_INFO_CACHE.remove("410000");
		// With the cache entry removed, the code check has to find 8202 without a page having
		// loaded it first.
		assertEquals(true, call("EBankMsgConfigBO", "isCodeExist", "8202", "410000"));
		EBankServerCache.MSG_INFO_CACHE.remove("410000");
		assertEquals(true, call("EBankMsgConfigBO", "deleteInterfaceConfig", "5201", "410000"));
		assertNull(call("EBankMsgConfigBO", "getMsgConfig", "5201", "410000"));
		// After 5201 is deleted, the five field rows left are those of type 8202: two bill fields
		// and three voucher fields.
		assertEquals(5, rows("select f.* from ebank_msg_field f, ebank_msg_type t where f.type_id = t.chr_id and t.finance_code = '410000'").size());
		// Deleting a type that no longer exists returns false.
		assertEquals(false, call("EBankMsgConfigBO", "deleteInterfaceConfig", "5201", "410000"));
	}

	@Test
	public void receivedVoucherIsCheckedAgainstTheFieldRules() throws Throwable {
		saveType("420000", "5201", "支付凭证", "voucher_bill_id");
		// An empty VoucherNo fails the required check.
		assertEquals("报文字段格式有误：主单错误：[凭证号(VoucherNo):值为空]",
				process("<Voucher><VoucherNo></VoucherNo><PayAmt>1</PayAmt>" + detail("6222", "1") + "</Voucher>"));
		// "NO123456789" is 11 characters long, one more than the 10 allowed.
		assertEquals("报文字段格式有误：主单错误：[凭证号(VoucherNo):长度大于10]",
				process("<Voucher><VoucherNo>NO123456789</VoucherNo>" + detail("6222", "1") + "</Voucher>"));
		// Details are numbered from 1, and the second detail fails two rules: "622" is shorter
		// than 4, and 3 is not in the allowed set. Both errors are joined with ";".
		assertEquals("报文字段格式有误：第2条明细单有误：[收款账号(PayeeAcctNo):长度小于4;结算方式(SetModeCode):值不符合规范]",
				process("<Voucher><VoucherNo>NO1</VoucherNo><DetailList><Detail><PayeeAcctNo>6222</PayeeAcctNo></Detail>"
						+ "<Detail><PayeeAcctNo>622</PayeeAcctNo><SetModeCode>3</SetModeCode></Detail></DetailList></Voucher>"));
		// A voucher without a DetailList is rejected before any field is checked.
		assertEquals("报文字段格式有误：明细为空", process("<Voucher><VoucherNo>NO1</VoucherNo></Voucher>"));
	}

	private static String detail(String account, String mode) {
		return "<DetailList><Detail><PayeeAcctNo>" + account + "</PayeeAcctNo><SetModeCode>" + mode + "</SetModeCode></Detail></DetailList>";
	}

	private static String process(String xml) throws Throwable {
		// Processes the given XML as voucher NO1 of type 5201 for finance org 420000, returning
		// the error text asserted by each check.
		return (String) call("defaultEBankVoucherProcessor", "process", "{}", "5201", "NO1", "0", xml, "", "420000");
	}

	@Test
	public void voucherMessageIsBuiltFromTheBillsAndTheirDetails() throws Throwable {
		saveType("430000", "5201", "支付凭证", "voucher_bill_id");
		bills("430000", "5201");
		// Bill ids are passed as a JSON array, and alias b matches the alias used in the bill SQL.
		String xml = (String) call("EBankMsgConfigBO", "generalXMLDataBySetManager", "5201", "{}", "{\"alias\":\"b\"}", "[\"430000B1\",\"430000B2\"]", "430000");
		Element root = read(xml);
		assertEquals("2", root.elementText("VoucherCount"));
		Element body = (Element) root.elements("VoucherBody").get(0);
		// The VoucherNo attribute is the bill id, while the VoucherNo element inside the voucher
		// holds bill_no. AdmDivCode comes from rg_code, which is the finance code.
		assertEquals("430000B1", body.attributeValue("VoucherNo"));
		assertEquals("430000", body.attributeValue("AdmDivCode"));
		Element voucher = read(Base64.decode(body.elementText("Voucher")));
		assertEquals("NO1", voucher.elementText("VoucherNo"));
		// The money field is written with two decimals, so 150.5 becomes 150.50.
		assertEquals("150.50", voucher.elementText("PayAmt"));
		List details = voucher.element("DetailList").elements("Detail");
		assertEquals(2, details.size());
		assertEquals("62220002", ((Element) details.get(1)).elementText("PayeeAcctNo"));
		Element second = read(Base64.decode(((Element) root.elements("VoucherBody").get(1)).elementText("Voucher")));
		// B2's detail of -20 is written as 20.00 because of the abs format.
		assertEquals("20.00", ((Element) second.element("DetailList").elements("Detail").get(0)).elementText("PayAmt"));
	}

	@Test
	public void voucherFragmentOfTwoBillsClosesEachVoucher() throws Throwable {
		// Here the link column is vt_code, which all three details share with both bills.
		saveType("440000", "5201", "支付凭证", "vt_code");
		bills("440000", "5201");
		// The result is a bare run of Voucher elements, so it is wrapped in one root element
		// before parsing.
		String xml = (String) call("EBankMsgConfigBO", "generalAddXMLDataBySetManager", "5201", "{}", "{\"alias\":\"b\"}", "5201", "440000");
		List vouchers = read("<Vouchers>" + xml + "</Vouchers>").elements("Voucher");
		assertEquals(2, vouchers.size());
		// Because of the vt_code link, the second bill collects all three details, including B1's
		// two.
		assertEquals(3, ((Element) vouchers.get(1)).element("DetailList").elements("Detail").size());
		assertTrue(xml, xml.contains("<PayAmt>150.50</PayAmt>"));
	}

	private static Element read(String xml) throws Exception {
		// Parses the string into a dom4j document and returns its root, throwing on malformed XML.
		Document document = new SAXReader().read(new StringReader(xml));
		return document.getRootElement();
	}
}
