/*
 * Manages electronic stamp records in the ebank_stamp table, always scoped by a finance
 * organization code. findAllStamps reads stamps for display and adds extra node rows: one per
 * finance organization plus a root when all organizations are requested, or a single header row
 * for one organization. saveOrUpdateOrDelStampInfo checks for duplicate codes or existing usage,
 * then delegates to saveStamp, updateStamp or deleteStamp. synStampInfo fetches stamps from a
 * remote service through EBankAsspServiceUtil and inserts only those not already stored.
 * findAllEBankStamp is the shared read behind both the duplicate checks and the sync comparison.
 */
package gov.df.f_ebank.service.config.stampManage;

import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.api.config.stampManage.IEBankStampManage;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.bean.EBankStampDTO;
import gov.df.f_ebank.service.util.EBankAsspServiceUtil;
import gov.df.f_ebank.util.constants.EBankConfConstants;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 电子印章信息管理
 */
@Service
public class EBankStampManageBO implements IEBankStampManage {

	@Autowired
	private ILog log;

	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	/**
	 * Supplies the "epay.assp.stamp.org" parameter that synStampInfo passes to the remote stamp
	 * query.
	 */
	@Autowired
	private IParamConf paramConf;

	/**
	 * Supplies the finance organization list that findAllStamps turns into extra node rows.
	 */
	@Autowired
	private IEBankConf ebankConf;

	/**
	 * Performs the remote stamp lookup used by synStampInfo.
	 */
	@Autowired
	private EBankAsspServiceUtil eBankAsspServiceUtil;

	/*查询所有电子印章配置信息*/
	public Map<String, Object> findAllStamps(String financeCode) {
		// The result starts as "success" and is switched to "fail" with a "reason" only in the
		// catch, so "ebankStamps" is present only on success.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "success"); // 设置返回值
		try {
			StringBuffer sql = new StringBuffer("select a.chr_name||' '||a.chr_code " + //这里的chr_name||chr_code是为了页面显示。
					"as show_name,a.* from ebank_stamp a where finance_code = ? " +
					"order by a.chr_name");
			StringBuffer sqlAll = new StringBuffer("select a.chr_name||' '||a.chr_code " +
					"as show_name,a.* from ebank_stamp a").append(" where a.finance_code in " +
							"(select bank.chr_code from ebank_finance_org bank where bank.enabled = '1') " +
							"order by a.chr_name");
			List list;
			// A null or empty code, or the all-organizations constant, takes the all-organizations
			// branch; any other value lists just that organization's stamps.
			if((EBankConfConstants.ALL_FINANCE_ORG_CODE.equals(financeCode) || (financeCode == null || financeCode.equals("")))){
				//如果为总部或组织代码为空
				list = generalDAO.findBySql(sqlAll.toString());
				List fCodes = ebankConf.getFinanceOrgData();
				Map fCodeMap = new HashMap();
				// Each organization becomes a node whose chr_id is its code, the value stamp rows
				// carry in finance_code; the list returned by the DAO must accept added elements.
				int size = fCodes.size();
				for(int i=0;i<size;i++){
					Map rtnMap = new HashMap();
					fCodeMap = (Map)fCodes.get(i);
					rtnMap.put("show_name",(String)fCodeMap.get("chr_name"));
					rtnMap.put("chr_name",(String)fCodeMap.get("chr_name"));
					// The literal string "null", not Java null, matches the root node's chr_id
					// "null" added below.
					rtnMap.put("finance_code","null");
					rtnMap.put("chr_id",(String)fCodeMap.get("chr_code"));
					list.add(rtnMap);
				}
				Map parentMap = new HashMap();
				parentMap.put("show_name","印章");
				parentMap.put("chr_name","印章");
				parentMap.put("finance_code","");
				parentMap.put("chr_id","null");
				list.add(parentMap);
			}else{
				// The single-organization branch binds financeCode as the only query parameter.
				list = generalDAO.findBySql(sql.toString(),new Object[]{financeCode});
				Map<String,String> StampInfo = new HashMap<String,String>();
				// The header row's chr_id is the requested finance code, which every returned
				// stamp row carries in finance_code.
				StampInfo.put("chr_id",financeCode);
				StampInfo.put("show_name","电子印章信息");
				StampInfo.put("parent_id","");
				list.add(StampInfo);
			}
			map.put("ebankStamps", list);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}

		return map;
	}

