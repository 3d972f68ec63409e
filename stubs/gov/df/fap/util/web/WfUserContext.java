package gov.df.fap.util.web;

import gov.df.fap.service.util.sessionmanager.SessionUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the platform's workflow user context: the user of the request being served.
 */
public class WfUserContext {

	/** The logged-in user of the session. */
	public static CurrentUser getCurrentUser() {
		return SessionUtil.getCurrentUser();
	}

	/**
	 * Sign-in is not rebuilt and the one logged-in user serves every request; a page's request
	 * names the menu it is sent from (menuid) and the workflow status it shows (status_code), which
	 * become the user's current menu and state.
	 */
	public static void setRequest(HttpServletRequest request) {
		getCurrentUser().setMenuId(request.getParameter("menuid"));
		getCurrentUser().setCurrentState(request.getParameter("status_code"));
	}
}
