/*
 * Carries one voucher-type node entered on the page; it only has setters, so its values leave the
 * object through convertToMap, which puts them under the ebank_billtypeaddr column names.
 */
package gov.df.f_ebank.bean.voucherTypeManage;

import java.util.HashMap;
import java.util.Map;

/**
 * 页面维护的凭证类型（ebank_billtypeaddr 的凭证类型节点）
 */
public class EBankVoucherTypeDTO {

	private String chr_id;

	private String chr_code;

	private String chr_name;

	/** 上级节点的chr_id */
	private String parent_id;

	private String finance_code;

	public void setChr_id(String chr_id) {
		this.chr_id = chr_id;
	}

	public void setChr_code(String chr_code) {
		this.chr_code = chr_code;
	}

	public void setChr_name(String chr_name) {
		this.chr_name = chr_name;
	}

	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}

	public void setFinance_code(String finance_code) {
		this.finance_code = finance_code;
	}

	/** 按 ebank_billtypeaddr 的列名转为Map */
	public Map convertToMap() {
		// All five keys are always present; a field that was never set stays null and is stored as
		// a null value in the HashMap.
		Map map = new HashMap();
		map.put("chr_id", chr_id);
		map.put("chr_code", chr_code);
		map.put("chr_name", chr_name);
		map.put("parent_id", parent_id);
		map.put("finance_code", finance_code);
		return map;
	}
}
