package gov.df.f_ebank.service.pay;

import gov.df.fap.host.HostTestSupport;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.math.BigDecimal;

import org.junit.After;

/**
 * Input of the pay services' tests, as the platform and the receiving services leave it: a finance
 * org with a teller of its bank, flows of the workflow, bills with their details waiting in a flow.
 */
public abstract class PayTestSupport extends HostTestSupport {

	/**
	 * Read once at class load, before any test changes the session user. MENU and USER_CODE keep
	 * the values that signInAgain restores.
	 */
	protected static final String YEAR = String.valueOf(SessionUtil.getCurrentUser().getSetYear());

	private static final String MENU = SessionUtil.getCurrentUser().getMenuId();

	private static final String USER_CODE = SessionUtil.getCurrentUser().getUserCode();

	/** The logged-in user works at the menu, as the teller of the finance org where one is given. */
	protected static void signIn(String menu, String finance) {
		SessionUtil.getCurrentUser().setMenuId(menu);
		// Teller codes are T followed by the finance code, as financeOrg creates them.
		SessionUtil.getCurrentUser().setUserCode(finance == null ? USER_CODE : "T" + finance);
	}

	/**
	 * Runs after every test, so a menu or user set by one test does not carry into the next.
	 */
	@After
	public void signInAgain() {
		signIn(MENU, null);
	}

	/**
	 * The finance org, copied from the template, with the teller T&lt;code&gt; of the bank org B&lt;code&gt;
	 * and the org's advance account ADV&lt;code&gt; at that bank.
	 */
	protected static void financeOrg(String finance) throws Throwable {
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", finance, "财政" + finance, "1", "F", "T" + finance, "TO" + finance, "000000", "0");
		jdbc().update("insert into ebank_bank_org (chr_id, chr_code, chr_name) values (?, ?, '示例银行分行')", "BK" + finance, "B" + finance);
		jdbc().update("insert into sys_usermanage (user_id, user_code, user_name, belong_type, belong_org, set_year, rg_code)"
				+ " values (?, ?, '柜员', '119', ?, ?, '000000')", "U" + finance, "T" + finance, "BK" + finance, YEAR);
		jdbc().update("insert into ebank_account (chr_id, account_no, account_name, account_type, bank_code, finance_code)"
				+ " values (?, ?, '垫款户', '41', ?, ?)", "A" + finance, "ADV" + finance, "B" + finance, finance);
	}

	/** Accounts of the bank core with their balances, by pairs of account and balance. */
	protected static void coreAccounts(Object... accountsAndBalances) {
		// Arguments go in pairs. An odd count throws ArrayIndexOutOfBoundsException at the last
		// account.
		for (int i = 0; i < accountsAndBalances.length; i += 2) {
			jdbc().update("insert into ebank_core_account (account_no, balance) values (?, ?)", accountsAndBalances[i], accountsAndBalances[i + 1]);
		}
	}

	/**
	 * A flow of the table in steps: node N&lt;wf&gt;&lt;n&gt; worked on by menu M&lt;wf&gt;&lt;n&gt; of the admin's
	 * role, which sends its records on to the next step (the last one ends the flow).
	 */
	protected static void flow(String wf, String table, int steps) {
		// For example, flow("810", table, 3) gives N8101 → N8102 → N8103 with menus M8101 to
		// M8103, and the last node has no next node. Role R0001 is given every node.
		jdbc().update("insert into sys_wf_flows (wf_id, wf_code, wf_table_name) values (?, ?, ?)", wf, wf, table);
		for (int i = 1; i <= steps; i++) {
			jdbc().update("insert into sys_wf_nodes (node_id, wf_id, node_name, to_node_id) values (?, ?, ?, ?)", "N" + wf + i, wf,
					"岗" + i, i < steps ? "N" + wf + (i + 1) : null);
			jdbc().update("insert into sys_menu (menu_id, menu_code, menu_name) values (?, ?, ?)", "M" + wf + i, wf + i, "岗" + i);
			jdbc().update("insert into sys_wf_module_node (module_id, node_id) values (?, ?)", "M" + wf + i, "N" + wf + i);
			jdbc().update("insert into sys_wf_role_node (role_id, node_id) values ('R0001', ?)", "N" + wf + i);
		}
	}

