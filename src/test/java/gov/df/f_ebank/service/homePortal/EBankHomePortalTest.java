/*
 * Checks the home page service's counters and favourite menus against rows inserted with the
 * database's current time and with an old date. Voucher signing counts are read before and after
 * the inserts and compared as differences, so rows already in the host do not matter. Pay bills
 * are checked as ordered rows of label, count and amount text. Favourite menus of one user are
 * added and removed by a flag.
 */
package gov.df.f_ebank.service.homePortal;

import static org.junit.Assert.assertEquals;

import gov.df.fap.host.HostTestSupport;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The home page: today's signing counts, today's pay bills by status, and the favourite menus.
 */
public class EBankHomePortalTest extends HostTestSupport {

	/**
	 * A SQL expression for the database's current time, formatted like the fixed text dates used
	 * below, so the inserted rows count as today's.
	 */
	private static final String NOW = "to_char(sysdate, 'yyyy-MM-dd HH24:mi:ss')";

	@Test
	public void todaysVouchersAndBillsAreCountedByStatus() throws Throwable {
		call("EBankFinanceOrgManageBO", "insertFinanceOrg", "630000", "青海省财政厅", "1", "QH", "T63", "TO63", "000000", "0");
		// Snapshot taken before the inserts, so the asserts below compare differences and not
		// absolute counts.
		Map before = (Map) call("EBankHomePortalBO", "queryVoucherSign", "{}");
		jdbc().update("insert into ebank_voucher_receive_log (id, finance_code, voucher_status, last_op_date) values ('L631', '630000', '0', "
				+ NOW + "), ('L632', '630000', '1', " + NOW + "), ('L633', '630000', '1', " + NOW + "), ('L634', '630000', '1', '2020-01-02 10:00:00')");
		Map after = (Map) call("EBankHomePortalBO", "queryVoucherSign", "{}");
		// L631 with status 0 adds one unsigned voucher, L632 and L633 with status 1 add two signed
		// ones, and L634, dated 2020, is not counted, so the sum grows by 3.
		assertEquals(1, (Integer) after.get("voucherUnSign") - (Integer) before.get("voucherUnSign"));
		assertEquals(2, (Integer) after.get("voucherAlSign") - (Integer) before.get("voucherAlSign"));
		assertEquals(3, (Integer) after.get("voucherSum") - (Integer) before.get("voucherSum"));

		jdbc().update("insert into ebank_pay_bill (id, bill_no, vt_code, finance_code, bill_status, pay_money, voucher_receive_date) values"
				+ " ('6301', 'B631', '8263', '630000', '0', 100.5, " + NOW + "), ('6302', 'B632', '8263', '630000', '1', 20, " + NOW + "),"
				+ " ('6303', 'B633', '8263', '630000', '2', 300, " + NOW + "), ('6304', 'B634', '8263', '630000', '4', 9.99, " + NOW + ")");
		List result = (List) ((Map) call("EBankHomePortalBO", "queryDirectAccreditStatus", "{}", "2026", "8263")).get("resultList");
		// Statuses 0 and 1 are counted together: 2 rows and 100.5 + 20 = 120.50, shown with two
		// decimals.
		assertEquals(Arrays.asList("待支付", "2条", "120.50元"), result.get(0));
		assertEquals(Arrays.asList("已支付", "1条", "300.00元"), result.get(1));
		// Before the menu below is granted, only three rows come back, and the status-4 bill is
		// not yet listed.
		assertEquals(3, result.size());
		jdbc().update("insert into sys_menu (menu_id, menu_code, menu_name) values ('M63', '119006063', '回单')");
		jdbc().update("insert into sys_role_menu (role_id, menu_id, rg_code) values ('R0001', 'M63', '000000')");
		result = (List) ((Map) call("EBankHomePortalBO", "queryDirectAccreditStatus", "{}", "2026", "8263")).get("resultList");
		// After menu 119006063 is granted to role R0001, a fourth row appears for the status-4
		// bill: 1 row of 9.99.
		assertEquals(Arrays.asList("已清算", "1条", "9.99元"), result.get(3));
	}

	@Test
	public void favouriteMenusAreAddedOnceAndRemoved() throws Throwable {
		String user = "{\"userId\":\"U63\"}";
		call("EBankHomePortalBO", "updateCommonMenu", user, "M631", "119063001", "凭证签收", "/sign.html", "true");
		call("EBankHomePortalBO", "updateCommonMenu", user, "M632", "119063002", "支付", "/pay.html", "true");
		// Adding M632 a second time returns no count, so a menu is stored once per user.
		assertEquals(null, ((Map) call("EBankHomePortalBO", "updateCommonMenu", user, "M632", "119063002", "支付", "/pay.html", "true")).get("count"));
		assertEquals(2, ((List) ((Map) call("EBankHomePortalBO", "getAllCommonMenu", user)).get("result")).size());
		// Flag "false" removes the menu, which leaves only M632.
		call("EBankHomePortalBO", "updateCommonMenu", user, "M631", "119063001", "凭证签收", "/sign.html", "false");
		List menus = (List) ((Map) call("EBankHomePortalBO", "getAllCommonMenu", user)).get("result");
		assertEquals("M632", ((Map) menus.get(0)).get("menu_id"));
		assertEquals(1, menus.size());
	}
}
