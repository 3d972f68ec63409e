package gov.df.fap.bean.rule;

import gov.df.fap.bean.util.DTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's voucher DTO: a record that the workflow moves, and that carries
 * its detail records when it is a bill.
 */
public class FVoucherDTO extends DTO {

	private static final long serialVersionUID = 1L;

	private List details = new ArrayList();

	public List getDetails() {
		return details;
	}

	public void setDetails(List details) {
		this.details = details;
	}
}
