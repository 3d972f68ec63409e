/*
 * Sets up finance orgs, banks, message types, stamps and flows through the AsspSendSupport
 * helpers, then calls the asspNormalBO sign-and-send methods. Outcomes are checked in three
 * places: the returned is_success and error_msg, the library's voucher row and decoded XML, and
 * each detail's workflow node. Type 5201 bills are pay bills and type 2301 bills are agent bills,
 * written straight into the tables with entity ids of W plus the detail id. A failing bill in a
 * batch is reported in error_msg while the others still go through.
 */
package gov.df.f_ebank.service.assp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.junit.Test;

/**
 * Bills signed, stamped and sent through the voucher library (asspNormalBO): to finance, to the
 * clearing bank, signed only, from the clearing bank to the bank and to finance as clearing bank,
 * and sent again.
 */
public class AsspNormalTest extends AsspSendSupport {

	/**
	 * Field maps take the form Field:column[:type]. PayAmt is typed MONEY, so 100.5 + 50 shows as
	 * 150.50 in the voucher.
	 */
	private static final String PAY_FIELDS = "VoucherNo:bill_no,PayAmt:pay_money:MONEY";

	private static final String DETAIL_FIELDS = "PayeeAcctNo:payee_account_no,PayAmt:pay_money:MONEY";

	/**
	 * Operator JSON: the menu selects the stamp placed by stamp() and the workflow node to send
	 * from.
	 */
	private static String user(String menu) {
		return "{\"menuId\":\"" + menu + "\",\"actionType\":\"NEXT\",\"operationName\":\"签章发送\"}";
	}

	/**
	 * Inserts a pay bill in status 0 and its details from id/money pairs, giving each detail payee
	 * account 62 plus its id and entity W plus its id. The bill's total is then set to the sum of
	 * its details, e.g. 100.5 and 50 give 150.5.
	 */
	private static void payBill(String finance, String no, String... detailsAndMoney) {
		jdbc().update("insert into ebank_pay_bill (id, bill_no, vt_code, finance_code, set_year, bill_status) values (?, ?, '5201', ?, ?, '0')", no, no, finance, YEAR);
		for (int i = 0; i < detailsAndMoney.length; i += 2) {
			jdbc().update("insert into ebank_pay_detail (id, vt_code, finance_code, set_year, pay_money, payee_account_no, voucher_bill_id, voucher_bill_no,"
					+ " work_flow_entity_id) values (?, '5201', ?, ?, ?, ?, ?, ?, ?)", detailsAndMoney[i], finance, YEAR, detailsAndMoney[i + 1], "62" + detailsAndMoney[i],
					no, no, "W" + detailsAndMoney[i]);
		}
		jdbc().update("update ebank_pay_bill set pay_money = (select sum(pay_money) from ebank_pay_detail where voucher_bill_id = ?) where id = ?", no, no);
	}

	/**
	 * Inserts an agent bill with a fixed total of 30, plus one detail of 10 per id. The clear_date
	 * set here reappears, without dashes, as XClearDate in the third test.
	 */
	private static void agentBill(String finance, String no, String... details) {
		jdbc().update("insert into ebank_agent_bill (id, bill_no, vt_code, finance_code, set_year, pay_money, clear_date) values (?, ?, '2301', ?, ?, 30, '2026-12-01')",
				no, no, finance, YEAR);
		for (int i = 0; i < details.length; i++) {
			jdbc().update("insert into ebank_pay_detail (id, vt_code, finance_code, set_year, pay_money, payee_account_no, agent_bill_id, agent_bill_no,"
					+ " work_flow_entity_id) values (?, '5201', ?, ?, 10, ?, ?, ?, ?)", details[i], finance, YEAR, "62" + details[i], no, no, "W" + details[i]);
		}
	}

