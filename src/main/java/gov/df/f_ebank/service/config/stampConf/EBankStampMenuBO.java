/*
 * Maintains ebank_stamp_menu rows, each identified by menu_id, addr_chr_code and a btn_id that may
 * be null, and reads system menus whose code starts with 1190. insert and update first look for a
 * row with the new key, and when the write would collide they return 2 instead of writing.
 * Otherwise they build the statement from the entries of the caller's map: each key becomes a
 * column name after columnName checks it, and each value is bound as a parameter. Every lookup,
 * update and delete switches to "btn_id is null" when the button id is null, because "= ?" with a
 * null value matches no row in SQL.
 */
package gov.df.f_ebank.service.config.stampConf;

import gov.df.f_ebank.api.stampConf.IEBankStampMenu;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankStampMenuBO implements IEBankStampMenu {
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	public List<Object> getMenus() {
		// Rows without addr_chr_code are left out.
		String sql = "select menu_id,addr_chr_code,btn_id,parent_id,menu_code,menu_name from ebank_stamp_menu where addr_chr_code is not null";
		List<Object> list = this.generalDAO.findBySql(sql);
		return list;
	}
	/**
	 * 改此条记录之前，先判断改后的主键值是否存在
	 * 存在（且主键值已改动）：返回2
	 * 不存在：执行sql语句，返回影响的行数
	 */
	public int update(Map<String,Object> map) {
		Object btn_id = map.get("btn_id");
		String sql = "select menu_id from ebank_stamp_menu where menu_id =? and addr_chr_code=?";
		Object[] params;
		if(btn_id==null){
			sql = sql + " and btn_id is null";
			params = new Object[]{ map.get("menu_id"), map.get("addr_chr_code") };
		}else{
			sql = sql + " and btn_id =?";
			params = new Object[]{ map.get("menu_id"), map.get("addr_chr_code"), map.get("btn_id") };
		}
		int n = this.generalDAO.findBySql(sql, params).size();
		// ObjectUtils.equals treats two nulls as equal, so a btn_id that stays null counts as
		// unchanged. The method returns 2 only when the new key exists and differs from the old
		// one, so saving a row without changing its key goes ahead.
		boolean keyChanged = !ObjectUtils.equals(map.get("menu_id"), map.get("omenu_id"))
				|| !ObjectUtils.equals(map.get("addr_chr_code"), map.get("oaddr_chr_code"))
				|| !ObjectUtils.equals(btn_id, map.get("obtn_id"));
		if(n > 0 && keyChanged){
			return 2;
		}
		Object omenuId = map.get("omenu_id");
		Object oaddr_chr_code = map.get("oaddr_chr_code");
		Object obtn_id = map.get("obtn_id");
		// The old-key entries are removed from the caller's map so they are not written as
		// columns, and the caller's map stays without them afterwards.
		map.remove("omenu_id");
		map.remove("oaddr_chr_code");
		map.remove("obtn_id");
		
		StringBuffer sb = new StringBuffer("update ebank_stamp_menu set ");
		List<Object> args = new ArrayList<Object>();
		Iterator<Map.Entry<String, Object>> entries = map.entrySet()
				.iterator();
		while (entries.hasNext()) {
			Map.Entry<String, Object> entry = entries.next();
				// Every remaining entry, key columns included, goes into the SET list in the map's
				// iteration order. For example, {menu_id, addr_chr_code, btn_id, remark} gives
				// "set menu_id=?,addr_chr_code=?,btn_id=?,remark=?" with the values bound in the
				// same order.
				sb.append(columnName(entry.getKey())).append("=?,");
				args.add(entry.getValue());
		}
		// Drops the trailing comma left by the loop.
		sb.deleteCharAt(sb.length()-1);
		// The row is found by its old key, so changing the key moves the existing row instead of
		// adding a new one.
		sb.append(" where menu_id = ? and addr_chr_code = ?");
		args.add(omenuId);
		args.add(oaddr_chr_code);
		if(obtn_id ==null){
			sb.append(" and btn_id is null");
		}else{
			sb.append(" and btn_id= ?");
			args.add(obtn_id);
		}
		int r = this.generalDAO.executeBySql(sb.toString(), args.toArray());
		return r;
	}

	/**
	 * Returns 2 when a row with the same key already exists. Otherwise it inserts one column per
	 * map entry and returns the affected row count.
	 */
	public int insert(Map<String,Object> map) {
		Object btn_id = map.get("btn_id");
		String sql = "select menu_id from ebank_stamp_menu where menu_id =? and addr_chr_code=?";
		Object[] params;
		if(btn_id==null){
			sql = sql + " and btn_id is null";
			params = new Object[]{ map.get("menu_id"), map.get("addr_chr_code") };
		}else{
			sql = sql + " and btn_id =?";
			params = new Object[]{ map.get("menu_id"), map.get("addr_chr_code"), map.get("btn_id") };
		}
		int n = this.generalDAO.findBySql(sql, params).size();
		if(n > 0){
			return 2;
		}
		StringBuffer sb = new StringBuffer("insert into ebank_stamp_menu ");
		StringBuffer cols = new StringBuffer("(");
		StringBuffer values = new StringBuffer("(");
		List<Object> args = new ArrayList<Object>();
		Iterator<Map.Entry<String, Object>> entries = map.entrySet()
				.iterator();
		while (entries.hasNext()) {
			Map.Entry<String, Object> entry = entries.next();
			cols.append(columnName(entry.getKey())).append(",");
			values.append("?,");
			args.add(entry.getValue());
		}
		cols.deleteCharAt(cols.length()-1);
		cols.append(")");
		values.deleteCharAt(values.length()-1);
		values.append(")");
		// For example, {menu_id:M1, addr_chr_code:A} yields "insert into ebank_stamp_menu
		// (menu_id,addr_chr_code) values (?,?)".
		sb.append(cols).append(" values ").append(values);
		int r = this.generalDAO.executeBySql(sb.toString(), args.toArray());
		return r;
	}

	/**
	 * Deletes without checking first and returns how many rows matched the key, 0 when none did.
	 */
	public int delete(Map<String,Object> map){
		Object bId = map.get("btn_id");
		String sql = "delete from ebank_stamp_menu where menu_id=? and addr_chr_code=?";
		Object[] params;
		if(bId == null){
			sql = sql + " and btn_id is null";
			params = new Object[]{ map.get("menu_id"), map.get("addr_chr_code") };
		}else{
			sql = sql +" and btn_id=?";
			params = new Object[]{ map.get("menu_id"), map.get("addr_chr_code"), map.get("btn_id") };
		}
		int r = this.generalDAO.executeBySql(sql, params);
		return r;
	}

	public List<Object> getSysMenu() {
		String sql = "select menu_id,menu_code,menu_name,parent_id,is_leaf,level_num from sys_menu where menu_code like '1190%'";
		List<Object> list = this.generalDAO.findBySql(sql);
		return list;
	}

	/**
	 * Accepts a name that starts with a letter or underscore followed by letters, digits, _, $ or
	 * #, such as "addr_chr_code". Null or anything else, such as "menu id", throws
	 * IllegalArgumentException before the write statement is executed.
	 */
	private static String columnName(String key) {
		if (key == null || !key.matches("[A-Za-z_][A-Za-z0-9_$#]*")) {
			throw new IllegalArgumentException("invalid column name: " + key);
		}
		return key;
	}

}
