package gov.df.fap.util.web;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's logged-in user: who works, in which role, menu, region and year.
 */
public class CurrentUser implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String userId;
	private String userCode;
	private String userName;
	private String roleId;
	private String menuId;
	private String menuName;
	private int setYear;
	private String rg_code;
	private String billtype_code;
	private String busbilltype_code;
	private String actionType;
	private String operationName;
	private String currentState;
	private Object object;

	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getUserCode() { return userCode; }
	public void setUserCode(String userCode) { this.userCode = userCode; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getRoleId() { return roleId; }
	public void setRoleId(String roleId) { this.roleId = roleId; }
	public String getMenuId() { return menuId; }
	public void setMenuId(String menuId) { this.menuId = menuId; }
	public String getMenuName() { return menuName; }
	public void setMenuName(String menuName) { this.menuName = menuName; }
	public int getSetYear() { return setYear; }
	public void setSetYear(int setYear) { this.setYear = setYear; }
	public String getRg_code() { return rg_code; }
	public void setRg_code(String rg_code) { this.rg_code = rg_code; }
	public String getBilltype_code() { return billtype_code; }
	public void setBilltype_code(String billtype_code) { this.billtype_code = billtype_code; }
	public String getBusbilltype_code() { return busbilltype_code; }
	public void setBusbilltype_code(String busbilltype_code) { this.busbilltype_code = busbilltype_code; }
	public String getActionType() { return actionType; }
	public void setActionType(String actionType) { this.actionType = actionType; }
	public String getOperationName() { return operationName; }
	public void setOperationName(String operationName) { this.operationName = operationName; }
	public String getCurrentState() { return currentState; }
	public void setCurrentState(String currentState) { this.currentState = currentState; }
	public Object getObject() { return object; }
	public void setObject(Object object) { this.object = object; }

	public Map toMap() {
		Map map = new HashMap();
		map.put("user_id", getUserId());
		map.put("user_code", getUserCode());
		map.put("user_name", getUserName());
		map.put("role_id", getRoleId());
		map.put("menu_id", getMenuId());
		map.put("menu_name", getMenuName());
		map.put("set_year", String.valueOf(getSetYear()));
		map.put("rg_code", getRg_code());
		map.put("billtype_code", getBilltype_code());
		map.put("busbilltype_code", getBusbilltype_code());
		map.put("action_type", getActionType());
		map.put("operation_name", getOperationName());
		map.put("current_state", getCurrentState());
		return map;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
