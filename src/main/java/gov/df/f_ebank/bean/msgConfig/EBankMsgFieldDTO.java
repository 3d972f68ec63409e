/*
 * Gives typed access to one message-field configuration row, which is stored as map entries in
 * EBankMapDTO. Each getter reads, and each setter puts, under a key spelled exactly like the
 * column name. Setters accept any Object, while getters return the value through getString, so the
 * stored type is whatever the caller put. The length, null and value-set entries together describe
 * how a field's value is to be checked.
 */
package gov.df.f_ebank.bean.msgConfig;

import gov.df.f_ebank.bean.EBankMapDTO;

/**
 * 报文字段配置（ebank_msg_field 一行）：报文字段名与业务字段名的对应及校验规则
 */
public class EBankMsgFieldDTO extends EBankMapDTO {

	private static final long serialVersionUID = 1L;

	public String getField_name() {
		return getString("field_name");
	}

	public void setField_name(Object field_name) {
		put("field_name", field_name);
	}

	public String getDisp_field_name() {
		return getString("disp_field_name");
	}

	public void setDisp_field_name(Object disp_field_name) {
		put("disp_field_name", disp_field_name);
	}

	public String getData_type() {
		return getString("data_type");
	}

	public void setData_type(Object data_type) {
		put("data_type", data_type);
	}

	public String getData_format() {
		return getString("data_format");
	}

	public void setData_format(Object data_format) {
		put("data_format", data_format);
	}

	public String getDefault_value() {
		return getString("default_value");
	}

	public void setDefault_value(Object default_value) {
		put("default_value", default_value);
	}

	public String getDescription() {
		return getString("description");
	}

	public void setDescription(Object description) {
		put("description", description);
	}

	public String getDisplay_order() {
		return getString("display_order");
	}

	public void setDisplay_order(Object display_order) {
		put("display_order", display_order);
	}

	/** 是否可空："0"为必填 */
	public String getIs_null() {
		return getString("is_null");
	}

	public void setIs_null(Object is_null) {
		put("is_null", is_null);
	}

	/**
	 * The bounds are stored as strings, so a numeric bound such as 32 comes back as "32" and must
	 * be parsed by the caller.
	 */
	public String getLen_min() {
		return getString("len_min");
	}

	public void setLen_min(Object len_min) {
		put("len_min", len_min);
	}

	public String getLen_max() {
		return getString("len_max");
	}

	public void setLen_max(Object len_max) {
		put("len_max", len_max);
	}

	/** 取值范围，以#分隔 */
	public String getVal_set() {
		return getString("val_set");
	}

	public void setVal_set(Object val_set) {
		put("val_set", val_set);
	}

	/**
	 * check_field and finance_code have only getters here, so their entries come from whatever
	 * filled the map.
	 */
	public String getCheck_field() {
		return getString("check_field");
	}

	public String getFinance_code() {
		return getString("finance_code");
	}
}
