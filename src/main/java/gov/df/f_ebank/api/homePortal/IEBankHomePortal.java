/*
 * Declares per-user portal queries that return maps, plus menu read and update. The two query
 * methods declare Exception and the menu methods do not.
 */
package gov.df.f_ebank.api.homePortal;

import gov.df.fap.util.web.CurrentUser;
import java.util.Map;

public interface IEBankHomePortal {

	Map<String,Object> queryVoucherSign(CurrentUser user) throws Exception;

	Map<String,Object> queryDirectAccreditStatus(CurrentUser user, String setYear, String vtCode) throws Exception;

	Map getAllCommonMenu(CurrentUser user);

	/**
	 * Takes menu id, code, name and url with a String flag, and returns a String-keyed map.
	 */
	Map<String,Object> updateCommonMenu(CurrentUser user, String menuId, String menuCode, String menuName, String menuUrl, String flag);
}
