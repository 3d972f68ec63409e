/*
 * Manages back-office user accounts through request handlers that each read the session year and
 * region, run SQL through the shared GeneralDAO, and return a result map to the caller. The read
 * handlers build the user tree and list the users under a tree node, with org names and joined
 * role names. Another read handler loads a user's roles, rules, orgs and owning organisation for
 * an edit form. The write handlers save a user by deleting and re-inserting its rows in
 * sys_usermanage, sys_user_org, sys_user_rule and sys_user_role_rule, delete users across those
 * tables, and set or clear the lock flag. Users whose belong type is "119" also get
 * EBANK_USER_RIGHT rows per bank account; multi-valued request parameters are '@'-separated id
 * lists.
 */
package gov.df.f_ebank.service.userConfig;

import gov.df.f_ebank.api.userConfig.IUserConfigService;
import gov.df.fap.api.dictionary.interfaces.IDictionary;
import gov.df.fap.api.log.ILog;
import gov.df.fap.api.rule.ISysRight;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.datasource.SQLUtil;
import gov.df.fap.service.util.datasource.TypeOfDB;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.StringUtil;
import gov.df.fap.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankUserConfigService implements IUserConfigService {
	/**
	 * Runs every query and update in this class; no handler here opens its own connection.
	 */
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	/**
	 * Resolves element codes to value lists in initMessage.
	 */
	@Autowired
	@Qualifier("sys.dictionaryService")
	private IDictionary iDictionary;

	/**
	 * Supplies the rule trees that initMessage attaches to each rule id.
	 */
	@Autowired
    private ISysRight iSysRight;

	/**
	 * Receives query failures caught in the try blocks, with the full stack trace appended to the
	 * message.
	 */
	@Autowired
	private ILog log;

	/**
	 * Returns only tree nodes whose id is not itself a user id in sys_usermanage, so user rows are
	 * left out of the folder tree. Rows with a null or empty set_year or rg_code count for every
	 * year and region.
	 */
	@Override
	public Map<String, Object> usertree(HttpServletRequest request, HttpServletResponse response){
		Map<String, Object> map = new HashMap<String, Object>();
		String year = SessionUtil.getLoginYear();
		String rg_code = SessionUtil.getRgCode();
		// Read from the session parameter map and passed back unchanged for the client.
		String passsec = (String) SessionUtil.getParaMap().get("PASSWORD_SECURITY");
        String sql = "SELECT  a.CHR_ID , " + SQLUtil.replaceLinkChar("a.CHR_CODE||' '||a.CHR_NAME")
					+ " as  CHR_NAME,a.PARENT_ID FROM sys_usertree a  WHERE (a.set_year is null  or a.set_year = ''  or a.set_year =? )  and (a.rg_code is null  or a.rg_code = ''  or a.rg_code =? ) and not exists ( select 1 from sys_usermanage t where t.user_id = a.CHR_ID)  order by CHR_CODE";
		List list = this.generalDAO.findBySql(sql, new Object[] { year, rg_code });
		String sql1 = "select orgtype_code , ele_code , orgtype_name from sys_orgtype ";
		List list1=generalDAO.findBySql(sql1,new Object[]{});
		// Flattens sys_orgtype into one lookup map: orgtype_code gives ele_code, and orgtype_code
		// plus "name" gives the type name. For example, code "002" yields the keys "002" and
		// "002name".
		Map map1=new HashMap();
		if(list1.size()>0){
			for (int k = 0; k < list1.size(); k++) {
				Map map2 = (Map) list1.get(k);
				map1.put(map2.get("orgtype_code"), map2.get("ele_code"));
				map1.put(map2.get("orgtype_code") + "name", map2.get("orgtype_name"));
			}
		}
		map.put("dataDetail", list);
        map.put("orgtype",map1);
        map.put("option",list1);
        map.put("passsec", passsec);
		return map;
	}
	
	@Override
	public Map<String, Object> usergrid(HttpServletRequest request, HttpServletResponse response){
		Map<String, Object> map = new HashMap<String, Object>();
		String chr_id = request.getParameter("chr_id");
		// The first three characters of the node id are taken as the org type code, so chr_id must
		// be non-null and at least three characters long.
		String pid = chr_id.substring(0, 3);
		String orgType = "";
		String sql1 = "select ele_code from sys_orgtype  where orgtype_code = ? ";
		List list1 = this.generalDAO.findBySql(sql1, new Object[] {pid });
		// With no matching org type, orgType stays empty and the orgname sub-select below becomes
		// a constant ''.
		if (list1 == null || list1.size() <= 0) {
		} else {
			orgType = (String) ((XMLData) list1.get(0)).get("ele_code");
		}
		String year = SessionUtil.getLoginYear();
		String rg_code = SessionUtil.getRgCode();
		String orgsql = "";
		if("".equals(orgType)){
			orgsql="select '' from dual";
		}else{
			// Type "009" reads names from ma_ele_agencymb directly. Other types look up their
			// source table in sys_element.ele_source for the current region and year. The
			// resulting sub-select is correlated on b.org_code of each user row.
			if("009".equals(pid)){
				orgsql="select chr_name from ma_ele_agencymb where chr_id = b.org_code";
			}else {
				String getsql="select ele_source from sys_element where rg_code=? and set_year=? and ele_code =?";
				List list2 =this.generalDAO.findBySql(getsql,new Object[]{rg_code,year,orgType});
				if(list2.size()>0){
					Map map1 = (Map) list2.get(0);
					String tablename = (String) map1.get("ele_source");
					orgsql="select chr_name from "+tablename+" where chr_id = b.org_code";
				}else{
					orgsql="select '' from dual";
				}
			}
		}
		
		// Keeps users whose id is the chosen node or one of its descendants. Oracle gets the
		// subtree with start with / connect by. The other branch walks each t2 row up its parent
		// chain with user variables, one step per joined t1 row, and emits t2.chr_id when the
		// chain reaches the requested id. role_info joins each user's role names with wm_concat or
		// group_concat.
		String sql = " SELECT b.* , ("
				+ orgsql
				+ ") orgname , (select "+(TypeOfDB.isOracle() ? "wm_concat(" : "group_concat(")+"t.role_name) role_name from sys_role t , sys_user_role_rule a where t.role_id = a.role_id and a.user_id = b.user_id) role_info FROM sys_usermanage b WHERE exists ( select 1 from ("
				+ (TypeOfDB.isOracle() ? "select a.CHR_ID  from sys_usertree a where (a.set_year is null or a.set_year = ?) and (a.rg_code is null or a.rg_code = ?) "
						+ " start with a.CHR_ID = ? connect by  a.PARENT_ID = prior a.CHR_ID"
						: "select tid as chr_id from "
						+ " (select "
						+ "  if(@p <> t2.chr_id, @id:=t2.chr_id, ''), "
						+ " if(@p <> t2.chr_id, @p:=t2.chr_id, ''), "
						+ " if(@id = ?, t2.chr_id, '') tid, "
						+ " @_id:=@id,  "
						+ " (SELECT @id:=max(parent_id) FROM sys_usertree a WHERE chr_id = @_id and (a.set_year is null or a.set_year = t1.set_year) and (a.rg_code is null or a.rg_code = t1.rg_code)) as p_id "
						+ " from "
						+ " (select @id:='', @p:='', @_id:='') v "
						+ " join sys_usertree t1 on (t1.set_year is null or t1.set_year = ?) and (t1.rg_code is null or t1.rg_code = ?) "
						+ " join sys_usertree t2 on (@_id is not null or t2.chr_id <> @p) and (t2.set_year is null or t2.set_year = t1.set_year) and (t2.rg_code is null or t2.rg_code = t1.rg_code) "
						+ " ) t  "
						+ " where tid <> '' ")
				+ ") a where a.CHR_ID = b.user_id ) order by user_code";
		// Parameter order follows where the placeholders fall in each dialect. Oracle takes year
		// and region first and the start id last. The other branch takes the target id first,
		// because it sits in the select list, then year and region in the t1 join.
		List list = generalDAO.findBySql(sql, TypeOfDB.isOracle() ? new Object[] { year, rg_code, chr_id } : new Object[] { chr_id, year, rg_code });
        map.put("dataDetail", list);
		return map;
	}
	
	/**
	 * Lists every user of the current region and year with no tree filtering.
	 */
	@Override
	public Map<String, Object> usergridForMysql(HttpServletRequest request, HttpServletResponse response){
		Map<String, Object> map = new HashMap<String, Object>();
		String year= SessionUtil.getLoginYear();
		String rg_code = SessionUtil.getRgCode();
		String sql = "select * from sys_usermanage where rg_code=? and set_year=? ";
		List list = generalDAO.findBySql(sql,new Object[] {rg_code,year });
		map.put("dataDetail", list);
		return map;
	}

	@Override
	public Map<String, Object> findEleCodeByOrgtypeCode(HttpServletRequest request, HttpServletResponse response){
		Map<String, Object> map = new HashMap<String, Object>();
		String orgtype = request.getParameter("orgtype");
		String sql = "select ele_code from sys_orgtype where orgtype_code = ? ";
		try {
			List list = this.generalDAO.findBySql(sql, new Object[] { orgtype });
			if (list != null && list.size() > 0) {
				String ele_code = (String) ((XMLData) list.get(0)).get("ele_code");
				List orgTypes = null;
				map.put("datadetail", orgTypes);
			}
		} catch (Exception e) {
			// A failed lookup is logged and the map is returned without a datadetail entry.
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
		}
		return map;
	}

	/**
	 * Merges roles and enabled applications into one flat id/name/parentid list so the client can
	 * build a two-level tree. Each role hangs under its user_sys_id, and each application hangs
	 * under "0".
	 */
	@Override
	public Map<String, Object> findrole(HttpServletRequest request, HttpServletResponse response){
		String year = SessionUtil.getLoginYear();
		String rg_code = SessionUtil.getRgCode();
		Map<String, Object> map = new HashMap<String, Object>();
		String sql = "select t.role_id id, " + SQLUtil.replaceLinkChar("t.role_code||' '||t.role_name")
				+ " as name , t.user_sys_id parentid  from sys_role t where t.rg_code = ? and t.set_year = ? order by t.role_code";
		String sql1 = "select t.sys_id id, " + SQLUtil.replaceLinkChar("t.sys_id||' '||t.sys_name")
				+ " as name, '0' parentid  from sys_app t where enabled = '1' order by t.sys_id";
		List list = generalDAO.findBySql(sql, new Object[] { rg_code, year });
		List list1 = generalDAO.findBySql(sql1, new Object[] {});
		list.addAll(list1);
		map.put("datadetail", list);
		return map;

	}

	/**
	 * Handles both create (isNew "1") and update; either way it ends with flag "1". Only the
	 * duplicate checks on create return early with flag "0".
	 */
	@Override
	public Map<String, Object> addUser(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		String year = SessionUtil.getLoginYear();
		String rg_code = SessionUtil.getRgCode();

		String user_code = request.getParameter("user_code");
		String user_name = request.getParameter("user_name");
		String password = request.getParameter("password");
		String org_type = request.getParameter("org_type");
		String imsi = request.getParameter("imsi");
		String imei = request.getParameter("imei");
		String organSelectList = request.getParameter("organSelectList");
		String identity_card = request.getParameter("identity_card");
		String belong_type = request.getParameter("belong_type");
		String belong_org = request.getParameter("belong_org");
		String security_level = request.getParameter("security_level");
		String enabled = request.getParameter("enabled");
		String birthday = request.getParameter("birthday");
		String nickname = request.getParameter("nickname");
		String mobile = request.getParameter("mobile");
		String gender = request.getParameter("gender");
		String isNew = request.getParameter("isNew");
		String user_id = "";
		// A new user takes its id from sequence SEQ_SYS_FRAME_ID. Creation is refused if that id
		// is already used, or if the user code already exists in this region and year.
		if ("1".equals(isNew)) {
			user_id = getNumberBySeq("SEQ_SYS_FRAME_ID");
			if (isUserExistid(user_id)) {
				map.put("flag", "0");
				map.put("message", "已经存在相同的用户ID");
				return map;
			}
			if (isUserExistcode(user_code)) {
				map.put("flag", "0");
				map.put("message", "已经存在相同的用户编码");
				return map;
			}
		} else {
			user_id = request.getParameter("user_id");
			if (!"".equals(user_id) && user_id == null) {

			}
		}

		// On update the whole sys_usermanage row is deleted and re-inserted below, so every column
		// is rewritten from the request and any column not sent becomes null.
		if (!"1".equals(isNew)) {
			String deleteuser = "delete from sys_usermanage where user_id = ? ";
			generalDAO.executeBySql(deleteuser, new Object[] { user_id });
		}

		// The 19 placeholders match the parameter array in order. organSelectList fills ORG_TYPE,
		// and belong_org fills both ORG_CODE and BELONG_ORG. LEVEL_NUM 0, IS_LEAF 1, USER_TYPE 0,
		// IS_AUDIT 1, the audit date and INIT_PASSWORD 0 are fixed, and LAST_VER comes from
		// SQLUtil.getSysdateToCharSql.
		String userinsertsql = "insert into sys_usermanage (USER_ID, USER_CODE, USER_NAME,NICKNAME , PASSWORD, ORG_TYPE, ORG_CODE, LEVEL_NUM, IS_LEAF, GENDER, TELEPHONE, MOBILE, ENABLED, HEADSHIP_CODE, BIRTHDAY, ADDRESS, EMAIL, USER_TYPE, IS_AUDIT, AUDIT_DATE, AUDIT_USER, LAST_VER, MB_ID, BELONG_ORG, BELONG_TYPE, SECURITY_LEVEL, INIT_PASSWORD,SET_YEAR,IMSI,IMEI , identity_card,rg_code) values (?, ?, ?, ?, ?, ?, ?, 0, 1, ?, '', ?, ?, '', ?, '', '', 0, 1, '2007-01-01 00:00:00', '', "

				+ SQLUtil.getSysdateToCharSql()
				+ ",'', ?, ?, ?, 0, ?,?,?,?,?)";
		generalDAO.executeBySql(userinsertsql,
				new Object[] { user_id, user_code, user_name, nickname, password, organSelectList, belong_org, gender,
						mobile, enabled, birthday, belong_org, belong_type, security_level, year, imsi, imei,
						identity_card, rg_code });
		String org_id = request.getParameter("org_id");

		int orginsert = 0;
		// Org links for this year are always cleared and then rebuilt from the '@'-separated
		// org_id. For example, "A@B" gives two rows, and a missing or empty value leaves the user
		// with no orgs.
		String delorg = "delete from sys_user_org where user_id = ? and set_year = ?";
		generalDAO.executeBySql(delorg, new Object[] { user_id, year });
		// "".endsWith(x) is true only when x is empty, so together with the null test this skips
		// blank input.
		if (org_id == null || "".endsWith(org_id)) {

		} else {
			String[] orgid = org_id.split("@");
			String orgInsertSql = "insert into sys_user_org (USER_ID, ORG_ID, LAST_VER, SET_YEAR) values (?, ?, "
					+ SQLUtil.getSysdateToCharSql() + ", ?)";
			for (int k = 0; k < orgid.length; k++) {
				generalDAO.executeBySql(orgInsertSql, new Object[] { user_id, orgid[k], year });
				orginsert++;
			}
		}

		// The sys_user_rule row is replaced only when ruleId is sent. Without it, an existing user
		// keeps its old rule rows.
		String ruleId = request.getParameter("ruleId");
		if (ruleId == null || "".endsWith(ruleId)) {

		} else {
			if (!"1".equals(isNew)) {
				String delsql = "delete from sys_user_rule where user_id = ?  and rg_code = ?  and set_year = ? ";
				generalDAO.executeBySql(delsql, new Object[] { user_id, rg_code, year });
			}

			String insertUserRule = "insert into sys_user_rule (user_id,rule_id,set_year,last_ver,rg_code) values ( ? , ?  ,?,"
					+ SQLUtil.getSysdateToCharSql() + ",?) ";
			generalDAO.executeBySql(insertUserRule, new Object[] { user_id, ruleId, year, rg_code });
		}

		// Role links are cleared unconditionally, so omitting roleMessage removes all of the
		// user's roles for this region and year.
		String delrole = "delete from sys_user_role_rule where user_id = ? and  rg_code= ?  and set_year=  ? ";
		generalDAO.executeBySql(delrole, new Object[] { user_id, rg_code, year });

		String roleMessage = request.getParameter("roleMessage");
		if (roleMessage == null || "".endsWith(roleMessage)) {

		} else {
			String insertUserRole = "insert into sys_user_role_rule (user_id  , role_id ,rule_id ,is_defined , set_year ,last_ver ,rg_code ,role_name) values ( ? , ?  ,?, ? , ? , "
					+ SQLUtil.getSysdateToCharSql() + ",?,?)";

			// roleMessage is a JSON object keyed by role id, and each value holds Check, roleName
			// and optionally id. Check "0" links the role to the main ruleId with is_defined "0".
			// Any other value uses the role's own rule from "id" with is_defined "1", which is the
			// flag initMessage reads back. For example, {"R1":{"Check":"0","roleName":"x"}}
			// inserts (user, R1, ruleId, "0").
			JSONObject jasonObject = JSONObject.fromObject(roleMessage);
			Map messageMap = (Map) jasonObject;
			Set keySet = messageMap.keySet();
			Iterator iter = keySet.iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				Map roleMap = (Map) messageMap.get(key);
				String Check = (String) roleMap.get("Check");
				String rolename = (String) roleMap.get("roleName");
				if ("0".equals(Check)) {
					generalDAO.executeBySql(insertUserRole,
							new Object[] { user_id, key, ruleId, "0", year, rg_code, rolename });
				} else {
					generalDAO.executeBySql(insertUserRole,
							new Object[] { user_id, key, (String) roleMap.get("id"), "1", year, rg_code, rolename });
				}
			}
		}
		// Only belong type "119" creates bank account rights. It passes the raw belong_org and
		// belong_org_code request values.
		if ("119".equals(belong_type)) {
			addUserRightByEbank(user_id, user_name, user_code, request.getParameter("belong_org"), request.getParameter("belong_org_code"));
		}
		map.put("flag", "1");
		return map;
	}

	/**
	 * Selects one row from dual whose id column is the sequence expression from
	 * SQLUtil.getSeqExpr. It returns that value as a string, or null when the value is null or the
	 * query throws; the exception is logged.
	 */
	private String getNumberBySeq(String seq) {
		String sql = "select " + SQLUtil.getSeqExpr(seq) + " as id from dual";
		List list = null;
		try {
			list = this.generalDAO.findBySql(sql);
			if ((String) ((XMLData) list.get(0)).get("id") == null) {
				return null;
			} else {
				return (String) ((XMLData) list.get(0)).get("id");
			}
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			return null;
		}

	}

	/**
	 * Returns true when at least one sys_usermanage row has this id, across all years and regions,
	 * and false when the count is zero or no row comes back.
	 */
	private boolean isUserExistid(String userId) {
		String sql = " select count(1) user_count from sys_usermanage where user_id = '" + userId + "'";
		List list = generalDAO.findBySql(sql);
		if (list != null && list.size() > 0) {
			// 存在
			XMLData data = (XMLData) list.get(0);
			// The count goes through String.valueOf before parsing, so any numeric type the driver
			// returns is accepted.
			int userCount = Integer.parseInt(String.valueOf(data.get("user_count")));
			if (userCount > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same count as isUserExistid, but by user code and limited to the session region and year, so
	 * the same code in another year does not block creation.
	 */
	private boolean isUserExistcode(String user_code) {
		String year = SessionUtil.getLoginYear();
		String rg_code = SessionUtil.getRgCode();
		String sql = "select count(1) user_count from sys_usermanage su where  su.user_code = ? and su.rg_code=? and su.set_year = ? ";
		List list = generalDAO.findBySql(sql, new Object[] { user_code, rg_code, year });
		if (list != null && list.size() > 0) {
			// 存在
			XMLData data = (XMLData) list.get(0);
			int userCount = Integer.parseInt(String.valueOf(data.get("user_count")));
			if (userCount > 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Map<String, Object> initMessage(HttpServletRequest request, HttpServletResponse response) {
		Map<String,Object> map = new HashMap<String,Object>();
		String year=SessionUtil.getLoginYear();
		String rg_code=SessionUtil.getRgCode();
		String user_id = request.getParameter("user_id");
		// Role links are read for the user without any year or region filter.
		String roleInfosql = "select " + SQLUtil.replaceLinkChar("t.role_code || ' '||t.role_name")
				+ " as role_name , t.role_id , a.rule_id , a.is_defined from sys_role t , sys_user_role_rule a where t.role_id = a.role_id and a.user_id = ?";
		List roleinfolist = this.generalDAO.findBySql(roleInfosql, new Object[] { user_id });
		map.put("roleinfo", roleinfolist);

		String ruleInfosql = "select a.rule_id , " + SQLUtil.replaceLinkChar("t.rule_code || ' '||t.rule_name")
				+ " as rule_name  from sys_user_role_rule a  ,sys_rule t "
				+ "where a.rule_id = t.rule_id and a.is_defined = '1' and a.user_id = ? ";
		List ruleinfolist = this.generalDAO.findBySql(ruleInfosql, new Object[] { user_id });
		// Each custom rule (is_defined '1') gets an entry in the result keyed by its rule id,
		// holding its tree and display name. The map therefore mixes fixed keys with rule ids, and
		// a rule linked by two roles is written twice under one key.
		for (int i = 0; i < ruleinfolist.size(); i++) {
			Map rulemap = (Map) ruleinfolist.get(i);
			String ruleid = (String) rulemap.get("rule_id");
			String rule_name = (String) rulemap.get("rule_name");
			List rulelist = iSysRight.getMainInfoTreeByRuleIdNew(ruleid);

			Map ruletmp = new HashMap();
			ruletmp.put("treedata", rulelist);
			ruletmp.put("name", rule_name);
			map.put(ruleid, ruletmp);
		}

		String sysrule = "select t.rule_id , " + SQLUtil.replaceLinkChar("a.rule_code || ' ' || a.rule_name ")
				+ " as  rule_name from sys_user_rule t , sys_rule a where a.rule_id = t.rule_id and t.user_id = ? ";
		List sysrulelist = this.generalDAO.findBySql(sysrule, new Object[] { user_id });

		// Only the first sys_user_rule row is used; addUser writes at most one per save.
		if (sysrulelist.size() > 0) {
			Map rulemap = (Map) sysrulelist.get(0);
			String ruleid = (String) rulemap.get("rule_id");
			String rulename = (String) rulemap.get("rule_name");
			List rulelist = iSysRight.getMainInfoTreeByRuleIdNew(ruleid);
			map.put("sysrule", ruleid);
			map.put("rule_name", rulename);
			map.put("sysruledata", rulelist);
		}

		String userOrg = "select * from sys_user_org t where t.user_id = ? and t.set_year = ? ";
		List userOrglist = this.generalDAO.findBySql(userOrg, new Object[] { user_id, year });
		map.put("userOrglist", userOrglist);
		String orgtype = request.getParameter("org_type");
		String sql = "select ele_code from sys_orgtype where orgtype_code = ? ";
		// An empty org_type or "001" skips the lookup. Otherwise ele_code is resolved and all its
		// element values, ordered by CHR_CODE, go to datadetail. On failure the error is logged
		// and the key is left out.
		if (StringUtil.isNull(orgtype) || orgtype.equals("001")) {
		} else {
			try {
				List list = this.generalDAO.findBySql(sql, new Object[] { orgtype });
				if (list != null && list.size() > 0) {
					String ele_code = (String) ((XMLData) list.get(0)).get("ele_code");
					List orgTypes = iDictionary.findEleValues(ele_code, null, null, false, null, null,
							" order by CHR_CODE ");
					map.put("datadetail", orgTypes);
				}
			} catch (Exception e) {
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			}
		}

		String belontype = request.getParameter("belontype");
		String belonorg = request.getParameter("belonorg");

		// Belong type "001" adds nothing. "009" reads the agency row for the current year. Any
		// other type resolves its element and fetches only the value whose chr_id equals belonorg.
		if ("001".equals(belontype)) {

		} else if ("009".equals(belontype)) {
			String sql2 = " select * from ma_ele_agencymb t where t.chr_id = ? and t.set_year = ? ";
			List list = this.generalDAO.findBySql(sql2, new Object[] { belonorg, year });
			map.put("dataorg", list);
		} else {
			try {
				List list = this.generalDAO.findBySql(sql, new Object[] { belontype });
				if (list != null && list.size() > 0) {
					// Outside Oracle, backslashes are doubled before quotes, because MySQL treats
					// a backslash as an escape inside string literals. String.valueOf turns a
					// missing belonorg into the text null.
					String ele_code = (String) ((XMLData) list.get(0)).get("ele_code");
					// quotes are doubled because the value is spliced into the filter clause
					List orgTypes = iDictionary.findEleValues(ele_code, null, null, false, null, null,
							" and chr_id = '" + (TypeOfDB.isOracle() ? String.valueOf(belonorg)
									: String.valueOf(belonorg).replace("\\", "\\\\")).replace("'", "''") + "' order by CHR_CODE ");
					map.put("dataorg", orgTypes);

				}
			} catch (Exception e) {
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			}
		}

		return map;
	}

	/**
	 * For each '@'-separated id, this deletes the user row in every year, the rule and role links
	 * for the session region and year, and the org links for the session year. Account rights are
	 * then removed for all of the ids. A null user_id throws before anything is deleted.
	 */
	@Override
	public Map<String, Object> deleteUser(HttpServletRequest request, HttpServletResponse response){
		Map<String, Object> map = new HashMap<String, Object>();
		String year = SessionUtil.getLoginYear();
		String rg_code = SessionUtil.getRgCode();
		
		String user_id = request.getParameter("user_id");
		String deleteuser = "delete from sys_usermanage where user_id = ? ";
		String delsql = "delete from sys_user_rule where user_id = ?  and rg_code = ?  and set_year = ? ";
		String delrole = "delete from sys_user_role_rule where user_id = ? and  rg_code= ?  and set_year=  ? ";
		String delorg = "delete from sys_user_org  where user_id = ? and set_year = ?";
		
		String[] userId= user_id.split("@");
		for(int i=0;i<userId.length;i++){
			generalDAO.executeBySql(deleteuser, new Object[] { userId[i] });
			generalDAO.executeBySql(delsql, new Object[] { userId[i], rg_code, year });
			generalDAO.executeBySql(delrole, new Object[] { userId[i], rg_code, year });
			generalDAO.executeBySql(delorg, new Object[] { userId[i], year });
		}
		
		deleteUserRightByEbank(user_id);
		map.put("flag", "1");
		return map;
	}

	@Override
	public Map<String, Object> locked(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		String user_id = request.getParameter("user_id");
		// The ids become a placeholder list, with '' entries around them so the text stays well
		// formed. For example, "u1@u2" gives " ( '',?,?,'')" with params [u1, u2].
		String[] user_array = user_id.split("@");
		String insql = " ( '',";
		Object[] params = new Object[user_array.length];
		for(int k = 0; k < user_array.length; k++){
			insql = insql + "?,";
			params[k] = user_array[k];
		}
		insql = insql + "'')";
		// locked_date is stored as today's date in yyyy-mm-dd text form in either dialect. num
		// reports how many rows the update changed.
		String sql = "update sys_usermanage set is_ever_locked=1 ,locked_date= "
				 +( TypeOfDB.isOracle() ? "to_char(sysdate,'yyyy-mm-dd')" : "date_format(sysdate(),'%Y-%m-%d')") + " where user_id in "+insql;
		int num = generalDAO.executeBySql(sql, params);
		map.put("flag", "1");
		map.put("num", num);
		return map;
	}

	/**
	 * Mirrors locked with is_ever_locked=0, and it also overwrites locked_date with today's date.
	 */
	@Override
	public Map<String, Object> unlocked(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();

		String user_id = request.getParameter("user_id");
		String[] user_array = user_id.split("@");
		String insql = " ( '',";
		Object[] params = new Object[user_array.length];
		for(int k = 0; k < user_array.length; k++){
			insql = insql + "?,";
			params[k] = user_array[k];
		}
		insql = insql + "'')";
		String sql = "update sys_usermanage set is_ever_locked=0 ,locked_date= "
				 +( TypeOfDB.isOracle() ? "to_char(sysdate,'yyyy-mm-dd')" : "date_format(sysdate(),'%Y-%m-%d')") + " where user_id in "+insql;
		int num = generalDAO.executeBySql(sql, params);
		map.put("flag", "1");
		map.put("num", num);
		return map;
	}

	@Override
	public Map<String, Object> queryAgencyMb(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		String sql = "  ";
		return map;
	}

	/**
	 * 保存用户账户授权信息
	 * @param user_id
	 * @param user_name
	 * @param userCode
	 * @param bankOrg
	 * @param bankOrgCode
	 */
	private void addUserRightByEbank(String user_id, String user_name, String userCode, String bankOrg, String bankOrgCode) {
		//账户用户授权
		String accountSql = "select * from ebank_account where bank_code = ? and account_type in('11','12','21','22','64')";
		// Collects the accounts of the user's bank, matched by bank_code, limited to account types
		// 11, 12, 21, 22 and 64.
		List accountList = generalDAO.findBySql(accountSql, new String[]{bankOrgCode});

		//删除当前用户所有权限并保存授权信息
		String deleteRight = "delete from EBANK_USER_RIGHT  where user_code =?";
		// Each account row is enriched in place with user and bank org fields. account_id is
		// copied from chr_id and bank_org_name from bank_name, and the enriched rows are then
		// handed whole to batchSaveDataBySql.
		int n = accountList.size();
		for (int i = 0; i < n; i++) {
			Map map = (Map) accountList.get(i);
			map.put("user_id", user_id);
			map.put("user_code", userCode);
			map.put("user_name",  user_name);
			map.put("bank_org", bankOrg);
			map.put("bank_org_code", bankOrgCode);
			map.put("bank_org_name", map.get("bank_name"));
			map.put("account_id", map.get("chr_id"));
		}
		// All rights for this user code are deleted just before the batch save, so saving again
		// replaces rather than duplicates them. A bank with no matching accounts leaves the user
		// with no rights.
		generalDAO.executeBySql(deleteRight, new String[]{userCode});
		generalDAO.batchSaveDataBySql("EBANK_USER_RIGHT", accountList );

	}



	/**
	 * 设置当前用户上级权限
	 * @param bankOrgCode
	 * @param bankOrg
	 * @param accountList
	 */
	public void addParentRoleInfo(String bankOrgCode, String bankOrg, List accountList) {
		// Walks from the given org up through parent_id with Oracle connect by syntax and drops
		// the starting org, leaving only its ancestors.
		String allBankOrg = "select * from (select * from ebank_bank_org START WITH chr_code = ? CONNECT BY PRIOR parent_id = chr_id) where chr_code <> ?";
		List listBankOrg = generalDAO.findBySql(allBankOrg, new String[]{bankOrgCode,bankOrgCode});

		// With no ancestors there is nothing to grant.
		if(listBankOrg.size() == 0){
			return;
		}

		// Builds a quoted, comma-separated list such as 'A','B' that is spliced into the IN clause
		// below.
		String bankOrgStr = "";
		for (int i = 0; i < listBankOrg.size(); i++) {
			XMLData dataOne = (XMLData) listBankOrg.get(i);
			if(i == listBankOrg.size()-1){
				bankOrgStr += "'" + dataOne.get("chr_code") + "'";
			}else{
				bankOrgStr += "'" + dataOne.get("chr_code") + "',";
			}
		}

		// group by collapses the rights to one row per distinct user and org holder at any
		// ancestor org.
		String accountAllParentSql = "select  user_id,user_code,user_name,bank_org,bank_org_code,bank_org_name from EBANK_USER_RIGHT where bank_org_code in("+bankOrgStr+") group by user_id,user_code,user_name,bank_org,bank_org_code,bank_org_name ";
		List listAllParentSql = generalDAO.findBySql(accountAllParentSql);

		String accountSql = "select * from EBANK_USER_RIGHT where user_id = ? and account_no =? and bank_org_code = ?";

		List listParent = new ArrayList();
		int n = accountList.size();
		// Pairs every account with every ancestor-level user and queues a right only when that
		// user has none for the account number and org. For example, 2 accounts and 3 users mean 6
		// lookups and up to 6 new rows.
		for (int i = 0; i < n; i++) {
			Map accountMap = (Map)accountList.get(i);
			for(int j=0;j<listAllParentSql.size();j++){
				Map map = new HashMap();
				map.putAll( (Map) listAllParentSql.get(j));

				map.put("account_no", accountMap.get("account_no"));
				map.put("account_name", accountMap.get("account_name"));
				map.put("account_id", accountMap.get("chr_id"));

				List accountRightList = generalDAO.findBySql(accountSql, new Object[]{map.get("user_id"), map.get("account_no"), map.get("bank_org_code")});
				//判断授权是否存在
				if(accountRightList.size() == 0){
					// Inserting at index size() appends to the end of the list.
					listParent.add(listParent.size(), map);
				}
			}
		}
		generalDAO.batchSaveDataBySql("EBANK_USER_RIGHT", listParent);
	}

	/**
	 * 删除账户授权信息
	 * @param user_id
	 */
	private void deleteUserRightByEbank(String user_id) {
		// Removes rights by user id for each '@'-separated id, whatever the user's belong type.
		String accountSql = "delete  from EBANK_USER_RIGHT where user_id = ?";
		String[] userId= user_id.split("@");
		for(int i=0;i<userId.length;i++){
			generalDAO.executeBySql(accountSql, new String[] { userId[i] });
		}
	}
}
