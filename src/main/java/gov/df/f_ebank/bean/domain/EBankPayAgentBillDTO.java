/*
 * Mutable bean built on FVoucherDTO with plain fields and no validation: strings and the amount
 * start null and the year starts at 0. The amount is a BigDecimal, unlike the text amounts sent to
 * the bank core, so getPay_money_str gives the text form. getVou_no makes the bill number serve as
 * the voucher number, so there is only one number to keep.
 */
package gov.df.f_ebank.bean.domain;

import gov.df.fap.bean.rule.FVoucherDTO;

import java.math.BigDecimal;

/**
 * 划款单（表 ebank_agent_bill），明细为支付凭证明细 EBankPayVoucherDTO，接收时明细从单据复制支付方式、代理银行和账户。属性与表字段同名。
 */
public class EBankPayAgentBillDTO extends FVoucherDTO {

	/**
	 * Kept fixed so serialized instances stay readable while the field set is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * Also returned by getVou_no, so changing it changes the voucher number too.
	 */
	private String bill_no;
	private String vt_code;
	private String finance_code;
	/**
	 * Primitive, so an unset year reads as 0, not null; the core request holds the year as text
	 * instead.
	 */
	private int set_year;
	/**
	 * Exact decimal, null until set; no sign or scale check happens here.
	 */
	private BigDecimal pay_money;
	private String pk_code;
	private String pk_name;
	private String pb_code;
	private String pb_name;
	private String agent_account_no;
	private String agent_account_name;
	private String agent_account_bank;
	private String clear_account_no;
	private String clear_account_name;
	private String clear_account_bank;
	/**
	 * Dates are plain text with no format check.
	 */
	private String clear_date;
	private String create_date;
	private String voucher_receive_date;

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

	public String getCreate_date() {
		return create_date;
	}

	public void setCreate_date(String create_date) {
		this.create_date = create_date;
	}

	public String getVoucher_receive_date() {
		return voucher_receive_date;
	}

	public void setVoucher_receive_date(String voucher_receive_date) {
		this.voucher_receive_date = voucher_receive_date;
	}

	/** 金额的文本形式，未设金额时为 null */
	public String getPay_money_str() {
		// toPlainString avoids scientific notation: a BigDecimal 1.2E+3 gives "1200", and 100.50
		// keeps its scale as "100.50".
		return pay_money == null ? null : pay_money.toPlainString();
	}

	/** 单据的凭证号即单号 */
	public String getVou_no() {
		// No separate field backs this; it reads bill_no, so null until a bill number is set.
		return bill_no;
	}
}
