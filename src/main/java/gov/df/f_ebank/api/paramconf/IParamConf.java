/*
 * Declares map-driven combo, grid and save operations, plus get and update of a single parameter
 * by name and finance code, the get supplying a default value.
 */
package gov.df.f_ebank.api.paramconf;

import gov.df.fap.util.xml.XMLData;
import java.util.List;
import java.util.Map;

/**
 * 电子支付配置参数
 */
public interface IParamConf {

	XMLData getComboData(Map<String, Object> mapParams) throws Exception;

	XMLData getGridData(Map<String, Object> mapParams) throws Exception;

	int saveRecSql(Map<String, Object> mapParams) throws Exception;

	/**
	 * defaltVal is the value the method is given to fall back on, alongside the key and
	 * financeCode.
	 */
	String getEBankConfParam(String key, String defaltVal, String financeCode);

	void updateEBankParamConf(String paraName, String paraValue, String financeCode);

	List getEBankConfParamList(String where);

	List getSelfdomRGCode();
}
