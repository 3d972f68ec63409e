/*
 * Holds one row of a code mapping, pairing an inner system code with its outer system code, along
 * with an id and the mapping's cp_code and cp_name. It is a plain mutable bean with no checks, so
 * any field may be null.
 */
package gov.df.f_ebank.bean.msgConfig;

/**
 * 代码对照（pay_code_comparison）：内部系统编码与外部系统编码的对应
 */
public class ComparisonObj {

	private String id;

	private String cp_code;

	private String cp_name;

	private String in_sys_code;

	private String out_sys_code;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCp_code() {
		return cp_code;
	}

	public void setCp_code(String cp_code) {
		this.cp_code = cp_code;
	}

	public String getCp_name() {
		return cp_name;
	}

	public void setCp_name(String cp_name) {
		this.cp_name = cp_name;
	}

	public String getIn_sys_code() {
		return in_sys_code;
	}

	public void setIn_sys_code(String in_sys_code) {
		this.in_sys_code = in_sys_code;
	}

	public String getOut_sys_code() {
		return out_sys_code;
	}

	public void setOut_sys_code(String out_sys_code) {
		this.out_sys_code = out_sys_code;
	}
}
