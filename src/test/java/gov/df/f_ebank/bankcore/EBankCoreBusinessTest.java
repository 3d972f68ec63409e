package gov.df.f_ebank.bankcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gov.df.f_ebank.bankcore.api.bean.EBankCoreReturnBean;
import gov.df.f_ebank.bankcore.api.dto.EBankCoreAccountDTO;
import gov.df.fap.host.HostTestSupport;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * The bank core as the pay services call it: trades move money between its accounts, per
 * voucher, or are refused whole.
 */
public class EBankCoreBusinessTest extends HostTestSupport {

	@Test
	public void tradesMoveMoneyAndRefuseUnknownAccountsAndShortBalances() throws Throwable {
		jdbc().update("insert into ebank_core_account (account_no, balance) values ('64A', 1000), ('64B', 0), ('64C', 0)");
		EBankCoreReturnBean paid = (EBankCoreReturnBean) call("eBankCoreBusinessBO", "doPayTrade", "{\"voucher_no\":\"B64\","
				+ "\"finance_code\":\"640000\",\"detailAccountList\":[" + entry("V641", "64A", "64B", "300") + ","
				+ entry("V642", "64A", "64C", "200") + "]}");
		assertTrue(paid.isSuccess());
		assertEquals("V642", ((EBankCoreAccountDTO) paid.getListAccount().get(1)).getVoucher_no());
		assertEquals("500", money("select balance from ebank_core_account where account_no = '64A'"));

		EBankCoreReturnBean refused = (EBankCoreReturnBean) call("eBankCoreBusinessBO", "doPayTrade", "{\"voucher_no\":\"B65\","
				+ "\"detailAccountList\":[" + entry("V651", "64A", "64B", "400") + "," + entry("V652", "64A", "64C", "400") + ","
				+ entry("V653", "64A", "64X", "1") + "]}");
		assertFalse(refused.isSuccess());
		assertEquals("false", ((EBankCoreAccountDTO) refused.getListAccount().get(0)).getIs_success());
		assertEquals("账户64A余额不足", ((EBankCoreAccountDTO) refused.getListAccount().get(1)).getError_msg());
		assertEquals("账户64X不存在", ((EBankCoreAccountDTO) refused.getListAccount().get(2)).getError_msg());
		assertEquals("500", money("select balance from ebank_core_account where account_no = '64A'"));

		String advance = "{\"voucher_no\":\"B66\",\"finance_code\":\"640000\",\"pay_account_no\":\"64B\",\"payee_account_no\":\"64C\",\"tran_amt\":\"100\"}";
		assertTrue(((EBankCoreReturnBean) call("eBankCoreBusinessBO", "doAdvanceTrade", advance)).isSuccess());
		assertTrue(((EBankCoreReturnBean) call("eBankCoreBusinessBO", "doCancelAdvanceTrade", advance)).isSuccess());
		assertEquals("300", money("select balance from ebank_core_account where account_no = '64B'"));
		assertFalse(((EBankCoreReturnBean) call("eBankCoreBusinessBO", "doCancelAdvanceTrade", advance)).isSuccess());
	}

	private static String entry(String voucher, String from, String to, String money) {
		return "{\"voucher_no\":\"" + voucher + "\",\"pay_account_no\":\"" + from + "\",\"payee_account_no\":\"" + to
				+ "\",\"pay_money\":\"" + money + "\"}";
	}

	/** An amount of the database as text, without trailing zeros. */
	private static String money(String sql, Object... args) {
		return ((BigDecimal) value(sql, args)).stripTrailingZeros().toPlainString();
	}
}
