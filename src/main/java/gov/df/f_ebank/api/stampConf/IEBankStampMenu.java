package gov.df.f_ebank.api.stampConf;

import java.util.List;
import java.util.Map;

/**
 * Rows of ebank_stamp_menu are identified by menu_id, addr_chr_code and btn_id together, and a
 */
public interface IEBankStampMenu {

	List<Object> getMenus();

	int update(Map<String, Object> map);

	int insert(Map<String, Object> map);

	int delete(Map<String, Object> map);

	List<Object> getSysMenu();
}
