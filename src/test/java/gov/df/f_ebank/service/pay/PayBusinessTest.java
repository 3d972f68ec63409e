/*
 * Drives the pay business service for one finance org, 810000, whose three-node flow N8101–N8103
 * on EBANK_PAY_DETAIL, message type 5201 and core accounts are set up once for the class. Each
 * test builds its own bills with PayTestSupport.bill, so details are named <bill>-<n> and their
 * workflow entities E<detail>. Tests call the service as the org's teller at a menu M810<n> and
 * then check core balances, bill and detail columns, and the node each entity waits at. Several
 * tests share core accounts, so each balance assert relies on earlier changes by other tests
 * having failed or been undone.
 */
package gov.df.f_ebank.service.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.bean.pay.EBankServerToClientDTO;
import gov.df.fap.util.date.DateHandler;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bank's work on pay bills through the workflow and the bank core: advance and its cancel,
 * pay, approve, un-approve and discard, serial numbers entered by hand, card export, fingerprints.
 */
public class PayBusinessTest extends PayTestSupport {

	private static final String F = "810000";

	/**
	 * Runs once for the class, so every test shares the org, accounts, flow and message type.
	 */
	@BeforeClass
	public static void financeOrgAndFlow() throws Throwable {
		financeOrg(F);
		// Pairs of account and balance: advance account 1000, Z810 0, Y810 300, W810 100, payee
		// account P810000 0.
		coreAccounts("ADV810000", 1000, "Z810", 0, "Y810", 300, "W810", 100, "P810000", 0);
		// Three nodes N8101..N8103 worked on by menus M8101..M8103; the last node ends the flow.
		flow("810", "EBANK_PAY_DETAIL", 3);
		msgType(F, "5201");
	}

	@Test
	public void advanceMovesTheMoneyAndACoreRefusalRollsTheBillBack() throws Throwable {
		bill(F, "A81-1", "N8101", "Z810", 100, 200);
		// X810 has no core account, so this bill's advance must fail.
		bill(F, "A81-2", "N8101", "X810", 50);
		Map result = (Map) call("EBankPayBusinessBO", "doCommonAdvance", user(F, "M8101", "NEXT"), rowsOf("id", F, "A81-1", "A81-2"),
				YEAR, "200", "1", "{}");
		String summary = result.get("result").toString();
		// One bill succeeds and one fails, and the failure names the missing account.
		assertTrue(summary, summary.contains("申请2笔，成功1笔，失败1笔") && summary.contains("账户X810不存在"));
		// The 100 + 200 of A81-1 leave the advance account: 1000 − 300 = 700, and Z810 goes from 0
		// to 300.
		assertEquals("700", money("select balance from ebank_core_account where account_no = 'ADV810000'"));
		assertEquals("300", money("select balance from ebank_core_account where account_no = 'Z810'"));
		assertEquals("1", value("select bill_status from ebank_pay_bill where id = 'A81-1'"));
		assertEquals("ADV810000", value("select advance_no from ebank_pay_detail where id = 'A81-1-2'"));
		// The advanced details move on from N8101 to N8102.
		assertEquals("N8102", node("EA81-1-1"));
		assertEquals("0", value("select bill_status from ebank_pay_bill where id = 'A81-2'"));
		assertNull(value("select advance_no from ebank_pay_bill where id = 'A81-2'"));
		// The failed bill is left whole: status 0, no advance account, still at N8101.
		assertEquals("N8101", node("EA81-2-1"));

		call("EBankPayBusinessBO", "doCommonCancelAdvance", user(F, "M8101", "RECALL"), YEAR, rowsOf("id", F, "A81-1"), "200", "1", "0",
				"5201", "true");
		// Cancelling puts the 300 back, 700 + 300 = 1000, and the bill returns to status 0 with
		// its details at N8101.
		assertEquals("1000", money("select balance from ebank_core_account where account_no = 'ADV810000'"));
		assertEquals("0", value("select bill_status from ebank_pay_bill where id = 'A81-1'"));
		assertEquals("N8101", node("EA81-1-2"));

		// a supplementary advance (201) brings the money from the bank's zero-balance account
		jdbc().update("insert into ebank_account (chr_id, account_no, account_name, account_type, bank_code, finance_code)"
				+ " values ('K81', 'K810', '零余额户', '11', 'B810000', ?)", F);
		coreAccounts("K810", 80);
		bill(F, "A81-3", "N8101", "Z810", 80);
		// The advance account is set on the bill before this advance of type 201.
		jdbc().update("update ebank_pay_bill set advance_no = 'ADV810000' where id = 'A81-3'");
		result = (Map) call("EBankPayBusinessBO", "doCommonAdvance", user(F, "M8101", "NEXT"), rowsOf("id", F, "A81-3"), YEAR, "201", "1", "{}");
		assertTrue(result.get("result").toString(), result.get("result").toString().contains("申请1笔，成功1笔"));
		// The 80 comes into the advance account: 1000 + 80 = 1080.
		assertEquals("1080", money("select balance from ebank_core_account where account_no = 'ADV810000'"));
	}

