/*
 * Mutable bean for one call log row: a getter and setter per field, no checks, every field null
 * until set. Numeric fields use boxed types, so a missing value stays null rather than becoming
 * zero. Times and the year are plain text.
 */
package gov.df.f_ebank.bean;

/**
 * 凭证库接口调用日志（assp_interface_log 一行）
 */
public class AsspInterFaceLogDTO {

	/**
	 * Row key; nothing here generates it, so the writer assigns it before saving.
	 */
	private String log_id;

	/** 证书编号 */
	private String cert_id;

	/** 凭证类型 */
	private String vt_code;

	/** 调用的接口方法 */
	private String method;

	/** 调用时间 */
	private String op_time;

	/**
	 * Caller address stored as plain text with no format check.
	 */
	private String op_ip;

	private String op_mac;

	/** 操作用户 */
	private String op_user;

	/**
	 * Year as text here, unlike the int year in EBankVoucherReceiveDTO.
	 */
	private String set_year;

	private String finance_code;

	/** 是否客户端调用：1是，0否 */
	private Integer is_client;

	/** 入参 */
	private String in_params;

	/** 出参 */
	private String out_params;

	/** 错误信息，最长2000字 */
	private String error_msg;

	/** 耗时（毫秒） */
	private Double process_time;

	public String getLog_id() {
		return log_id;
	}

	public void setLog_id(String log_id) {
		this.log_id = log_id;
	}

	public String getCert_id() {
		return cert_id;
	}

	public void setCert_id(String cert_id) {
		this.cert_id = cert_id;
	}

	public String getVt_code() {
		return vt_code;
	}

	public void setVt_code(String vt_code) {
		this.vt_code = vt_code;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getOp_time() {
		return op_time;
	}

	public void setOp_time(String op_time) {
		this.op_time = op_time;
	}

	public String getOp_ip() {
		return op_ip;
	}

	public void setOp_ip(String op_ip) {
		this.op_ip = op_ip;
	}

	public String getOp_mac() {
		return op_mac;
	}

	public void setOp_mac(String op_mac) {
		this.op_mac = op_mac;
	}

	public String getOp_user() {
		return op_user;
	}

	public void setOp_user(String op_user) {
		this.op_user = op_user;
	}

	public String getSet_year() {
		return set_year;
	}

	public void setSet_year(String set_year) {
		this.set_year = set_year;
	}

	public String getFinance_code() {
		return finance_code;
	}

	public void setFinance_code(String finance_code) {
		this.finance_code = finance_code;
	}

	public Integer getIs_client() {
		return is_client;
	}

	/**
	 * Boxed, so null is allowed and differs from 0.
	 */
	public void setIs_client(Integer is_client) {
		this.is_client = is_client;
	}

	public String getIn_params() {
		return in_params;
	}

	public void setIn_params(String in_params) {
		this.in_params = in_params;
	}

	public String getOut_params() {
		return out_params;
	}

	public void setOut_params(String out_params) {
		this.out_params = out_params;
	}

	public String getError_msg() {
		return error_msg;
	}

	/**
	 * Stores the text as given without cutting it to the stated limit, so whoever fills it keeps
	 * it within that length.
	 */
	public void setError_msg(String error_msg) {
		this.error_msg = error_msg;
	}

	public Double getProcess_time() {
		return process_time;
	}

	/**
	 * Boxed, so an unmeasured call can stay null instead of reading as 0 ms.
	 */
	public void setProcess_time(Double process_time) {
		this.process_time = process_time;
	}
}