	@Test
	public void billsAreSignedAndSentToFinancePerFinanceOrg() throws Throwable {
		financeOrg("850000");
		financeOrg("851000");
		// Both orgs get type 5201, but only 850000 gets a stamp on M850, so Z8511 of 851000 fails
		// for lack of a stamp.
		for (String finance : new String[] { "850000", "851000" }) {
			msgType(finance, "5201", "EBANK_PAY_BILL", "EBANK_PAY_DETAIL", PAY, "bill_no", "voucher_bill_no", "1", PAY_FIELDS, DETAIL_FIELDS);
		}
		stamp("M850", "850000", "5201");
		// The flow runs NM850 to NM851. enter is given only M850, so every detail stays at NM850
		// with status 001.
		flow("EBANK_PAY_DETAIL", "M850", "M851");
		payBill("850000", "Z8501", "D85011", "100.5", "D85012", "50");
		payBill("850000", "Z8502", "D85021", "20");
		payBill("851000", "Z8511", "D85111", "9");
		enter("EBANK_PAY_DETAIL", "WD85011:Z8501,WD85012:Z8501,WD85021:Z8502,WD85111:Z8511", "M850");

		Map result = (Map) call("asspNormalBO", "signAndSaveAndSendFromPBToCZ", user("M850"), "[{\"finance_code\":\"850000\",\"bill_no\":\"Z8501\"},"
				+ "{\"finance_code\":\"851000\",\"bill_no\":\"Z8511\"},{\"finance_code\":\"850000\",\"bill_no\":\"Z8502\"}]", "CERT01", YEAR, "5201", "true");
		// is_success is 0 when any bill fails, even though the 850000 bills went through.
		assertEquals("0", result.get("is_success"));
		assertTrue((String) result.get("error_msg"), ((String) result.get("error_msg")).startsWith("财政851000851000凭证号：[Z8511]签章发送失败。原因：根据用户、菜单找不到对应的印章"));

		// library gives box, receiver, status and stamps: out, the org code AH850000, status 0 and
		// stamp YZ001 at 银行签章.
		assertEquals("out AH850000 0 YZ001@银行签章", library("850000", "5201", "Z8501"));
		assertEquals(0, call("voucherStatusViewBO", "getVoucherStatus", "850000", YEAR, "5201", "Z8502"));
		Element voucher = voucher("850000", "5201", "Z8501");
		assertEquals("150.50", voucher.elementText("PayAmt"));
		List details = voucher.element("DetailList").elements("Detail");
		assertEquals("62D85012 50.00", ((Element) details.get(1)).elementText("PayeeAcctNo") + " " + ((Element) details.get(1)).elementText("PayAmt"));
		// Sending sets the bill row to status 3 with the sender's name.
		assertEquals("3 系统管理员", value("select bill_status || ' ' || send_operator from ebank_pay_bill where id = 'Z8502'"));
		// Both 850000 bills are recorded in ebank_assp_voucher as sent.
		assertEquals(2, rows("select * from ebank_assp_voucher where finance_code = '850000' and vt_code = '5201' and is_send = 1").size());
		// Sending moves the details from NM850 to NM851.
		assertEquals("NM851 001", node("WD85012"));

		// The failed org's bill keeps status 0, its detail stays at NM850, and nothing reaches the
		// library for 851000.
		assertEquals("0", value("select bill_status from ebank_pay_bill where id = 'Z8511'"));
		assertEquals("NM850 001", node("WD85111"));
		assertEquals(0, rows("select * from assp_lib_voucher where finance_code = '851000'").size());
	}

	@Test
	public void agentBillsGoToTheClearingBankOrAreOnlySigned() throws Throwable {
		financeOrg("852000");
		// The clearing bank is matched by the name in clear_account_bank, and its org code PBC852
		// becomes the receiver.
		bank("8520", "清算行852", "PBC852");
		msgType("852000", "2301", "EBANK_AGENT_BILL", "EBANK_PAY_DETAIL", AGENT, "bill_no", "agent_bill_no", "0", PAY_FIELDS, DETAIL_FIELDS);
		stamp("M852", "852000", "2301");
		flow("EBANK_PAY_DETAIL", "M852", "M853");
		agentBill("852000", "H8521", "G85211", "G85212");
		agentBill("852000", "H8522", "G85221");
		enter("EBANK_PAY_DETAIL", "WG85211:H8521,WG85212:H8521,WG85221:H8522", "M852");

		Map sent = (Map) call("asspNormalBO", "signAndSaveAndSendFromPBToCB", user("M852"),
				"[{\"finance_code\":\"852000\",\"bill_no\":\"H8521\",\"clear_account_bank\":\"清算行852\"}]", "CERT01", YEAR, "2301", "true");
		assertEquals("1", sent.get("is_success"));
		assertEquals("out PBC852 0 YZ001@银行签章", library("852000", "2301", "H8521"));
		// Both details of H8521 land in the voucher's DetailList.
		assertEquals(2, voucher("852000", "2301", "H8521").element("DetailList").elements("Detail").size());
		assertEquals("NM853 001", node("WG85212"));

		// A bank name with no bank org row fails with the missing-bank message, and H8522's detail
		// stays at NM852.
		Map unknownBank = (Map) call("asspNormalBO", "signAndSaveAndSendFromPBToCB", user("M852"),
				"[{\"finance_code\":\"852000\",\"bill_no\":\"H8522\",\"clear_account_bank\":\"无此行\"}]", "CERT01", YEAR, "2301", "true");
		assertTrue((String) unknownBank.get("error_msg"), ((String) unknownBank.get("error_msg")).contains("没有维护对应开户行或相应财政机构的机构码"));
		assertEquals("NM852 001", node("WG85221"));

		// Signing without sending still writes to the library, with no receiver (read back as
		// null) and status 3, and moves the detail on.
		Map signed = (Map) call("asspNormalBO", "signAndSaveFromPBToCB", user("M852"), "[{\"finance_code\":\"852000\",\"bill_no\":\"H8522\"}]", "CERT01", YEAR,
				"2301", "true");
		assertEquals("1", signed.get("is_success"));
		assertEquals("out null 3 YZ001@银行签章", library("852000", "2301", "H8522"));
		assertEquals("NM853 001", node("WG85221"));
	}

