/*
 * Carries one clearing-quota detail row: its amount, year and month, a link back to its notice by
 * both id and number, the clearing account, workflow ids, and several code/name pairs. Every field
 * goes through a plain get/set pair with no validation, defaulting or derived values, so whatever
 * a caller sets is exactly what the next reader sees. Unlike the bill headers, it defines no
 * getVou_no.
 */
package gov.df.f_ebank.bean.domain;

import gov.df.fap.bean.rule.FVoucherDTO;

import java.math.BigDecimal;

/**
 * 清算额度明细（表 ebank_clear_detail）。属性与表字段同名。
 */
public class EBankPayClearVoucherDTO extends FVoucherDTO {

	/**
	 * Set explicitly so the serialized form keeps this identifier when fields are added, instead
	 * of one the JVM would compute from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String vt_code;
	private String finance_code;
	/**
	 * set_year is a primitive and reads 0 when unset, while set_month is text and reads null, so
	 * callers have to test the two differently.
	 */
	private int set_year;
	private BigDecimal plan_money;
	private String set_month;
	/**
	 * clear_bill_id and clear_bill_no are independent fields, and setting one never updates the
	 * other. A caller that moves a row to another notice must set both so that they name the same
	 * bill.
	 */
	private String clear_bill_id;
	private String clear_bill_no;
	/**
	 * The clearing account number, name and bank are three separate strings. None of them is
	 * filled from the others.
	 */
	private String clear_account_no;
	private String clear_account_name;
	private String clear_account_bank;
	/**
	 * Both ids are stored as plain text. The bean neither generates nor checks them.
	 */
	private String vou_bill_id;
	private String work_flow_entity_id;
	/**
	 * Each code field has its own name field, such as en_code with en_name. They are set
	 * separately, so changing a code leaves the old name in place until the caller sets the name
	 * as well.
	 */
	private String en_code;
	private String en_name;
	private String bs_code;
	private String bs_name;
	private String pk_code;
	private String pk_name;
	private String pb_code;
	private String pb_name;

	/**
	 * The JavaBeans property name comes from the accessor, so getId and setId must keep matching
	 * the id field if the accessors are renamed.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getSet_month() {
		return set_month;
	}

	public void setSet_month(String set_month) {
		this.set_month = set_month;
	}

	public String getClear_bill_id() {
		return clear_bill_id;
	}

	public void setClear_bill_id(String clear_bill_id) {
		this.clear_bill_id = clear_bill_id;
	}

	public String getClear_bill_no() {
		return clear_bill_no;
	}

	public void setClear_bill_no(String clear_bill_no) {
		this.clear_bill_no = clear_bill_no;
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
}
