package gov.df.fap.service.util.sessionmanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's session attributes of the logged-in user.
 */
public class UserInfoContext {

	private final Map attributes = new HashMap();

	public synchronized void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setSetYear(String setYear) {
		setAttribute("set_year", setYear);
	}

	public void setRgCode(String rgCode) {
		setAttribute("rg_code", rgCode);
	}

	public String getUserID() {
		return (String) getAttribute("user_id");
	}
}