	@Test
	public void clearingBankSendsTheReceivedVoucherFilledOrForwardsItAsSigned() throws Throwable {
		financeOrg("853000");
		bank("8530", "本行853", "102");
		bank("8531", "他行853", "853100");
		// Only XClearDate and the detail fields Id and XPayeeAcctNo are mapped. The received
		// message's Memo element is not mapped.
		msgType("853000", "2301", "EBANK_AGENT_BILL", "EBANK_PAY_DETAIL", AGENT, "bill_no", "agent_bill_no", "0",
				"VoucherNo:bill_no,XClearDate:clear_date", "Id:id,XPayeeAcctNo:payee_account_no");
		stamp("M854", "853000", "2301");
		agentBill("853000", "H8531", "G85311", "G85312");
		// The received message lists G85312 before G85311 and leaves every mapped field empty.
		jdbc().update("insert into ebank_voucher_receive_log (id, finance_code, set_year, vt_code, voucher_no, voucher_status, is_valid, message) values"
				+ " ('L8531', '853000', ?, '2301', 'H8531', '1', '1', ?)", YEAR, "<Voucher><VoucherNo>H8531</VoucherNo><Memo>原文</Memo><XClearDate/><DetailList>"
				+ "<Detail><Id>G85312</Id><XPayeeAcctNo/></Detail><Detail><Id>G85311</Id><XPayeeAcctNo/></Detail></DetailList></Voucher>");

		// pb_code 8531 selects bank 他行853, whose org code 853100 becomes the receiver.
		Map sent = (Map) call("asspNormalBO", "sendSignFromCBToPB", user("M854"), "[{\"finance_code\":\"853000\",\"bill_no\":\"H8531\",\"pb_code\":\"8531\"}]", "CERT01", YEAR, "2301", "false");
		assertEquals("1", sent.get("is_success"));
		assertEquals("out 853100 0 YZ001@银行签章", library("853000", "2301", "H8531"));
		Element voucher = voucher("853000", "2301", "H8531");
		// Memo survives from the received text, and XClearDate is filled from the agent bill. The
		// first Detail, matched by Id, gets G85312's payee account.
		assertEquals("原文 20261201", voucher.elementText("Memo") + " " + voucher.elementText("XClearDate"));
		assertEquals("62G85312", ((Element) voucher.element("DetailList").elements("Detail").get(0)).elementText("XPayeeAcctNo"));

		// Changing the library's stamps shows whether a send re-signs. With pb_code 8531 the
		// stored stamp YZ003 is kept. With 8530, whose org code is 102, the voucher is signed
		// again with YZ001 and rebuilt without Memo.
		jdbc().update("update assp_lib_voucher set stamps = 'YZ003@经办人签章' where finance_code = '853000' and voucher_no = 'H8531'");
		call("asspNormalBO", "signAndSaveAndSendFromPBToCZAsCB", user("M854"), "[{\"finance_code\":\"853000\",\"bill_no\":\"H8531\",\"pb_code\":\"8531\"}]",
				"CERT01", YEAR, "2301", "AH853000", "false");
		assertEquals("out AH853000 0 YZ003@经办人签章", library("853000", "2301", "H8531"));
		call("asspNormalBO", "signAndSaveAndSendFromPBToCZAsCB", user("M854"), "[{\"finance_code\":\"853000\",\"bill_no\":\"H8531\",\"pb_code\":\"8530\"}]",
				"CERT01", YEAR, "2301", "AH853000", "false");
		assertEquals("out AH853000 0 YZ001@银行签章", library("853000", "2301", "H8531"));
		assertEquals(null, voucher("853000", "2301", "H8531").element("Memo"));
	}

