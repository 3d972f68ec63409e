package gov.df.f_ebank.service.pay.refundPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.service.pay.PayTestSupport;
import gov.df.fap.util.date.DateHandler;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Refund notices of paid bills: the refundable details, a refund per detail (no more than is
 * left, several in one call) or of the whole bill, and the notice approved, un-approved and discarded.
 */
public class PayRefundTest extends PayTestSupport {

	private static final String F = "813000";

	@BeforeClass
	public static void financeOrgAndFlow() throws Throwable {
		financeOrg(F);
		flow("813", "EBANK_PAY_DETAIL", 2);
		msgType(F, "2204");
		// approving a notice takes its (negative) amount off the balance of the details' element EN
		call("paramConfBO", "saveRecSql", "{\"chrName\":\"支付时是否扣减额度\",\"chrValue\":\"1\",\"financeCode\":\"" + F + "\"}");
		jdbc().update("insert into ele_enterprise (chr_id, chr_code, chr_name) values ('E813', ?, '单位')", F);
		jdbc().update("insert into ebank_balance_conf_type (chr_id, bill_type_code, finance_code) values ('BT81', '5105', ?)", F);
		jdbc().update("insert into ebank_balance_conf_field (chr_id, type_id, ele_code, level_num, ele_rule) values ('F811', 'BT81', 'EN', '0', '6')");
		jdbc().update("insert into ebank_plan_voucher (id, vt_code, finance_code, set_year) values ('P811', '5105', ?, ?)", F, YEAR);
		call("eBankBalanceBO", "createBalance", "[{\"id\":\"P811\",\"finance_code\":\"" + F + "\",\"set_month\":\""
				+ String.format("%02d", DateHandler.getCurrentMonth()) + "\",\"plan_money\":\"1000\",\"en_code\":\"" + F + "\"}]", "5105", YEAR);
	}

	/** A bill paid and ended, with details of the amounts. */
	private static void paidBill(String id, int... amounts) {
		bill(F, id, null, "Z813", amounts);
		jdbc().update("update ebank_pay_bill set bill_status = '2' where id = ?", id);
		jdbc().update("update ebank_pay_detail set is_end = 1 where voucher_bill_id = ?", id);
	}

	private static void refund(String details, String whole, String money, String bill) throws Throwable {
		call("EBankPayRefundBO", "inputPayRefund", details, whole, "2204", YEAR, "账号有误", money, user(F, "M8131", ""), bill, F);
	}

