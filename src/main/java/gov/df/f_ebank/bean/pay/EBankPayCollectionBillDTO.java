/*
 * Carries one collection application voucher as plain fields named after its table columns, and
 * extends FVoucherDTO so voucher-level code can handle it. Unlike the batch bill, it has no amount
 * or status field and no getVou_no. It holds only identity, year, finance code and the workflow
 * link.
 */
package gov.df.f_ebank.bean.pay;

import gov.df.fap.bean.rule.FVoucherDTO;

/**
 * 托收申请凭证（表 ebank_coll_bill），工作流按凭证流转。属性与表字段同名。
 */
public class EBankPayCollectionBillDTO extends FVoucherDTO {

	private static final long serialVersionUID = 1L;

	private String id;
	private String bill_no;
	private String vt_code;
	private String finance_code;
	/**
	 * This is a primitive int, so an unset year reads as 0.
	 */
	private int set_year;
	private String work_flow_entity_id;
	private String vou_bill_id;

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
}
