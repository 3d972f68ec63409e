/*
 * Carries one voucher's header values and content map to the XML builder, which copies the header
 * into a VoucherBody's attributes and child elements and hands the content map to inner XML
 * generation. String fields default to empty text and flag defaults to "0", so a bean with only
 * some setters called still yields text for every header value.
 */
package gov.df.f_ebank.service.xml.bean;

import java.util.Map;

public class BuildBean {

	private String rgCode = "";
	private String setYear = "";
	private String vtCode = "";
	private String voucherNo = "";
	private String flag = "0";
	private String attach = "";
	/**
	 * Stays null until setContent is called; the builder passes it on unchanged.
	 */
	private Map content;
	
	public String getRgCode() {
		return rgCode;
	}
	public void setRgCode(String rgCode) {
		this.rgCode = rgCode;
	}
	public String getSetYear() {
		return setYear;
	}
	public void setSetYear(String setYear) {
		this.setYear = setYear;
	}
	public String getVtCode() {
		return vtCode;
	}
	public void setVtCode(String vtCode) {
		this.vtCode = vtCode;
	}
	public String getVoucherNo() {
		return voucherNo;
	}
	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public String getAttach() {
		return attach;
	}
	public void setAttach(String attach) {
		this.attach = attach;
	}
	public Map getContent() {
		return content;
	}
	public void setContent(Map content) {
		this.content = content;
	}
}