	@Test
	public void payBooksTheBillsThroughTheCoreAndTakesThemOffTheBalance() throws Throwable {
		// Turns on deducting the balance on pay for F; the finally block below turns it off again
		// for the other tests.
		deductBalance("1");
		jdbc().update("insert into ebank_balance_conf_type (chr_id, bill_type_code, finance_code) values ('BT810', '5105', ?)", F);
		// The balance type for 5105 has one field, EN, with level -1 and rule '6'.
		jdbc().update("insert into ebank_balance_conf_field (chr_id, type_id, ele_code, level_num, ele_rule) values ('BF810', 'BT810', 'EN', '-1', '6')");
		jdbc().update("insert into ele_enterprise (chr_id, chr_code, chr_name) values ('EN810', ?, '单位')", F);
		jdbc().update("insert into ebank_plan_voucher (id, vt_code, finance_code, set_year) values ('PL810', '5105', ?, ?)", F, YEAR);
		// A plan of 1000 for the current month, two-digit padded, gives F a balance limit for the
		// pay to take from.
		call("eBankBalanceBO", "createBalance", "[{\"id\":\"PL810\",\"finance_code\":\"" + F + "\",\"set_month\":\""
				+ String.format("%02d", DateHandler.getCurrentMonth()) + "\",\"plan_money\":\"1000\",\"en_code\":\"" + F + "\"}]", "5105", YEAR);
		bill(F, "P81-1", "N8102", "Y810", 100, 200);
		bill(F, "P81-2", "N8101", "Y810", 50);
		// P81-1 (300 from Y810, balance 300) waits at menu M8102's node N8102; P81-2 waits at
		// N8101; P81-3 needs 500 from W810, which holds 100.
		bill(F, "P81-3", "N8102", "W810", 500);
		try {
			Map result = (Map) call("EBankPayBusinessBO", "doCommonPay", user(F, "M8102", "NEXT"), rowsOf("id", F, "P81-1", "P81-2", "P81-3"), YEAR,
					"200", "true");
			// The summary is matched in full: P81-2 fails because its record is not in this post's
			// pending list, and P81-3 fails because W810 has too little money.
			assertEquals("财政810000810000申请3笔，成功1笔，失败2笔！\n凭证号：P81-2支付失败，记录EP81-2-1不在本岗待办中\n"
					+ "凭证号：P81-3支付失败，凭证VP81-3-1：账户W810余额不足\n", result.get("result").toString());
		} finally {
			deductBalance("0");
		}
		// Y810 pays out all 300, 300 − 300 = 0.
		assertEquals("0", money("select balance from ebank_core_account where account_no = 'Y810'"));
		assertEquals("2", value("select bill_status from ebank_pay_bill where id = 'P81-1'"));
		assertEquals("300", money("select xpay_money from ebank_pay_bill where id = 'P81-1'"));
		// xpay_money holds the paid amount, 300 on the bill and 200 on its second detail.
		assertEquals("200", money("select xpay_money from ebank_pay_detail where id = 'P81-1-2'"));
		assertEquals("N8103", node("EP81-1-1"));
		// The 300 paid is recorded as used on the balance limit of F.
		assertEquals("300", money("select use_money from ebank_balance_limit where finance_code = ?", F));
		assertEquals("0", value("select bill_status from ebank_pay_bill where id = 'P81-2'"));
	}

