/*
 * Holds one node of a two-level tree, either a voucher type at the top or a seal position below
 * it. A top node leaves parent_id empty. A seal position points to its type through parent_id and
 * also repeats that type's chr_id and chr_code in chr_id1 and chr_code1, so these copies must be
 * kept in step when a type changes.
 */
package gov.df.f_ebank.bean.voucherTypeManage;

/**
 * 凭证类型及印章位置（ebank_billtypeaddr 一行）：凭证类型为顶级节点，印章位置挂在其下
 */
public class EBankBillTypeAddrDTO {

	private String chr_id;

	private String chr_code;

	private String chr_name;

	/** 上级凭证类型的chr_id，凭证类型本身为空 */
	private String parent_id;

	/** 所属凭证类型的chr_id */
	private String chr_id1;

	/** 所属凭证类型的编码 */
	private String chr_code1;

	private String finance_code;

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

	public String getParent_id() {
		return parent_id;
	}

	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}

	public String getChr_id1() {
		return chr_id1;
	}

	public void setChr_id1(String chr_id1) {
		this.chr_id1 = chr_id1;
	}

	public String getChr_code1() {
		return chr_code1;
	}

	public void setChr_code1(String chr_code1) {
		this.chr_code1 = chr_code1;
	}

	public String getFinance_code() {
		return finance_code;
	}

	public void setFinance_code(String finance_code) {
		this.finance_code = finance_code;
	}
}