	@Test
	public void signedVouchersAreSentAgainToTheirReceivers() throws Throwable {
		// R5201 and R2301 are signed straight into 854000's library before any message type
		// exists. R5201 is then marked as failed.
		financeOrg("854000");
		financeOrg("855000");
		bank("8540", "清算行854", "PBC854");
		bank("8541", "他行854", "854100");
		for (String vtCode : new String[] { "5201", "2301" }) {
			call("EBankAsspServiceUtil", "signStampByNos", "CERT01", "854000", YEAR, vtCode, "\"<MOF><VoucherCount>1</VoucherCount><VoucherBody VoucherNo='R" + vtCode
					+ "'><Voucher>PFZvdWNoZXIvPg==</Voucher></VoucherBody></MOF>\"", "<Stamps><Stamp><StampNo>YZ001</StampNo><StampPosition>银行签章</StampPosition></Stamp></Stamps>");
		}
		call("EBankAsspServiceUtil", "confirmVoucherFail", "admin", "854000", YEAR, "5201", "[\"R5201\"]", "[\"金额不符\"]");
		for (String finance : new String[] { "854000", "855000" }) {
			msgType(finance, "5201", "EBANK_PAY_BILL", "EBANK_PAY_DETAIL", PAY, "bill_no", "voucher_bill_no", "1", PAY_FIELDS, DETAIL_FIELDS);
			msgType(finance, "2301", "EBANK_AGENT_BILL", "EBANK_PAY_DETAIL", AGENT, "bill_no", "agent_bill_no", "0", PAY_FIELDS, DETAIL_FIELDS);
		}

		// Resending finds R5201 for 854000 but not for 855000, whose library call fails; the
		// 854000 voucher is still resent.
		Map toFinance = (Map) call("asspNormalBO", "reSendNoticeBySendVoucherForPBToCZ", "{}", "[{\"finance_code\":\"854000\",\"bill_no\":\"R5201\"},"
				+ "{\"finance_code\":\"855000\",\"bill_no\":\"R5201\"}]", "CERT01", YEAR, "5201");
		assertEquals("out AH854000 0 YZ001@银行签章", library("854000", "5201", "R5201"));
		assertTrue((String) toFinance.get("error_msg"), ((String) toFinance.get("error_msg")).startsWith("财政855000855000凭证号：[R5201]重新签章发送失败。原因：调用凭证库接口错误"));
		call("asspNormalBO", "reSendNoticeBySendVoucherForPBToCB", "{}", "[{\"finance_code\":\"854000\",\"bill_no\":\"R2301\",\"clear_account_bank\":\"清算行854\"}]",
				"CERT01", YEAR, "2301");
		assertEquals("out PBC854 0 YZ001@银行签章", library("854000", "2301", "R2301"));
		// Each resend direction sets its own receiver: 854100 for bank 8541 here, PBC854 for the
		// clearing bank above, and AH854000 for finance as clearing bank below.
		call("asspNormalBO", "reSendNoticeBySendVoucherForCBToPB", "{}", "[{\"finance_code\":\"854000\",\"bill_no\":\"R2301\",\"pb_code\":\"8541\"}]", "CERT01", YEAR, "2301");
		assertEquals("out 854100 0 YZ001@银行签章", library("854000", "2301", "R2301"));
		Map toFinanceAsCB = (Map) call("asspNormalBO", "reSendNoticeBySendVoucherForCBToCZ", "{}",
				"[{\"finance_code\":\"854000\",\"bill_no\":\"R2301\",\"pb_code\":\"8541\"}]", "CERT01", YEAR, "2301");
		assertEquals("1", toFinanceAsCB.get("is_success"));
		assertEquals("out AH854000 0 YZ001@银行签章", library("854000", "2301", "R2301"));
	}
}
