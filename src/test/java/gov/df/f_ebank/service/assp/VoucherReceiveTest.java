package gov.df.f_ebank.service.assp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.bean.EBankVoucherReceiveDTO;
import gov.df.fap.host.EBankHost;
import gov.df.fap.host.HostTestSupport;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The voucher jobs with the voucher library served in this process: vouchers finance put into the
 * library are received into bills by the callback of their message type, signed bills are sent, the
 * states of sent vouchers are followed, and the received-voucher log is managed by hand.
 */
public class VoucherReceiveTest extends HostTestSupport {

	private static final String YEAR = String.valueOf(SessionUtil.getCurrentUser().getSetYear());

	private static final String DOMAIN = "gov.df.f_ebank.bean.domain.";

	private static Server server;

	@BeforeClass
	public static void serve() throws Exception {
		server = EBankHost.serve(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** A finance org whose voucher library is the one served here. */
	private static void financeOrg(String code) throws Throwable {
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", code, "财政" + code, "1", "CZ" + code, "T", "TO", "000000", "0");
		call("paramConfBO", "saveRecSql", "{\"chrName\":\"凭证库服务地址\",\"chrValue\":\"http://127.0.0.1:"
				+ ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/services/AsspService\",\"financeCode\":\"" + code + "\"}");
	}

	/**
	 * The message type of the voucher type with its callback bean, tables and classes; fields
	 * "Element=field" (* required) of the bill and of its details rename the voucher's elements.
	 */
	private static void msgType(String finance, String vt, String callback, String tables, String classes, String billFields,
			String detailFields) throws Throwable {
		String id = "MT" + finance + vt;
		String[] table = tables.split(",");
		String[] dto = classes.split(",");
		jdbc().update("insert into ebank_msg_type (chr_id, chr_code, chr_name, bill_table, voucher_table, bill_dto, voucher_dto, bill_id,"
				+ " reference_id, callback_class, receiver, finance_code) values (?, ?, ?, ?, ?, ?, ?, 'id', 'voucher_bill_no', ?, '1', ?)",
				id, vt, vt, table[0], table[1], dto[0], dto[1], callback, finance);
		fields(id, table[0], billFields, finance);
		fields(id, table[1], detailFields, finance);
		call("EBankMsgConfigBO", "refresh", finance);
	}

	private static void fields(String type, String table, String fields, String finance) {
		String[] list = fields.split(";");
		for (int i = 0; i < list.length && fields.length() > 0; i++) {
			String[] field = list[i].split("=");
			jdbc().update("insert into ebank_msg_field (id, type_id, table_name, field_name, disp_field_name, description, display_order, is_null,"
					+ " finance_code) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", type + table + i, type, table, field[0], field[1].replace("*", ""),
					field[0], i, field[1].endsWith("*") ? "0" : "1", finance);
		}
	}

	private static void payType(String finance, String vt, String callback) throws Throwable {
		msgType(finance, vt, callback, "EBANK_PAY_BILL,EBANK_PAY_DETAIL", DOMAIN + "EBankPayVoucherBillDTO," + DOMAIN + "EBankPayVoucherDTO",
				"VoucherNo=bill_no*;PayAmt=pay_money*", "PayeeAcctNo=payee_account_no*");
	}

	/** The voucher's XML: elements "name=value;..." of the bill, then of each detail. */
	private static String voucher(String bill, String... details) {
		StringBuffer xml = new StringBuffer("<Voucher>").append(elements(bill)).append("<DetailList>");
		for (int i = 0; i < details.length; i++) {
			xml.append("<Detail>").append(elements(details[i])).append("</Detail>");
		}
		return xml.append("</DetailList></Voucher>").toString();
	}

	private static String elements(String fields) {
		StringBuffer xml = new StringBuffer();
		String[] list = fields.split(";");
		for (int i = 0; i < list.length; i++) {
			String[] field = list[i].split("=", -1);
			xml.append('<').append(field[0]).append('>').append(field[1]).append("</").append(field[0]).append('>');
		}
		return xml.toString();
	}

	/** The bill elements every voucher carries: number, finance org, year, type and id. */
	private static String bill(String finance, String vt, String no, String more) {
		return "VoucherNo=" + no + ";finance_code=" + finance + ";set_year=" + YEAR + ";vt_code=" + vt + ";id=" + no + ";" + more;
	}

	/** Finance puts the vouchers (number, flag, XML by pairs) of the type into the library. */
	private static void write(String finance, String vt, String... noFlagAndXml) throws Throwable {
		StringBuffer mof = new StringBuffer("<MOF><VoucherCount>" + noFlagAndXml.length / 3 + "</VoucherCount>");
		for (int i = 0; i < noFlagAndXml.length; i += 3) {
			mof.append("<VoucherBody AdmDivCode='").append(finance).append("' StYear='").append(YEAR).append("' VtCode='").append(vt)
					.append("' VoucherNo='").append(noFlagAndXml[i]).append("'><VoucherFlag>").append(noFlagAndXml[i + 1])
					.append("</VoucherFlag><Attach/><Voucher>").append(Base64.getEncoder().encodeToString(noFlagAndXml[i + 2].getBytes("GBK")))
					.append("</Voucher></VoucherBody>");
		}
		call("EBankAsspServiceUtil", "writeVoucher", "admin", finance, YEAR, vt, "\"" + mof + "</MOF>\"", "000", "102");
	}

	private static void receive(String vt, String finance) throws Exception {
		EBankHost.runJob("eBankVoucherJob", "vt_code=" + vt + "#finance_code=" + finance, YEAR);
	}

	/** The library's state of the voucher and its reason. */
	private static String library(String finance, String no) {
		Map row = rows("select status, reason from assp_lib_voucher where finance_code = ? and voucher_no = ?", finance, no).get(0);
		return row.get("status") + (row.get("reason") == null ? "" : " " + row.get("reason"));
	}

	/** The received voucher's state in the log, with its fail reason. */
	private static String logged(String finance, String no, String flag) {
		Map row = rows("select voucher_status, fail_reason from ebank_voucher_receive_log where finance_code = ? and voucher_no = ? and voucher_flag = ?",
				finance, no, flag).get(0);
		return row.get("voucher_status") + (row.get("fail_reason") == null ? "" : " " + row.get("fail_reason"));
	}

	/** The nodes where the details' records wait, in order of their ids. */
	private static String nodes(String sql, Object... args) {
		return rows("select w.node_id || ':' || w.status_code n from sys_wf_current_item w where w.entity_id in (" + sql + ") order by w.entity_id", args)
				.toString().replaceAll("\\{N=|\\}", "");
	}

	@Test
	public void payVouchersBecomeBillsInTheirFlowAndAreConfirmedOrFailedWithTheirReason() throws Throwable {
		financeOrg("910000");
		payType("910000", "5201", "gov.df.f_ebank.service.service.EBankPayVouBillReceiveForDriect");
		write("910000", "5201",
				"P9101", "0", voucher(bill("910000", "5201", "P9101", "PayAmt=150.50;payee_account_bank=示例银行"),
						"id=P9101-1;pay_money=100.50;PayeeAcctNo=6201", "id=P9101-2;pay_money=50;PayeeAcctNo=6202"),
				"P9102", "0", voucher(bill("910000", "5201", "P9102", "PayAmt=20;payee_account_bank=示例银行"), "id=P9102-1;pay_money=20;PayeeAcctNo="),
				"P9103", "0", "");
		receive("5201", "910000");
		assertEquals("150.50", value("select pay_money from ebank_pay_bill where finance_code = '910000'").toString());
		assertEquals("示例银行", value("select payee_account_bank from ebank_pay_bill where finance_code = '910000'"));
		assertEquals("[RECV_PAY2:001, RECV_PAY2:001]", nodes("select work_flow_entity_id from ebank_pay_detail where voucher_bill_no = 'P9101'"));
		assertEquals("6201 0", value("select payee_account_no || ' ' || is_return from ebank_pay_detail where id = 'P9101-1'"));
		assertEquals("1", logged("910000", "P9101", "0"));
		assertEquals("2", library("910000", "P9101"));
		String broken = "报文字段格式有误：第1条明细单有误：[PayeeAcctNo(PayeeAcctNo):值为空]";
		assertEquals("2 " + broken, logged("910000", "P9102", "0"));
		assertEquals("4 " + broken, library("910000", "P9102"));
		assertEquals("4 凭证原文内容为空", library("910000", "P9103"));
	}

	@Test
	public void eachPayTypeIsReceivedAtItsOwnMenu() throws Throwable {
		financeOrg("911000");
		String[][] types = { { "8202", "EBankPayVouBillReceiveForAccredit", "119003002001" }, { "5207", "EBankFactPayBillReceive", "119007001001" },
				{ "8209", "EBankCollectionVoucherBillReceive", "119003006001" } };
		for (int i = 0; i < types.length; i++) {
			String vt = types[i][0];
			payType("911000", vt, (i == 2 ? "gov.df.f_ebank.service." : "gov.df.f_ebank.service.service.") + types[i][1]);
			write("911000", vt, "R911" + vt, "0", voucher(bill("911000", vt, "R911" + vt, "PayAmt=-5;payee_account_bank=其他银行"),
					"id=R911" + vt + "-1;pay_money=-5;PayeeAcctNo=6201"));
			receive(vt, "911000");
			assertEquals(types[i][2], value("select distinct t.menu_id from sys_wf_complete_tasks t, ebank_pay_detail d"
					+ " where d.work_flow_entity_id = t.entity_id and d.voucher_bill_no = ?", "R911" + vt));
		}
		assertEquals("1 R9115207-1", value("select is_return from ebank_pay_detail where id = 'R9118202-1'") + " "
				+ value("select voucher_no from ebank_pay_detail where id = 'R9115207-1'"));
	}

	@Test
	public void quotaNoticesBookBalancesByTheirElements() throws Throwable {
		financeOrg("912000");
		jdbc().update("insert into ele_enterprise (chr_id, chr_code, chr_name, finance_code) values ('E912A', '912', '教育厅', '912000'),"
				+ " ('E912B', '913', '卫生厅', '912000')");
		jdbc().update("insert into ebank_balance_conf_type (chr_id, bill_type_code, finance_code) values ('BT9125', '5105', '912000'),"
				+ " ('BT9128', '5108', '912000')");
		jdbc().update("insert into ebank_balance_conf_field (chr_id, type_id, ele_code, level_num, ele_rule) values"
				+ " ('F9125', 'BT9125', 'EN', '0', '3-3'), ('F9128', 'BT9128', 'EN', '0', '3-3')");
		msgType("912000", "5105", "gov.df.f_ebank.service.EBankPlanAgentBillReceiveForAccredit", "EBANK_PLAN_AGENT_BILL,EBANK_PLAN_VOUCHER",
				DOMAIN + "EBankPlanAgentBillDTO," + DOMAIN + "EBankPlanVoucherDTO", "VoucherNo=bill_no*", "AgencyCode=en_code*");
		msgType("912000", "5108", "gov.df.f_ebank.service.service.EBankPlanClearBillReceive", "EBANK_CLEAR_BILL,EBANK_CLEAR_DETAIL",
				DOMAIN + "EBankPayClearBillDTO," + DOMAIN + "EBankPayClearVoucherDTO", "VoucherNo=bill_no*", "AgencyCode=en_code*");
		write("912000", "5105", "Q9121", "0", voucher(bill("912000", "5105", "Q9121", "plan_money=300"), "id=Q9121-1;plan_money=100;AgencyCode=912001;set_month=01",
				"id=Q9121-2;plan_money=200;AgencyCode=913001;set_month=01"), "Q9122", "0", voucher(bill("912000", "5105", "Q9122", "plan_money=50"),
				"id=Q9122-1;plan_money=50;AgencyCode=912002;set_month=01"));
		write("912000", "5108", "C9121", "0", voucher(bill("912000", "5108", "C9121", "plan_money=70;pay_account_no=QS912"),
				"id=C9121-1;plan_money=70;AgencyCode=912003;set_month=01"), "C9122", "0", voucher(bill("912000", "5108", "C9122", "plan_money=9"),
				"id=C9122-1;plan_money=9;AgencyCode=999001;set_month=01"));
		receive("5105", "912000");
		receive("5108", "912000");
		assertEquals("[150.00, 200.00]", rows("select avi_money m from ebank_balance_limit l, ebank_plan_voucher p where p.sum_id = l.sum_id"
				+ " and p.id in ('Q9121-1', 'Q9121-2', 'Q9122-1') group by l.sum_id, avi_money order by avi_money").toString().replaceAll("\\{M=|\\}", ""));
		assertEquals("[RECV_PLAN2:001, RECV_PLAN2:001, RECV_PLAN2:001]", nodes("select work_flow_entity_id from ebank_plan_voucher where finance_code = '912000'"));
		assertEquals("70.00", value("select l.avi_money from ebank_balance_limit l, ebank_clear_detail d where d.sum_id = l.sum_id and d.id = 'C9121-1'").toString());
		assertEquals("QS912 C9121 119006005003", value("select d.clear_account_no || ' ' || d.clear_bill_no || ' ' || t.menu_id from ebank_clear_detail d,"
				+ " sys_wf_complete_tasks t where t.entity_id = d.work_flow_entity_id and d.id = 'C9121-1' and t.action_type = 'INPUT'"));
		assertTrue(logged("912000", "C9122", "0").contains("没有维护要素EN值为999对照关系"));
		assertEquals(0, rows("select * from ebank_clear_bill where id = 'C9122'").size());
	}

	@Test
	public void batchVouchersTakeTheOldPayeeOfTheirOriginalOrTheRepaymentAccount() throws Throwable {
		financeOrg("913000");
		msgType("913000", "8207", "gov.df.f_ebank.service.service.EBankPayBatchBillReceive", "EBANK_PAY_BATCH_BILL,EBANK_PAY_BATCH_DETAIL",
				"gov.df.f_ebank.bean.pay.EBankPayBatchBillDTO,gov.df.f_ebank.bean.pay.EBankPayBatchDetailDTO", "VoucherNo=bill_no*", "");
		jdbc().update("insert into ebank_pay_bill (id, bill_no, vt_code, finance_code, payee_account_no) values ('O913', 'O913', '8202', '913000', '6299')");
		jdbc().update("insert into ebank_account (chr_id, account_no, account_name, account_type, finance_code) values ('A913', 'HK913', '还款户', '64', '913000')");
		String[] kinds = { "1;ori_bill_no=O913;ori_vt_code=8202", "2", "1;ori_bill_no=X913;ori_vt_code=8202" };
		for (int i = 0; i < kinds.length; i++) {
			write("913000", "8207", "K913" + i, "0", voucher(bill("913000", "8207", "K913" + i, "pay_money=5;business_type_code=" + kinds[i]),
					"id=K913" + i + "-1;pay_money=5;payee_account_no=62" + i));
		}
		receive("8207", "913000");
		assertEquals("[6299 119003002010, HK913 119003002005]", rows("select b.old_payee_account_no || ' ' || t.menu_id r from ebank_pay_batch_bill b,"
				+ " sys_wf_complete_tasks t where t.entity_id = b.work_flow_entity_id and t.action_type = 'NEXT' and b.finance_code = '913000'"
				+ " order by b.id").toString().replaceAll("\\{R=|\\}", ""));
		assertEquals("HK913", value("select old_payee_account_no from ebank_pay_batch_detail where id = 'K9131-1'"));
		assertEquals("2 保存数据出错，请检查数据的正确性找不到原凭证", logged("913000", "K9132", "0"));
	}

	@Test
	public void cardCancelVouchersCancelTheCardsTheyName() throws Throwable {
		financeOrg("914000");
		msgType("914000", "2222", "gov.df.f_ebank.service.EBankPayCardCacelBillReceive", "EBANK_PAYCARD_BILL,EBANK_PAYCARD_BILL_DETAIL",
				"gov.df.f_ebank.bean.payCard.EBankPayCardBillDTO,gov.df.f_ebank.bean.payCard.EBankPayCardDTO", "VoucherNo=voucherNo*", "CardNo=cardNo*");
		jdbc().update("insert into ebank_paycard_info (id, cardid, cardno, cardstatus, finance_code, set_year) values"
				+ " ('PC9141', 'C9141', '6228141', '1', '914000', ?), ('PC9142', 'C9142', '6228142', '1', '914000', ?)", YEAR, YEAR);
		write("914000", "2222", "Z914", "0", voucher(bill("914000", "2222", "Z914", "vouDate=20260105"), "id=Z914-1;CardNo=6228141;remark=注销"));
		receive("2222", "914000");
		assertEquals("3 注销", value("select cardstatus || ' ' || remark from ebank_paycard_info where cardno = '6228141'"));
		assertEquals("1", value("select cardstatus from ebank_paycard_info where cardno = '6228142'"));
		assertEquals("Z914 3", value("select b.voucherno || ' ' || d.cardchangetype from ebank_paycard_bill b, ebank_paycard_bill_detail d"
				+ " where d.cardbillid = b.id and d.cardno = '6228141'"));
		assertEquals("2", library("914000", "Z914"));
	}

	private static void agentTypes(String finance) throws Throwable {
		jdbc().update("insert into ebank_account (chr_id, account_no, account_name, account_type, deposit_bank_name, finance_code) values"
				+ " (?, ?, '清算户', '21', '示例银行', ?), (?, ?, '划款户', '31', '示例银行', ?)", "Q" + finance, "QS" + finance, finance, "D" + finance,
				"DL" + finance, finance);
		msgType(finance, "2301", "gov.df.f_ebank.service.EBankPayAgentBillReturn", "EBANK_AGENT_BILL,EBANK_PAY_DETAIL",
				DOMAIN + "EBankPayAgentBillDTO," + DOMAIN + "EBankPayVoucherDTO", "VoucherNo=bill_no*", "");
		msgType(finance, "2302", "gov.df.f_ebank.service.EBankPayAgentBillRefund", "EBANK_AGENT_BILL,EBANK_PAY_DETAIL",
				DOMAIN + "EBankPayAgentBillDTO," + DOMAIN + "EBankPayVoucherDTO", "VoucherNo=bill_no*", "");
	}

	/** An agent voucher (pay type 11) of the finance org with one detail of 5, clearing on the date given. */
	private static String agent(String finance, String vt, String no, String xpay, String clearDate, String clearName) {
		return voucher(bill(finance, vt, no, "pay_money=5;xpay_money=" + xpay + ";pk_code=11;tre_no=T1;clear_date=" + clearDate + ";clear_account_no=QS"
				+ finance + ";clear_account_name=" + clearName + ";clear_account_bank=示例银行;agent_account_no=DL" + finance
				+ ";agent_account_name=划款户;agent_account_bank=示例银行"), "id=" + no + "-1;voucher_bill_no=V" + no + ";pay_money=5");
	}

	@Test
	public void agentVouchersAreRegisteredAndTheirReceiptsEndTheFlow() throws Throwable {
		financeOrg("915000");
		agentTypes("915000");
		write("915000", "2301", "G9151", "0", agent("915000", "2301", "G9151", "5", "", "清算户"), "G9152", "0", agent("915000", "2301", "G9152", "5", "", "清算户"));
		write("915000", "2302", "F9151", "0", agent("915000", "2302", "F9151", "5", "", "清算户"), "F9152", "0", agent("915000", "2302", "F9152", "5", "", "别的户"));
		receive("2301", "915000");
		receive("2302", "915000");
		assertEquals("[RECV_AGENT2:001, RECV_AGENT2:001, RECV_AGENT2:001]", nodes("select work_flow_entity_id from ebank_pay_detail where agent_bill_no in ('G9151', 'G9152', 'F9151')"));
		assertEquals("2 根据清算账号信息查询不到清算账户名称：别的户", logged("915000", "F9152", "0"));

		write("915000", "2301", "G9151", "1", agent("915000", "2301", "G9151", "5", "20260110", "清算户"), "G9152", "1", agent("915000", "2301", "G9152", "6", "20260110", "清算户"));
		receive("2301", "915000");
		assertEquals("[]", nodes("select work_flow_entity_id from ebank_pay_detail where agent_bill_no = 'G9151'"));
		assertEquals("2026-01-10 2026-01-10", value("select b.clear_date || ' ' || d.clear_date from ebank_agent_bill b, ebank_pay_detail d"
				+ " where d.agent_bill_id = b.id and b.bill_no = 'G9151'"));
		assertEquals("2 单据金额与原单据不符", logged("915000", "G9152", "1"));
		assertEquals("1", logged("915000", "G9152", "0"));
		assertEquals("[RECV_AGENT2:001]", nodes("select work_flow_entity_id from ebank_pay_detail where agent_bill_no = 'G9152'"));
	}

	@Test
	public void sentVouchersFollowTheLibraryAndAReturnedOneGoesBackInItsFlow() throws Throwable {
		financeOrg("916000");
		agentTypes("916000");
		write("916000", "2301", "H9161", "0", agent("916000", "2301", "H9161", "5", "", "清算户"), "H9162", "0", agent("916000", "2301", "H9162", "5", "", "清算户"));
		receive("2301", "916000");
		call("EBankAsspVoucherBO", "saveSendVoucher", "[\"H9161\",\"H9162\"]", "2301", YEAR, "916000");
		call("EBankAsspServiceUtil", "sendVoucher", "admin", "916000", "102", "CZ916000", YEAR, "2301", "[\"H9161\",\"H9162\"]");
		call("EBankAsspServiceUtil", "confirmVoucher", "admin", "916000", YEAR, "2301", "[\"H9161\"]");
		call("EBankAsspServiceUtil", "returnVoucher", "admin", "916000", YEAR, "2301", "[\"H9162\"]", "[\"账号有误\"]");
		EBankHost.runJob("eBankQuerySendVoucherStatusJob", "vt_code=2301#finance_code=916000#before_day=1", YEAR);
		assertEquals("[2 , 1 账号有误]", rows("select status || ' ' || remark s from ebank_assp_voucher where finance_code = '916000' and is_send = 1"
				+ " order by voucher_no").toString().replaceAll("\\{S=|\\}", ""));
		assertEquals("[RECV_AGENT1:004]", nodes("select work_flow_entity_id from ebank_pay_detail where agent_bill_no = 'H9162'"));
		assertEquals("1 账号有误", value("select voucher_status || ' ' || back_reason from ebank_voucher_receive_log where voucher_no = 'H9162' and voucher_flag = '2'"));
		assertEquals("[RECV_AGENT2:001]", nodes("select work_flow_entity_id from ebank_pay_detail where agent_bill_no = 'H9161'"));
	}

	@Test
	public void pendingBillsOfTheMenuAreSignedAndSentInBatches() throws Throwable {
		financeOrg("917000");
		payType("917000", "5201", "gov.df.f_ebank.service.service.EBankPayVouBillReceiveForDriect");
		write("917000", "5201", "S9171", "0", voucher(bill("917000", "5201", "S9171", "PayAmt=1;payee_account_bank=示例银行"), "id=S9171-1;pay_money=1;PayeeAcctNo=62"),
				"S9172", "0", voucher(bill("917000", "5201", "S9172", "PayAmt=2;payee_account_bank=示例银行"), "id=S9172-1;pay_money=2;PayeeAcctNo=62"));
		receive("5201", "917000");
		payType("917000", "8202", "gov.df.f_ebank.service.service.EBankPayVouBillReceiveForAccredit");
		write("917000", "8202", "S9173", "0", voucher(bill("917000", "8202", "S9173", "PayAmt=-5;payee_account_bank=其他银行"), "id=S9173-1;pay_money=-5;PayeeAcctNo=62"));
		receive("8202", "917000");
		jdbc().update("insert into sys_menu (menu_id, menu_code, menu_name) values ('M917', '917001', '签章发送')");
		jdbc().update("insert into sys_wf_module_node (module_id, node_id) values ('M917', 'RECV_PAY2')");
		jdbc().update("insert into ebank_stamp (chr_id, chr_code, chr_name, finance_code) values ('ST917', 'YZ001', '银行业务专用章', '917000')");
		jdbc().update("insert into ebank_billtypeaddr (chr_id, chr_code, chr_name, finance_code) values ('AD917', '5201_银行签章', '银行签章', '917000')");
		jdbc().update("insert into ebank_conf_menu_addr_stamp (menu_id, addr_id, stamp_id, finance_code) values ('M917', 'AD917', 'ST917', '917000')");
		jdbc().update("insert into ebank_conf_stamp_user (user_id, stamp_id, finance_code) values ('U0001', 'ST917', '917000')");
		EBankHost.runJob("eBankSignAndSendJob", "max_num=1#vt_code=5201#menu_code=917001#finance_code=917000", YEAR);
		assertEquals("[S9171 out 0 YZ001@银行签章, S9172 out 0 YZ001@银行签章]", rows("select voucher_no || ' ' || box || ' ' || status || ' ' || stamps v"
				+ " from assp_lib_voucher where finance_code = '917000' and vt_code = '5201' order by voucher_no").toString().replaceAll("\\{V=|\\}", ""));
		assertEquals("3", value("select distinct bill_status from ebank_pay_bill where finance_code = '917000' and vt_code = '5201'"));
		assertEquals("[]", nodes("select work_flow_entity_id from ebank_pay_detail where finance_code = '917000' and vt_code = '5201'"));
		assertEquals("[RECV_ACCREDIT2:001]", nodes("select work_flow_entity_id from ebank_pay_detail where finance_code = '917000' and vt_code = '8202'"));
	}

	@Test
	public void theLogIsListedAndAFailedVoucherReSignedOrConfirmedByHand() throws Throwable {
		financeOrg("918000");
		msgType("918000", "5201", "noSuchCallback", "EBANK_PAY_BILL,EBANK_PAY_DETAIL", DOMAIN + "EBankPayVoucherBillDTO," + DOMAIN + "EBankPayVoucherDTO", "VoucherNo=bill_no", "");
		write("918000", "5201", "L9181", "0", voucher(bill("918000", "5201", "L9181", "pay_money=3;payee_account_bank=示例银行"), "id=L9181-1;pay_money=3"),
				"L9182", "0", voucher(bill("918000", "5201", "L9182", "pay_money=4;payee_account_bank=示例银行"), "id=L9182-1;pay_money=4"),
				"L9183", "0", voucher(bill("918000", "5201", "L9183", "pay_money=5;payee_account_bank=示例银行"), "id=L9183-1;pay_money=5"));
		receive("5201", "918000");
		String user = "{\"rg_code\":\"918000\"}";
		assertEquals(3, call("EBankVoucherReiceiveManagerBO", "loadBillCount", user, "{\"specialSql\":\" and vt_code = '5201'\"}", "001", "null"));
		List page = (List) call("EBankVoucherReiceiveManagerBO", "loadBill", user, "{\"specialSql\":\" order by voucher_no\"}",
				"{\"currpage\":1,\"pagecount\":2}", "[]");
		assertEquals("2 未处理", page.size() + " " + ((Map) page.get(0)).get("voucher_status"));
		String l1 = (String) value("select id from ebank_voucher_receive_log where voucher_no = 'L9181'");
		try {
			call("EBankVoucherReiceiveManagerBO", "reSignVoucher", l1, "{}", "[\"0\"]");
			fail("a voucher whose callback bean does not exist was signed");
		} catch (Exception e) {
			assertEquals("数据类型5201根据关键字noSuchCallback初始化实例失败，请检查配置!", e.getMessage());
		}
		jdbc().update("update ebank_msg_type set callback_class = 'gov.df.f_ebank.service.service.EBankPayVouBillReceiveForDriect' where finance_code = '918000'");
		call("EBankMsgConfigBO", "refresh", "918000");
		call("EBankVoucherReiceiveManagerBO", "reSignVoucher", l1, "{}", "[\"0\"]");
		assertEquals("1 2", logged("918000", "L9181", "0") + " " + library("918000", "L9181"));
		assertEquals("L9181-1", value("select id from ebank_pay_detail where voucher_bill_no = 'L9181'"));

		String l2 = (String) value("select id from ebank_voucher_receive_log where voucher_no = 'L9182'");
		call("EBankVoucherReiceiveManagerBO", "updateErrorMsg", l2, "收款账号有误", YEAR);
		assertEquals("收款账号有误", ((EBankVoucherReceiveDTO) call("EBankVoucherReiceiveManagerBO", "findEpayVouReceiveById", l2, YEAR)).getFail_reason());
		call("EBankVoucherReiceiveManagerBO", "updateVoucherStatus", l2, "{}", "2", YEAR);
		assertEquals("4 收款账号有误", library("918000", "L9182"));
		String l3 = (String) value("select id from ebank_voucher_receive_log where voucher_no = 'L9183'");
		call("EBankVoucherReiceiveManagerBO", "updateVoucherStatus", l3, "{}", "1", YEAR);
		assertEquals("[L9182 2 签收失败, L9183 1 签收成功]", rows("select voucher_no || ' ' || voucher_status || ' ' || remark r from ebank_voucher_receive_log"
				+ " where voucher_no in ('L9182', 'L9183') order by voucher_no").toString().replaceAll("\\{R=|\\}", ""));
		assertEquals("2", library("918000", "L9183"));
	}

	@Test
	public void aBusyFinanceOrgIsSkippedAndAMalformedParameterReadsNothing() throws Throwable {
		financeOrg("919000");
		financeOrg("919100");
		payType("919000", "5201", "gov.df.f_ebank.service.service.EBankPayVouBillReceiveForDriect");
		payType("919100", "5201", "gov.df.f_ebank.service.service.EBankPayVouBillReceiveForDriect");
		write("919000", "5201", "B9191", "0", voucher(bill("919000", "5201", "B9191", "PayAmt=1;payee_account_bank=示例银行"), "id=B9191-1;pay_money=1;PayeeAcctNo=62"));
		write("919100", "5201", "B9192", "0", voucher(bill("919100", "5201", "B9192", "PayAmt=1;payee_account_bank=示例银行"), "id=B9192-1;pay_money=1;PayeeAcctNo=62"));
		EBankHost.runJob("eBankVoucherJob", "vt_code=5201#finance_code919000", YEAR);
		assertEquals("0", library("919000", "B9191"));
		CTJEBankVoucherSign.runningMap.put("readVoucher919000#5201", Boolean.TRUE);
		try {
			receive("5201", "919000,919100");
		} finally {
			CTJEBankVoucherSign.runningMap.put("readVoucher919000#5201", Boolean.FALSE);
		}
		assertEquals("0 2", library("919000", "B9191") + " " + library("919100", "B9192"));
	}
}
