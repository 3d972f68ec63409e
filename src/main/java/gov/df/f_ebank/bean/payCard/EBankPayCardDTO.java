/*
 * Carries one official card record as plain fields on a DTO subclass; when cardBillId is set, it
 * also serves as one detail row of a card voucher bill. Three groups of fields sit side by side.
 * The first is the card and its holder, the second the issuing bank and agency, and the third a
 * change record with the change type and date plus the old card id, number, agency and status.
 * Every value is a String except is_valid and is_end, and nothing validates them, so dates and
 * statuses keep the caller's format. A new object starts with is_valid 1 and is_end 0.
 */
package gov.df.f_ebank.bean.payCard;

import gov.df.fap.bean.util.DTO;

/**
 * 公务卡信息（表 ebank_paycard_info，视图 vw_ebank_paycard_info_detail），也是公务卡凭证明细（表 ebank_paycard_bill_detail）。
 */
public class EBankPayCardDTO extends DTO {

	private static final long serialVersionUID = 1L;

	private String id;
	/**
	 * This is the id of the EBankPayCardBillDTO that the row belongs to when it is a bill detail.
	 * It is null until set.
	 */
	private String cardBillId;
	private String finance_code;
	/**
	 * The year is a String here, as on the card bill, but an int on the payment beans.
	 */
	private String set_year;
	private String billtype_code;
	/**
	 * cardId and cardNo are separate values, and the id is not derived from the number here.
	 */
	private String cardId;
	private String cardNo;
	private String cardHolder;
	private String cardHolderRank;
	private String cardHolderNo;
	private String agencyID;
	private String agencyCode;
	private String agencyName;
	/**
	 * The number is held as a String, so any leading zeros survive.
	 */
	private String creditNum;
	private String mobileNum;
	private String cardMadeDate;
	private String cardType;
	private String cardStatus;
	/**
	 * The dates are plain Strings. cardBeginDate and cardEndDate are not checked against each
	 * other, so an end date before the begin date is kept as given.
	 */
	private String cardBeginDate;
	private String cardEndDate;
	private String cardYear;
	/**
	 * This property is named budgetlevelcode here but budgetLevelCode on the card bill. Code that
	 * copies between the two by bean property name will therefore not match them.
	 */
	private String budgetlevelcode;
	/**
	 * The bank id, code and name are set independently, and none is looked up from another.
	 */
	private String cardBankID;
	private String cardBankCode;
	private String cardBankName;
	/**
	 * The four hold fields are passed through unchanged and mirror those on the card bill.
	 */
	private String hold1;
	private String hold2;
	private String hold3;
	private String hold4;
	private String remark;
	/**
	 * This is where the change record begins. The old* fields sit beside the current card, agency
	 * and status fields, so one object can hold both sides of a change.
	 */
	private String cardChangeType;
	private String cardChangeDate;
	private String oldCardId;
	private String oldCardNo;
	private String oldAgencyID;
	private String oldAgencyCode;
	private String oldAgencyName;
	private String oldCardStatus;
	private String origin_model;
	/**
	 * This defaults to 1 at construction, unlike is_end, which starts at 0. A row built with no
	 * setter calls therefore carries is_valid 1.
	 */
	private int is_valid = 1;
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

	public String getCardBillId() {
		return cardBillId;
	}

	public void setCardBillId(String cardBillId) {
		this.cardBillId = cardBillId;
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

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public String getCardHolder() {
		return cardHolder;
	}

	public void setCardHolder(String cardHolder) {
		this.cardHolder = cardHolder;
	}

	public String getCardHolderRank() {
		return cardHolderRank;
	}

	public void setCardHolderRank(String cardHolderRank) {
		this.cardHolderRank = cardHolderRank;
	}

	public String getCardHolderNo() {
		return cardHolderNo;
	}

	public void setCardHolderNo(String cardHolderNo) {
		this.cardHolderNo = cardHolderNo;
	}

	public String getAgencyID() {
		return agencyID;
	}

	public void setAgencyID(String agencyID) {
		this.agencyID = agencyID;
	}

	public String getAgencyCode() {
		return agencyCode;
	}

	public void setAgencyCode(String agencyCode) {
		this.agencyCode = agencyCode;
	}

	public String getAgencyName() {
		return agencyName;
	}

	public void setAgencyName(String agencyName) {
		this.agencyName = agencyName;
	}

	public String getCreditNum() {
		return creditNum;
	}

	public void setCreditNum(String creditNum) {
		this.creditNum = creditNum;
	}

	public String getMobileNum() {
		return mobileNum;
	}

	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}

	public String getCardMadeDate() {
		return cardMadeDate;
	}

	public void setCardMadeDate(String cardMadeDate) {
		this.cardMadeDate = cardMadeDate;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public String getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(String cardStatus) {
		this.cardStatus = cardStatus;
	}

	public String getCardBeginDate() {
		return cardBeginDate;
	}

	public void setCardBeginDate(String cardBeginDate) {
		this.cardBeginDate = cardBeginDate;
	}

	public String getCardEndDate() {
		return cardEndDate;
	}

	public void setCardEndDate(String cardEndDate) {
		this.cardEndDate = cardEndDate;
	}

	public String getCardYear() {
		return cardYear;
	}

	public void setCardYear(String cardYear) {
		this.cardYear = cardYear;
	}

	public String getBudgetlevelcode() {
		return budgetlevelcode;
	}

	public void setBudgetlevelcode(String budgetlevelcode) {
		this.budgetlevelcode = budgetlevelcode;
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

	public String getCardChangeType() {
		return cardChangeType;
	}

	public void setCardChangeType(String cardChangeType) {
		this.cardChangeType = cardChangeType;
	}

	public String getCardChangeDate() {
		return cardChangeDate;
	}

	public void setCardChangeDate(String cardChangeDate) {
		this.cardChangeDate = cardChangeDate;
	}

	public String getOldCardId() {
		return oldCardId;
	}

	public void setOldCardId(String oldCardId) {
		this.oldCardId = oldCardId;
	}

	public String getOldCardNo() {
		return oldCardNo;
	}

	public void setOldCardNo(String oldCardNo) {
		this.oldCardNo = oldCardNo;
	}

	public String getOldAgencyID() {
		return oldAgencyID;
	}

	public void setOldAgencyID(String oldAgencyID) {
		this.oldAgencyID = oldAgencyID;
	}

	public String getOldAgencyCode() {
		return oldAgencyCode;
	}

	public void setOldAgencyCode(String oldAgencyCode) {
		this.oldAgencyCode = oldAgencyCode;
	}

	public String getOldAgencyName() {
		return oldAgencyName;
	}

	public void setOldAgencyName(String oldAgencyName) {
		this.oldAgencyName = oldAgencyName;
	}

	public String getOldCardStatus() {
		return oldCardStatus;
	}

	public void setOldCardStatus(String oldCardStatus) {
		this.oldCardStatus = oldCardStatus;
	}

	public String getOrigin_model() {
		return origin_model;
	}

	public void setOrigin_model(String origin_model) {
		this.origin_model = origin_model;
	}

	public int getIs_valid() {
		return is_valid;
	}

	/**
	 * The setter takes any int, and nothing limits the value to 0 or 1.
	 */
	public void setIs_valid(int is_valid) {
		this.is_valid = is_valid;
	}

	public int getIs_end() {
		return is_end;
	}

	public void setIs_end(int is_end) {
		this.is_end = is_end;
	}
}
