/*
 * Checks batch pay and official-card repayment for finance org 811000 through EBankBatchPayBO. The
 * setup seeds core accounts BP811 with 250, CP811 with 100 and BQ811 with 0, and registers a
 * two-step EBANK_PAY_BATCH_BILL flow. batchBill writes a bill waiting at step N8111 with one open
 * detail per amount. Every balance and paid total asserted below is derived from these seeds, so
 * changing an amount means reworking the expected figures. The two tests use separate paying
 * accounts and bill ids.
 */
package gov.df.f_ebank.service.pay.batchPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.pay.PayTestSupport;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Batch pay and official-card repayment: details paid one by one through the bank core, the
 * bill sent on when none is left open, and details confirmed by hand.
 */
public class BatchPayTest extends PayTestSupport {

	private static final String F = "811000";

	/**
	 * Paging JSON: page 1 with 10 rows, shared by every grid query.
	 */
	private static final String PAGE = "{\"currpage\":1,\"pagecount\":10}";

	@BeforeClass
	public static void financeOrgAndFlow() throws Throwable {
		financeOrg(F);
		coreAccounts("BP811", 250, "CP811", 100, "BQ811", 0);
		flow("811", "EBANK_PAY_BATCH_BILL", 2);
	}

	/** A batch bill of the business type waiting at the first step, paying a detail of each amount from the account. */
	private static void batchBill(String id, String businessType, String payAccount, int... amounts) {
		// The workflow entity id is "E" + bill id, which is what node("EPB81-1") looks up later.
		// Status '0', plus a current item at N8111 with status '001', put the bill at the first
		// step.
		jdbc().update("insert into ebank_pay_batch_bill (id, bill_no, vt_code, finance_code, set_year, business_type_code, bill_status,"
				+ " work_flow_entity_id) values (?, ?, '8207', ?, ?, ?, '0', ?)", id, id, F, YEAR, businessType, "E" + id);
		jdbc().update("insert into sys_wf_current_item (entity_id, bill_id, node_id, status_code, table_name)"
				+ " values (?, ?, 'N8111', '001', 'EBANK_PAY_BATCH_BILL')", "E" + id, id);
		int total = 0;
		for (int i = 0; i < amounts.length; i++) {
			// Detail ids are the bill id + "-" + a 1-based index, so the second amount of PB81-1
			// becomes PB81-1-2. Each detail starts in status '1', pays BQ811, and keeps the paying
			// account in old_payee_account_no.
			jdbc().update("insert into ebank_pay_batch_detail (id, bill_no, vt_code, finance_code, set_year, pay_money, bill_status,"
					+ " payee_account_no, payee_account_name, old_payee_account_no) values (?, ?, '8207', ?, ?, ?, '1', 'BQ811', '张三', ?)",
					id + "-" + (i + 1), id, F, YEAR, amounts[i], payAccount);
			total += amounts[i];
		}
		// The bill total is the sum of its details, for example 100 + 200 = 300 for PB81-1.
		jdbc().update("update ebank_pay_batch_bill set pay_money = ? where id = ?", total, id);
	}

	/**
	 * Builds the one-element JSON list that doConfirm uses to find a detail by id, bill number,
	 * finance code and year.
	 */
	private static String confirmed(String detail, String bill) {
		return "[{\"id\":\"" + detail + "\",\"bill_no\":\"" + bill + "\",\"finance_code\":\"" + F + "\",\"set_year\":\"" + YEAR + "\"}]";
	}

