/*
 * Holds one authorised-quota notice header: its id, bill number, year, planned amount and two date
 * strings, all through plain accessors. getVou_no returns the bill number under a second property
 * name, so the two always agree.
 */
package gov.df.f_ebank.bean.domain;

import gov.df.fap.bean.rule.FVoucherDTO;

import java.math.BigDecimal;

/**
 * 授权额度通知单（表 ebank_plan_agent_bill），明细为额度明细 EBankPlanVoucherDTO。属性与表字段同名。
 */
public class EBankPlanAgentBillDTO extends FVoucherDTO {

	private static final long serialVersionUID = 1L;

	private String id;
	private String bill_no;
	private String vt_code;
	private String finance_code;
	/**
	 * Primitive, so an unset year reads 0 while the other fields read null.
	 */
	private int set_year;
	/**
	 * Nothing here totals detail amounts; this holds whatever was passed to setPlan_money.
	 */
	private BigDecimal plan_money;
	/**
	 * Both dates are strings in whatever format the writer supplied, and the bean neither parses
	 * nor checks them.
	 */
	private String xacct_date;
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

	public BigDecimal getPlan_money() {
		return plan_money;
	}

	public void setPlan_money(BigDecimal plan_money) {
		this.plan_money = plan_money;
	}

	public String getXacct_date() {
		return xacct_date;
	}

	public void setXacct_date(String xacct_date) {
		this.xacct_date = xacct_date;
	}

	public String getVoucher_receive_date() {
		return voucher_receive_date;
	}

	public void setVoucher_receive_date(String voucher_receive_date) {
		this.voucher_receive_date = voucher_receive_date;
	}

	/** 单据的凭证号即单号 */
	public String getVou_no() {
		return bill_no;
	}
}
