package gov.df.f_ebank.service.assp;

import gov.df.f_ebank.service.util.Base64;
import gov.df.fap.host.EBankHost;
import gov.df.fap.host.HostTestSupport;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.io.StringReader;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * What the jobs that sign, send and return vouchers need set up as a user sets it up: the voucher
 * library served in this process, finance orgs that use it, banks, message types, stamps placed
 * on menus and the workflow's flows; and the vouchers the library then holds.
 */
public abstract class AsspSendSupport extends HostTestSupport {

	/**
	 * Read from the session user when the class loads.
	 */
	protected static final String YEAR = String.valueOf(SessionUtil.getCurrentUser().getSetYear());

	protected static final String PAY = "domain.EBankPayVoucherBillDTO:domain.EBankPayVoucherDTO";

	protected static final String AGENT = "domain.EBankPayAgentBillDTO:domain.EBankPayVoucherDTO";

	protected static final String CARD = "payCard.EBankPayCardBillDTO:payCard.EBankPayCardDTO";

	private static Server server;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 takes any free port; financeOrg reads the actual one from the first connector.
		server = EBankHost.serve(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** A finance org (org code AH and its code) whose voucher library is the one served here. */
	protected static void financeOrg(String code) throws Throwable {
		// Must run after serve(), which JUnit does for a subclass's @BeforeClass, since superclass
		// ones run first.
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", code, "财政" + code, "1", "AH" + code, "T", "TO", "000000", "0");
		call("paramConfBO", "saveRecSql", "{\"chrName\":\"凭证库服务地址\",\"chrValue\":\"http://127.0.0.1:"
				+ ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/services/AsspService\",\"financeCode\":\"" + code + "\"}");
	}

	/** A bank org whose organisation code identifies it in the library (102 is this bank's, ebank_src). */
	protected static void bank(String code, String name, String orgCode) {
		jdbc().update("insert into ebank_bank_org (chr_id, chr_code, chr_name, org_code, banktype) values (?, ?, ?, ?, '2')", code, code, name, orgCode);
	}

	/**
	 * A message type of the finance org: bill and detail DTOs as "bill:detail", fields as
	 * "Field:column[:type]" separated by commas.
	 */
	protected static void msgType(String finance, String code, String billTable, String voucherTable, String dtos, String billId,
			String reference, String receiver, String billFields, String voucherFields) throws Throwable {
		// Both DTO names are taken relative to gov.df.f_ebank.bean.
		String[] dto = dtos.split(":");
		Map result = (Map) call("EBankMsgConfigBO", "saveOrUpdateFieldInfo", "{\"financeCode\":\"" + finance + "\",\"commonSetting\":{\"nameText\":\"" + code
				+ "\",\"codeText\":\"" + code + "\",\"billTableBox\":\"" + billTable + "\",\"voucherTableBox\":\"" + voucherTable
				+ "\",\"billClassText\":\"gov.df.f_ebank.bean." + dto[0] + "\",\"voucherClassText\":\"gov.df.f_ebank.bean." + dto[1]
				+ "\",\"rererenceId\":\"" + reference + "\",\"billId\":\"" + billId + "\",\"voucherId\":\"id\",\"sender\":\"0\",\"receiver\":\"" + receiver
				+ "\"},\"billArray\":" + fields(billFields) + ",\"voucherArray\":" + fields(voucherFields) + "}");
		// Setup failures stop the test here instead of surfacing later as odd assertions.
		if (!"success".equals(result.get("result"))) {
			throw new IllegalStateException(String.valueOf(result));
		}
	}

	private static String fields(String fields) {
		StringBuffer json = new StringBuffer("[");
		String[] list = fields.split(",");
		for (int i = 0; i < list.length; i++) {
			String[] field = list[i].split(":");
			// Display order is the 1-based position and the type defaults to STRING;
			// "PayAmt:pay_money:MONEY" becomes field PayAmt, column pay_money, type MONEY.
			json.append(i == 0 ? "" : ",").append("{\"field_name\":\"").append(field[0]).append("\",\"display_order\":\"").append(i + 1)
					.append("\",\"disp_field_name\":\"").append(field[1]).append("\",\"data_type\":\"").append(field.length > 2 ? field[2] : "STRING").append("\"}");
		}
		return json.append("]").toString();
	}

	/** The menu places the library's stamp YZ001 on the position 银行签章 of the voucher type, for the logged-in user. */
	protected static void stamp(String menu, String finance, String vtCode) {
		// Merged on chr_id so several voucher types of one finance org share the stamp row.
		jdbc().update("merge into ebank_stamp (chr_id, chr_code, chr_name, finance_code) key (chr_id) values (?, 'YZ001', '银行业务专用章', ?)", "S" + finance, finance);
		jdbc().update("merge into ebank_billtypeaddr (chr_id, chr_code, chr_name, finance_code) key (chr_id) values (?, ?, '银行签章', ?)",
				"A" + finance + vtCode, vtCode + "_银行签章", finance);
		jdbc().update("insert into ebank_conf_menu_addr_stamp (menu_id, addr_id, stamp_id, finance_code) values (?, ?, ?, ?)", menu, "A" + finance + vtCode,
				"S" + finance, finance);
		jdbc().update("insert into ebank_conf_stamp_user (user_id, stamp_id, finance_code) values ('U0001', ?, ?)", "S" + finance, finance);
	}

	/** A flow of the business table through the nodes of the menus (node N and the menu), in their order. */
	protected static void flow(String table, String... menus) {
		// Flow id is F plus the first menu; each node is N plus its menu and points at the next,
		// the last at none.
		jdbc().update("insert into sys_wf_flows (wf_id, wf_code, wf_table_name) values (?, ?, ?)", "F" + menus[0], menus[0], table);
		for (int i = 0; i < menus.length; i++) {
			jdbc().update("insert into sys_wf_nodes (node_id, wf_id, node_name, to_node_id) values (?, ?, ?, ?)", "N" + menus[i], "F" + menus[0], menus[i],
					i + 1 < menus.length ? "N" + menus[i + 1] : null);
			jdbc().update("insert into sys_wf_module_node (module_id, node_id) values (?, ?)", menus[i], "N" + menus[i]);
			jdbc().update("insert into sys_wf_role_node (role_id, node_id) values ('R0001', ?)", "N" + menus[i]);
		}
	}

	/** The records ("entity:bill", ...) put into the flow at the first menu's node and sent on by each of the others. */
	protected static void enter(String table, String records, String... menus) throws Throwable {
		StringBuffer json = new StringBuffer("[");
		String[] list = records.split(",");
		for (int i = 0; i < list.length; i++) {
			// Each record splits as "entity:bill", e.g. "WD85011:Z8501".
			json.append(i == 0 ? "" : ",").append("{\"work_flow_entity_id\":\"").append(list[i].split(":")[0]).append("\",\"vou_bill_id\":\"")
					.append(list[i].split(":")[1]).append("\"}");
		}
		json.append("]");
		call("workFlowBO", "doBatchDetailProcessInputObj", menus[0], "R0001", "INPUT", "录入", YEAR, "\"\"", table, json.toString(), "false", "true");
		// One NEXT per later menu, so records end at the last menu's node; with a single menu they
		// stay at its node.
		for (int i = 0; i < menus.length - 1; i++) {
			call("workFlowBO", "doBatchDetailProcessNextObj", menus[i], "R0001", "NEXT", "审核", YEAR, "\"\"", table, json.toString(), "false", "true");
		}
	}

	/** The node and status of the record in the workflow. */
	protected static String node(String entity) {
		Map row = rows("select node_id, status_code from sys_wf_current_item where entity_id = ?", entity).get(0);
		// Column keys are upper case as the database returns them.
		return row.get("NODE_ID") + " " + row.get("STATUS_CODE");
	}

	/** The voucher as the library holds it: "box receiver status stamps". */
	protected static String library(String finance, String vtCode, String no) {
		Map row = rows("select * from assp_lib_voucher where finance_code = ? and vt_code = ? and voucher_no = ?", finance, vtCode, no).get(0);
		return row.get("BOX") + " " + row.get("RECEIVER") + " " + row.get("STATUS") + " " + row.get("STAMPS");
	}

	/** The voucher's own XML as the library holds it. */
	protected static Element voucher(String finance, String vtCode, String no) throws Exception {
		String base64 = (String) value("select voucher from assp_lib_voucher where finance_code = ? and vt_code = ? and voucher_no = ?", finance, vtCode, no);
		// The library stores the voucher XML Base64-encoded.
		return new SAXReader().read(new StringReader(Base64.decode(base64))).getRootElement();
	}

	/** Vouchers the other side puts in the library for this side ("no,no,..."). */
	protected static void put(String finance, String vtCode, String nos, String sender) throws Throwable {
		String[] list = nos.split(",");
		StringBuffer mof = new StringBuffer("<MOF><VoucherCount>" + list.length + "</VoucherCount>");
		for (int i = 0; i < list.length; i++) {
			mof.append("<VoucherBody AdmDivCode='").append(finance).append("' StYear='").append(YEAR).append("' VtCode='").append(vtCode)
					.append("' VoucherNo='").append(list[i]).append("'><VoucherFlag>0</VoucherFlag><Attach/><Voucher>")
					.append(Base64.encode("<Voucher><VoucherNo>" + list[i] + "</VoucherNo></Voucher>")).append("</Voucher></VoucherBody>");
		}
		// 102 is the org code given to this bank in bank().
		call("EBankAsspServiceUtil", "writeVoucher", "admin", finance, YEAR, vtCode, "\"" + mof.append("</MOF>") + "\"", sender, "102");
	}
}
