/*
 * Reads and writes e-bank configuration parameters in ebank_conf_param, keyed in caches as
 * financeCode + "#" + chr_code, for example "340000#abc". getEBankConfParam works against the
 * in-process EBankServerCache map, and the memcached variant works against a memcached client.
 * Both load a missing entry from the database, Base64-decode the ebank_pb_user_password value and
 * fall back to a default. Updates write the table and then clear the whole in-process cache, so
 * later reads reload.
 */
package gov.df.f_ebank.service.config.paramConf;

import gov.df.f_ebank.util.catche.EBankServerCache;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.memcache.MemCachedClient;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.portal.Base64;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class ParamConfDAO {
    
    @Autowired
    private ILog log;
    
    @Autowired
	@Qualifier("generalDAO")
    private GeneralDAO generalDAO;
    
    public GeneralDAO getGeneralDAO() {
		return generalDAO;
	}
	public void setGeneralDAO(GeneralDAO generalDAO) {
		this.generalDAO = generalDAO;
	}

	/**
     * 功能描述:取缓存中的配置参数
     *
     * @param key 参数
     * @param defaultVal  默认值
     * @param financeCode 财政机构编码
     */
	@SuppressWarnings("unchecked")
	public String getEBankConfParam(String key, String defaultVal,	String financeCode) {
		 //缓存为空或缓存中没有该参数时，从数据库加载
        if (EBankServerCache.EPAY_CONF_PARAM_CACHE.isEmpty()|| EBankServerCache.EPAY_CONF_PARAM_CACHE.get(financeCode+"#"+key)==null) {
            // The cache is filled lazily, one key at a time. A parameter with no row is never
            // cached, so each read of it queries the database again.
            try {
            	String sql="select chr_code, chr_value,finance_code from ebank_conf_param where  finance_code=?  and chr_code = ?";
				List list = generalDAO.findBySql(sql,new Object[]{financeCode,key});
				for(int i= 0 , n=list.size(); i<n; i++){
					Map data =(Map)list.get(i);
					EBankServerCache.EPAY_CONF_PARAM_CACHE.put(  data.get("finance_code")+"#"+data.get("chr_code"),data.get("chr_value") );
				}
            } catch (Exception e) {
                log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
                // Database errors are logged with their stack trace and surfaced as an unchecked
                // exception, so callers that do not declare Exception still see the failure.
                throw new RuntimeException("查询电子凭证配置参数错误！");
            }
        }
        String value = new String();
        // The password parameter is held Base64-encoded and is decoded on read. The key comparison
        // ignores case.
        if(!"ebank_pb_user_password".equalsIgnoreCase(key)){
            value = (String)EBankServerCache.EPAY_CONF_PARAM_CACHE.get(financeCode+"#"+key);
        }else {
            value= Base64.decode((String)EBankServerCache.EPAY_CONF_PARAM_CACHE.get(financeCode+"#"+key));
        }
        // A key found in neither the cache nor the table yields the caller's default.
        if (value == null) {
            return defaultVal;
        }
        return value;
	}

	/*
	 * 从memcached取值
	 */
	@SuppressWarnings("unchecked")
	public String getEBankConfParamFromMemcached(String key, String defaultVal, String financeCode) {
		MemCachedClient cacheClient = (MemCachedClient) SessionUtil.getServerBean("memcachedClient");
		String uniqueKey=financeCode + "#" + key;
		// Follows the same lookup as getEBankConfParam, but the cache is the shared
		// memcachedClient server bean instead of the local map.
		String uniquevalue=(String) cacheClient.get(uniqueKey);
		
		if (uniquevalue == null) {
			try {
				String sql = "select chr_code, chr_value,finance_code from ebank_conf_param where  finance_code=?  and chr_code = ?";
				List list = generalDAO.findBySql(sql, new Object[] { financeCode,key });
				for (int i = 0, n = list.size(); i < n; i++) {
					Map data = (Map) list.get(i);
					cacheClient.add(data.get("finance_code") + "#"
							+ data.get("chr_code"), data.get("chr_value"));
				}
			} catch (Exception e) {
				log.error(this.getClass().getName(), e.getMessage()+ ExceptionUtils.getStackTrace(e));
				throw new RuntimeException("查询电子凭证配置参数错误！");
			}
		}
		String value = new String();
		if (!"ebank_pb_user_password".equalsIgnoreCase(key)) {
			value = (String) cacheClient.get(financeCode + "#" + key);
		} else {
			value = Base64.decode((String) cacheClient.get(financeCode + "#" + key));
		}
		if (value == null) {
			return defaultVal;
		}
		return value;
	}
	
	
	/**
	 * 更新电子凭证配置参数
	 * @param paraName
	 * @param paraValue
	 * @param financeCode
	 */
	public void updateEBankParamConf(String paraName, String paraValue,	String financeCode){
		String strSql = "update ebank_conf_param set chr_value = ? where chr_name = ?"
			+ " and finance_code=? ";
		generalDAO.executeBySql(strSql,new Object[]{paraValue,paraName,financeCode});
		// Clearing every entry, not just the changed key, makes all later reads reload from the
		// table.
		EBankServerCache.EPAY_CONF_PARAM_CACHE.clear();
		
	}

	/**
	 * 获取配置参数列表
	 * 
	 */

	public List getEBankConfParamList(String where) {
		List list = null;
		try {
			StringBuffer str = new StringBuffer();
			// where is appended as-is directly after the table name, so it must supply its own
			// leading space and keyword. A null or empty string returns every row.
			if (!"".equals(where) && null != where) {
				str.append("select * from ebank_conf_param").append(where);
			} else {
				str.append("select * from ebank_conf_param");
			}
			list = generalDAO.findBySql(str.toString());
		} catch (Exception e) {
			// Errors are only logged, so a failed query returns null rather than throwing.
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}
		return list;
	}


	/**
	 * 获取区划代码(rg_code)与对应的fj_code
	 */
	public List getSelfdomRGCode() {
		StringBuffer sql=new StringBuffer();
		sql.append("select rg_code ,fj_code from epay_fjrgcode");
		return generalDAO.findBySql(sql.toString());
		
	}
	

	
    
    
    
}