	@Test
	public void aBillToAnotherBankIsPaidOnlyWithThePayeeBankNumber() throws Throwable {
		bill(F, "Q81-1", "N8102", "W810", 40);
		// The payee bank now differs from the paying bank, so a payee bank number is required.
		jdbc().update("update ebank_pay_bill set payee_account_no = 'Q810', payee_account_bank = '他行' where id = 'Q81-1'");
		List refused = (List) call("EBankPayBusinessBO", "doCommonPayByFinanceCode", user(F, "M8102", "NEXT"), "[\"Q81-1\"]", "200", F, YEAR, "true");
		// The first pay is refused with a message asking for the payee bank number, and the record
		// stays at N8102.
		assertEquals("请补录收款行行号", ((EBankServerToClientDTO) refused.get(0)).getError_msg());
		assertEquals("N8102", node("EQ81-1-1"));
		// The bank number 102810 is entered for payee account Q810.
		call("EBankInputPayeeBankNoBO", "inputBatchDetailPayeeBankNo", "none", F, "102810", "他行支行", "Q810", YEAR);
		List result = (List) call("EBankPayBusinessBO", "doCommonPayByFinanceCode", user(F, "M8102", "NEXT"), "[\"Q81-1\"]", "200", F, YEAR, "true");
		assertEquals("true", ((EBankServerToClientDTO) result.get(0)).getIs_success());
		assertEquals("102810", value("select payee_bank_no from ebank_pay_bill where id = 'Q81-1'"));
		// W810 has 100 here because P81-3 failed in the other test: 100 − 40 = 60.
		assertEquals("60", money("select balance from ebank_core_account where account_no = 'W810'"));
	}

