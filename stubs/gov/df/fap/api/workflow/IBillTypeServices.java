package gov.df.fap.api.workflow;

import java.util.Map;

/**
 * Stand-in for the platform's bill type service: bill numbers by the numbering rule of a bill
 * type.
 */
public interface IBillTypeServices {

	/** A new bill number of the bill type, by its rule over the bill's values. */
	String getBillNo(String billTypeCode, Map bill) throws Exception;
}
