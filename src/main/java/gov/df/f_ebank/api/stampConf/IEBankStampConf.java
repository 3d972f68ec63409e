/*
 * Declares stamp setup per menu and address: listing menus, reading or updating the stamp for a
 * menu, address and finance code, and listing stamps with addresses.
 */
package gov.df.f_ebank.api.stampConf;

import java.util.List;
import java.util.Map;

public interface IEBankStampConf {

	Map<String, Object> getMenus();

	Map<String, Object> getStampByMenuAddr(String menuId, String addrId, String financeCode);

	Map<String, Object> updateMenuAddrStampFinance(String menuId, String addrId, String stampId, String financeCode, String flag);

	List getStampAndAddrByMenuId(String menu_id, String financeCode, String user_id, String vt_code);

	Map<String,Object> getAddrByMenuIdFinance(String menuId, String financeCode, String btnId);
}
