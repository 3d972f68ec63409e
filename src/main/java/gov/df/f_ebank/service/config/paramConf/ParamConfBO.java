/*
 * Service facade for e-bank configuration parameters. Grid and combo queries run directly against
 * the tables through GeneralDAO and return their rows in an XMLData under the key lsData.
 * Single-parameter reads, updates and list queries are delegated to ParamConfDAO, which owns the
 * parameter cache.
 */
package gov.df.f_ebank.service.config.paramConf;

import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.xml.XMLData;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("paramConfBO")
public class ParamConfBO  implements IParamConf
{
    @Autowired
	@Qualifier("generalDAO")
    private GeneralDAO generalDAO;
    
    @Autowired
    private ParamConfDAO paramConfDAO;
	public GeneralDAO getGeneralDAO() {
		return generalDAO;
	}
 
    
    
    
	public XMLData getComboData(Map<String, Object> mapParams) throws Exception {
		XMLData xData = new XMLData();
	    Object[] obj = null;

	    String inctype_code = (String)mapParams.get("inctype_code");

	    List lsData = null;              //提供数据给客户端组合框
	    // Only enabled organizations are offered. The query takes no parameters, so an empty
	    // argument array is passed.
	    String sql = "select chr_code,chr_name from ebank_finance_org where enabled='1'"; 
	    obj = new Object[0];
	    lsData = generalDAO.findBySql(sql, obj);
	    xData.put("lsData", lsData);
	    
	    return xData;
	}

	public XMLData getGridData(Map<String, Object> mapParams) throws Exception {
		XMLData xData = new XMLData();
	    Object[] obj = null;     
	    String fieldDisptype = (String)mapParams.get("fieldDisptype");
	    String financeCode = (String)mapParams.get("financeCode");
	    List lsData = null;
	    // The join keeps only parameters that belong to an enabled organization. fieldDisptype is
	    // bound to LIKE, so a caller can pass a pattern with % wildcards to match several display
	    // types.
	    String sql = "select t1.chr_id,t1.chr_code,t1.chr_name,t1.chr_value,t1.finance_code,t2.chr_name rg_name from EBANK_CONF_PARAM  t1,ebank_finance_org t2 where " +
	    		"t1.finance_code =t2.chr_code and t2.enabled='1' and t1.finance_code=? and field_disptype like ? ";
		obj = new Object[]{financeCode, fieldDisptype};
	    lsData = generalDAO.findBySql(sql,obj);
	    
        xData.put("lsData", lsData);
	    
	    return xData;
	}
	public int saveRecSql(Map<String, Object> mapParams) throws Exception {
		
		String chrName = (String)mapParams.get("chrName");
		String chrValue = (String)mapParams.get("chrValue");
		String financeCode = (String)mapParams.get("financeCode");
		
		// The parameter is matched by chr_name rather than chr_code, and 1 is returned however
		// many rows changed. The DAO clears the whole parameter cache afterwards.
		updateEBankParamConf(chrName, chrValue, financeCode);
		
	    return 1;
	}


	@Override
	public String getEBankConfParam(String key, String defaltVal,	String financeCode) {
		
		// Returns defaltVal when the finance organization has no such parameter.
		return paramConfDAO.getEBankConfParam(key,  defaltVal, financeCode);
	}


	public void updateEBankParamConf(String paraName, String paraValue,	String financeCode) {
		paramConfDAO.updateEBankParamConf(paraName,  paraValue,	 financeCode);
		
	}


	public List getEBankConfParamList(String where) {
		
		return paramConfDAO.getEBankConfParamList(where);
	}




	public List getSelfdomRGCode() {
		return paramConfDAO.getSelfdomRGCode();
	}




}
