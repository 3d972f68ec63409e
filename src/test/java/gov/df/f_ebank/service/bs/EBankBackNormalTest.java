/*
 * Tests that returning pay vouchers to finance through eBankBackNormalBO is decided per finance
 * org. Org 880000 has only bills with status 0, so both of its bills are returned. Org 881000 has
 * bill Z8812 with status 1, so neither of its bills is returned and the call reports an error. The
 * helper bill seeds each bill row, its details and a receive-log row before the flow, workflow
 * entries and library vouchers are set up.
 */
package gov.df.f_ebank.service.bs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.df.f_ebank.service.assp.AsspSendSupport;

import java.util.Map;

import org.junit.Test;

/**
 * Pay vouchers returned to finance (eBankBackNormalBO): sent back in the workflow, marked
 * returned and returned in the library; a finance org with a bill already paid keeps all its bills.
 */
public class EBankBackNormalTest extends AsspSendSupport {

	/**
	 * Ids are built from the arguments, so bill("880000", "Z8801", "0", "E88011", "E88012") gives
	 * bill BZ8801, details E88011 and E88012 with voucher numbers Z8801-0 and Z8801-1, entity ids
	 * WE88011 and WE88012, and log LZ8801 with voucher_status '1'.
	 */
	private static void bill(String finance, String no, String status, String... details) {
		jdbc().update("insert into ebank_pay_bill (id, bill_no, vt_code, finance_code, set_year, bill_status) values (?, ?, '5201', ?, ?, ?)", "B" + no, no, finance,
				YEAR, status);
		for (int i = 0; i < details.length; i++) {
			jdbc().update("insert into ebank_pay_detail (id, voucher_no, vt_code, finance_code, set_year, voucher_bill_id, voucher_bill_no, work_flow_entity_id)"
					+ " values (?, ?, '5201', ?, ?, ?, ?, ?)", details[i], no + "-" + i, finance, YEAR, "B" + no, no, "W" + details[i]);
		}
		jdbc().update("insert into ebank_voucher_receive_log (id, finance_code, set_year, vt_code, voucher_no, voucher_status) values (?, ?, ?, '5201', ?, '1')",
				"L" + no, finance, YEAR, no);
	}

	@Test
	public void unpaidBillsAreReturnedToFinance() throws Throwable {
		financeOrg("880000");
		financeOrg("881000");
		flow("EBANK_PAY_DETAIL", "M880", "M881");
		bill("880000", "Z8801", "0", "E88011", "E88012");
		bill("880000", "Z8802", "0", "E88021");
		bill("881000", "Z8811", "0", "E88111");
		bill("881000", "Z8812", "1", "E88121");
		enter("EBANK_PAY_DETAIL", "WE88011:BZ8801,WE88012:BZ8801,WE88021:BZ8802,WE88111:BZ8811,WE88121:BZ8812", "M880", "M881");
		put("880000", "5201", "Z8801,Z8802", "AH880000");
		put("881000", "5201", "Z8811,Z8812", "AH881000");

		// The bill list interleaves the two orgs, so the outcome cannot depend on list order.
		Map result = (Map) call("eBankBackNormalBO", "backPayVoucherBillNoDeleteWfAndData", "{\"menuId\":\"M881\"}", YEAR, "[{\"finance_code\":\"880000\",\"bill_no\":\"Z8801\"},"
				+ "{\"finance_code\":\"881000\",\"bill_no\":\"Z8811\"},{\"finance_code\":\"881000\",\"bill_no\":\"Z8812\"},{\"finance_code\":\"880000\",\"bill_no\":\"Z8802\"}]",
				"5201", "\"收款账号有误\"");
		assertEquals("0", result.get("is_success"));
		// Z8811 is still status 0 but is refused together with Z8812.
		assertTrue((String) result.get("error_msg"), ((String) result.get("error_msg")).startsWith("财政881000881000凭证号：[Z8811, Z8812]退回失败，存在已垫款的数据"));

		assertEquals("5 收款账号有误 系统管理员", value("select bill_status || ' ' || advince || ' ' || return_operator from ebank_pay_bill where id = 'BZ8802'"));
		// A returned detail is expected to have its id and entity id suffixed with its bill id,
		// and its voucher number with TH plus the bill id.
		assertEquals("E88012BZ8801 Z8801-1THBZ8801", value("select id || ' ' || voucher_no from ebank_pay_detail where work_flow_entity_id = 'WE88012BZ8801'"));
		assertEquals("NM880 004", node("WE88012BZ8801"));
		// The receive log moves from status 1 to 3, and the status view reports 6 for a returned
		// voucher.
		assertEquals("3", value("select voucher_status from ebank_voucher_receive_log where id = 'LZ8801'"));
		assertEquals(6, call("voucherStatusViewBO", "getVoucherStatus", "880000", YEAR, "5201", "Z8802"));
		assertEquals("收款账号有误", value("select reason from assp_lib_voucher where finance_code = '880000' and voucher_no = 'Z8801'"));

		// The refused org's bill keeps status 0, its entity id, its node and view status 0.
		assertEquals("0", value("select bill_status from ebank_pay_bill where id = 'BZ8811'"));
		assertEquals("NM881 001", node("WE88111"));
		assertEquals(0, call("voucherStatusViewBO", "getVoucherStatus", "881000", YEAR, "5201", "Z8811"));
	}
}
