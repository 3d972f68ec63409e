/*
 * Holds one payment-voucher detail row: its amount and refund amount, links to an owning bill and
 * to an agent bill by id and number, the payer, payee, agent and clearing accounts, reference
 * code/name pairs, the business type, and dates. Each link and account group is a set of
 * independent fields, so which of them are filled depends entirely on the writer. Accessors store
 * and return values unchanged. getPay_money_str is the only getter that derives anything, and it
 * turns the amount into text.
 */
package gov.df.f_ebank.bean.domain;

import gov.df.fap.bean.rule.FVoucherDTO;

import java.math.BigDecimal;

/**
 * 支付凭证明细（表 ebank_pay_detail），所属单据为支付凭证单据、划款单或日结单。属性与表字段同名。
 */
public class EBankPayVoucherDTO extends FVoucherDTO {

	/**
	 * Declared so that Java serialization uses this value rather than one computed from the many
	 * fields below, which lets fields be added without changing it.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String voucher_no;
	private String vt_code;
	private String finance_code;
	/**
	 * Primitive, so it reads 0 when never set.
	 */
	private int set_year;
	private BigDecimal pay_money;
	/**
	 * refund_money is text while pay_money is a BigDecimal. Any arithmetic between them needs a
	 * parse, and the bean itself never compares them.
	 */
	private String refund_money;
	/**
	 * Each bill link is an id plus a number, set independently. A caller that relinks a row must
	 * update both so that they name the same bill.
	 */
	private String voucher_bill_id;
	private String voucher_bill_no;
	/**
	 * Stored as given; the bean neither creates these ids nor checks that they exist.
	 */
	private String vou_bill_id;
	private String work_flow_entity_id;
	/**
	 * A string flag rather than a boolean, so an unset value reads null and any text is accepted.
	 */
	private String is_return;
	private String pay_account_no;
	private String pay_account_name;
	private String payee_account_no;
	private String payee_account_name;
	private String payee_account_bank;
	/**
	 * Codes and names come in separate fields, such as en_code with en_name. Changing a code
	 * leaves its name as it was until the name is set too.
	 */
	private String en_code;
	private String en_name;
	private String bs_code;
	private String bs_name;
	private String pk_code;
	private String pk_name;
	private String mk_name;
	private String pb_code;
	private String pb_name;
	private String cb_code;
	private String check_no;
	/**
	 * The business type code and name are independent, and no lookup fills the name from the code.
	 */
	private String business_type_code;
	private String business_type_name;
	/**
	 * The agent fields carry a second bill link and a second account, separate from the
	 * voucher_bill fields and the payer fields; none of them is copied from the others.
	 */
	private String agent_bill_id;
	private String agent_bill_no;
	private String agent_account_no;
	private String agent_account_name;
	private String agent_account_bank;
	/**
	 * The clearing account and clear_date are plain strings, so clear_date's format is whatever
	 * the writer set.
	 */
	private String clear_account_no;
	private String clear_account_name;
	private String clear_account_bank;
	private String clear_date;
	/**
	 * A bare id string that this class does not resolve.
	 */
	private String old_pay_id;
	private String pay_date;
	private String advance_no;
	private String advance_name;
	private String agent_business_no;
	/**
	 * Kept as text alongside the BigDecimal pay_money and the payee fields; nothing here keeps the
	 * two groups in step.
	 */
	private String xpay_money;
	private String xpayee_account_no;
	private String xpayee_account_name;
	private String xpayee_account_bank;
	/**
	 * Primitive int that reads 0 when never set, so an unset value and an explicit 0 look the
	 * same.
	 */
	private int is_end;

	/**
	 * Property names come from the accessor names, so keeping getId and setId paired with the id
	 * field preserves the id property.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * This row's own number lives here. Unlike the bill headers, the class defines no getVou_no.
	 */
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

	public String getRefund_money() {
		return refund_money;
	}

	public void setRefund_money(String refund_money) {
		this.refund_money = refund_money;
	}

	public String getVoucher_bill_id() {
		return voucher_bill_id;
	}

	public void setVoucher_bill_id(String voucher_bill_id) {
		this.voucher_bill_id = voucher_bill_id;
	}

	public String getVoucher_bill_no() {
		return voucher_bill_no;
	}

