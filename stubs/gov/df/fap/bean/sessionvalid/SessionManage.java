package gov.df.fap.bean.sessionvalid;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's session register, in memory: for each session id (the "tokenid"
 * cookie) that is signed in, the key "ttl-" + id holds the time of its last activity in
 * milliseconds (a Long).
 */
public class SessionManage {

	private static final Map sessionIsActive = new ConcurrentHashMap();

	/** The sessions, by "ttl-" + session id. */
	public static Map getSessionIsActive() {
		return sessionIsActive;
	}

	/** True when the session is not (or no longer) signed in here. */
	public static boolean sessionTimeOut(String sessionId) {
		return !sessionIsActive.containsKey("ttl-" + sessionId);
	}
}
