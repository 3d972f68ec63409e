package gov.df.fap.bean.rule;

import gov.df.fap.bean.util.DTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's voucher DTO: a record that the workflow moves, and that carries
 * its detail records when it is a bill; its voucher number and whether it is valid (1, as a new
 * record is) or deleted (0).
 */
public class FVoucherDTO extends DTO {

	private static final long serialVersionUID = 1L;

	private List details = new ArrayList();

	private String vou_no;

	private int is_valid = 1;

	public List getDetails() {
		return details;
	}

	public void setDetails(List details) {
		this.details = details;
	}

	public String getVou_no() {
		return vou_no;
	}

	public void setVou_no(String vou_no) {
		this.vou_no = vou_no;
	}

	public int getIs_valid() {
		return is_valid;
	}

	public void setIs_valid(int is_valid) {
		this.is_valid = is_valid;
	}
}
