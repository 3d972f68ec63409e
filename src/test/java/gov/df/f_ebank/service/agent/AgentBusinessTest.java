/*
 * Drives EBankAgentBusinessBO and EBankClearToAdvanceNoWfBO by bean name against one finance org.
 * The class setup, run once, seeds a detail workflow (its nodes N8151 to N8154 appear in the
 * checks), two accounts tied to zero-balance account Z815, an enterprise and a combine rule. Each
 * test then seeds pay bills or core rows and calls the business methods under a signed-in menu. It
 * checks the tables and each detail's workflow node afterwards. Seeding, query and call helpers
 * such as bill, node, money and call are inherited from PayTestSupport.
 */
package gov.df.f_ebank.service.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.bean.domain.EBankPayAgentBillDTO;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.pay.PayTestSupport;
import gov.df.fap.util.date.DateHandler;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Agent bills made from the details of pay bills (by the combine rules, with the agent and
 * clearing accounts of the zero-balance account), registered, confirmed, sent back and queried;
 * the core's data sync; clearing money brought back to the advance account.
 */
public class AgentBusinessTest extends PayTestSupport {

	/**
	 * Finance org code used by every row the tests insert and every call they make.
	 */
	private static final String F = "815000";

	/**
	 * Asks the paged query methods for the first page of ten rows.
	 */
	private static final String PAGE = "{\"currpage\":1,\"pagecount\":10}";

	@BeforeClass
	public static void financeOrgAccountsAndRules() throws Throwable {
		financeOrg(F);
		flow("815", "EBANK_PAY_DETAIL", 4);
		// Account types 21 and 31 are the clearing account CL815 and the agent account AG815. The
		// agent bills are expected to carry both, found through their relation rows to Z815.
		jdbc().update("insert into ebank_account (chr_id, account_no, account_name, account_type, deposit_bank_code, deposit_bank_name, finance_code)"
				+ " values ('A815C', 'CL815', '清算户', '21', 'B815000', '示例银行', ?), ('A815G', 'AG815', '划款户', '31', 'B815000', '示例银行', ?)", F, F);
		jdbc().update("insert into ebank_account_relation (balance_account_no, relation_account_id) values ('Z815', 'A815C'), ('Z815', 'A815G')");
		jdbc().update("insert into ele_enterprise (chr_id, chr_code, chr_name, finance_code) values ('EN815', '815', '单位815', ?)", F);
		jdbc().update("insert into ebank_bill_combine_type (chr_id, bill_type_code, bill_type_name, finance_code) values ('CT815', '2301', '代理申请单', ?)", F);
		// This is the single combine field of agent bill type 2301, on element EN. The first test
		// checks that G81-1's two positive details share an agent bill while its refund detail
		// gets its own.
		jdbc().update("insert into ebank_bill_combine_field (chr_id, type_id, ele_code, level_num, ele_rule, is_ele) values ('CF815', 'CT815', 'EN', '0', '3-3', '1')");
	}

	/**
	 * Creates agent bills for one pay bill under menu M8151 and returns the result map. The tests
	 * check its is_success and error_msg.
	 */
	private static Map create(String bill) throws Throwable {
		signIn("M8151", null);
		return (Map) call("EBankAgentBusinessBO", "createAgentBill", rowsOf("bill_no", F, bill), "2301", YEAR);
	}

	/**
	 * Returns the agent bill number stored on a pay detail; it is null once the detail has been
	 * sent back.
	 */
	private static String agentBill(String detail) {
		return (String) value("select agent_bill_no from ebank_pay_detail where id = ?", detail);
	}

	/**
	 * Runs an agent bill action under the given menu and ignores its return value. The tests read
	 * the tables instead.
	 */
	private static void agent(String menu, String method, String bill) throws Throwable {
		signIn(menu, null);
		call("EBankAgentBusinessBO", method, rowsOf("bill_no", F, bill), "2301", YEAR);
	}

