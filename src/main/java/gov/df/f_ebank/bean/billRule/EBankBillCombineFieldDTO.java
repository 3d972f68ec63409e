/*
 * Typed accessors over the EBankMapDTO map, one fixed lower-case key per column, so a row map from
 * a query and this bean share one store and every getter returns text.
 */
package gov.df.f_ebank.bean.billRule;

import gov.df.f_ebank.bean.EBankMapDTO;

/**
 * 合单字段（ebank_bill_combine_field 一行）：按哪个要素的哪一级拆分单据
 */
public class EBankBillCombineFieldDTO extends EBankMapDTO {

	/**
	 * Kept fixed so serialized instances stay readable while the key set is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public String getChr_id() {
		return getString("chr_id");
	}

	public void setChr_id(String chr_id) {
		put("chr_id", chr_id);
	}

	/** 要素编码 */
	public String getEle_code() {
		return getString("ele_code");
	}

	public void setEle_code(String ele_code) {
		put("ele_code", ele_code);
	}

	/** 要素名称 */
	public String getEle_name() {
		return getString("ele_name");
	}

	public void setEle_name(String ele_name) {
		put("ele_name", ele_name);
	}

	/** 要素编码规则，各级长度以-分隔 */
	public String getEle_rule() {
		return getString("ele_rule");
	}

	public void setEle_rule(String ele_rule) {
		put("ele_rule", ele_rule);
	}

	/** 要素级次：0顶级，-1底级，-2任意级，n为第n级 */
	public String getLevel_num() {
		// Level is text, so "-1" and "-2" must be compared as strings or parsed first.
		return getString("level_num");
	}

	public void setLevel_num(String level_num) {
		put("level_num", level_num);
	}

	/** 是否要素："1"为要素 */
	public String getIs_ele() {
		// Text flag; a missing key gives null rather than "0".
		return getString("is_ele");
	}

	public void setIs_ele(String is_ele) {
		put("is_ele", is_ele);
	}
}
