/*
 * Serves stamp authorization: it lists users, stamps and enabled finance organisations as flat
 * rows, and adds or removes rows in ebank_conf_stamp_user that give a user a stamp under a finance
 * code. Each method returns a map whose "result" starts as "success" and changes to "fail", with a
 * "reason", when a caught step fails. The data list is stored under a key of its own. In the
 * lists, belong_org, or chr_id together with finance_code, link rows to one another, so users can
 * be placed under organisations and stamps under finance codes. The request and response arguments
 * are never read.
 */
package gov.df.f_ebank.service.config.stampAuth;

import gov.df.f_ebank.api.stampAuth.IEBankStampAuth;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankStampAuthBO implements IEBankStampAuth{
	
	@Autowired
	private ILog log;
	
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	
	/**
	 * Builds one list from three kinds of rows. Users carry their organisation as belong_org, or
	 * belong_type when no organisation is set. Two fixed rows follow: guid 001 for the system
	 * administrator and guid 000 for users. Last come the organisations, each with belong_org 000.
	 * Through belong_org, organisations link to guid 000 and users link to their organisation.
	 */
	public Map<String, Object> findUsers(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "success");
		try {

			String sql = "select t.user_id guid,t.user_code code,t.user_code || ' ' || t.user_name name, case when t.belong_org  is null then t.belong_type else t.belong_org end as belong_org,t.belong_type from sys_usermanage t";
			List list = this.generalDAO.findBySql(sql);
			// distinct keeps one row per organisation even when many users belong to it, and the
			// join drops organisations that have no users.
			String orgSql = "select distinct b.chr_id as guid ,b.chr_name as name,'000' as belong_org from ebank_bank_org b ,sys_usermanage u where b.chr_id=u.belong_org";
			List orgList = this.generalDAO.findBySql(orgSql);
			Map<String,Object> adminMap = new HashMap<String,Object>();
			adminMap.put("guid", "001");
			adminMap.put("name", "系统管理员");
			adminMap.put("belong_org", "000");
			// Adding rows to the list returned by findBySql requires that list to be modifiable.
			list.add(adminMap);
			Map<String,Object> userMap = new HashMap<String,Object>();
			userMap.put("guid", "000");
			userMap.put("name", "用户");
			userMap.put("belong_org", "");
			list.add(userMap);
			list.addAll(orgList);
			map.put("userList", list);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}
		return map;
	}

	/**
	 * Returns stamps followed by enabled finance organisations in one list. Finance rows alias
	 * chr_code as chr_id, so both kinds expose chr_id and chr_name, and a stamp's finance_code can
	 * be matched to a finance row's chr_id.
	 */
	public Map<String,Object> findStamps(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("result", "success");
		String sql = "select chr_code chr_id,chr_name from ebank_finance_org "
				+ "where enabled='1' ";
		// This query runs outside the try block, so a failure here is thrown to the caller instead
		// of being reported through "result".
		List listFinance = this.generalDAO.findBySql(sql);
		try {
			sql = "select t.chr_id ,t.chr_name, t.finance_code from ebank_stamp t ";
			List list = this.generalDAO.findBySql(sql);
			for (int i = 0; i < listFinance.size(); i++) {
				list.add(listFinance.get(i));
			}
			map.put("stampList", list);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}
		return map;
	}

	public Map<String, Object> getStampsByUser(Map<String, Object> mapParams) {

		Map<String,Object> map = new HashMap<String,Object>();
		
		try {
			Object[] params = null;
			map.put("result", "success");
			String userId = (String)mapParams.get("userId");
			// Every row gets the constant parent_id 999, so all of the user's stamps share the
			// same parent_id.
			String sql = "select s.chr_id, s.chr_name, 999 parent_id from sys_usermanage u,ebank_conf_stamp_user su, " +
					"ebank_stamp s where u.user_id = su.user_id and" +
					" su.stamp_id = s.chr_id and u.user_id = ?";
			params = new Object[] { userId };
			List list = this.generalDAO.findBySql(sql, params);
			map.put("stampList", list);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}

		return map;
	}

	/**
	 * Applies one toggle to each stamp and finance pair in the JSON array stampidAndFinance for
	 * the given userId. With flag "true" a missing link row is inserted, and with flag "false" an
	 * existing one is deleted. Any other flag, or a row already in the wanted state, leaves the
	 * table unchanged. "count" holds only the rows affected by the last insert or delete executed.
	 */
	public Map<String, Object> updateStampUserFinance(Map<String, Object> mapParams){
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "success");
		
		String stampidAndFinance = (String) mapParams.get("stampidAndFinance");
		// Each ":null," becomes ":\"\"," before parsing. For example,
		// {"stampId":"s1","financeCode":null,"x":1} yields financeCode "", so an empty string is
		// bound. A null that is the last value before a closing brace has no comma after it and
		// stays null.
		List stampList =  JSONArray.fromObject(stampidAndFinance.replaceAll(":null,", ":\"\","));
		
		String user_id = (String) mapParams.get("userId");
		// This check runs after the array is parsed, so stampidAndFinance must be present even
		// when userId is missing.
		if (user_id == null || ("").equals(user_id)) {
			map.put("result", "fail");
			map.put("reason", "请选择用户！");
			return map;
		}
		String flag = (String) mapParams.get("flag");
		
		for (int i=0; i<stampList.size(); i++) {
			Map stampMap = (Map) stampList.get(i);
			
				Object[] params = null;
				
				
				// Each array element must carry the keys stampId and financeCode; together with
				// the user id, these three values identify a link row for the lookup, the insert
				// and the delete.
				params = new Object[] {user_id, stampMap.get("stampId"), stampMap.get("financeCode")};
				
				
				List list = null;
				try {
					String sql = "select user_id,stamp_id,finance_code from ebank_conf_stamp_user where user_id=? and stamp_id=? and finance_code=? ";
					list = this.generalDAO.findBySql(sql, params);
				} catch (Exception e) {
					map.put("result", "fail");
					map.put("reason", e.getMessage());
					log.error(this.getClass().getName(), e.getMessage()
							+ ExceptionUtils.getStackTrace(e));
				}
				
				// If the lookup threw, list stays null and the element is handled as having no
				// link row.
				if (list == null || list.size() == 0) {
					if ("true".equals(flag)) {

						String sql = "insert into ebank_conf_stamp_user(user_id,stamp_id,finance_code) values (?,?,?)";

						int count = this.generalDAO.executeBySql(sql, params);
						map.put("count", count);
					}
				} else {
					if ("false".equals(flag)) {
						String sql = "delete from ebank_conf_stamp_user where user_id=? and stamp_id=? and finance_code=?";

						int count = this.generalDAO.executeBySql(sql,
								params);
						map.put("count", count);
					}
				}
		}
		return map;
	}

	/**
	 * Runs the same query as the finance part of findStamps, but keeps the column name chr_code
	 * instead of aliasing it.
	 */
	public Map<String, Object> findFinances(HttpServletRequest request,
			HttpServletResponse response) {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("result", "success");
		try {
			String sql = "select chr_code,chr_name from ebank_finance_org "
					+ "where enabled='1' ";

			List list = this.generalDAO.findBySql(sql);
			map.put("financeList", list);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}
		return map;
	}

	public Map<String, Object> getStampsByFinance(Map<String, Object> mapParams) {
		Map<String,Object> map = new HashMap<String,Object>();
		Object[] params = null;
		map.put("result", "success");
		String financeCode = (String)mapParams.get("financeCode");
		try {
			// 财政机构编码为000000时查询全部印章，否则只查询该财政机构的印章
			String sql = "select t.chr_id ,t.chr_name,000000 parent_id from ebank_stamp t where finance_code = ?";
			if("000000".equals(financeCode)){
				sql = "select t.chr_id ,t.chr_name,000000 parent_id from ebank_stamp t where finance_code =? " +
						"or 1=1";
			}
			params = new Object[] {financeCode};
			List list = this.generalDAO.findBySql(sql, params);
			map.put("stampList", list);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}

		return map;
	}

}
