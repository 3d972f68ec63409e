/*
 * Most methods take a parameter map or finance code and return a result map; creSynBillAndPosition
 * reads the servlet request, and fullSynBillTypeAddr works from a certificate ID and finance code,
 * returning nothing and reporting failure only by exception.
 */
package gov.df.f_ebank.api.voucherTypeManage;

import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 凭证类型及印章位置维护
 */
public interface IEBankVoucherTypeManage {

	Map<String, Object> findAllBillandPosition(Map<String, Object> mapParams);

	Map<String, Object> delElebillInfo(Map<String, Object> mapParams);

	Map<String, Object> creSynBillAndPosition(HttpServletRequest request, HttpServletResponse response);

	void fullSynBillTypeAddr(String certID, String financeCode) throws Exception;

	Map<String, Object> initBillTypeList(String financeCode);

	Map<String, Object> saveOrUpdateElebillInfo(Map<String, Object> mapParams);
}
