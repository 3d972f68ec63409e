/*
 * Carries one official card voucher bill as plain fields and extends FVoucherDTO. Its detail rows
 * are EBankPayCardDTO objects, which repeat the year, bank and hold fields. Every value is a
 * String except is_end, and nothing validates them, so dates such as vouDate keep whatever format
 * the caller sets. Fields are independent: setting cardBankID does not fill cardBankCode or
 * cardBankName.
 */
package gov.df.f_ebank.bean.payCard;

import gov.df.fap.bean.rule.FVoucherDTO;

/**
 * 公务卡凭证单据（表 ebank_paycard_bill，视图 vw_ebank_paycard_info_bill），明细为 EBankPayCardDTO。
 */
public class EBankPayCardBillDTO extends FVoucherDTO {

	private static final long serialVersionUID = 1L;

	private String id;
	private String voucherNo;
	private String vouDate;
	private String finance_code;
	/**
	 * The year is held as a String here, unlike the int set_year on the payment bills, so
	 * comparing the two needs a conversion.
	 */
	private String set_year;
	private String billtype_code;
	private String budgetLevelCode;
	/**
	 * cardYear is kept separately from set_year, and nothing here ties the two together.
	 */
	private String cardYear;
	private String cardBankID;
	private String cardBankCode;
	private String cardBankName;
	/**
	 * The four hold fields are free Strings, each passed through unchanged.
	 */
	private String hold1;
	private String hold2;
	private String hold3;
	private String hold4;
	private String remark;
	private String origin_model;
	/**
	 * This is a primitive int, so it is 0 until setIs_end is called.
	 */
	private int is_end;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

	public String getVouDate() {
		return vouDate;
	}

	public void setVouDate(String vouDate) {
		this.vouDate = vouDate;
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

	public String getBilltype_code() {
		return billtype_code;
	}

	public void setBilltype_code(String billtype_code) {
		this.billtype_code = billtype_code;
	}

	public String getBudgetLevelCode() {
		return budgetLevelCode;
	}

	public void setBudgetLevelCode(String budgetLevelCode) {
		this.budgetLevelCode = budgetLevelCode;
	}

	public String getCardYear() {
		return cardYear;
	}

	public void setCardYear(String cardYear) {
		this.cardYear = cardYear;
	}

	public String getCardBankID() {
		return cardBankID;
	}

	public void setCardBankID(String cardBankID) {
		this.cardBankID = cardBankID;
	}

	public String getCardBankCode() {
		return cardBankCode;
	}

	public void setCardBankCode(String cardBankCode) {
		this.cardBankCode = cardBankCode;
	}

	public String getCardBankName() {
		return cardBankName;
	}

	public void setCardBankName(String cardBankName) {
		this.cardBankName = cardBankName;
	}

	public String getHold1() {
		return hold1;
	}

	public void setHold1(String hold1) {
		this.hold1 = hold1;
	}

	public String getHold2() {
		return hold2;
	}

	public void setHold2(String hold2) {
		this.hold2 = hold2;
	}

	public String getHold3() {
		return hold3;
	}

	public void setHold3(String hold3) {
		this.hold3 = hold3;
	}

	public String getHold4() {
		return hold4;
	}

	public void setHold4(String hold4) {
		this.hold4 = hold4;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getOrigin_model() {
		return origin_model;
	}

	public void setOrigin_model(String origin_model) {
		this.origin_model = origin_model;
	}

	public int getIs_end() {
		return is_end;
	}

	public void setIs_end(int is_end) {
		this.is_end = is_end;
	}
}
