package gov.df.fap.service.util.sessionmanager;

import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.factory.ServiceFactory;
import gov.df.fap.util.web.CurrentUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Stand-in for the platform's session: one logged-in user for the whole process (sign-in is not
 * rebuilt), its session attributes, the platform parameters and the server beans.
 */
public class SessionUtil {

	private static CurrentUser user;

	private static final UserInfoContext context = new UserInfoContext();

	/** Signs the given user in: the host does this on start with the user of its settings. */
	public static void login(CurrentUser loggedIn) {
		user = loggedIn;
		context.setAttribute("user_id", loggedIn.getUserId());
		context.setSetYear(String.valueOf(loggedIn.getSetYear()));
		context.setRgCode(loggedIn.getRg_code());
	}

	public static CurrentUser getCurrentUser() {
		return user;
	}

	public static UserInfoContext getUserInfoContext() {
		return context;
	}

	/** The server bean of the name, or null where there is none. */
	public static Object getServerBean(String name) {
		try {
			return ServiceFactory.getBean(name);
		} catch (NoSuchBeanDefinitionException e) {
			return null;
		}
	}

	public static String getLoginYear() {
		return (String) context.getAttribute("set_year");
	}

	public static String getRgCode() {
		return (String) context.getAttribute("rg_code");
	}

	/** The platform parameters, from its table sys_userpara. */
	public static Map getParaMap() {
		GeneralDAO dao = (GeneralDAO) getServerBean("generalDAO");
		List rows = dao.findBySql("select chr_code, chr_value from sys_userpara");
		Map para = new HashMap();
		for (Iterator it = rows.iterator(); it.hasNext();) {
			Map row = (Map) it.next();
			para.put(row.get("chr_code"), row.get("chr_value"));
		}
		return para;
	}
}
