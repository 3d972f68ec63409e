/*
 * Carries the outcome of handling one record back to the page: a success flag, an error message
 * and the voucher number, plus the fund type and pay bank names. It implements Serializable and
 * holds only Strings, so it can be serialized as it is.
 */
package gov.df.f_ebank.bean.pay;

import java.io.Serializable;

/**
 * 返回页面的单笔处理结果：是否成功（"true"/"false" 或 "1"/"0"）、失败原因、凭证号。
 */
public class EBankServerToClientDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The flag is a String, not a boolean, so readers must accept both spellings named above.
	 */
	private String is_success;
	private String error_msg;
	private String voucher_no;
	private String fundTypeName;
	private String payBankName;

	public String getIs_success() {
		return is_success;
	}

	public void setIs_success(String is_success) {
		this.is_success = is_success;
	}

	public String getError_msg() {
		return error_msg;
	}

	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}

	public String getVoucher_no() {
		return voucher_no;
	}

	public void setVoucher_no(String voucher_no) {
		this.voucher_no = voucher_no;
	}

	public String getFundTypeName() {
		return fundTypeName;
	}

	public void setFundTypeName(String fundTypeName) {
		this.fundTypeName = fundTypeName;
	}

	public String getPayBankName() {
		return payBankName;
	}

	public void setPayBankName(String payBankName) {
		this.payBankName = payBankName;
	}
}
