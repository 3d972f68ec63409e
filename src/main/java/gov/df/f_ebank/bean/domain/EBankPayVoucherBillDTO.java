/*
 * Holds one payment-voucher bill header: its amount, payer and payee accounts, status, reference
 * codes and names, audit dates and operators, and a group of fields whose names start with x. Each
 * value is stored exactly as set, with no validation or conversion. Two getters add read-only
 * views: getPay_money_str renders the amount as text, and getVou_no repeats the bill number. Dates
 * and flags are held as strings, so parsing, ordering or checking them is left to whoever reads
 * the bean.
 */
package gov.df.f_ebank.bean.domain;

import gov.df.fap.bean.rule.FVoucherDTO;

import java.math.BigDecimal;

/**
 * 支付凭证单据（表 ebank_pay_bill），明细为 EBankPayVoucherDTO。属性与表字段同名。
 */
public class EBankPayVoucherBillDTO extends FVoucherDTO {

	/**
	 * Fixed explicitly, so serialized copies stay readable after compatible changes such as adding
	 * a field.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String bill_no;
	private String vt_code;
	private String finance_code;
	/**
	 * Primitive int, so an unset year reads as 0.
	 */
	private int set_year;
	/**
	 * Free text: the bean accepts any status value and does not restrict which status may follow
	 * which.
	 */
	private String bill_status;
	/**
	 * The getter returns the stored BigDecimal itself. Because BigDecimal is immutable, callers
	 * cannot change the amount through that reference and must call setPay_money instead.
	 */
	private BigDecimal pay_money;
	private String pay_account_no;
	private String pay_account_name;
	private String pay_account_bank;
	private String payee_account_no;
	private String payee_account_name;
	private String payee_account_bank;
	private String payee_bank_no;
	/**
	 * Codes and names are separate fields, and some appear here only as a code or only as a name.
	 * Nothing fills one from the other.
	 */
	private String en_code;
	private String pk_code;
	private String pk_name;
	private String pm_name;
	private String mk_code;
	private String mk_name;
	private String pb_name;
	private String check_no;
	private String remark;
	private String currency_code;
	private String currency_name;
	private String period_type;
	/**
	 * period_type and period_type_code are separate strings, and neither is derived from the
	 * other.
	 */
	private String period_type_code;
	/**
	 * Holds a bill number as text only; nothing here looks up or checks the bill it names.
	 */
	private String ori_bill_no;
	private String refund_type;
	private String advance_no;
	private String advance_name;
	private String user_code;
	/**
	 * pay_date and the other date fields are plain strings. Their format is whatever the writer
	 * supplied, and any comparison between them is textual.
	 */
	private String pay_date;
	private String confirm_user;
	private String agent_business_no;
	/**
	 * Stored as text, unlike pay_money; the bean never parses it or relates it to pay_money.
	 */
	private String xpay_money;
	private String xpayee_account_no;
	private String xpayee_account_name;
	private String xpayee_account_bank;
	/**
	 * Each date and its operator are separate fields, so setting a date does not record an
	 * operator, and setting an operator does not record a date.
	 */
	private String cancel_check_date;
	private String cancel_check_operator;
	private String delete_bill_date;
	private String delete_bill_operator;
	private String voucher_receive_date;
	/**
	 * Primitive int flag that reads 0 when never set, so an unset flag cannot be told apart from
	 * an explicit 0.
	 */
	private int is_end;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The JavaBeans property name comes from the accessor. getBill_no becomes "bill_no" once its
	 * first letter is lowercased, which keeps it equal to the column name, so renaming the
	 * accessor renames the property.
	 */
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

	public String getBill_status() {
		return bill_status;
	}

	public void setBill_status(String bill_status) {
		this.bill_status = bill_status;
	}

	public BigDecimal getPay_money() {
		return pay_money;
	}

