/*
 * Tests EBankBillHandleBO creating day bills for finance org 814000. doCreateBill works from
 * chosen detail vouchers, doCreateBillByBillNos from all details of source bills, and
 * cancelCreateBill undoes created bills. Type 2206 has one combine field, PAY_ACCOUNT_NO, and
 * positive and negative amounts end on separate bills. Type 2205 has no combine rule, so creating
 * it fails and changes nothing.
 */
package gov.df.f_ebank.service.common.createBill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.df.f_ebank.service.pay.PayTestSupport;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bills created from selected vouchers or from the details of source bills by the combine rules
 * of the bill type (payments and refunds apart), sent on in the workflow, and undone.
 */
public class CreateBillTest extends PayTestSupport {

	private static final String F = "814000";

	@BeforeClass
	public static void financeOrgAndRules() throws Throwable {
		financeOrg(F);
		flow("814", "EBANK_PAY_DETAIL", 2);
		jdbc().update("insert into ebank_bill_combine_type (chr_id, bill_type_code, bill_type_name, finance_code) values ('CT814', '2206', '日结单', ?)", F);
		// The only combine field of type 2206, with is_ele '0'.
		jdbc().update("insert into ebank_bill_combine_field (chr_id, type_id, ele_code, ele_name, is_ele) values ('CF814', 'CT814', 'PAY_ACCOUNT_NO', '付款账号', '0')");
	}

	/**
	 * Sums pay_money of this org's day bills matching the condition; for the bill holding K81-3-1
	 * this gives "40".
	 */
	private static String created(String sql, Object... args) {
		return money("select sum(pay_money) from ebank_day_bill where finance_code = '" + F + "' and " + sql, args);
	}

	@Test
	public void billsAreCreatedByTheRulesSplitBySignAndUndone() throws Throwable {
		bill(F, "K81-1", "N8141", "Z814", 50, -20);
		bill(F, "K81-2", "N8141", "Z814", 30);
		bill(F, "K81-3", "N8141", "Y814", 40);
		signIn("M8141", null);
		// Two vouchers from source bills whose fourth bill argument differs (Z814 and Y814)
		// produce two day bills, and the chosen details move on to node N8142.
		Map done = (Map) call("EBankBillHandleBO", "doCreateBill", rowsOf("voucher_no", F, "VK81-2-1", "VK81-3-1"), YEAR, "2206");
		assertEquals("1", done.get("is_success"));
		assertEquals(2, rows("select * from ebank_day_bill where finance_code = ?", F).size());
		String ofY = (String) value("select day_bill_no from ebank_pay_detail where id = 'K81-3-1'");
		assertEquals("40", created("bill_no = ?", ofY));
		assertEquals("N8142", node("EK81-2-1"));

		// K81-1 holds +50 and -20, so it yields a payment bill of 50 and a refund bill of -20.
		done = (Map) call("EBankBillHandleBO", "doCreateBillByBillNos", rowsOf("bill_no", F, "K81-1"), YEAR, "2206", "5201");
		assertEquals("1", done.get("is_success"));
		String pay = (String) value("select day_bill_no from ebank_pay_detail where id = 'K81-1-1'");
		String refund = (String) value("select day_bill_no from ebank_pay_detail where id = 'K81-1-2'");
		assertEquals("50", created("bill_no = ?", pay));
		assertEquals("-20", created("bill_no = ?", refund));
		assertEquals(pay, value("select bill_no from ebank_day_bill where id = (select day_bill_id from ebank_pay_detail where id = 'K81-1-1')"));
		assertEquals("N8142", node("EK81-1-2"));

		// Cancelling deletes both bills, so the sum is null, clears the details' day bill number
		// and puts them back at N8141. K81-3-1's bill is not touched.
		done = (Map) call("EBankBillHandleBO", "cancelCreateBill", rowsOf("bill_no", F, pay, refund), YEAR, "2206", "5201");
		assertEquals("1", done.get("is_success"));
		assertNull(created("bill_no in (?, ?)", pay, refund));
		assertNull(value("select day_bill_no from ebank_pay_detail where id = 'K81-1-1'"));
		assertEquals("N8141", node("EK81-1-1"));
		assertEquals(ofY, value("select day_bill_no from ebank_pay_detail where id = 'K81-3-1'"));
	}

	@Test
	public void aBillTypeWithoutCombineRulesCreatesNothing() throws Throwable {
		bill(F, "K81-4", "N8141", "Z814", 10);
		signIn("M8141", null);
		// Type 2205 has no ebank_bill_combine_type row. The call fails with a message naming 2205,
		// and the detail keeps an empty acc_bill_no and its node.
		Map done = (Map) call("EBankBillHandleBO", "doCreateBill", rowsOf("voucher_no", F, "VK81-4-1"), YEAR, "2205");
		assertEquals("0", done.get("is_success"));
		assertTrue((String) done.get("error_msg"), ((String) done.get("error_msg")).contains("没有维护类型为2205 凭证的合单规则"));
		assertNull(value("select acc_bill_no from ebank_pay_detail where id = 'K81-4-1'"));
		assertEquals("N8141", node("EK81-4-1"));
	}
}
