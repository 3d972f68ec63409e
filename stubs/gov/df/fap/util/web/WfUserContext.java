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
	 * The platform finds the user through the session of the request set here; sign-in is not
	 * rebuilt, and the one logged-in user serves every request, so the request adds nothing.
	 */
	public static void setRequest(HttpServletRequest request) {
	}
}