	@Test
	public void aDetailIsRefundedUpToWhatIsLeftAndItsNoticeApprovedRecalledAndDiscarded() throws Throwable {
		paidBill("O81-1", 100, 200);
		List refundable = (List) call("EBankPayRefundBO", "getOriBillDetailList", F, "O81-1", "5201", YEAR, user(F, "M8131", ""), "voucher_no");
		assertEquals(2, refundable.size());
		assertEquals("200", ((Map) refundable.get(1)).get("can_refund_money"));

		refund(rowsOf("id", F, "O81-1-1", "O81-1-2"), "0", "30", "O81-1");
		assertEquals("-60", money("select refund_money from ebank_pay_bill where id = 'O81-1'"));
		Map notice = rows("select * from ebank_pay_bill where ori_bill_no = 'VO81-1-1'").get(0);
		String noticeNo = (String) notice.get("bill_no");
		assertEquals("1", notice.get("refund_type"));
		assertEquals("-30", money("select pay_money from ebank_pay_bill where bill_no = ?", noticeNo));
		assertEquals("-30", money("select refund_money from ebank_pay_detail where id = 'O81-1-1'"));
		String entity = (String) value("select work_flow_entity_id from ebank_pay_detail where old_pay_id = 'O81-1-1'");
		assertEquals("N8131", node(entity));
		try {
			refund(rowsOf("id", F, "O81-1-1"), "0", "80", "O81-1");
			fail("refunded more than was paid");
		} catch (RuntimeException e) {
			assertEquals("凭证号VO81-1-1可退金额为70", e.getMessage());
		}

		String notices = rowsOf("bill_no", F, noticeNo);
		call("EBankPayRefundBO", "doCommonRefundNext", user(F, "M8131", ""), YEAR, notices, "2204");
		assertEquals("0", value("select bill_status from ebank_pay_bill where bill_no = ?", noticeNo));
		assertEquals("N8132", node(entity));
		assertEquals("-30", money("select sum(use_money) from ebank_balance_record where voucher_id in (select id from ebank_pay_detail where old_pay_id = 'O81-1-1')"));
		call("EBankPayRefundBO", "doCancelRefundNext", user(F, "M8131", ""), YEAR, notices, "2204");
		assertNull(value("select bill_status from ebank_pay_bill where bill_no = ?", noticeNo));
		assertEquals("0", money("select sum(use_money) from ebank_balance_record where voucher_id in (select id from ebank_pay_detail where old_pay_id = 'O81-1-1')"));
		assertEquals("N8131", node(entity));
		call("EBankPayRefundBO", "doCommonRefundDelete", user(F, "M8131", ""), YEAR, notices, "2204");
		assertEquals("0", money("select is_valid from ebank_pay_bill where bill_no = ?", noticeNo));
		assertEquals("0", money("select refund_money from ebank_pay_detail where id = 'O81-1-1'"));
		assertEquals("-30", money("select refund_money from ebank_pay_bill where id = 'O81-1'"));
		assertNull(node(entity));
	}

	@Test
	public void aWholeBillIsRefundedInOneNoticeWhoseRefundOnceConfirmedIsNotRecalled() throws Throwable {
		paidBill("O81-2", 100, 200);
		refund("[]", "1", "0", "O81-2");
		Map notice = rows("select * from ebank_pay_bill where ori_bill_no = 'O81-2'").get(0);
		assertEquals("2", notice.get("refund_type"));
		assertEquals("-300", money("select pay_money from ebank_pay_bill where ori_bill_no = 'O81-2'"));
		assertEquals(2, rows("select * from ebank_pay_detail where voucher_bill_no = ?", notice.get("bill_no")).size());
		assertEquals("-200", money("select refund_money from ebank_pay_detail where id = 'O81-2-2'"));
		assertEquals("-300", money("select refund_money from ebank_pay_bill where id = 'O81-2'"));

		String notices = rowsOf("bill_no", F, (String) notice.get("bill_no"));
		call("EBankPayRefundBO", "doCommonRefundNext", user(F, "M8131", ""), YEAR, notices, "2204");
		jdbc().update("update ebank_pay_bill set bill_status = '2' where ori_bill_no = 'O81-2'");
		try {
			call("EBankPayRefundBO", "doCancelRefundNext", user(F, "M8131", ""), YEAR, notices, "2204");
			fail("recalled a confirmed refund");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("已退款但未进行退款状态确认"));
		}
		assertEquals("N8132", node("2204" + value("select id from ebank_pay_detail where old_pay_id = 'O81-2-1'") + F));

		String ids = rowsOf("id", F, (String) notice.get("id"));
		Map cancelled = (Map) call("EBankPayBusinessBO", "doCancelRefund", user(F, "M8131", ""), YEAR, ids, "200", "1", "0", "2204", "false");
		assertTrue(cancelled.toString(), cancelled.get("result").toString().contains("撤销1笔，成功1笔，失败0笔"));
		assertEquals("0", value("select bill_status from ebank_pay_bill where ori_bill_no = 'O81-2'"));
		cancelled = (Map) call("EBankPayBusinessBO", "doCancelRefund", user(F, "M8131", ""), YEAR, ids, "200", "1", "0", "2204", "false");
		assertTrue(cancelled.toString(), cancelled.get("result").toString().contains("操作失败，已经撤销退款"));
	}
}