	@Test
	public void agentBillsAreMadeRegisteredConfirmedSentBackAndQueried() throws Throwable {
		// Pay bill G81-1 on Z815 has details of 100, -40 and 60 at node N8151. The checks below
		// treat them as G81-1-1 to G81-1-3 in that order.
		bill(F, "G81-1", "N8151", "Z815", 100, -40, 60);
		// U815 has no relation rows, so no agent account can be matched for this bill.
		bill(F, "G81-2", "N8151", "U815", 10);
		Map unmatched = create("G81-2");
		assertTrue(unmatched.toString(), ((String) unmatched.get("error_msg")).contains("零余额账户U815，凭证号VG81-2-1，财政机构为815000匹配划款账户失败"));
		// A failed match leaves the detail at its first node.
		assertEquals("N8151", node("EG81-2-1"));

		assertEquals("1", create("G81-1").get("is_success"));
		String pay = agentBill("G81-1-1");
		String refund = agentBill("G81-1-2");
		// The two positive details share one agent bill, and the -40 refund gets a separate one.
		assertEquals(pay, agentBill("G81-1-3"));
		Map bill = rows("select * from ebank_agent_bill where bill_no = ?", pay).get(0);
		// The pay total is 100 + 60 = 160; the -40 refund totals alone in its own bill.
		assertEquals("160", money("select pay_money from ebank_agent_bill where bill_no = ?", pay));
		assertEquals("AG815", bill.get("agent_account_no"));
		assertEquals("CL815", bill.get("clear_account_no"));
		assertEquals("T815000", bill.get("tre_no"));
		assertEquals("-40", money("select pay_money from ebank_agent_bill where bill_no = ?", refund));
		// The refund detail itself also records the clearing account.
		assertEquals("CL815", value("select clear_account_no from ebank_pay_detail where id = 'G81-1-2'"));
		// Creating the agent bill sends each detail on from N8151 to N8152.
		assertEquals("N8152", node("EG81-1-1"));

		agent("M8152", "registerAgentBill", pay);
		// Registering sets is_end to 1 on the agent bill and its details. Cancelling resets it on
		// the details and leaves them at N8152.
		assertEquals("1", money("select is_end from ebank_agent_bill where bill_no = ?", pay));
		assertEquals("1", money("select is_end from ebank_pay_detail where id = 'G81-1-3'"));
		agent("M8152", "cancelRegisterAgentBill", pay);
		assertEquals("0", money("select is_end from ebank_pay_detail where id = 'G81-1-3'"));
		assertEquals("N8152", node("EG81-1-3"));
		agent("M8152", "registerAgentBill", pay);
		// Confirming stamps today's date as clear_date and moves the details to N8154. Cancelling
		// clears the bill's clear_date and moves them back to N8153.
		agent("M8153", "confirmAgentBill", pay);
		assertEquals(DateHandler.getDateFromNow(0, "yyyy-MM-dd"), value("select clear_date from ebank_pay_detail where id = 'G81-1-1'"));
		assertEquals("N8154", node("EG81-1-1"));
		agent("M8153", "cancelConfirmAgentBill", pay);
		assertNull(value("select clear_date from ebank_agent_bill where bill_no = ?", pay));
		assertEquals("N8153", node("EG81-1-1"));

		// Sending the refund back deletes its agent bill, unlinks the detail and leaves its
		// workflow item at N8151 with status 004.
		agent("M8152", "backAgentBill", refund);
		assertEquals(0, rows("select * from ebank_agent_bill where bill_no = ?", refund).size());
		assertNull(agentBill("G81-1-2"));
		assertEquals("004", value("select status_code from sys_wf_current_item where entity_id = 'EG81-1-2' and node_id = 'N8151'"));

		// G81-1-1 and G81-1-3 remain on the pay agent bill. The collected query sums them to 160
		// in its first row.
		assertEquals(2, ((List) call("EBankAgentBusinessBO", "findPayDetailDataByAgentBillNO", pay, YEAR, F)).size());
		List collected = (List) call("EBankAgentBusinessBO", "findCollectedPayDetailByAgentBillNo", pay, YEAR, F);
		assertEquals("160", ((Map) collected.get(0)).get("pay_money"));
		assertEquals("CL815", ((EBankPayAgentBillDTO) call("EBankAgentBusinessBO", "getPayAgentBillByBillNo", pay, F, YEAR)).getClear_account_no());
		// The data-right check is TRUE for the pay bill and FALSE for the refund bill, which the
		// send-back above deleted.
		assertEquals(Boolean.TRUE, call("EBankAgentBusinessBO", "doJudgeUserDataRight", "ebank_agent_bill",
				"{\"alias\":\"t\",\"specialSql\":\" and t.bill_no = '" + pay + "'\"}", "{}", YEAR));
		assertEquals(Boolean.FALSE, call("EBankAgentBusinessBO", "doJudgeUserDataRight", "ebank_agent_bill",
				"{\"alias\":\"t\",\"specialSql\":\" and t.bill_no = '" + refund + "'\"}", "{}", YEAR));

		// A -5 detail whose old_pay_id points at G81-1-1 is looked up. The lookup returns the
		// original payment's agent bill as agent_bill_no_old.
		bill(F, "G81-9", null, "Z815", -5);
		jdbc().update("update ebank_pay_detail set old_pay_id = 'G81-1-1' where id = 'G81-9-1'");
		Map old = (Map) ((List) call("EBankAgentBusinessBO", "getPayVoucherBillByOldPayIds", rowsOf("bill_no", F, "G81-9"), YEAR)).get(0);
		assertEquals(pay, old.get("agent_bill_no_old"));
	}

