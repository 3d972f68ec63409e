package gov.df.f_ebank.bankcore;

import gov.df.f_ebank.bankcore.api.bean.EBankCoreReturnBean;
import gov.df.f_ebank.bankcore.api.dto.EBankCoreAccountDTO;
import gov.df.f_ebank.bankcore.api.dto.EBankProductToCoreDTO;
import gov.df.f_ebank.bankcore.api.ibs.IEBankCoreBusiness;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.web.CurrentUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the bank's core system (IEBankCoreBusiness, bean eBankCoreBusinessBO): keeps
 * accounts and balances of its own (ebank_core_account, opened by inserting rows) and a journal of
 * its trades (ebank_core_trade). A trade moves each entry's amount from the paying account to the
 * receiving one (a negative amount the other way); its entries are the DTO's detailAccountList, or
 * the DTO itself (tran_amt, else pay_money). An unknown account or a short balance refuses the
 * entry with the reason, and then the whole trade is refused and nothing is booked. The answer
 * has the voucher (the DTO's voucher_no) with is_success and error_msg in listAccount, one entry
 * per voucher. Fingerprint devices are not rebuilt: a match passes when a fingerprint and a
 * teller number are given.
 */
@Service("eBankCoreBusinessBO")
public class EBankCoreBusinessBO implements IEBankCoreBusiness {

	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	public EBankCoreReturnBean doAdvanceTrade(EBankProductToCoreDTO dto) throws Exception {
		return book("ADVANCE", dto, entries(dto));
	}

	/** Reverses the advance trade of the voucher that is not yet cancelled. */
	public EBankCoreReturnBean doCancelAdvanceTrade(EBankProductToCoreDTO dto) throws Exception {
		List trades = generalDAO.findBySql("select trade_no, pay_account_no, payee_account_no, tran_amt from ebank_core_trade"
				+ " where trade_type = 'ADVANCE' and is_cancel = '0' and voucher_no = ? and finance_code = ?",
				new Object[] { dto.getVoucher_no(), dto.getFinance_code() });
		if (trades.isEmpty()) {
			return answer(dto, "凭证" + dto.getVoucher_no() + "没有可撤销的垫款交易");
		}
		List entries = new ArrayList();
		for (Iterator it = trades.iterator(); it.hasNext();) {
			Map trade = (Map) it.next();
			entries.add(entry(dto.getVoucher_no(), (String) trade.get("payee_account_no"), (String) trade.get("pay_account_no"),
					(String) trade.get("tran_amt")));
		}
		EBankCoreReturnBean result = book("CANCEL", dto, entries);
		if (result.isSuccess()) {
			for (Iterator it = trades.iterator(); it.hasNext();) {
				generalDAO.executeBySql("update ebank_core_trade set is_cancel = '1' where trade_no = ?",
						new Object[] { ((Map) it.next()).get("trade_no") });
			}
		}
		return result;
	}

	public EBankCoreReturnBean doPayTrade(EBankProductToCoreDTO dto) throws Exception {
		return book("PAY", dto, entries(dto));
	}

	public EBankCoreReturnBean doPayBusinessCardTrade(EBankProductToCoreDTO dto) throws Exception {
		return book("CARD", dto, entries(dto));
	}

	public EBankCoreReturnBean doClearToAdvancePayTrade(EBankProductToCoreDTO dto) throws Exception {
		return book("CLEAR", dto, entries(dto));
	}

	/** Succeeds when the clearing transfer of the voucher has been booked. */
	public EBankCoreReturnBean doClearToAdvancePayQuery(EBankProductToCoreDTO dto) throws Exception {
		List trades = generalDAO.findBySql("select trade_no from ebank_core_trade where trade_type = 'CLEAR' and voucher_no = ? and finance_code = ?",
				new Object[] { dto.getVoucher_no(), dto.getFinance_code() });
		if (trades.isEmpty()) {
			return answer(dto, "凭证" + dto.getVoucher_no() + "的清算资金划转未到账");
		}
		return answer(dto, null);
	}

	public EBankCoreReturnBean sendFingerMatchAndGetStatus(String psTZ, CurrentUser user, String staffNum) throws Exception {
		EBankCoreReturnBean result = new EBankCoreReturnBean();
		result.setSuccess(psTZ != null && psTZ.length() > 0 && staffNum != null && staffNum.length() > 0);
		result.setFailReason(result.isSuccess() ? null : "柜员" + staffNum + "指纹比对未通过");
		return result;
	}

	/**
	 * The pay trades of the finance org and year booked between the dates (yyyy-MM-dd, empty for
	 * no bound) that were not synchronised before, as pay vouchers; the pay type and channel code
	 * are not kept by this core.
	 */
	public List dxpDataSyn(String bgnDate, String endDate, CurrentUser user, String payType, String chTxCode,
			String setYear, String financeCode) throws Exception {
		List trades = generalDAO.findBySql("select * from ebank_core_trade where trade_type = 'PAY' and is_syn = '0'"
				+ " and finance_code = ? and set_year = ? and substr(trade_date, 1, 10) between nvl(?, '0') and nvl(?, '9')"
				+ " order by trade_no", new Object[] { financeCode, setYear, empty(bgnDate), empty(endDate) });
		List vouchers = new ArrayList();
		for (Iterator it = trades.iterator(); it.hasNext();) {
			Map trade = (Map) it.next();
			EBankPayVoucherDTO voucher = new EBankPayVoucherDTO();
			voucher.setId((String) trade.get("trade_no"));
			voucher.setVoucher_no((String) trade.get("voucher_no"));
			voucher.setPay_money(new BigDecimal((String) trade.get("tran_amt")));
			voucher.setPay_account_no((String) trade.get("pay_account_no"));
			voucher.setPayee_account_no((String) trade.get("payee_account_no"));
			voucher.setPay_date((String) trade.get("trade_date"));
			voucher.setFinance_code(financeCode);
			voucher.setSet_year(Integer.parseInt(setYear));
			voucher.setWork_flow_entity_id(voucher.getId() + financeCode);
			vouchers.add(voucher);
			generalDAO.executeBySql("update ebank_core_trade set is_syn = '1' where trade_no = ?", new Object[] { voucher.getId() });
		}
		return vouchers;
	}

	private static String empty(String text) {
		return text == null || text.length() == 0 ? null : text;
	}

	private List entries(EBankProductToCoreDTO dto) {
		if (dto.getDetailAccountList() != null && !dto.getDetailAccountList().isEmpty()) {
			return dto.getDetailAccountList();
		}
		String amount = dto.getTran_amt() == null || dto.getTran_amt().length() == 0 ? dto.getPay_money() : dto.getTran_amt();
		List entries = new ArrayList();
		entries.add(entry(dto.getVoucher_no(), dto.getPay_account_no(), dto.getPayee_account_no(), amount));
		return entries;
	}

	private static EBankCoreAccountDTO entry(String voucherNo, String payAccount, String payeeAccount, String amount) {
		EBankCoreAccountDTO entry = new EBankCoreAccountDTO();
		entry.setVoucher_no(voucherNo);
		entry.setPay_account_no(payAccount);
		entry.setPayee_account_no(payeeAccount);
		entry.setPay_money(amount);
		return entry;
	}

	/** Checks every entry against the balances, then books them all, or refuses the trade. */
	private EBankCoreReturnBean book(String type, EBankProductToCoreDTO dto, List entries) {
		Map balances = new HashMap();
		String reason = null;
		for (Iterator it = entries.iterator(); it.hasNext();) {
			EBankCoreAccountDTO entry = (EBankCoreAccountDTO) it.next();
			String error = null;
			BigDecimal amount = null;
			try {
				amount = new BigDecimal(entry.getPay_money());
			} catch (RuntimeException e) {
				error = "金额" + entry.getPay_money() + "不是数字";
			}
			String[] accounts = { entry.getPay_account_no(), entry.getPayee_account_no() };
			for (int i = 0; error == null && i < accounts.length; i++) {
				if (!balances.containsKey(accounts[i])) {
					List rows = generalDAO.findBySql("select balance from ebank_core_account where account_no = ?",
							new Object[] { accounts[i] });
					if (rows.isEmpty()) {
						error = "账户" + accounts[i] + "不存在";
					} else {
						balances.put(accounts[i], new BigDecimal((String) ((Map) rows.get(0)).get("balance")));
					}
				}
			}
			if (error == null) {
				String from = amount.signum() < 0 ? accounts[1] : accounts[0];
				String to = amount.signum() < 0 ? accounts[0] : accounts[1];
				BigDecimal left = ((BigDecimal) balances.get(from)).subtract(amount.abs());
				if (left.signum() < 0) {
					error = "账户" + from + "余额不足";
				} else {
					balances.put(from, left);
					balances.put(to, ((BigDecimal) balances.get(to)).add(amount.abs()));
				}
			}
			if (error != null && reason == null) {
				reason = "凭证" + entry.getVoucher_no() + "：" + error;
			}
		}
		if (reason != null) {
			return answer(dto, reason);
		}
		for (Iterator it = balances.entrySet().iterator(); it.hasNext();) {
			Map.Entry balance = (Map.Entry) it.next();
			generalDAO.executeBySql("update ebank_core_account set balance = ? where account_no = ?",
					new Object[] { balance.getValue(), balance.getKey() });
		}
		for (Iterator it = entries.iterator(); it.hasNext();) {
			EBankCoreAccountDTO entry = (EBankCoreAccountDTO) it.next();
			generalDAO.executeBySql("insert into ebank_core_trade (trade_no, trade_type, voucher_no, pay_account_no,"
					+ " payee_account_no, tran_amt, finance_code, set_year, trade_date) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { UUIDRandom.generateNumberBySeqServer("seq_ebank_core_trade"), type, entry.getVoucher_no(),
							entry.getPay_account_no(), entry.getPayee_account_no(), entry.getPay_money(), dto.getFinance_code(),
							dto.getSet_year(), DateHandler.getLastVerTime() });
		}
		return answer(dto, null);
	}

	/** The answer of the voucher's trade: booked, or refused with the reason. */
	private static EBankCoreReturnBean answer(EBankProductToCoreDTO dto, String reason) {
		EBankCoreReturnBean result = new EBankCoreReturnBean();
		EBankCoreAccountDTO entry = entry(dto.getVoucher_no(), dto.getPay_account_no(), dto.getPayee_account_no(), dto.getTran_amt());
		entry.setIs_success(String.valueOf(reason == null));
		entry.setError_msg(reason);
		result.getListAccount().add(entry);
		result.setSuccess(reason == null);
		result.setFailReason(reason);
		return result;
	}
}