	public void setVoucher_bill_no(String voucher_bill_no) {
		this.voucher_bill_no = voucher_bill_no;
	}

	public String getVou_bill_id() {
		return vou_bill_id;
	}

	public void setVou_bill_id(String vou_bill_id) {
		this.vou_bill_id = vou_bill_id;
	}

	public String getWork_flow_entity_id() {
		return work_flow_entity_id;
	}

	public void setWork_flow_entity_id(String work_flow_entity_id) {
		this.work_flow_entity_id = work_flow_entity_id;
	}

	public String getIs_return() {
		return is_return;
	}

	public void setIs_return(String is_return) {
		this.is_return = is_return;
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

	public String getEn_code() {
		return en_code;
	}

	public void setEn_code(String en_code) {
		this.en_code = en_code;
	}

	public String getEn_name() {
		return en_name;
	}

	public void setEn_name(String en_name) {
		this.en_name = en_name;
	}

	public String getBs_code() {
		return bs_code;
	}

	public void setBs_code(String bs_code) {
		this.bs_code = bs_code;
	}

	public String getBs_name() {
		return bs_name;
	}

	public void setBs_name(String bs_name) {
		this.bs_name = bs_name;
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

	public String getMk_name() {
		return mk_name;
	}

	public void setMk_name(String mk_name) {
		this.mk_name = mk_name;
	}

	public String getPb_code() {
		return pb_code;
	}

	public void setPb_code(String pb_code) {
		this.pb_code = pb_code;
	}

	public String getPb_name() {
		return pb_name;
	}

	public void setPb_name(String pb_name) {
		this.pb_name = pb_name;
	}

	public String getCb_code() {
		return cb_code;
	}

	public void setCb_code(String cb_code) {
		this.cb_code = cb_code;
	}

	public String getCheck_no() {
		return check_no;
	}

	public void setCheck_no(String check_no) {
		this.check_no = check_no;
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

	public String getAgent_bill_id() {
		return agent_bill_id;
	}

	public void setAgent_bill_id(String agent_bill_id) {
		this.agent_bill_id = agent_bill_id;
	}

	public String getAgent_bill_no() {
		return agent_bill_no;
	}

	public void setAgent_bill_no(String agent_bill_no) {
		this.agent_bill_no = agent_bill_no;
	}

	public String getAgent_account_no() {
		return agent_account_no;
	}

	public void setAgent_account_no(String agent_account_no) {
		this.agent_account_no = agent_account_no;
	}

	public String getAgent_account_name() {
		return agent_account_name;
	}

	public void setAgent_account_name(String agent_account_name) {
		this.agent_account_name = agent_account_name;
	}

	public String getAgent_account_bank() {
		return agent_account_bank;
	}

	public void setAgent_account_bank(String agent_account_bank) {
		this.agent_account_bank = agent_account_bank;
	}

	public String getClear_account_no() {
		return clear_account_no;
	}

	public void setClear_account_no(String clear_account_no) {
		this.clear_account_no = clear_account_no;
	}

	public String getClear_account_name() {
		return clear_account_name;
	}

	public void setClear_account_name(String clear_account_name) {
		this.clear_account_name = clear_account_name;
	}

	public String getClear_account_bank() {
		return clear_account_bank;
	}

	public void setClear_account_bank(String clear_account_bank) {
		this.clear_account_bank = clear_account_bank;
	}

	public String getClear_date() {
		return clear_date;
	}

	public void setClear_date(String clear_date) {
		this.clear_date = clear_date;
	}

	public String getOld_pay_id() {
		return old_pay_id;
	}

	public void setOld_pay_id(String old_pay_id) {
		this.old_pay_id = old_pay_id;
	}

	public String getPay_date() {
		return pay_date;
	}

	public void setPay_date(String pay_date) {
		this.pay_date = pay_date;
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

	public int getIs_end() {
		return is_end;
	}

	public void setIs_end(int is_end) {
		this.is_end = is_end;
	}

	/** 金额的文本形式，未设金额时为 null */
	public String getPay_money_str() {
		// Plain rendering with the scale kept: an amount from "1.5E+2" gives "150" and one from
		// "100.00" gives "100.00", never exponent form. Because there is no setter here, the text
		// view cannot be written back.
		return pay_money == null ? null : pay_money.toPlainString();
	}
}
