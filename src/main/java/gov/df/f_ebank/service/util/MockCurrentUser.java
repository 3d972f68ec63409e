/*
 * Builds a CurrentUser for server-side work that has no logged-in session, keyed by region, year
 * and user code. The constructor first checks EBankServerCache.JOB_USER_CACHE. On a miss it takes
 * the user code from the eBankJobUser property if none was given, loads the user through the
 * EBankServiceUtil bean, writes year, user id, org type, org code and region into the SessionUtil
 * user context, and caches the result. Each instance then holds the object returned by
 * user.clone(), and every overridden accessor forwards to that object.
 */
package gov.df.f_ebank.service.util;

import gov.df.f_ebank.util.catche.EBankServerCache;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.xml.XMLData;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class MockCurrentUser extends CurrentUser {
	private static final long serialVersionUID = -2980274773841822799L;
	/**
	 * Target of every overridden accessor; assigned once, at the end of the constructor.
	 */
	private CurrentUser user;
    /**
     * Neither field is injected. Each is fetched from SessionUtil.getServerBean when still null,
     * and only on a cache miss.
     */
    private GeneralDAO generalDAO;
    private EBankServiceUtil eBankServiceUtil;   
	public MockCurrentUser(String setYear,String rgCode,String defaultUserCode) {
		String key=rgCode+"#"+setYear+"#"+defaultUserCode;
		// The key is built before an empty user code is replaced from configuration. With rgCode
		// R, setYear Y and a null code, the key is 'R#Y#null'; with an empty code it is 'R#Y#'. A
		// user loaded from eBankJobUser is cached under that key.
		CurrentUser user=(CurrentUser)EBankServerCache.JOB_USER_CACHE.get(key);
		//缓存中没有时 初始化模拟用户
		if(user==null){
			// Only on a cache miss is an empty code replaced by the eBankJobUser property, and a
			// null or empty property fails immediately.
			if (StringUtils.isEmpty(defaultUserCode)) {
				// 服务端没有CurrentUser对象。不能default
				
				defaultUserCode = PropertiesServerUtil
						.getProperty("eBankJobUser");

				if (defaultUserCode == null || defaultUserCode.isEmpty()) {
					throw new RuntimeException("请在配置文件ebank-conf.properties中维护eBankJobUser的值!");
				}
			}
			user= new CurrentUser();
			
			try {
				
				if(eBankServiceUtil==null){
					eBankServiceUtil=(EBankServiceUtil)SessionUtil.getServerBean("EBankServiceUtil");
				}
				// The menu, action, bill-type and operation arguments come from a fresh
				// CurrentUser, so they carry whatever that constructor sets; getCurrentUserByParam
				// turns any nulls among them into ''.
				user=eBankServiceUtil.getCurrentUserByParam
				(defaultUserCode, // 用户代码
						user.getMenuId(), 
						user.getActionType(), 
						user.getBusbilltype_code(), 
						user.getBilltype_code(), 
						user.getOperationName(), 
						setYear, 
						rgCode);
				
				//在会话上下文中设置org_type,org_code
					// 取得用户ID
					String user_id = user.getUserId();
					String query_org_sql = "select b.orgtype_code,b.ele_code from sys_user a,sys_orgtype b where a.org_type = b.orgtype_code and a.user_id =?";
					if(generalDAO==null){
						generalDAO=(GeneralDAO)SessionUtil.getServerBean("generalDAO");
					}
					// The first row is taken without a size check. A user with no matching
					// org-type row fails at get(0), and the catch below wraps that failure.
					List result=generalDAO.findBySql(query_org_sql, new Object[] { user_id});
					XMLData userData = (XMLData) result.get(0);
					String orgType = (String) userData.get("orgtype_code");
					String orgCode = (String) userData.get("ele_code");
					
					String userRgCode=rgCode;

					// These attributes are written only on a cache miss. On a hit, user_id,
					// org_type and org_code in the context keep whatever values they already had.
					SessionUtil.getUserInfoContext().setAttribute("set_year", user.getSetYear()+"");
					SessionUtil.getUserInfoContext().setAttribute("user_id", user_id);
					SessionUtil.getUserInfoContext().setAttribute("org_type", orgType);
					SessionUtil.getUserInfoContext().setAttribute("org_code", orgCode);
					SessionUtil.getUserInfoContext().setAttribute("rg_code", userRgCode);
					
					
			} catch (Exception e) {
				// Any failure while loading, including a missing role, becomes a RuntimeException
				// with the key and the full stack trace. Nothing is cached then, so the next
				// construction with the same key tries again.
				throw new RuntimeException("初始化模拟用户["+key+"]异常" + ExceptionUtils.getStackTrace(e));
				
			}
			// Makes sure the cached user carries a non-blank region when the loaded object has
			// none.
			if (StringUtils.isBlank(user.getRg_code())) {
				user.setRg_code(rgCode);
			}
			EBankServerCache.JOB_USER_CACHE.put(key, user);	

		}
		// The region and year of this call are then set on the instance's own object.
		// Integer.valueOf throws NumberFormatException for a non-numeric setYear, which on a cache
		// hit is the first place the year is parsed.
		this.user=(CurrentUser)user.clone();
		this.user.setRg_code(rgCode);
		this.user.setSetYear(Integer.valueOf(setYear));
		// Runs on every construction, hit or miss, so the context always gets this call's year and
		// region.
		SessionUtil.getUserInfoContext().setSetYear(setYear);
		SessionUtil.getUserInfoContext().setRgCode(rgCode);
		
	}
	/**
	 * Each override forwards to user, so state read or written through these methods lives in that
	 * object, not in the fields this instance inherits.
	 */
	@Override
	public void setUserId(String userId) {
		user.setUserId(userId);
	};
	
	@Override
	public String getUserId() {
		return user.getUserId();
	}
	
	@Override
	public void setRoleId(String roleId) {
		
		user.setRoleId(roleId);
		
	}
	@Override
	public String getRoleId() {
		
		return user.getRoleId();
	}
	@Override
	public void setMenuId(String menuId) {
		user.setMenuId(menuId);
	}
	@Override
	public String getMenuId() {
		return user.getMenuId();
	}
	@Override
	public void setCurrentState(String currentState) {
		user.setCurrentState(currentState);
	}
	@Override
	public String getCurrentState() {
		return user.getCurrentState();
	}
	@Override
	public void setObject(Object object) {
		user.setObject(object);
	}
	@Override
	public Object getObject() {
		return user.getObject();
	}
	@Override
	public String getMenuName() {
		return user.getMenuName();
	}
	@Override
	public void setMenuName(String menuName) {
		user.setMenuName(menuName);
	}
	@Override
	public int getSetYear() {
		return user.getSetYear();
		
	}
	@Override
	public void setSetYear(int setYear) {
		user.setSetYear(setYear);
	}
	@Override
	public String getRg_code() {
		return user.getRg_code();
	}
	@Override
	public void setRg_code(String rg_code) {
		user.setRg_code(rg_code);
	}
	@Override
	public String getBilltype_code() {
		return user.getBilltype_code();
	}
	@Override
	public void setBilltype_code(String billtype_code) {
		user.setBilltype_code(billtype_code);
	}
	@Override
	public String getActionType() {
		return user.getActionType();
	}
	@Override
	public void setActionType(String actionType) {
		user.setActionType(actionType);
	}
	@Override
	public String getOperationName() {
		return user.getOperationName();
	}
	@Override
	public void setOperationName(String operationName) {
		user.setOperationName(operationName);
	}
	@Override
	public String getBusbilltype_code() {
		return user.getBusbilltype_code();
	}
	@Override
	public void setBusbilltype_code(String busbilltype_code) {
		user.setBusbilltype_code(busbilltype_code);
	}
	@Override
	public Map toMap() {
		return user.toMap();
	}
	
	/**
	 * Returns user.clone(), the wrapped object's clone, rather than a copy of this wrapper.
	 */
	@Override
	public Object clone() {
		return user.clone();
	}
}
