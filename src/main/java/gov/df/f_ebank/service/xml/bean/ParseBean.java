/*
 * Holds the values read from a reply XML or from a fetched message, and derives outcome checks
 * from failReason and voucherFlag. Success and failure are separate tests, not opposites, because
 * of the NO_REASON marker. toEpayVoucherReceiveDTO turns a parsed bean into a receive record,
 * stamping status, validity and dates that do not come from the parse.
 */
package gov.df.f_ebank.service.xml.bean;

import gov.df.f_ebank.bean.EBankVoucherReceiveDTO;
import gov.df.fap.util.date.DateHandler;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 解析应答XML或专信管理系统的获取的XML后的bean
 */
public class ParseBean {

	/**
	 * A bean whose failReason holds this marker passes neither test: isSuccess is false because
	 * the text is non-empty, and isFail is false because it equals the marker.
	 */
	public static final String NO_REASON = "PARSE_BEAN_NO_REASON";
	private String rgCode;

	private int setYear;

	public String failReason;

	public String  voucherFlag; 

	public String voucherNo;
	/**
	 * 凭证类型编码
	 */
	public String vtCode;
	/**
	 * 附加信息
	 */
	public String attach;

	public Map content;
	/**
	 * 消息内容
	 */
	public Map msgContent;
	/**
	 * 消息
	 */
	public String message;
	/**
	 * 消息的XML
	 */
	public String msgXml;
	
	//单据id
	public String id;
	
	//财政编码
	public String financeCode;
	
	public String getFinanceCode() {
		return financeCode;
	}

	public void setFinanceCode(String financeCode) {
		this.financeCode = financeCode;
	}

	/**
	 * 是否退单回写
	 */
	public boolean isReturnBill(){
		// Literal first, so a null voucherFlag gives false rather than an exception.
		return "2".equals(this.voucherFlag);
	}

	/**
	 * 是否成功
	 */
	public boolean isSuccess() {
		// Both null and "" count as success.
		return StringUtils.isEmpty(this.failReason);
	}

	/**
	 * 是否失败
	 */
	public boolean isFail() {
		// A null or empty reason is not failure, so a bean with no reason set is success and not failure.
		return !StringUtils.isEmpty(this.failReason) && !NO_REASON.equals(this.failReason);
	}
	
	
	 
	public String getRgCode() {
		return rgCode;
	}

	public void setRgCode(String rgCode) {
		this.rgCode = rgCode;
	}

	public int getSetYear() {
		return setYear;
	}

	public void setSetYear(int setYear) {
		this.setYear = setYear;
	}

	public String getFailReason() {
		return failReason;
	}

	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	public String getVoucherFlag() {
		return voucherFlag;
	}

	public void setVoucherFlag(String voucherFlag) {
		this.voucherFlag = voucherFlag;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

	public String getVtCode() {
		return vtCode;
	}

	public void setVtCode(String vtCode) {
		this.vtCode = vtCode;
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

	public Map getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(Map msgContent) {
		this.msgContent = msgContent;
	}

	public String getMessage() {
		return message;

	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMsgXml() {
		return msgXml;
	}

	public void setMsgXml(String msgXml) {
		this.msgXml = msgXml;
	}
	
	
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * rgCode and message are not copied; the record's message comes from msgXml and its back
	 * reason from attach.
	 */
	public EBankVoucherReceiveDTO toEpayVoucherReceiveDTO() {
		EBankVoucherReceiveDTO epayDTO = new EBankVoucherReceiveDTO();
		epayDTO.setFinance_code(financeCode);
		epayDTO.setSet_year(this.setYear);
		epayDTO.setVt_code(this.vtCode);
		epayDTO.setVoucher_no(this.voucherNo);
		// A null or empty flag leaves whatever voucher_flag the new DTO starts with.
		if (!StringUtils.isEmpty(this.voucherFlag)) {
			epayDTO.setVoucher_flag(this.voucherFlag);
		}
		epayDTO.setVoucher_status("0");
		epayDTO.setVoucher_date(DateHandler.getDateFromNow(0));
		// Reads back the value just set instead of asking DateHandler again, so voucher date and
		// last operation date are always identical.
		epayDTO.setLast_op_date(epayDTO.getVoucher_date());
		epayDTO.setFail_reason(this.failReason);
		epayDTO.setBack_reason(this.attach);
		epayDTO.setMessage(this.msgXml);
		epayDTO.setIs_valid("1");
		return epayDTO;
	}

}
