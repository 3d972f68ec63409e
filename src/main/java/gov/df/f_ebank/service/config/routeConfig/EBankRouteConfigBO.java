/*
 * Keeps route rows in ebank_route_config, each mapping an original URL to a target URL for one
 * finance code, and copies each successful write into the shared cache. The insert, delete and
 * modify methods run their SQL first and touch the cache only after it succeeds, so a failed
 * statement leaves the cache unchanged. getAllRouteInfo and getRounteByFinance query the table
 * directly and do not read the cache.
 */
package gov.df.f_ebank.service.config.routeConfig;

import gov.df.f_ebank.api.routeConfig.IEBankRouteConfig;
import gov.df.fap.api.log.ILog;
import gov.df.fap.api.redis.CacheUtil;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Route rows in ebank_route_config are looked up by finance code and original URL, and the cache
 * keeps tar_url under the key financeCode+"#"+oriUrl.
 */
@Service("eBankRouteConfigBO")
public class EBankRouteConfigBO implements IEBankRouteConfig{

	
	@Autowired
	private CacheUtil cacheUtil;
	
	@Autowired
	private ILog log;
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	
	@Override	
	public List getAllRouteInfo(){
		// Ordering by ori_url puts rows for the same original URL under different finance codes
		// next to each other.
		String sql ="select * from ebank_route_config order by ori_url";
		return this.generalDAO.findBySql(sql);
	}

	public void insertRouteInfo(String actionName, String oriUrl, String tarUrl,String financeCode,
			String remark) throws Exception {
		// The pair (ori_url, finance_code) must be unique, and it is the same pair the cache key
		// is built from.
		String sql ="select * from ebank_route_config where ori_url = ? and finance_code=? ";
		List list = this.generalDAO.findBySql(sql,new Object[] {oriUrl,financeCode});
		if(list.size()>0){
			throw new Exception("该路由信息已经存在!");
		}
		String id = UUIDRandom.generate();
		// The insert has no column list, so values bind by position and depend on the table's
		// columns being in the order id, oriUrl, tarUrl, financeCode, actionName, remark.
		sql ="insert into ebank_route_config values(?,?,?,?,?,?)";
		try{
			this.generalDAO.executeBySql(sql,new Object[] {id,oriUrl,tarUrl,financeCode,actionName,remark});
		}catch(Exception e){
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
			// Only the message is rethrown; the stack trace exists only in the log entry written
			// just above.
			throw new Exception(e.getMessage());
		}
		// 缓存键为 财政机构编码+"#"+原地址
		cacheUtil.put(financeCode+"#"+oriUrl, tarUrl);
	}

	public void deleteRouteInfo(String actionName, String oriUrl,String financeCode) throws Exception {
		// The row must also match action_name, but the cache eviction below uses only finance code
		// and URL, so the cache entry is removed even when no row matched.
		String sql = "delete from ebank_route_config where action_name = ? and ori_url = ?  and finance_code=?";
		try{
			this.generalDAO.executeBySql(sql,new Object[] {actionName,oriUrl,financeCode});
		}catch(Exception e){
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
		cacheUtil.delete(financeCode+"#"+oriUrl);
	}

	
	public void modifyRouteInfo(String actionName, String oriUrl, String tarUrl,String financeCode,
			String remark) throws Exception {
		// Rows are found by ori_url and finance_code, so neither can be changed through this
		// method; finance_code is set to the same value it is matched on.
		String sql = "update ebank_route_config set tar_url = ?, action_name = ?, remark = ?, finance_code = ?  "
				+ "where ori_url = ? and finance_code = ?";
		try{
			this.generalDAO.executeBySql(sql,new Object[] {tarUrl,actionName,remark,financeCode,oriUrl,financeCode});
		}catch(Exception e){
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
		// Evicting and then putting the same key leaves the cache holding the new tarUrl for this
		// finance code and URL.
		cacheUtil.delete(financeCode+"#"+oriUrl);
		cacheUtil.put(financeCode+"#"+oriUrl, tarUrl);
	}

	/**
	 * Returns null when no row exists for the pair, returns tar_url when exactly one row exists,
	 * and throws a RuntimeException when several rows share the same finance code and URL, which
	 * insertRouteInfo refuses to create.
	 */
	public String getRounteByFinance(String url, String financeCode) {
		
		String sql = "select * from ebank_route_config where finance_code=? and ori_url=?";
		List routeList = this.generalDAO.findBySql(sql, new Object[]{financeCode,url});
		
		if(routeList.size()==0){
			return null;
		}else if(routeList.size()>1){
			throw new RuntimeException("此url" + url + "财政机构" + financeCode + "维护多个路由请联系管理员");
		}else{
			Map map = (Map) routeList.get(0);
			return (String) map.get("tar_url");
		}
	}

}
