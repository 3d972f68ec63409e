/*
 * Tests balance limits for bill type 5105 in finance org 620000. createBalance books plan vouchers
 * into limits keyed by a sum_id that groups vouchers whose elements match under the configured EN
 * and PB rules. deductBalanceByRgCode takes payments off those limits or refuses them with an
 * error. The month job adds a month's enabled limits to the yearly ones, and EBankPlanQueryBO
 * pages over limits and their plan vouchers. Class setup seeds the rules, units and bank, plus
 * plan voucher and pay detail rows that the service updates by id.
 */
package gov.df.f_ebank.service.common.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.fap.host.EBankHost;
import gov.df.fap.host.HostTestSupport;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.date.DateHandler;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Balance limits booked from received plan vouchers by their element combination, payments taken
 * off them, the month job that activates a month's limits, and the plan query pages over them.
 */
public class EBankBalanceTest extends HostTestSupport {

	/**
	 * The session user's set year, used for every seeded row and every call.
	 */
	private static final String YEAR = String.valueOf(SessionUtil.getCurrentUser().getSetYear());

	/**
	 * Current month padded to two digits, for example 3 gives "03", so seeded set_month values
	 * count as the current month.
	 */
	private static final String MONTH = String.format("%02d", DateHandler.getCurrentMonth());

	@BeforeClass
	public static void balanceRules() throws Throwable {
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", "620000", "甘肃省财政厅", "1", "GS", "T62", "TO62", "000000", "0");
		jdbc().update("insert into ele_enterprise (chr_id, chr_code, chr_name) values ('E621', '621', '教育厅'), ('E622', '622', '卫生厅')");
		jdbc().update("insert into ebank_bank_org (chr_id, chr_code, chr_name) values ('BK62', '062', '甘肃代理行')");
		// Inserts or updates by ele_code, so element PB reads names from ebank_bank_org.
		jdbc().update("merge into sys_element (ele_code, ele_name, ele_source, old_ele_code) key (ele_code) values ('PB', '代理银行', 'ebank_bank_org', 'PB')");
		jdbc().update("insert into ebank_balance_conf_type (chr_id, bill_type_code, finance_code) values ('BT62', '5105', '620000')");
		jdbc().update("insert into ebank_balance_conf_field (chr_id, type_id, ele_code, level_num, ele_rule) values"
				+ " ('F621', 'BT62', 'EN', '0', '3-3'), ('F622', 'BT62', 'PB', '-1', '3')");
		// Rows P621 to P624 and D621 to D624 must already exist, because the service writes sum_id
		// onto them (checked for D621).
		for (int i = 1; i <= 4; i++) {
			jdbc().update("insert into ebank_plan_voucher (id, vt_code, finance_code, set_year) values (?, '5105', '620000', ?)", "P62" + i, YEAR);
			jdbc().update("insert into ebank_pay_detail (id, vt_code, finance_code, set_year) values (?, '8202', '620000', ?)", "D62" + i, YEAR);
		}
	}

