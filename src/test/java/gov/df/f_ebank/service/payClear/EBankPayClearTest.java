/*
 * Checks clearing of agent bills through EBankPayClearBO. It extends AsspSendSupport for its flow,
 * enter, bank, put and library helpers. agentBill writes one vt 2301 agent bill with its pay
 * details and sets the bill's total to their sum. The grid and return calls read the menu from the
 * session user, so the tests switch that menu and restore it in finally blocks, leaving the
 * session unchanged for later tests.
 */
package gov.df.f_ebank.service.payClear;

import static org.junit.Assert.assertEquals;

import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.assp.AsspSendSupport;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.date.DateHandler;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

/**
 * Clearing (EBankPayClearBO): the grids of agent bills waiting at the menu, the confirmation of
 * their clearing, and extra-budget clearing sent back to the library or backed out.
 */
public class EBankPayClearTest extends AsspSendSupport {

	private static final String PAGE = "{\"currpage\":1,\"pagecount\":10}";

	/**
	 * detailsAndKind is read in triples of detail id, amount and pk_name. Each detail gets
	 * voucher_bill_no "Z" + the agent bill number and workflow entity "W" + the detail id.
	 */
	private static void agentBill(String finance, String no, String pbCode, String... detailsAndKind) {
		jdbc().update("insert into ebank_agent_bill (id, bill_no, vt_code, finance_code, set_year, pb_code) values (?, ?, '2301', ?, ?, ?)", no, no, finance, YEAR, pbCode);
		for (int i = 0; i < detailsAndKind.length; i += 3) {
			jdbc().update("insert into ebank_pay_detail (id, vt_code, finance_code, set_year, pay_money, pk_name, en_code, voucher_bill_no, agent_bill_id,"
					+ " agent_bill_no, work_flow_entity_id) values (?, '5201', ?, ?, ?, ?, '870001', ?, ?, ?, ?)", detailsAndKind[i], finance, YEAR,
					detailsAndKind[i + 1], detailsAndKind[i + 2], "Z" + no, no, no, "W" + detailsAndKind[i]);
		}
		// The total is summed from the details, for example 60 + 30 = 90 for K8701.
		jdbc().update("update ebank_agent_bill set pay_money = (select sum(pay_money) from ebank_pay_detail where agent_bill_id = ?) where id = ?", no, no);
	}

	@Test
	public void agentBillsWaitingAreListedAndTheirClearingConfirmed() throws Throwable {
		financeOrg("870000");
		flow("EBANK_PAY_DETAIL", "M870", "M871");
		jdbc().update("insert into ele_enterprise (chr_id, chr_code, chr_name) values ('E870', '870', '单位870')");
		// A control rule exists for 5108 only. The balance created from plan P870 gives unit
		// 870001 a limit of 100 for the current month, and clearing draws on it.
		jdbc().update("insert into ebank_balance_conf_type (chr_id, bill_type_code, finance_code) values ('BT870', '5108', '870000')");
		jdbc().update("insert into ebank_balance_conf_field (chr_id, type_id, ele_code, level_num, ele_rule) values ('BF870', 'BT870', 'EN', '0', '3')");
		jdbc().update("insert into ebank_plan_voucher (id, vt_code, finance_code, set_year) values ('P870', '5108', '870000', ?)", YEAR);
		call("eBankBalanceBO", "createBalance", "[{\"id\":\"P870\",\"finance_code\":\"870000\",\"set_month\":\"" + String.format("%02d", DateHandler.getCurrentMonth())
				+ "\",\"plan_money\":\"100\",\"en_code\":\"870001\"}]", "5108", YEAR);
		jdbc().update("insert into ebank_pay_bill (id, bill_no, finance_code, set_year, bill_status) values ('ZK8701', 'ZK8701', '870000', ?, '0')", YEAR);
		// K8701 holds two direct-pay details of 60 and 30; K8702 holds one authorized-pay detail
		// of 20.
		agentBill("870000", "K8701", "102", "E87011", "60", "财政直接支付", "E87012", "30", "财政直接支付");
		agentBill("870000", "K8702", "102", "E87021", "20", "财政授权支付");
		enter("EBANK_PAY_DETAIL", "WE87011:K8701,WE87012:K8701,WE87021:K8702", "M870");

		String menu = SessionUtil.getCurrentUser().getMenuId();
		// With menu M870, grid "001" lists both waiting bills and grid "004" lists none.
		SessionUtil.getCurrentUser().setMenuId("M870");
		try {
			PageListBean bills = (PageListBean) call("EBankPayClearBO", "loadPayClearBillData", "001", "870000", YEAR, "{\"orderBy\":\" order by b.bill_no\"}", PAGE);
			assertEquals(2, bills.getPage().getTotalrows());
			assertEquals("K8701 财政870000 90", ((Map) bills.getList().get(0)).get("bill_no") + " " + ((Map) bills.getList().get(0)).get("finance_name") + " "
					+ ((Map) bills.getList().get(0)).get("pay_money"));
			assertEquals(0, ((PageListBean) call("EBankPayClearBO", "loadPayClearBillData", "004", "870000", YEAR, "{}", PAGE)).getPage().getTotalrows());
		} finally {
			SessionUtil.getCurrentUser().setMenuId(menu);
		}
		// Sorting by "id desc" puts E87012 ahead of E87011.
		PageListBean details = (PageListBean) call("EBankPayClearBO", "loadPayClearDetailData", "K8701", "870000", YEAR, PAGE, "id desc");
		assertEquals("E87012", ((Map) details.getList().get(0)).get("id"));

		String confirm = "[{\"finance_code\":\"870000\",\"id\":\"K8701\"},{\"finance_code\":\"870000\",\"id\":\"K8702\"}]";
		String user = "{\"menuId\":\"M870\",\"actionType\":\"NEXT\",\"operationName\":\"清算确认\"}";
		// Of the two bills, K8701 clears: its pay bill gets status 4 and today's date, its
		// xpay_money becomes 90, 90 of the limit is used and its details move to M871. K8702 fails
		// because no control rule exists for 5106, so its detail stays at M870 with no clear date.
		Map result = (Map) call("EBankPayClearBO", "doCommonPayByFinanceCode", user, "2301", confirm, YEAR, "true");
		assertEquals("财政870000870000申请2笔，成功1笔，失败1笔！\n没有维护类型为5106凭证的额度控制规则请管理员维护", result.get("error_msg"));
		String today = DateHandler.getToday();
		assertEquals("4 " + today, value("select bill_status || ' ' || clear_date from ebank_pay_bill where id = 'ZK8701'"));
		assertEquals("90 " + today, value("select xpay_money || ' ' || clear_date from ebank_agent_bill where id = 'K8701'"));
		assertEquals(new BigDecimal("90.00"), value("select use_money from ebank_balance_limit where finance_code = '870000'"));
		assertEquals("NM871 001", node("WE87012"));
		assertEquals("NM870 001", node("WE87021"));
		assertEquals(null, value("select clear_date from ebank_agent_bill where id = 'K8702'"));

		// Confirming K8701 again fails and the used amount stays at 90, so a bill cannot draw on
		// the limit twice.
		result = (Map) call("EBankPayClearBO", "doCommonPayByFinanceCode", user, "2301", "[{\"finance_code\":\"870000\",\"id\":\"K8701\"}]", YEAR, "true");
		assertEquals(true, ((String) result.get("error_msg")).startsWith("财政870000870000申请1笔，成功0笔，失败1笔！"));
		assertEquals(new BigDecimal("90.00"), value("select use_money from ebank_balance_limit where finance_code = '870000'"));
	}

