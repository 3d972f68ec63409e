/*
 * Plain serializable bean for one account entry: a getter and setter per field, no validation, and
 * every field null until set, so any string including null is stored as given.
 */
package gov.df.f_ebank.bankcore.api.dto;

import java.io.Serializable;

/**
 * 核心交易的单笔账务：凭证号、付款人、收款人、金额，以及核心返回的是否成功（"true"/"false"）和失败原因。
 */
public class EBankCoreAccountDTO implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable across builds while the field set is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String voucher_no;
	private String pay_account_no;
	private String pay_account_name;
	private String pay_account_bank;
	private String payee_account_no;
	private String payee_account_name;
	private String payee_account_bank;
	/**
	 * Amount held as text; nothing here checks that it parses as a number, so callers converting
	 * it must handle empty, null or malformed values.
	 */
	private String pay_money;
	private String check_no;
	/**
	 * Held as text rather than a boolean, so readers compare the string; it stays null if the core
	 * result never set it.
	 */
	private String is_success;
	/**
	 * Filled alongside a failed is_success; stays null when the entry succeeded or was never set.
	 */
	private String error_msg;

	public String getVoucher_no() {
		return voucher_no;
	}

	public void setVoucher_no(String voucher_no) {
		this.voucher_no = voucher_no;
	}

	public String getPay_account_no() {
		return pay_account_no;
	}

	public void setPay_account_no(String pay_account_no) {
		this.pay_account_no = pay_account_no;
	}

	public String getPay_account_name() {
		return pay_account_name;
	}

	public void setPay_account_name(String pay_account_name) {
		this.pay_account_name = pay_account_name;
	}

	public String getPay_account_bank() {
		return pay_account_bank;
	}

	public void setPay_account_bank(String pay_account_bank) {
		this.pay_account_bank = pay_account_bank;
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

	public String getPay_money() {
		return pay_money;
	}

	public void setPay_money(String pay_money) {
		this.pay_money = pay_money;
	}

	public String getCheck_no() {
		return check_no;
	}

	public void setCheck_no(String check_no) {
		this.check_no = check_no;
	}

	public String getIs_success() {
		return is_success;
	}

	public void setIs_success(String is_success) {
		this.is_success = is_success;
	}

	public String getError_msg() {
		return error_msg;
	}

	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}
}
