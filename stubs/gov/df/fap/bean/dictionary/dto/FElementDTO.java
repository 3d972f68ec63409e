package gov.df.fap.bean.dictionary.dto;

import gov.df.fap.util.xml.XMLData;

/**
 * Stand-in for the platform's element value (a row of an element table such as ma_ele_bank): a
 * map of its columns by lower-case name, with accessors for its id and name.
 */
public class FElementDTO extends XMLData {

	private static final long serialVersionUID = 1L;

	public String getChr_id() {
		return (String) get("chr_id");
	}

	public String getChr_name() {
		return (String) get("chr_name");
	}

	public void setChr_name(String chr_name) {
		put("chr_name", chr_name);
	}
}
