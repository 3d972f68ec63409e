/*
 * Configures which stamps apply at which stamping address of a menu under a finance code. This
 * configuration is stored in ebank_conf_menu_addr_stamp as rows keyed by menu, address, stamp and
 * finance code. Menus come from ebank_stamp_menu, whose addr_chr_code gives the address-code
 * prefix that getAddrByMenuIdFinance uses to pick addresses from ebank_billtypeaddr.
 * updateMenuAddrStampFinance adds or removes one configuration row. getStampAndAddrByMenuId reads
 * the configuration back, keeping only stamps the user is linked to in ebank_conf_stamp_user. The
 * map-returning methods report "success" or "fail" under "result", with a "reason" on failure.
 */
package gov.df.f_ebank.service.config.stampConf;

import gov.df.f_ebank.api.stampConf.IEBankStampConf;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankStampConfBO implements IEBankStampConf{
	
	@Autowired
	private ILog log;
	
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;


	public Map<String, Object> getMenus() {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("result", "success");
		try {
			// Only menus that have a row in ebank_stamp_menu are returned, and a menu with several
			// such rows, such as one per btn_id, appears once for each row.
			String sql = "select m.menu_id as chr_id, m.menu_name as show_name, s.parent_id ,s.btn_id from sys_menu m , ebank_stamp_menu s where m.menu_id = s.menu_id  order by s.menu_id";
			List list = this.generalDAO.findBySql(sql);
			map.put("Menulist", list);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}
		return map;
	}

	public Map<String, Object> getStampByMenuAddr(String menuId, String addrId, String financeCode) {

		Map<String,Object> map = new HashMap<String,Object>();
		map.put("result", "success");
		
		// Neither check returns, so the query below still runs. When both values are missing, the
		// address check runs second and its "fail1" result and reason replace the menu ones.
		if (menuId == null || "".equals(menuId)) {
			map.put("result", "fail");
			map.put("reason", "请在签章发送中选择菜单！");
		}
		if (addrId == null || "".equals(addrId)) {
			map.put("result", "fail1");
			map.put("reason", "请选择签章位置！");
		}
		
		try {
			Object[] params = null;

				// Returns only the stamp ids configured for this exact menu, address and finance
				// code; an empty list means no stamp is set there.
				String sql = "select chr_id from ebank_stamp where chr_id in (select stamp_id from ebank_conf_menu_addr_stamp where menu_id = ? and addr_id = ? and finance_code = ?)";
				params = new Object[] { menuId, addrId,financeCode };
			List list = this.generalDAO.findBySql(sql, params);
			map.put("StampList", list);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}

		return map;
	}

	/**
	 * flag "true" inserts the row for the four values if it is missing, and flag "false" deletes
	 * it if it is present. Any other flag, or a row already in the wanted state, changes nothing
	 * and leaves "count" unset.
	 */
	public Map<String, Object> updateMenuAddrStampFinance(String menuId,
			String addrId, String stampId, String financeCode, String flag) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("result", "success");
		
		List list = null;
		Object[] params = null;
		
		params = new Object[] { menuId, addrId, stampId, financeCode };
		
		try {
			
			
			String sql = "select menu_id, addr_id, stamp_id, finance_code from ebank_conf_menu_addr_stamp where menu_id=? and addr_id=? and stamp_id=? and finance_code=?";
			list = this.generalDAO.findBySql(sql, params);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}

		// A failed lookup leaves list null, which is handled the same as having no existing row.
		if (list == null || list.size() == 0) {
			if ("true".equals(flag)) {

				String sql = "insert into ebank_conf_menu_addr_stamp(menu_id,addr_id,stamp_id,finance_code) values (?,?,?,?)";

				int count = this.generalDAO.executeBySql(sql, params);
				map.put("count", count);
			} 
		} else {
			if ("false".equals(flag)) {
				String sql = "delete from ebank_conf_menu_addr_stamp where menu_id=? and addr_id=? and stamp_id=? and finance_code=?";

				int count = this.generalDAO.executeBySql(sql,
						params);
				map.put("count", count);
			}
		}
		return map;
	}

	@Override
	public List getStampAndAddrByMenuId(String menu_id,String financeCode,String user_id,String vt_code) {
		// Placeholders bind in the order financeCode, financeCode, menu_id, vt_code, user_id,
		// financeCode. b.chr_code like vt_code||'%' keeps addresses whose code starts with
		// vt_code, so vt_code "52" matches the codes "52" and "5201".
		String sql = "select a.addr_id, a.stamp_id,b.chr_name as addr_no,c.chr_code as stamp_no from ebank_conf_menu_addr_stamp a,ebank_billtypeaddr b,ebank_stamp c where " +
				"a.addr_id=b.chr_id and c.chr_id=a.stamp_id and a.finance_code =? and b.finance_code=? and a.menu_id =? and b.chr_code like ?||'%' and  a.stamp_id in( select stamp_id from ebank_conf_stamp_user where user_id = ? and finance_code =?)";
		return this.generalDAO.findBySql(sql, new String[] {financeCode,financeCode,menu_id,vt_code,user_id,financeCode});
	}

	/**
	 * With a btnId, the prefix comes from the ebank_stamp_menu row for that menu and button.
	 * Without one, the subquery selects by menu_id alone, so it must find at most one row for the
	 * menu, otherwise the database raises an error that ends up in "reason".
	 */
	public Map<String,Object> getAddrByMenuIdFinance(String menuId, String financeCode, String btnId) {
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("result", "success");
		try {
			String sql;
			List addrlist;
			if(btnId!=null && !"".equals(btnId)){
				// The subquery's addr_chr_code plus '%' becomes the LIKE pattern. For example,
				// "0301" selects addresses whose chr_code starts with "0301", sorted by code, with
				// show_name made of code and name joined by a space.
				sql = "select bill.chr_code || ' '|| bill.chr_name as show_name,bill.* from ebank_billtypeaddr bill where bill.chr_code like " +
					"(select ((select addr_chr_code from ebank_stamp_menu where menu_id=? and btn_id=?) || '%') addr_chr_code from dual) and bill.finance_code = ? order by bill.chr_code";
				addrlist = this.generalDAO.findBySql(sql,new String[]{ menuId, btnId, financeCode});
			}else{
				sql = "select bill.chr_code || ' '|| bill.chr_name as show_name,bill.* from ebank_billtypeaddr bill where bill.chr_code like " +
					"(select ((select addr_chr_code from ebank_stamp_menu where menu_id=? )|| '%') addr_chr_code from dual) and bill.finance_code = ? order by bill.chr_code";
				addrlist = this.generalDAO.findBySql(sql,new String[]{ menuId, financeCode});
			}
			map.put("addrList", addrlist);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()
					+ ExceptionUtils.getStackTrace(e));
		}

		return map;
	}
	
	
}