	@Test
	public void detailsArePaidThroughTheCoreAndARefusedOneEndsFailed() throws Throwable {
		batchBill("PB81-1", "4", "BP811", 100, 200);
		batchBill("PB81-2", "4", "BP811", 50);
		signIn("M8111", null);
		PageListBean open = (PageListBean) call("EBankBatchPayBO", "loadBatchPayDetailData", "001", F, YEAR, "{\"specialSql\":\" 1=1 \"}", PAGE, "8207");
		// Grid "001" shows three open details: two from PB81-1 and one from PB81-2.
		assertEquals(3, open.getPage().getTotalrows());

		// BP811 holds 250. Paying 100 leaves 150, and the next 200 exceeds that, so PB81-1-2 is
		// refused for insufficient balance.
		Map result = (Map) call("EBankBatchPayBO", "doBatchBillPay", user(F, "M8111", "NEXT"), YEAR, rowsOf("id", F, "PB81-1-1", "PB81-1-2"));
		String summary = result.get("result").toString();
		assertTrue(summary, summary.contains("申请2笔，成功1笔，失败1笔，其中[PB81-1-2]支付失败"));
		// Status '2' marks the paid detail and '3' the failed one, and the bank's refusal is kept
		// in the failed detail's message.
		assertEquals("2", value("select bill_status from ebank_pay_batch_detail where id = 'PB81-1-1'"));
		assertEquals("3", value("select bill_status from ebank_pay_batch_detail where id = 'PB81-1-2'"));
		assertTrue(((String) value("select message from ebank_pay_batch_detail where id = 'PB81-1-2'")).contains("余额不足"));
		assertEquals("150", money("select balance from ebank_core_account where account_no = 'BP811'"));
		// Only the 100 that was paid counts toward xpay_money. The bill still moves to N8112,
		// because none of its details remains in open status '1'.
		assertEquals("100", money("select xpay_money from ebank_pay_batch_bill where id = 'PB81-1'"));
		assertEquals("N8112", node("EPB81-1"));
		// Grid "002" shows the two details just handled.
		PageListBean done = (PageListBean) call("EBankBatchPayBO", "loadBatchPayDetailData", "002", F, YEAR, "{\"specialSql\":\" 1=1 \"}", PAGE, "8207");
		assertEquals(2, done.getPage().getTotalrows());

		// Business type "4" with serial SN811 confirms the detail by hand. The serial is stored on
		// the detail, and since PB81-2's only detail is now closed, that bill moves to N8112.
		Map offline = (Map) call("EBankBatchPayBO", "doConfirm", confirmed("PB81-2-1", "PB81-2"), "4", "SN811");
		assertEquals("补录交易流水号成功！", offline.get("result"));
		assertEquals("SN811", value("select xagent_business_no from ebank_pay_batch_detail where id = 'PB81-2-1'"));
		assertEquals("N8112", node("EPB81-2"));
	}

	@Test
	public void aCardRepaymentBillWaitsUntilEveryDetailIsRepaid() throws Throwable {
		// CP811 holds 100: the 80 repayment goes through and leaves 20, while the 70 repayment
		// fails.
		batchBill("PC81-1", "2", "CP811", 80, 70);
		signIn("M8111", null);
		Map result = (Map) call("EBankBatchPayBO", "doPayCardPay", "{\"bill_no\":\"PC81-1\",\"finance_code\":\"" + F + "\",\"set_year\":\"" + YEAR + "\"}");
		String summary = (String) result.get("result");
		assertTrue(summary, summary.startsWith("申请2笔，成功1笔，失败1笔") && summary.contains("PC81-1-2还款支付失败"));
		assertEquals("20", money("select balance from ebank_core_account where account_no = 'CP811'"));
		// Unlike batch pay, the card bill stays at N8111 while its failed detail still waits to be
		// repaid.
		assertEquals("N8111", node("EPC81-1"));
		PageListBean open = (PageListBean) call("EBankBatchPayBO", "loadPayCardConfirmData",
				"{\"bill_no\":\"PC81-1\",\"finance_code\":\"" + F + "\",\"set_year\":\"" + YEAR + "\"}", PAGE, "{}");
		assertEquals("PC81-1-2", ((Map) open.getList().get(0)).get("id"));
		assertEquals(1, open.getPage().getTotalrows());

		// Type "0" records a manual repayment: the detail becomes status '2', xpay_money reaches
		// 80 + 70 = 150, and with every detail repaid the bill moves to N8112.
		Map repaid = (Map) call("EBankBatchPayBO", "doConfirm", confirmed("PC81-1-2", "PC81-1"), "0", "SN812");
		assertEquals("手动还款操作成功！", repaid.get("result"));
		assertEquals("2", value("select bill_status from ebank_pay_batch_detail where id = 'PC81-1-2'"));
		assertEquals("150", money("select xpay_money from ebank_pay_batch_bill where id = 'PC81-1'"));
		assertEquals("N8112", node("EPC81-1"));
	}
}
