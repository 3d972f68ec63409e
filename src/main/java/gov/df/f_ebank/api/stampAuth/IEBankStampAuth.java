/*
 * Declares stamp authorization: listing users, stamps and finance codes from servlet requests, and
 * reading or updating the stamps tied to a user or finance code through parameter maps, each
 * returning a result map.
 */
package gov.df.f_ebank.api.stampAuth;

import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IEBankStampAuth {

	Map<String, Object> findUsers(HttpServletRequest request, HttpServletResponse response);

	Map<String,Object> findStamps(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> getStampsByUser(Map<String, Object> mapParams);

	Map<String, Object> updateStampUserFinance(Map<String, Object> mapParams);

	Map<String, Object> findFinances(HttpServletRequest request, HttpServletResponse response);

	Map<String, Object> getStampsByFinance(Map<String, Object> mapParams);
}
