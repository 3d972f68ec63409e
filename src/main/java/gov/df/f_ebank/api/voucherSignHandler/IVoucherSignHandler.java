/*
 * Declares lookups that return XMLData for a parameter map: voucher type codes and subsystem data.
 */
package gov.df.f_ebank.api.voucherSignHandler;

import gov.df.fap.util.xml.XMLData;
import java.util.Map;

public interface IVoucherSignHandler {

	XMLData getVt_code(Map<String, Object> mapParams) throws Exception;

	XMLData getSubsysData(Map<String, Object> mapParams) throws Exception;
}