	@Test
	public void refundMessagesAreFilledAndCleared() throws Throwable {
		bill(F, "G81-3", "N8151", "Z815", -25);
		create("G81-3");
		String refund = agentBill("G81-3-1");
		// Each JSON row carries the agent bill's own id, read back from the table, alongside
		// bill_no and finance_code.
		String bills = "[{\"bill_no\":\"" + refund + "\",\"finance_code\":\"" + F + "\",\"id\":\"" + value("select id from ebank_agent_bill where bill_no = ?", refund) + "\"}]";
		signIn("M8152", null);
		// Filling the refund message stores dictate number ZL815 and moves the detail from N8152
		// to N8153. Cancelling removes the number and moves the detail back.
		call("EBankAgentBusinessBO", "fillRefundAgentMessage", bills, YEAR, "2301", "ZL815", "BW815", "2026-12-01", "1");
		assertEquals("ZL815", value("select pay_dictate_no from ebank_agent_bill where bill_no = ?", refund));
		assertEquals("N8153", node("EG81-3-1"));
		call("EBankAgentBusinessBO", "cancelfillRefundAgentMessage", bills, YEAR, "2301");
		assertNull(value("select pay_dictate_no from ebank_agent_bill where bill_no = ?", refund));
		assertEquals("N8152", node("EG81-3-1"));
	}

	@Test
	public void theCoreSyncTakesThePaymentsOfTheDatesGiven() throws Throwable {
		// Two core payments of 5 and 6 on Z815, dated a month apart within the test year.
		jdbc().update("insert into ebank_core_trade (trade_no, trade_type, voucher_no, pay_account_no, payee_account_no, tran_amt, finance_code,"
				+ " set_year, trade_date) values (81501, 'PAY', 'VS815-1', 'Z815', 'P815000', 5, ?, ?, ?), (81502, 'PAY', 'VS815-2', 'Z815',"
				+ " 'P815000', 6, ?, ?, ?)", F, YEAR, YEAR + "-01-10 10:00:00", F, YEAR, YEAR + "-02-10 10:00:00");
		// Syncing the first month's range creates a workflow item, keyed by trade number plus
		// finance code, only for trade 81501. Trade 81502 stays unsynced with is_syn 0.
		call("EBankAgentBusinessBO", "dxpDataSyn", YEAR + "-01-01", YEAR + "-01-31", user(F, "M8151", ""), "1", "", YEAR, F);
		assertEquals("N8151", node("81501" + F));
		assertNull(node("81502" + F));
		assertEquals("0", value("select is_syn from ebank_core_trade where trade_no = 81502"));
	}

