/*
 * Plain serializable request bean: a getter and setter per field, no validation, and every field
 * null until set. All values, amounts and year included, are strings, so the caller formats them
 * and the receiver parses them. When detailAccountList is set, the request carries per-account
 * entries of the same type the core returns.
 */
package gov.df.f_ebank.bankcore.api.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 电子支付提交银行核心系统的交易请求：凭证号、金额、付款人、收款人、柜员和机构，以及按明细记账时的账务列表（EBankCoreAccountDTO）。金额为文本。
 */
public class EBankProductToCoreDTO implements Serializable {

	/**
	 * Kept fixed so serialized requests stay readable across builds while the field set is
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String voucher_no;
	private String vt_code;
	private String btype;
	private String business_type_code;
	private String business_type_name;
	/**
	 * One of two amount fields; both are text and this bean does not keep tran_amt and pay_money
	 * in step, so each caller decides which one it fills.
	 */
	private String tran_amt;
	/**
	 * Text like tran_amt; no check that it is numeric or non-negative happens here.
	 */
	private String pay_money;
	private String pay_account_no;
	private String pay_account_name;
	private String pay_account_bank;
	private String payee_account_no;
	private String payee_account_name;
	private String payee_account_bank;
	private String payee_bank_no;
	private String check_no;
	private String finance_code;
	/**
	 * Year as text here, while EBankVoucherReceiveDTO and EBankPayAgentBillDTO hold it as an int,
	 * so copying between them needs a conversion.
	 */
	private String set_year;
	private String pk_code;
	private String mk_code;
	private String remark;
	private String hold2;
	private String user_code;
	private String tran_teller_no;
	private String branch_id;
	/**
	 * Null until set; unlike the list in EBankCoreReturnBean it is not created up front, so
	 * readers must check for null before iterating.
	 */
	private List<EBankCoreAccountDTO> detailAccountList;

	public String getVoucher_no() {
		return voucher_no;
	}

	public void setVoucher_no(String voucher_no) {
		this.voucher_no = voucher_no;
	}

	public String getVt_code() {
		return vt_code;
	}

	public void setVt_code(String vt_code) {
		this.vt_code = vt_code;
	}

	public String getBtype() {
		return btype;
	}

	public void setBtype(String btype) {
		this.btype = btype;
	}

	public String getBusiness_type_code() {
		return business_type_code;
	}

	public void setBusiness_type_code(String business_type_code) {
		this.business_type_code = business_type_code;
	}

	public String getBusiness_type_name() {
		return business_type_name;
	}

	public void setBusiness_type_name(String business_type_name) {
		this.business_type_name = business_type_name;
	}

	public String getTran_amt() {
		return tran_amt;
	}

	public void setTran_amt(String tran_amt) {
		this.tran_amt = tran_amt;
	}

	public String getPay_money() {
		return pay_money;
	}

	public void setPay_money(String pay_money) {
		this.pay_money = pay_money;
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

	public String getPayee_bank_no() {
		return payee_bank_no;
	}

	public void setPayee_bank_no(String payee_bank_no) {
		this.payee_bank_no = payee_bank_no;
	}

	public String getCheck_no() {
		return check_no;
	}

	public void setCheck_no(String check_no) {
		this.check_no = check_no;
	}

	public String getFinance_code() {
		return finance_code;
	}

	public void setFinance_code(String finance_code) {
		this.finance_code = finance_code;
	}

	public String getSet_year() {
		return set_year;
	}

	public void setSet_year(String set_year) {
		this.set_year = set_year;
	}

	public String getPk_code() {
		return pk_code;
	}

	public void setPk_code(String pk_code) {
		this.pk_code = pk_code;
	}

	public String getMk_code() {
		return mk_code;
	}

	public void setMk_code(String mk_code) {
		this.mk_code = mk_code;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getHold2() {
		return hold2;
	}

	public void setHold2(String hold2) {
		this.hold2 = hold2;
	}

	public String getUser_code() {
		return user_code;
	}

	public void setUser_code(String user_code) {
		this.user_code = user_code;
	}

	public String getTran_teller_no() {
		return tran_teller_no;
	}

	public void setTran_teller_no(String tran_teller_no) {
		this.tran_teller_no = tran_teller_no;
	}

	public String getBranch_id() {
		return branch_id;
	}

	public void setBranch_id(String branch_id) {
		this.branch_id = branch_id;
	}

	/**
	 * Returns the stored list itself, so changes made through it show up in this request.
	 */
	public List<EBankCoreAccountDTO> getDetailAccountList() {
		return detailAccountList;
	}

	/**
	 * Keeps the caller's list reference; later changes by the caller show up in this request.
	 */
	public void setDetailAccountList(List<EBankCoreAccountDTO> detailAccountList) {
		this.detailAccountList = detailAccountList;
	}
}
