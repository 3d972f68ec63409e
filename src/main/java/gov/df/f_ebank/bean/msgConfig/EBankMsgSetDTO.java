/*
 * Wraps one message-type configuration row as map entries in EBankMapDTO, keyed by column name,
 * together with the field configuration lists for its bill and its detail rows. Besides the plain
 * accessors, getBillView and getVoucherView choose the source that bill and detail rows are read
 * from: a configured query wrapped as a subquery, or else the table name. The two field lists are
 * stored under the keys billFieldList and voucherFieldList and are returned as raw Lists, so
 * callers cast their elements.
 */
package gov.df.f_ebank.bean.msgConfig;

import gov.df.f_ebank.bean.EBankMapDTO;

import java.util.List;

/**
 * 报文类型配置（ebank_msg_type 一行）及其单据、明细字段配置
 */
public class EBankMsgSetDTO extends EBankMapDTO {

	private static final long serialVersionUID = 1L;

	public String getChr_id() {
		return getString("chr_id");
	}

	public void setChr_id(String chr_id) {
		put("chr_id", chr_id);
	}

	/** 报文类型编码（凭证类型） */
	public String getChr_code() {
		return getString("chr_code");
	}

	public void setChr_code(String chr_code) {
		put("chr_code", chr_code);
	}

	public String getChr_name() {
		return getString("chr_name");
	}

	public void setChr_name(String chr_name) {
		put("chr_name", chr_name);
	}

	/** 单据表 */
	public String getBill_table() {
		return getString("bill_table");
	}

	public void setBill_table(String bill_table) {
		put("bill_table", bill_table);
	}

	/** 明细表 */
	public String getVoucher_table() {
		return getString("voucher_table");
	}

	public void setVoucher_table(String voucher_table) {
		put("voucher_table", voucher_table);
	}

	/** 代替单据表读取单据的查询语句 */
	public String getBill_table_sql() {
		return getString("bill_table_sql");
	}

	/** 代替明细表读取明细的查询语句 */
	public String getVoucher_table_sql() {
		return getString("voucher_table_sql");
	}

	/** 读取单据的来源：配置了查询语句时为该语句的子查询，否则为单据表 */
	public String getBillView() {
		return view(getBill_table_sql(), getBill_table());
	}

	/** 读取明细的来源：配置了查询语句时为该语句的子查询，否则为明细表 */
	public String getVoucherView() {
		return view(getVoucher_table_sql(), getVoucher_table());
	}

	/**
	 * Falls back to the table when the query is null, empty or only whitespace. Otherwise it wraps
	 * the query in parentheses so it can stand where a table name goes in a FROM clause. Example:
	 * sql "select * from t" with table "ebank_x" gives "(select * from t)", while sql "  " gives
	 * "ebank_x". If both are null, the result is null.
	 */
	private static String view(String sql, String table) {
		return sql == null || "".equals(sql.trim()) ? table : "(" + sql + ")";
	}

	/** 单据DTO类名 */
	public String getBill_dto() {
		return getString("bill_dto");
	}

	public void setBill_dto(String bill_dto) {
		put("bill_dto", bill_dto);
	}

	/** 明细DTO类名 */
	public String getVoucher_dto() {
		return getString("voucher_dto");
	}

	public void setVoucher_dto(String voucher_dto) {
		put("voucher_dto", voucher_dto);
	}

	/** 单据主键字段 */
	public String getBill_id() {
		return getString("bill_id");
	}

	public void setBill_id(String bill_id) {
		put("bill_id", bill_id);
	}

	/** 明细主键字段 */
	public String getVoucher_id() {
		return getString("voucher_id");
	}

	public void setVoucher_id(String voucher_id) {
		put("voucher_id", voucher_id);
	}

	/** 明细关联单据的字段 */
	public String getReference_id() {
		return getString("reference_id");
	}

	public void setReference_id(String reference_id) {
		put("reference_id", reference_id);
	}

	public String getCode_comparison_id() {
		return getString("code_comparison_id");
	}

	public void setCode_comparison_id(String code_comparison_id) {
		put("code_comparison_id", code_comparison_id);
	}

	/** 签收回调类名 */
	public String getCallback_class() {
		return getString("callback_class");
	}

	public void setCallback_class(String callback_class) {
		put("callback_class", callback_class);
	}

	public String getSender() {
		return getString("sender");
	}

	public void setSender(String sender) {
		put("sender", sender);
	}

	public String getReceiver() {
		return getString("receiver");
	}

	public void setReceiver(String receiver) {
		put("receiver", receiver);
	}

	/** 单据字段配置（EBankMsgFieldDTO） */
	public List getBillFieldList() {
		return (List) get("billFieldList");
	}

	public void setBillFieldList(List billFieldList) {
		put("billFieldList", billFieldList);
	}

	/** 明细字段配置（EBankMsgFieldDTO） */
	public List getVoucherFieldList() {
		return (List) get("voucherFieldList");
	}

	public void setVoucherFieldList(List voucherFieldList) {
		put("voucherFieldList", voucherFieldList);
	}
}