	@Test
	public void configuredBillsAreApprovedRecalledAndDiscarded() throws Throwable {
		bill(F, "C81-1", "N8101", "Z810", 10);
		bill(F, "C81-2", "N8101", "Z810", 20);
		// Bills are selected by bill_no here, where the advance and pay tests use id.
		call("EBankPayBusinessBO", "doCommonNext", user(F, "M8101", ""), YEAR, rowsOf("bill_no", F, "C81-1", "C81-2"), "5201");
		assertEquals("N8102", node("EC81-2-1"));
		call("EBankPayBusinessBO", "doCommonRecall", user(F, "M8101", ""), YEAR, rowsOf("bill_no", F, "C81-1"), "5201");
		assertEquals("N8101", node("EC81-1-1"));
		try {
			// A second recall of the same bill throws, and its message contains "不能撤销".
			call("EBankPayBusinessBO", "doCommonRecall", user(F, "M8101", ""), YEAR, rowsOf("bill_no", F, "C81-1"), "5201");
			fail("recalled twice");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("不能撤销"));
		}
		call("EBankPayBusinessBO", "doCommonDelete", user(F, "M8101", ""), YEAR, rowsOf("bill_no", F, "C81-1"), "5201");
		// Discarding sets is_valid to 0 on the bill and its detail, takes the record out of the
		// flow, and logs a DELETE end task.
		assertEquals("0", money("select is_valid from ebank_pay_bill where id = 'C81-1'"));
		assertEquals("0", money("select is_valid from ebank_pay_detail where id = 'C81-1-1'"));
		assertNull(node("EC81-1-1"));
		assertEquals("DELETE", value("select action_type from sys_wf_end_tasks where entity_id = 'EC81-1-1'"));
	}

	@Test
	public void aSerialNumberEnteredByHandPaysTheBillAndItsRecallClearsIt() throws Throwable {
		bill(F, "S81-1", "N8101", "Z810", 30);
		bill(F, "S81-2", "N8102", "Z810", 40);
		// The serial number sets the bill to status 2, stores SN81 on the detail and moves it on
		// to N8102.
		call("EBankPayBusinessBO", "doAgentBusinessNoNext", "SN81", "S81-1", F, user(F, "M8101", ""), YEAR, "5201");
		assertEquals("2", value("select bill_status from ebank_pay_bill where id = 'S81-1'"));
		assertEquals("SN81", value("select agent_business_no from ebank_pay_detail where id = 'S81-1-1'"));
		assertEquals("N8102", node("ES81-1-1"));
		call("EBankPayBusinessBO", "doAgentBusinessNoRecall", "S81-1", F, user(F, "M8101", ""), YEAR, "5201");
		// Its recall sets status 6, clears the number on the bill and moves the detail back to
		// N8101.
		assertEquals("6", value("select bill_status from ebank_pay_bill where id = 'S81-1'"));
		assertNull(value("select agent_business_no from ebank_pay_bill where id = 'S81-1'"));
		assertEquals("N8101", node("ES81-1-1"));

		// S81-1 is back at N8101 and accepted, while S81-2 waits at N8102 and fails, so one of two
		// succeeds.
		Map result = (Map) call("EBankPayBusinessBO", "doBatchAgentBusinessNoNext", "SN82", rowsOf("id", F, "S81-1", "S81-2"),
				user(F, "M8101", "NEXT"), YEAR, "5201");
		String summary = result.get("result").toString();
		assertTrue(summary, summary.contains("申请2笔，成功1笔，失败1笔") && summary.contains("单号：S81-2,补录交易流水号失败"));
		assertEquals("SN82", value("select agent_business_no from ebank_pay_bill where id = 'S81-1'"));
		assertEquals("30", money("select xpay_money from ebank_pay_bill where id = 'S81-1'"));
		assertNull(value("select agent_business_no from ebank_pay_bill where id = 'S81-2'"));
	}

	@Test
	public void officialCardExportAndFingerprintCheck() throws Throwable {
		// A null node keeps this bill out of the workflow; its details are 10 and 25.
		bill(F, "E81-1", null, "Z810", 10, 25);
		Map export = (Map) call("EBankPayBusinessBO", "getBusinessCardPayExportMessage", "E81-1", F, YEAR);
		assertTrue((String) export.get("fileName"), ((String) export.get("fileName")).startsWith("E81-1_002-602002-"));
		// One header line gives bill id, detail count 2 and total 35; then one line per detail
		// gives detail id, bill id, payee account, payee name, 0 and amount, each ending in CRLF.
		assertEquals("E81-1 2 35\r\nE81-1-1 E81-1 P810000 收款人 0 10\r\nE81-1-2 E81-1 P810000 收款人 0 25\r\n", export.get("message"));
		// The service is called twice, expecting flag 1 for "TZ" and flag 0 for a quoted empty
		// string.
		assertEquals("1", ((Map) call("EBankPayBusinessBO", "sendFingerMatchAndGetStatus", "TZ", "{}", "T810")).get("flag"));
		assertEquals("0", ((Map) call("EBankPayBusinessBO", "sendFingerMatchAndGetStatus", "\"\"", "{}", "T810")).get("flag"));
	}

	private static void deductBalance(String flag) throws Throwable {
		// Saves the parameter by its name, with the flag as its value, for F only.
		call("paramConfBO", "saveRecSql", "{\"chrName\":\"支付时是否扣减额度\",\"chrValue\":\"" + flag + "\",\"financeCode\":\"" + F + "\"}");
	}
}
