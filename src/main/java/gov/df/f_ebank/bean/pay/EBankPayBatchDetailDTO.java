/*
 * Carries one detail row of a batch payment as plain fields named after its table columns, and
 * extends FVoucherDTO. A detail belongs to its bill through bill_no, so changing bill_no here
 * moves the row to another bill wherever rows are joined on that value. Each row records both the
 * current payee account (number, name, bank) and the old one. The two are set independently, with
 * no check that they differ.
 */
package gov.df.f_ebank.bean.pay;

import gov.df.fap.bean.rule.FVoucherDTO;

import java.math.BigDecimal;

/**
 * 批量支付（公务卡还款）明细（表 ebank_pay_batch_detail），按单号 bill_no 关联单据。属性与表字段同名。
 */
public class EBankPayBatchDetailDTO extends FVoucherDTO {

	private static final long serialVersionUID = 1L;

	private String id;
	private String bill_no;
	private String vt_code;
	private String finance_code;
	/**
	 * This is a primitive int, so an unset year reads as 0, not null.
	 */
	private int set_year;
	/**
	 * The amount is null until set. BigDecimal keeps it exact, with no binary rounding.
	 */
	private BigDecimal pay_money;
	private String bill_status;
	/**
	 * The current payee account is held as three separate strings. Nothing in this class links
	 * them to the old_payee_* fields below, so each side must be set on its own.
	 */
	private String payee_account_no;
	private String payee_account_name;
	private String payee_account_bank;
	private String old_payee_account_no;
	private String old_payee_account_name;
	private String old_payee_account_bank;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBill_no() {
		return bill_no;
	}

	public void setBill_no(String bill_no) {
		this.bill_no = bill_no;
	}

	public String getVt_code() {
		return vt_code;
	}

	public void setVt_code(String vt_code) {
		this.vt_code = vt_code;
	}

	public String getFinance_code() {
		return finance_code;
	}

	public void setFinance_code(String finance_code) {
		this.finance_code = finance_code;
	}

	public int getSet_year() {
		return set_year;
	}

	public void setSet_year(int set_year) {
		this.set_year = set_year;
	}

	public BigDecimal getPay_money() {
		return pay_money;
	}

	public void setPay_money(BigDecimal pay_money) {
		this.pay_money = pay_money;
	}

	public String getBill_status() {
		return bill_status;
	}

	public void setBill_status(String bill_status) {
		this.bill_status = bill_status;
	}

	public String getPayee_account_no() {
		return payee_account_no;
	}

	public void setPayee_account_no(String payee_account_no) {
		this.payee_account_no = payee_account_no;
	}

	public String getPayee_account_name() {
		return payee_account_name;
	}

	public void setPayee_account_name(String payee_account_name) {
		this.payee_account_name = payee_account_name;
	}

	public String getPayee_account_bank() {
		return payee_account_bank;
	}

	public void setPayee_account_bank(String payee_account_bank) {
		this.payee_account_bank = payee_account_bank;
	}

	public String getOld_payee_account_no() {
		return old_payee_account_no;
	}

	public void setOld_payee_account_no(String old_payee_account_no) {
		this.old_payee_account_no = old_payee_account_no;
	}

	public String getOld_payee_account_name() {
		return old_payee_account_name;
	}

	public void setOld_payee_account_name(String old_payee_account_name) {
		this.old_payee_account_name = old_payee_account_name;
	}

	public String getOld_payee_account_bank() {
		return old_payee_account_bank;
	}

	public void setOld_payee_account_bank(String old_payee_account_bank) {
		this.old_payee_account_bank = old_payee_account_bank;
	}
}
