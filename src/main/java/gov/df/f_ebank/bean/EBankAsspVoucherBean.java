/*
 * Typed accessors over the map inherited from EBankMapDTO: each setter puts a value under a fixed
 * lower-case column key and each getter reads that key back through getString, so a row map and
 * this bean share one store. Every value comes back as text, whatever type was put.
 */
package gov.df.f_ebank.bean;

/**
 * 电子凭证收发记录（ebank_assp_voucher 一行），以列名为键保存
 */
public class EBankAsspVoucherBean extends EBankMapDTO {

	/**
	 * Kept fixed so serialized instances stay readable while the key set is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public String getId() {
		return getString("id");
	}

	public void setId(String id) {
		// Getter and setter must use the same key; a different spelling would write an entry the
		// getter never reads.
		put("id", id);
	}

	/** 凭证类型 */
	public String getVtCode() {
		return getString("vt_code");
	}

	public void setVtCode(String vtCode) {
		put("vt_code", vtCode);
	}

	/** 凭证号 */
	public String getVoucherNo() {
		return getString("voucher_no");
	}

	public void setVoucherNo(String voucherNo) {
		put("voucher_no", voucherNo);
	}

	/** 发送日期 */
	public String getVoucherDate() {
		return getString("voucher_date");
	}

	public void setVoucherDate(String voucherDate) {
		put("voucher_date", voucherDate);
	}

	/** 状态：0已发送，1已退回，3已签章，6已签回等 */
	public String getStatus() {
		// Status is text; if the map holds a BigDecimal 3, getString gives "3", so compare with
		// string literals.
		return getString("status");
	}

	public void setStatus(String status) {
		put("status", status);
	}

	/** 是否本方发送：1是，0否 */
	public String getIsSend() {
		return getString("is_send");
	}

	public void setIsSend(String isSend) {
		put("is_send", isSend);
	}

	/** 是否有效：1有效，0作废 */
	public String getIsValid() {
		// A missing key reads as null, which is neither of the listed values.
		return getString("is_valid");
	}

	public void setIsValid(String isValid) {
		put("is_valid", isValid);
	}

	/** 最后修改日期 */
	public String getLastUpdateDate() {
		return getString("last_update_date");
	}

	public void setLastUpdateDate(String lastUpdateDate) {
		put("last_update_date", lastUpdateDate);
	}

	public String getSetYear() {
		return getString("set_year");
	}

	public void setSetYear(String setYear) {
		put("set_year", setYear);
	}

	public String getFinanceCode() {
		return getString("finance_code");
	}

	public void setFinanceCode(String financeCode) {
		put("finance_code", financeCode);
	}

	public String getRemark() {
		return getString("remark");
	}

	public void setRemark(String remark) {
		put("remark", remark);
	}
}