	@Test
	public void extraBudgetClearingGoesBackToTheLibraryOrIsBackedOut() throws Throwable {
		financeOrg("871000");
		bank("102871", "本行871", "102");
		bank("8711", "他行871", "871100");
		flow("EBANK_PAY_DETAIL", "M872", "M873");
		agentBill("871000", "K8711", "8711", "E87111", "40", "财政直接支付");
		agentBill("871000", "K8712", "102871", "E87121", "10", "财政直接支付");
		enter("EBANK_PAY_DETAIL", "WE87111:K8711,WE87121:K8712", "M872", "M873");
		// Only K8711 gets a library voucher and a receive log, which lets the return below send it
		// back to the library.
		put("871000", "2301", "K8711", "871100");
		jdbc().update("insert into ebank_voucher_receive_log (id, finance_code, set_year, vt_code, voucher_no, voucher_status) values ('L8711', '871000', ?, '2301', 'K8711', '1')",
				YEAR);

		String menu = SessionUtil.getCurrentUser().getMenuId();
		SessionUtil.getCurrentUser().setMenuId("M873");
		Map result;
		try {
			// Mode "0" sends K8711 back to the library: the voucher reaches status 6 with its
			// reason, and the receive log becomes '3'. Both details return to M872 with status
			// 004, and only K8711 is still among the agent bills.
			result = (Map) call("EBankPayClearBO", "doReturnEXFundByFinanceCode", "{\"menuId\":\"M873\"}", "2301",
					"[{\"finance_code\":\"871000\",\"bill_no\":\"K8711\"},{\"finance_code\":\"871000\",\"bill_no\":\"K8712\"}]", YEAR, "true", "0");
		} finally {
			SessionUtil.getCurrentUser().setMenuId(menu);
		}
		assertEquals("1", result.get("is_success"));
		assertEquals(6, call("voucherStatusViewBO", "getVoucherStatus", "871000", YEAR, "2301", "K8711"));
		assertEquals("预算外清算确认岗退回", value("select reason from assp_lib_voucher where finance_code = '871000' and voucher_no = 'K8711'"));
		assertEquals("3", value("select voucher_status from ebank_voucher_receive_log where id = 'L8711'"));
		assertEquals("NM872 004", node("WE87111K8711"));
		assertEquals("NM872 004", node("WE87121"));
		assertEquals("K8711", value("select wm_concat(bill_no) from ebank_agent_bill where finance_code = '871000'"));
	}
}
