package gov.df.f_ebank.api.routeConfig;

import java.util.List;

/**
 * Route rows in ebank_route_config are looked up by finance code and original URL, and the cache
 */
public interface IEBankRouteConfig {

	List getAllRouteInfo();

	void insertRouteInfo(String actionName, String oriUrl, String tarUrl, String financeCode, String remark) throws Exception;

	/**
	 * Delete is keyed by action name, original URL and finance code only; the target URL and
	 * remark are not needed.
	 */
	void deleteRouteInfo(String actionName, String oriUrl, String financeCode) throws Exception;

	void modifyRouteInfo(String actionName, String oriUrl, String tarUrl, String financeCode, String remark) throws Exception;

	String getRounteByFinance(String url, String financeCode);
}
