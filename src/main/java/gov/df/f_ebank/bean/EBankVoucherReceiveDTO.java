/*
 * Mutable bean for one received voucher record with plain fields and no validation. Strings start
 * null, int fields start at 0, and voucher_flag alone has a preset value. Counts and status are
 * not advanced here; whoever processes the voucher sets them.
 */
package gov.df.f_ebank.bean;

/**
 * 凭证接收记录（ebank_voucher_receive_log 一行）
 */
public class EBankVoucherReceiveDTO {

	private String id;

	private String finance_code;

	/**
	 * Primitive, so an unset year reads as 0, not null.
	 */
	private int set_year;

	private String vt_code;

	private String voucher_no;

	/** 凭证标志：1正常接收单，2退回单 */
	private String voucher_flag = "1";

	/** 状态：0未处理，1签收成功，2签收失败，3已退回 */
	private String voucher_status;

	/** 接收日期 */
	private String voucher_date;

	/** 最后处理日期 */
	private String last_op_date;

	/** 处理次数 */
	private int op_count;

	/** 退回原因 */
	private String back_reason;

	/** 失败原因 */
	private String fail_reason;

	/** 凭证报文 */
	private String message;

	/**
	 * Stored as given; the bean does not compute it from message.
	 */
	private String message_hash;

	private String remark;

	/** 是否有效：1有效 */
	private String is_valid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getVt_code() {
		return vt_code;
	}

	public void setVt_code(String vt_code) {
		this.vt_code = vt_code;
	}

	public String getVoucher_no() {
		return voucher_no;
	}

	public void setVoucher_no(String voucher_no) {
		this.voucher_no = voucher_no;
	}

	public String getVoucher_flag() {
		return voucher_flag;
	}

	public void setVoucher_flag(String voucher_flag) {
		this.voucher_flag = voucher_flag;
	}

	public String getVoucher_status() {
		return voucher_status;
	}

	public void setVoucher_status(String voucher_status) {
		this.voucher_status = voucher_status;
	}

	public String getVoucher_date() {
		return voucher_date;
	}

	public void setVoucher_date(String voucher_date) {
		this.voucher_date = voucher_date;
	}

	public String getLast_op_date() {
		return last_op_date;
	}

	public void setLast_op_date(String last_op_date) {
		this.last_op_date = last_op_date;
	}

	public int getOp_count() {
		return op_count;
	}

	public void setOp_count(int op_count) {
		this.op_count = op_count;
	}

	public String getBack_reason() {
		return back_reason;
	}

	public void setBack_reason(String back_reason) {
		this.back_reason = back_reason;
	}

	public String getFail_reason() {
		return fail_reason;
	}

	public void setFail_reason(String fail_reason) {
		this.fail_reason = fail_reason;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage_hash() {
		return message_hash;
	}

	public void setMessage_hash(String message_hash) {
		this.message_hash = message_hash;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getIs_valid() {
		return is_valid;
	}

	public void setIs_valid(String is_valid) {
		this.is_valid = is_valid;
	}
}
