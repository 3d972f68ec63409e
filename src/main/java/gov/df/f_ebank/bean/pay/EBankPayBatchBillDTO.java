/*
 * Carries one batch payment bill as plain fields named after its table columns, and extends
 * FVoucherDTO so it can be handed to code that works on vouchers. Fields are set and read
 * independently with no validation, so nulls, a zero set_year or a null pay_money pass through
 * unchanged. getVou_no ties the voucher number to bill_no rather than to a field of its own. The
 * old payee account fields repeat names that also appear on each detail row in
 * EBankPayBatchDetailDTO.
 */
package gov.df.f_ebank.bean.pay;

import gov.df.fap.bean.rule.FVoucherDTO;

import java.math.BigDecimal;

/**
 * 批量支付（公务卡还款）单据（表 ebank_pay_batch_bill），明细为 EBankPayBatchDetailDTO；工作流按单据流转。属性与表字段同名。
 */
public class EBankPayBatchBillDTO extends FVoucherDTO {

	private static final long serialVersionUID = 1L;

	private String id;
	private String bill_no;
	private String vt_code;
	private String finance_code;
	/**
	 * This is a primitive int, so an unset year reads as 0 rather than null.
	 */
	private int set_year;
	/**
	 * BigDecimal keeps the amount exact. It is null until set, so code that adds up bills must
	 * handle null.
	 */
	private BigDecimal pay_money;
	private String business_type_code;
	private String bill_status;
	private String ori_bill_no;
	private String ori_vt_code;
	private String old_payee_account_no;
	private String old_payee_account_name;
	private String old_payee_account_bank;
	private String work_flow_entity_id;
	private String vou_bill_id;
	/**
	 * The date is held as a String, so its format is whatever the caller stores.
	 */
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

	public String getBusiness_type_code() {
		return business_type_code;
	}

	public void setBusiness_type_code(String business_type_code) {
		this.business_type_code = business_type_code;
	}

	public String getBill_status() {
		return bill_status;
	}

	public void setBill_status(String bill_status) {
		this.bill_status = bill_status;
	}

	public String getOri_bill_no() {
		return ori_bill_no;
	}

	public void setOri_bill_no(String ori_bill_no) {
		this.ori_bill_no = ori_bill_no;
	}

	public String getOri_vt_code() {
		return ori_vt_code;
	}

	public void setOri_vt_code(String ori_vt_code) {
		this.ori_vt_code = ori_vt_code;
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

	public String getWork_flow_entity_id() {
		return work_flow_entity_id;
	}

	public void setWork_flow_entity_id(String work_flow_entity_id) {
		this.work_flow_entity_id = work_flow_entity_id;
	}

	public String getVou_bill_id() {
		return vou_bill_id;
	}

	public void setVou_bill_id(String vou_bill_id) {
		this.vou_bill_id = vou_bill_id;
	}

	public String getVoucher_receive_date() {
		return voucher_receive_date;
	}

	public void setVoucher_receive_date(String voucher_receive_date) {
		this.voucher_receive_date = voucher_receive_date;
	}

	/** 单据的凭证号即单号 */
	public String getVou_no() {
		// No field of its own backs this method: it returns bill_no. Calling setBill_no therefore
		// also changes what getVou_no returns, and a null bill_no gives a null voucher number.
		return bill_no;
	}
}