	/*对电子印章配置信息保存或修改或删除*/
	public Map<String, Object> saveOrUpdateOrDelStampInfo(String editType,
			String stampCode, String stampId, String stampName,
			String stampType, String financeCode) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "success");
		try {
			// Loaded once before branching; only the add and modify checks read it.
			List localStamps = findAllEBankStamp(financeCode); // 查询数据库中的所有印章信息
			// 增加
			if ("add".equals(editType)) {
				if (localStamps != null && localStamps.size() > 0) {
					for (int j = 0; j < localStamps.size(); j++) {
						String chrCode = (String) ((Map) localStamps.get(j))
								.get("chr_code");
						if (chrCode == null) {
							chrCode = "";
						}
						// A null stored code compares as "", so an empty stampCode collides with
						// it; for example, existing codes "A1" and "B2" reject a new "A1".
						if (chrCode.equals(stampCode)) {
							// 如果不符合直接返回-数据重复
							map.put("result", "fail");
							map.put("reason", "印章编码重复!");
							return map;
						}
					}
				}
				saveStamp(stampCode, stampName, stampType, financeCode);
			} else if ("modify".equals(editType)) {
				if (localStamps != null && localStamps.size() > 0) {
					for (int j = 0; j < localStamps.size(); j++) {
						String chrCode = (String) ((Map) localStamps.get(j))
								.get("chr_code");
						String chrId = (String) ((Map) localStamps.get(j))
								.get("chr_id");
						if (chrCode == null) {
							chrCode = "";
						}
						// A matching code counts as a duplicate only on a different chr_id, so
						// re-saving a stamp with its own unchanged code passes.
						if (chrCode.equals(stampCode) && !chrId.equals(stampId)) {
							// 如果不符合直接返回-数据重复
							map.put("result", "fail");
							map.put("reason", "印章编码重复!");
							return map;
						}
					}
				}
				updateStamp(stampId, stampCode, stampName, stampType,financeCode);
			} else if ("delete".equals(editType)) {
				// Deletion is refused while the stamp is referenced in either the menu-address or
				// the user binding table. An editType other than add, modify or delete changes
				// nothing and still returns "success".
				if (deleteStampCheck(stampId,financeCode)) {
					map.put("result", "fail");
					map.put("reason", "删除数据失败：印章信息已使用，请勿删除!");
					return map;
				} else {
					deleteStamp(stampId,financeCode);
				}
			}
		} catch (Exception e) {
			map.put("result", "fail");
			// Column-too-long errors, recognised by the Oracle code ORA-12899 or the Chinese
			// "value too large" text, get a readable reason; any other error returns its raw
			// message.
			if (e.getMessage().indexOf("ORA-12899") == -1
					&& e.getMessage().indexOf("值太大") == -1) {
				log.error(this.getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				map.put("reason", e.getMessage());
			} else {
				log.error(this.getClass().getName(), e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				map
						.put("reason",
								"存在值过长的字段，请简化输入的内容或联系管理员修改数据库的字段长度！");
			}

			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}
		return map;
	}

	/* 
	 * 同步电子印章（提取数字证书对应的所有印章信息） 
	 */
	@SuppressWarnings("unchecked")
	public void synStampInfo(String certID, String financeCode)
			throws Exception {
		Object[] remoteStamps = null;
		List eBankStampDTOs = new ArrayList();
		EBankStampDTO es = null;
		Map info = null;
		int size;
		// Integer.parseInt throws if the session login year is not numeric, before any remote
		// call.
		int set_year = Integer.parseInt(SessionUtil.getLoginYear());
		
		// The remote query takes the certificate id, finance code, year and the configured stamp
		// organization for this finance code.
		remoteStamps = eBankAsspServiceUtil.queryStampInfo(certID, financeCode, set_year,paramConf.getEBankConfParam("epay.assp.stamp.org", "",financeCode));
		
		List localStamps = findAllEBankStamp(financeCode);
		// An empty or null remote result inserts nothing and ends in the exception below.
		if (remoteStamps != null && remoteStamps.length > 0) {
			String stampId;
			String stampName;
			String stampType;
			int num;
			// With no local stamps, every remote stamp is queued for insertion without comparison.
			if (localStamps == null || localStamps.size() == 0) {
				size = remoteStamps.length;
				for (int i = 0; i < size; i++) {
					info = (Map) remoteStamps[i];
					es = new EBankStampDTO();
					es.setChr_id(UUIDRandom.generate());
					// PropertyUtils.getProperty on a Map reads the entry with that key.
					es.setChr_code((String) PropertyUtils.getProperty(info, "stamp_id"));
					es.setChr_name((String) PropertyUtils.getProperty(info, "stamp_name"));
					es.setType((String) PropertyUtils.getProperty(info, "stamp_style"));
					es.setCertid((String) PropertyUtils.getProperty(info,"certid"));
					// The insert below writes the financeCode argument, not this session value,
					// and does not write set_year.
					es.setFinance_code(SessionUtil.getRgCode());
					es.setSet_year(SessionUtil.getLoginYear());
					eBankStampDTOs.add(es);
				}
			} else {
				size = remoteStamps.length;
				for (int i = 0; i < size; i++) {
					info = (Map) remoteStamps[i];

					stampId = (String) PropertyUtils.getProperty(info,"stamp_id");
					stampName = (String) PropertyUtils.getProperty(info,"stamp_name");
					stampType = (String) PropertyUtils.getProperty(info,"stamp_style");
					if (stampId == null) {
						stampId = "";
					}
					if (stampName == null) {
						stampName = "";
					}
					if (stampType == null) {
						stampType = "";
					}

					// num stays 0 unless one local row matches code, name and type together, with
					// nulls as ""; for example, remote (S1, Seal, 1) against local (S1, Seal, 2)
					// is not matched and is inserted as a new row with the same code.
					num = 0;
					for (int j = 0; j < localStamps.size(); j++) {
						String chrCode = (String) ((Map) localStamps.get(j))
								.get("chr_code");
						String chrName = (String) ((Map) localStamps.get(j))
								.get("chr_name");
						String type = (String) ((Map) localStamps.get(j))
								.get("type");
						if (chrCode == null) {
							chrCode = "";
						}
						if (chrName == null) {
							chrName = "";
						}
						if (type == null) {
							type = "";
						}
						if (stampId.equals(chrCode) && stampName.equals(chrName)
								&& stampType.equals(type)) {
							num += 1;
							break;
						}
					}

					if (num == 0) { // 如果查询出来的所有数据，在基表中不存在，则保存
						es = new EBankStampDTO();
						es.setChr_id(UUIDRandom.generate());
						es.setChr_code((String) PropertyUtils.getProperty(info,"stamp_id"));
						es.setChr_name((String) PropertyUtils.getProperty(info,"stamp_name"));
						es.setType((String) PropertyUtils.getProperty(info,"stamp_style"));
						es.setCertid((String) PropertyUtils.getProperty(info,"certid"));
						es.setFinance_code(SessionUtil.getRgCode());
						es.setSet_year(SessionUtil.getLoginYear());
						eBankStampDTOs.add(es);
					}
				}
			}

			// Each queued stamp is inserted separately with the UUID chr_id assigned above.
			size = eBankStampDTOs.size();
			for (int i = 0; i < size; i++) {
				EBankStampDTO stampDTO = (EBankStampDTO) eBankStampDTOs.get(i);
				generalDAO
						.executeBySql(
								"insert into ebank_stamp(chr_id,chr_code,chr_name,type,certid,finance_code) values(?,?,?,?,?,?)",
								new Object[] { stampDTO.getChr_id(),
										stampDTO.getChr_code(),
										stampDTO.getChr_name(),
										stampDTO.getType(),
										stampDTO.getCertid(), financeCode});
			}
		} else {
			//如果访问webService查询印章信息时返回值为空，则抛出异常及时返回
			throw new Exception("获取印章信息为空，请检查凭证库印章配置！");
		}

	}

	/* 保存一条电子印章配置信息到数据库新建一条印章信息 */
	@SuppressWarnings("unchecked")
	public void saveStamp(String stampCode, String stampName, String stampType,String financeCode)
			throws Exception {
		try {
			StringBuffer sql = new StringBuffer();
			sql
					.append(" insert into ebank_stamp (CHR_ID, CHR_CODE, CHR_NAME, TYPE ,FINANCE_CODE) ");
			// The database function newid() supplies chr_id; certid is left unset for manually
			// added stamps.
			sql.append(" values (newid(),?,?,?,?) ");
			generalDAO
					.executeBySql(sql.toString(), new Object[] { stampCode,
							stampName, stampType, financeCode });
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
	}

	/* 根据印章的chrid,删除一条印章信息 */
	@SuppressWarnings("unchecked")
	public void deleteStamp(String stampId,String financeCode) throws Exception {
		try {
			// The stamp row and its bindings in the user and menu-address tables are removed,
			// matching binding stamp_id against the stamp's chr_id within the same finance code.
			String sql = " delete from ebank_stamp where chr_id=? and finance_code =? ";
			generalDAO.executeBySql(sql, new Object[] { stampId ,financeCode});
			sql = "delete from ebank_conf_stamp_user where stamp_id=? and finance_code = ?"; // 同时删除绑定关系
			generalDAO.executeBySql(sql, new Object[] { stampId,financeCode });
			sql = "delete from EBANK_CONF_MENU_ADDR_STAMP where stamp_id=? and finance_code = ?";
			generalDAO.executeBySql(sql, new Object[] { stampId ,financeCode});
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
	}

	/* 删除一条数据前，检测印章信息是否已使用，如果使用不允许删除此印章信息 */
	public boolean deleteStampCheck(String stampId, String financeCode) {
		int num1 = 0;
		int num2 = 0;

		String sql1 = "select *  from EBANK_CONF_MENU_ADDR_STAMP t where t.stamp_id= ? and t.finance_code = ? ";
		String sql2 = "select * from EBANK_CONF_STAMP_USER t where t.stamp_id= ?  and t.finance_code = ?  ";

		// Whole rows are fetched and only their count is used.
		num1 = generalDAO.findBySql(sql1,new Object[] { stampId ,financeCode}).size();
		num2 = generalDAO.findBySql(sql2,new Object[] { stampId ,financeCode}).size();

		// Returns true when the stamp appears in either binding table.
		if ((num1 > 0) || (num2 > 0)) {
			return true;
		} else {
			return false;
		}
	}

	/* 根据印章的chrid,更新一条印章信息 */
	@SuppressWarnings("unchecked")
	public void updateStamp(String stampId, String stampCode, String stampName,
			String stampType, String financeCode) throws Exception {
		try {
			StringBuffer sql = new StringBuffer();
			// Only code, name and type change; chr_id and certid stay as stored.
			sql
					.append(" update ebank_stamp set chr_code=? , chr_name= ? , type = ? ");
			sql.append(" where chr_id= ? and finance_code =?  ");
			generalDAO.executeBySql(sql.toString(), new Object[] {
					stampCode, stampName, stampType, stampId,financeCode });
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
	}

	/* 查询数据库中所有的印章信息 */
	@SuppressWarnings("unchecked")
	public List findAllEBankStamp(String financeCode) {
		// Returns every column, including chr_id, chr_code, chr_name and type, which the duplicate
		// and sync checks read by lower-case key.
		return generalDAO.findBySql("select * from ebank_stamp where finance_code = ?  "
				, new Object[]{financeCode});
	}

}
