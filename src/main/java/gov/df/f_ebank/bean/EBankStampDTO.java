/*
 * Mutable bean for one stamp row with plain fields; every field starts null and is stored as
 * given, with no validation of codes, type or certificate number.
 */
package gov.df.f_ebank.bean;

/**
 * 凭证库的印章（ebank_stamp 一行）
 */
public class EBankStampDTO {

	private String chr_id;

	/** 印章编号 */
	private String chr_code;

	/** 印章名称 */
	private String chr_name;

	/** 印章类型 */
	private String type;

	/** 证书编号 */
	private String certid;

	private String finance_code;

	/**
	 * Year held as text here, unlike the int year in EBankVoucherReceiveDTO.
	 */
	private String set_year;

	public String getChr_id() {
		return chr_id;
	}

	public void setChr_id(String chr_id) {
		this.chr_id = chr_id;
	}

	public String getChr_code() {
		return chr_code;
	}

	public void setChr_code(String chr_code) {
		this.chr_code = chr_code;
	}

	public String getChr_name() {
		return chr_name;
	}

	public void setChr_name(String chr_name) {
		this.chr_name = chr_name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCertid() {
		return certid;
	}

	public void setCertid(String certid) {
		this.certid = certid;
	}

	public void setFinance_code(String finance_code) {
		this.finance_code = finance_code;
	}

	public void setSet_year(String set_year) {
		this.set_year = set_year;
	}
}
