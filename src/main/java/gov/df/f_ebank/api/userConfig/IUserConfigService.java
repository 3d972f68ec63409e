/*
 * Declares user administration driven by servlet requests: a user tree and grid, element codes for
 * an organization type, roles, adding, deleting, locking and unlocking users, initial messages and
 * agency templates. Each request method returns a result map for the caller to send back.
 */
package gov.df.f_ebank.api.userConfig;

import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IUserConfigService {

	Map<String, Object> usertree(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> usergrid(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> usergridForMysql(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> findEleCodeByOrgtypeCode(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> findrole(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> addUser(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> initMessage(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> deleteUser(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> locked(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> unlocked(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> queryAgencyMb(HttpServletRequest request, HttpServletResponse response);

	/**
	 * Unlike the other methods, takes plain values instead of the servlet request and returns
	 * nothing, so failures cannot be reported through a result map.
	 */
	void addParentRoleInfo(String bankOrgCode, String bankOrg, List accountList);
}