	/** The message type of the voucher type, over the pay bills and their details. */
	protected static void msgType(String finance, String vtCode) {
		// reference_id voucher_bill_no ties each detail to its bill.
		jdbc().update("insert into ebank_msg_type (chr_id, chr_code, chr_name, bill_table, voucher_table, bill_dto, voucher_dto, reference_id,"
				+ " finance_code) values (?, ?, ?, 'EBANK_PAY_BILL', 'EBANK_PAY_DETAIL', 'gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO',"
				+ " 'gov.df.f_ebank.bean.domain.EBankPayVoucherDTO', 'voucher_bill_no', ?)", "MT" + vtCode + finance, vtCode, vtCode, finance);
	}

	/**
	 * A pay bill (5201, bill number as its id) paying from the account to P&lt;code&gt; at the local
	 * bank, with a detail &lt;id&gt;-&lt;n&gt; (voucher V&lt;id&gt;-&lt;n&gt;, element EN &lt;code&gt;) of each amount, waiting
	 * at the node (none: not in the workflow).
	 */
	protected static void bill(String finance, String id, String node, String payAccount, int... amounts) {
		// For example, bill(F, "A81-1", "N8101", "Z810", 100, 200) makes details A81-1-1 (100) and
		// A81-1-2 (200) with entities EA81-1-1 and EA81-1-2, and a bill of 300 in status 0. With
		// no amounts, the bill has no details and a total of 0.
		int total = 0;
		for (int i = 0; i < amounts.length; i++) {
			String detail = id + "-" + (i + 1);
			jdbc().update("insert into ebank_pay_detail (id, voucher_no, vt_code, finance_code, set_year, pay_money, voucher_bill_id,"
					+ " voucher_bill_no, work_flow_entity_id, pay_account_no, payee_account_no, payee_account_name, payee_account_bank,"
					+ " pk_name, en_code) values (?, ?, '5201', ?, ?, ?, ?, ?, ?, ?, ?, '收款人', '示例银行', '授权支付', ?)", detail,
					"V" + detail, finance, YEAR, amounts[i], id, id, "E" + detail, payAccount, "P" + finance, finance);
			// Without a node the detail gets no current item, so node() gives null for it.
			if (node != null) {
				jdbc().update("insert into sys_wf_current_item (entity_id, bill_id, node_id, status_code, table_name)"
						+ " values (?, ?, ?, '001', 'EBANK_PAY_DETAIL')", "E" + detail, id, node);
			}
			total += amounts[i];
		}
		jdbc().update("insert into ebank_pay_bill (id, bill_no, vt_code, finance_code, set_year, pay_money, pay_account_no, pay_account_name,"
				+ " pay_account_bank, payee_account_no, payee_account_name, payee_account_bank, pk_name, pm_name, mk_code, bill_status)"
				+ " values (?, ?, '5201', ?, ?, ?, ?, '零余额户', '示例银行', ?, '收款人', '示例银行', '授权支付', '转账', '1', '0')", id, id,
				finance, YEAR, total, payAccount, "P" + finance);
	}

	/** The node where the record waits, or null. */
	protected static String node(String entity) {
		// The rows are checked first, so a record with no current item yields null.
		return rows("select node_id from sys_wf_current_item where entity_id = ?", entity).isEmpty() ? null
				: (String) value("select node_id from sys_wf_current_item where entity_id = ?", entity);
	}

	/** The page's user: the teller of the finance org at the menu, doing the action. */
	protected static String user(String finance, String menu, String action) {
		return "{\"userCode\":\"T" + finance + "\",\"menuId\":\"" + menu + "\",\"actionType\":\"" + action + "\"}";
	}

	/** Bills or details of a page as JSON rows of the key and the finance org. */
	protected static String rowsOf(String key, String finance, String... values) {
		StringBuffer json = new StringBuffer("[");
		for (int i = 0; i < values.length; i++) {
			// For example, rowsOf("id", "810000", "A", "B") gives
			// [{"id":"A","finance_code":"810000"},{"id":"B","finance_code":"810000"}], and no
			// values give []. Values go in as they are, so they must hold no quote or backslash.
			json.append(i == 0 ? "" : ",").append("{\"").append(key).append("\":\"").append(values[i]).append("\",\"finance_code\":\"")
					.append(finance).append("\"}");
		}
		return json.append("]").toString();
	}

	/** An amount of the database as text, without trailing zeros. */
	protected static String money(String sql, Object... args) {
		Object amount = value(sql, args);
		// 300.00 becomes "300", and toPlainString gives 1000.00 as "1000" rather than "1E+3". Null
		// stays null.
		return amount == null ? null : new BigDecimal(amount.toString()).stripTrailingZeros().toPlainString();
	}
}