	@Test
	public void receivedVouchersAreBookedByElementsAndPaymentsTakenOff() throws Throwable {
		// The fourth voucher is booked in a separate call, so the test checks that it joins the
		// sum created by the first call instead of opening a new one.
		call("eBankBalanceBO", "createBalance", "[" + plan("P621", "621001", "1000") + "," + plan("P622", "621002", "500") + ","
				+ plan("P623", "622001", "200") + "]", "5105", YEAR);
		call("eBankBalanceBO", "createBalance", "[" + plan("P624", "621003", "300") + "]", "5105", YEAR);
		String education = (String) value("select sum_id from ebank_plan_voucher where id = 'P621'");
		assertEquals(education, value("select sum_id from ebank_plan_voucher where id = 'P624'"));
		// Units 621001, 621002 and 621003 share one sum: 1000 + 500 + 300 = 1800, while P623 (unit
		// 622001) is booked apart.
		assertEquals("1800", money("select avi_money from ebank_balance_limit where sum_id = ?", education));
		assertEquals("教育厅", value("select ele_name from ebank_balance_ele_detail where sum_id = ? and ele = 'EN'", education));

		// Unit 621009 also lands on the 621 sum, so use_money becomes 600.
		call("eBankBalanceBO", "deductBalanceByRgCode", "[" + pay("D621", "621009", "600") + "]", "620000", "8202", YEAR);
		assertEquals("600", money("select use_money from ebank_balance_limit where sum_id = ?", education));
		assertEquals(education, value("select sum_id from ebank_balance_record where voucher_id = 'D621'"));
		assertEquals(education, value("select sum_id from ebank_pay_detail where id = 'D621'"));
		// A payment of 250 against the 622 sum of 200 is refused. Unit 623 has no limit at all.
		// Neither refusal leaves a balance record.
		refused(pay("D622", "622001", "250"), "额度不足");
		refused(pay("D623", "623001", "1"), "找不到额度");
		assertEquals(0, rows("select * from ebank_balance_record where voucher_id in ('D622', 'D623')").size());

		// Filtering by EN 621 and PB 062 finds the one sum, with res_money 1800 - 600 = 1200 and
		// the org name joined in.
		PageListBean limits = (PageListBean) call("EBankPlanQueryBO", "queryBalanceLimit", "[{\"EN\":\"621\",\"PB\":\"062\"}]", "5105",
				"620000", YEAR, "{\"currpage\":1,\"pagecount\":10}", "sum_id");
		assertEquals(1, limits.getPage().getTotalrows());
		assertEquals("1200", ((Map) limits.getList().get(0)).get("res_money"));
		assertEquals("甘肃省财政厅", ((Map) limits.getList().get(0)).get("finance_name"));
		// Finance code 000000, the parent given when the org was inserted, lists at least both
		// sums. The check uses >= because the month test's limit rows may also exist, depending on
		// run order.
		PageListBean all = (PageListBean) call("EBankPlanQueryBO", "queryBalanceLimit", "[{}]", "5105", "000000", YEAR,
				"{\"currpage\":1,\"pagecount\":1}", "avi_money desc");
		assertTrue(all.getPage().getTotalrows() >= 2);
		// The sum holds P621, P622 and P624; sorted by id in pages of two, P622 is the second row.
		PageListBean vouchers = (PageListBean) call("EBankPlanQueryBO", "doQueryPlanVoucher", education, "5105", YEAR, "620000",
				"{\"currpage\":1,\"pagecount\":2}", "id");
		assertEquals(3, vouchers.getPage().getTotalrows());
		assertEquals("P622", ((Map) vouchers.getList().get(1)).get("id"));
	}

	@Test
	public void monthJobActivatesTheMonthsWhoseTimeHasCome() throws Throwable {
		// S621 has a yearly limit of 100 plus a month limit of 50. S622 has only a month limit.
		// S623's month '13' can never equal MONTH.
		jdbc().update("insert into ebank_balance_limit (sum_id, account_kind, avi_money, finance_code, set_year) values ('S621', '5105', 100, '620000', ?)", YEAR);
		jdbc().update("insert into ebank_balance_limit_month (sum_id, set_month, account_kind, avi_money, is_enabled, finance_code, set_year) values"
				+ " ('S621', ?, '5105', 50, '0', '620000', ?), ('S622', ?, '5105', 70, '0', '620000', ?), ('S623', '13', '5105', 80, '0', '620000', ?)",
				MONTH, YEAR, MONTH, YEAR, YEAR);
		EBankHost.runJob("eBankMonthBalanceEffective", "", null);
		// 100 + 50 = 150. S622 gets a new yearly row of 70. S623 gets no row and stays disabled.
		assertEquals("150", money("select avi_money from ebank_balance_limit where sum_id = 'S621'"));
		assertEquals("70", money("select avi_money from ebank_balance_limit where sum_id = 'S622'"));
		assertEquals(0, rows("select * from ebank_balance_limit where sum_id = 'S623'").size());
		assertEquals("0", value("select is_enabled from ebank_balance_limit_month where sum_id = 'S623'"));
	}

	private static String plan(String id, String unit, String money) {
		return "{\"id\":\"" + id + "\",\"finance_code\":\"620000\",\"set_month\":\"" + MONTH + "\",\"plan_money\":\"" + money
				+ "\",\"en_code\":\"" + unit + "\",\"pb_code\":\"062\"}";
	}

	private static String pay(String id, String unit, String money) {
		return "{\"id\":\"" + id + "\",\"finance_code\":\"620000\",\"pay_money\":\"" + money + "\",\"en_code\":\"" + unit
				+ "\",\"pb_code\":\"062\"}";
	}

	/**
	 * fail throws an AssertionError, which the RuntimeException catch does not swallow, so a
	 * payment that goes through ends the test.
	 */
	private static void refused(String payment, String reason) throws Throwable {
		try {
			call("eBankBalanceBO", "deductBalanceByRgCode", "[" + payment + "]", "620000", "8202", YEAR);
			fail("paid " + payment);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(reason));
		}
	}

	/** An amount of the database as text, without trailing zeros. */
	private static String money(String sql, Object... args) {
		// For example 1800.00 becomes 1.8E+3 after stripping, and toPlainString prints "1800".
		return ((BigDecimal) value(sql, args)).stripTrailingZeros().toPlainString();
	}
}