	public void setPay_money(BigDecimal pay_money) {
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

	public String getEn_code() {
		return en_code;
	}

	public void setEn_code(String en_code) {
		this.en_code = en_code;
	}

	public String getPk_code() {
		return pk_code;
	}

	public void setPk_code(String pk_code) {
		this.pk_code = pk_code;
	}

	public String getPk_name() {
		return pk_name;
	}

	public void setPk_name(String pk_name) {
		this.pk_name = pk_name;
	}

	public String getPm_name() {
		return pm_name;
	}

	public void setPm_name(String pm_name) {
		this.pm_name = pm_name;
	}

	public String getMk_code() {
		return mk_code;
	}

	public void setMk_code(String mk_code) {
		this.mk_code = mk_code;
	}

	public String getMk_name() {
		return mk_name;
	}

	public void setMk_name(String mk_name) {
		this.mk_name = mk_name;
	}

	public String getPb_name() {
		return pb_name;
	}

	public void setPb_name(String pb_name) {
		this.pb_name = pb_name;
	}

	public String getCheck_no() {
		return check_no;
	}

	public void setCheck_no(String check_no) {
		this.check_no = check_no;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCurrency_code() {
		return currency_code;
	}

	public void setCurrency_code(String currency_code) {
		this.currency_code = currency_code;
	}

	public String getCurrency_name() {
		return currency_name;
	}

	public void setCurrency_name(String currency_name) {
		this.currency_name = currency_name;
	}

	public String getPeriod_type() {
		return period_type;
	}

	public void setPeriod_type(String period_type) {
		this.period_type = period_type;
	}

	public String getPeriod_type_code() {
		return period_type_code;
	}

	public void setPeriod_type_code(String period_type_code) {
		this.period_type_code = period_type_code;
	}

	public String getOri_bill_no() {
		return ori_bill_no;
	}

	public void setOri_bill_no(String ori_bill_no) {
		this.ori_bill_no = ori_bill_no;
	}

	public String getRefund_type() {
		return refund_type;
	}

	public void setRefund_type(String refund_type) {
		this.refund_type = refund_type;
	}

	public String getAdvance_no() {
		return advance_no;
	}

	public void setAdvance_no(String advance_no) {
		this.advance_no = advance_no;
	}

	public String getAdvance_name() {
		return advance_name;
	}

	public void setAdvance_name(String advance_name) {
		this.advance_name = advance_name;
	}

	public String getUser_code() {
		return user_code;
	}

	public void setUser_code(String user_code) {
		this.user_code = user_code;
	}

	public String getPay_date() {
		return pay_date;
	}

	public void setPay_date(String pay_date) {
		this.pay_date = pay_date;
	}

	public String getConfirm_user() {
		return confirm_user;
	}

	public void setConfirm_user(String confirm_user) {
		this.confirm_user = confirm_user;
	}

	public String getAgent_business_no() {
		return agent_business_no;
	}

	public void setAgent_business_no(String agent_business_no) {
		this.agent_business_no = agent_business_no;
	}

	public String getXpay_money() {
		return xpay_money;
	}

	public void setXpay_money(String xpay_money) {
		this.xpay_money = xpay_money;
	}

	public String getXpayee_account_no() {
		return xpayee_account_no;
	}

	public void setXpayee_account_no(String xpayee_account_no) {
		this.xpayee_account_no = xpayee_account_no;
	}

	public String getXpayee_account_name() {
		return xpayee_account_name;
	}

	public void setXpayee_account_name(String xpayee_account_name) {
		this.xpayee_account_name = xpayee_account_name;
	}

	public String getXpayee_account_bank() {
		return xpayee_account_bank;
	}

	public void setXpayee_account_bank(String xpayee_account_bank) {
		this.xpayee_account_bank = xpayee_account_bank;
	}

	public String getCancel_check_date() {
		return cancel_check_date;
	}

	public void setCancel_check_date(String cancel_check_date) {
		this.cancel_check_date = cancel_check_date;
	}

	public String getCancel_check_operator() {
		return cancel_check_operator;
	}

	public void setCancel_check_operator(String cancel_check_operator) {
		this.cancel_check_operator = cancel_check_operator;
	}

	public String getDelete_bill_date() {
		return delete_bill_date;
	}

	public void setDelete_bill_date(String delete_bill_date) {
		this.delete_bill_date = delete_bill_date;
	}

	public String getDelete_bill_operator() {
		return delete_bill_operator;
	}

	public void setDelete_bill_operator(String delete_bill_operator) {
		this.delete_bill_operator = delete_bill_operator;
	}

	public String getVoucher_receive_date() {
		return voucher_receive_date;
	}

	public void setVoucher_receive_date(String voucher_receive_date) {
		this.voucher_receive_date = voucher_receive_date;
	}

	public int getIs_end() {
		return is_end;
	}

	public void setIs_end(int is_end) {
		this.is_end = is_end;
	}

	/** 金额的文本形式，未设金额时为 null */
	public String getPay_money_str() {
		// toPlainString never uses exponent notation and keeps the scale. An amount built from
		// "1E+3" gives "1000" where toString would give "1E+3", and 12.50 gives "12.50". With no
		// setter in this class, pay_money_str is a read-only property.
		return pay_money == null ? null : pay_money.toPlainString();
	}

	/** 单据的凭证号即单号 */
	public String getVou_no() {
		// Reads bill_no afresh on each call, so it tracks later setBill_no calls; this class keeps
		// no separate vou_no field.
		return bill_no;
	}
}
