/*
 * Holds one clearing-quota notice header as a plain bean: its id, bill number, year, planned
 * amount and paying account, each read and written through a get/set pair that stores and returns
 * values as given, with no checks or defaults. getVou_no reports bill_no under a second property
 * name, so any code that reads a voucher number from this bean gets the bill number.
 */
package gov.df.f_ebank.bean.domain;

import gov.df.fap.bean.rule.FVoucherDTO;

import java.math.BigDecimal;

/**
 * 清算额度通知单（表 ebank_clear_bill），明细为 EBankPayClearVoucherDTO。属性与表字段同名。
 */
public class EBankPayClearBillDTO extends FVoucherDTO {

	/**
	 * Java serialization compares this fixed value rather than one computed from the fields, so
	 * adding a field keeps older serialized forms readable.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String bill_no;
	private String vt_code;
	private String finance_code;
	/**
	 * Primitive, so a year that was never set reads as 0, not null.
	 */
	private int set_year;
	/**
	 * Null until setPlan_money is called; the getter hands back the stored BigDecimal itself.
	 */
	private BigDecimal plan_money;
	private String pay_account_no;
	private String pay_account_name;
	private String pay_account_bank;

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

	public BigDecimal getPlan_money() {
		return plan_money;
	}

	public void setPlan_money(BigDecimal plan_money) {
		this.plan_money = plan_money;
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

	/** 单据的凭证号即单号 */
	public String getVou_no() {
		// Reads through to bill_no on every call, so it follows later setBill_no calls and is null
		// while bill_no is unset.
		return bill_no;
	}
}