	@Test
	public void clearingMoneyIsConfirmedTransferredToTheAdvanceAccountAndQueried() throws Throwable {
		// AG815 starts with 100 and ADV815000 with 0. The two recount rows of 60 and 40, with
		// status -1, add up to GB815's 100.
		coreAccounts("AG815", 100, "ADV815000", 0);
		jdbc().update("insert into ebank_agent_bill (id, bill_no, vt_code, finance_code, set_year, pay_money) values ('GB815', 'GB815', '2301', ?, ?, 100)", F, YEAR);
		jdbc().update("insert into ebank_clearmoney_recount (main_id, bill_no, finance_code, set_year, total_money, status, agent_account_no,"
				+ " agent_account_bank, payee_account_no) values ('CM815-1', 'GB815', ?, ?, 60, '-1', 'AG815', '示例银行', 'ADV815000'),"
				+ " ('CM815-2', 'GB815', ?, ?, 40, '-1', 'AG815', '示例银行', 'ADV815000')", F, YEAR, F, YEAR);
		// Query status 001 finds GB815 while its recounts are pending, and 002 finds it after the
		// transfer. Status -1 is shown as 未回款.
		assertEquals(1, ((PageListBean) call("EBankClearToAdvanceNoWfBO", "queryAgentBill", "001", "\"\"", F, YEAR, PAGE, "bill_no")).getPage().getTotalrows());
		PageListBean recount = (PageListBean) call("EBankClearToAdvanceNoWfBO", "doQueryClearmoneyRecount", "GB815", YEAR, F, PAGE, "main_id");
		assertEquals("未回款", ((Map) recount.getList().get(1)).get("statustext"));

		String bills = "[{\"bill_no\":\"GB815\",\"finance_code\":\"" + F + "\",\"pay_money\":\"100\"}]";
		try {
			// Replacing 100 with 90 makes the selected amount differ from the 60 + 40 recount
			// total, so confirming must throw.
			call("EBankClearToAdvanceNoWfBO", "clearToAdvanceConfirm", bills.replace("100", "90"), "0", YEAR);
			fail("confirmed another amount");
		} catch (Exception e) {
			assertEquals("所选划款单金额和明细金额不一致！！！", e.getMessage());
		}
		assertTrue(clear("clearToAdvanceConfirm", bills, "0").contains("申请2笔，成功2笔"));
		// Confirming the same bills a second time does not fail; it reports that both recounts are
		// already confirmed.
		assertTrue(clear("clearToAdvanceConfirm", bills, "0").contains("CM815-1,CM815-2已经进行到账确认"));
		// The transfer and its status query run under a sign-in bound to the finance org.
		// Afterwards the advance account holds 60 + 40 = 100 and the recount status is 2.
		signIn("M8151", F);
		assertTrue(clear("clearToAdvancePayTrade", bills, null).contains("成功2笔，失败0笔"));
		assertEquals("100", money("select balance from ebank_core_account where account_no = 'ADV815000'"));
		assertTrue(clear("clearToAdvancePayQuery", bills, null).contains("成功2笔，失败0笔"));
		assertEquals("2", value("select status from ebank_clearmoney_recount where main_id = 'CM815-2'"));
		assertEquals(1, ((PageListBean) call("EBankClearToAdvanceNoWfBO", "queryAgentBill", "002", "\"\"", F, YEAR, PAGE, "bill_no")).getPage().getTotalrows());
	}

	/**
	 * Passes status only when it is non-null, choosing between the two call shapes, and returns
	 * the result entry as text.
	 */
	private static String clear(String method, String bills, String status) throws Throwable {
		Map result = (Map) (status == null ? call("EBankClearToAdvanceNoWfBO", method, bills, YEAR)
				: call("EBankClearToAdvanceNoWfBO", method, bills, status, YEAR));
		return result.get("result").toString();
	}
}
