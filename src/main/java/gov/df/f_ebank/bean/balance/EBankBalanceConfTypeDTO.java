/*
 * Typed accessors over the EBankMapDTO map for a control type row, with its control elements
 * attached under an extra key so one map carries the type and its fields together.
 */
package gov.df.f_ebank.bean.balance;

import gov.df.f_ebank.bean.EBankMapDTO;

import java.util.List;

/**
 * 额度控制类型（ebank_balance_conf_type 一行）及其控制要素
 */
public class EBankBalanceConfTypeDTO extends EBankMapDTO {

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

	public String getBill_type_code() {
		return getString("bill_type_code");
	}

	public void setBill_type_code(String bill_type_code) {
		put("bill_type_code", bill_type_code);
	}

	public String getBill_type_name() {
		return getString("bill_type_name");
	}

	public void setBill_type_name(String bill_type_name) {
		put("bill_type_name", bill_type_name);
	}

	public String getFinance_code() {
		return getString("finance_code");
	}

	public void setFinance_code(String finance_code) {
		put("finance_code", finance_code);
	}

	/** 控制要素（EBankBalanceConfFieldDTO） */
	public void setBanlanceConfFieldList(List banlanceConfFieldList) {
		// Stored under this exact key with no getter here, so readers call
		// get("banlanceConfFieldList"); the list reference is kept, not copied, and getString
		// would not return it as a list.
		put("banlanceConfFieldList", banlanceConfFieldList);
	}
}
