/*
 * Serves the e-bank home page with three things: today's voucher-signing counts, today's payment
 * bill totals by stage, and each user's saved shortcut menus. The two dashboard queries start the
 * same way. They fetch the user's finance organisations through IEBankConf and turn their chr_code
 * values into a quoted SQL in-list. queryDirectAccreditStatus then adds the user's data-right
 * clause for the pay bill table, and a role-menu check decides how many stages are shown. The
 * common-menu methods read and toggle rows in ebank_common_menu, keyed by user and role.
 */
package gov.df.f_ebank.service.homePortal;

import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.api.homePortal.IEBankHomePortal;
import gov.df.f_ebank.service.DataRight.EBankDataRightBO;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.rule.dto.FRightSqlDTO;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.web.CurrentUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EBankHomePortalBO implements IEBankHomePortal {

	@Autowired
	private ILog log ;
	@Autowired
	private EBankBaseDAO eBankBaseDAO ;
	@Autowired
	private GeneralDAO generalDAO;
	@Autowired
	private EBankDataRightBO ebankDataRigth ;
	@Autowired
	private IEBankConf  ebankConf;
	private final String account_type_direct = "11";
	private final String account_type_accredit = "12";
	
	/**
	 * Counts today's voucher log rows for the user's finance organisations by voucher_status 0, 1
	 * and 2, reported as voucherUnSign, voucherAlSign and voucherFaiSign, plus their total; the
	 * date test compares only the yyyy-mm-dd part of last_op_date with the database's sysdate.
	 */
	public Map<String,Object> queryVoucherSign(CurrentUser user)throws Exception{
		Map returnMap = new HashMap();
		List list = ebankConf.getFinanceOrgData(user);
		// An empty organisation list would leave the in( clause with nothing inside, so all four
		// counts are returned as 0 without querying.
		if(list.size()==0){
			returnMap.put("voucherUnSign", 0 );
			returnMap.put("voucherAlSign", 0);
			returnMap.put("voucherFaiSign", 0);
			returnMap.put("voucherSum", 0);
			return returnMap;
		}
		StringBuffer financeSql = new StringBuffer();
		int j = list.size();
		for(int i=0;i<j;i++){
			Map map = (Map) list.get(i);
			// For codes A and B this builds 'A','B') and the trailing parenthesis closes the in(
			// opened in the select text below.
			financeSql.append("'").append((String)map.get("chr_code"))	.append("'");
			if( i!=(j-1)){
				financeSql.append(",");
			}
		}
		financeSql.append(")");
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ebank_voucher_receive_log where to_char(to_date(last_op_date,'yyyy-MM-dd HH24:mi:ss'),'yyyy-mm-dd')=to_char(sysdate,'yyyy-mm-dd') and voucher_status = ? and finance_code in(").append(financeSql);
		// The same statement runs once per status with the user's set year, and each count is the
		// size of the returned row list.
		List voucherUnSignList = eBankBaseDAO.findBySql(sql.toString(), new String[]{"0"},user.getSetYear());
		List voucherAlSignList = eBankBaseDAO.findBySql(sql.toString(), new String[]{"1"},user.getSetYear());
		List voucherFaiSignList = eBankBaseDAO.findBySql(sql.toString(), new String[]{"2"},user.getSetYear());
		int voucherSum = voucherUnSignList.size()+voucherAlSignList.size()+voucherFaiSignList.size();
		try{
			returnMap.put("voucherUnSign", voucherUnSignList.size() );
			returnMap.put("voucherAlSign", voucherAlSignList.size());
			returnMap.put("voucherFaiSign", voucherFaiSignList.size());
			returnMap.put("voucherSum", voucherSum);
		}catch(Exception e){
			log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e) );
		}
		return returnMap;
	}
	/**
	 * Summarises today's pay bills of the given voucher type by stage, as rows of label, count
	 * with 条 and amount with 元 under resultList; setYear picks the year the query runs against and
	 * must parse as an integer.
	 */
	public Map<String,Object> queryDirectAccreditStatus(CurrentUser user,String setYear , String vtCode) throws Exception{
		Map returnMap = new HashMap();
		StringBuffer sql = new StringBuffer();
		String accountType ="";
		if("5201".equals(vtCode)){
			accountType = account_type_direct;
		}else{
			accountType = account_type_accredit;
		}
		//查询权限
		FRightSqlDTO rightDto1   = ebankDataRigth.getSqlBusiRightByJoin(user.getUserId(), user.getRoleId(), "a","ebank_pay_bill","");
		// The where clause comes from the data-right service for table ebank_pay_bill with alias
		// a, and is spliced into the SQL text right after the vt_code test.
		String rightSql = rightDto1.getWhere_clause();
		List list = ebankConf.getFinanceOrgData(user);
		// Without finance organisations the map is returned empty, with no resultList key.
		if(list.size()==0){
			return returnMap;
		}
		StringBuffer financeSql = new StringBuffer();
		int j = list.size();
		for(int i=0;i<j;i++){
			Map map = (Map) list.get(i);
			financeSql.append("'").append((String)map.get("chr_code"))	.append("'");
			if( i!=(j-1)){
				financeSql.append(",");
			}
		}
		financeSql.append(")");

		// Grouping by bill_status yields at most one row per status, with columns keyed by their
		// expression text, count(*) and sum(pay_money).
		sql.append("select count(*) ,sum(pay_money),bill_status from ebank_pay_bill a where to_char(to_date(a.voucher_receive_date,'yyyy-MM-dd HH24:mi:ss'),'yyyy-mm-dd')=to_char(sysdate,'yyyy-mm-dd') ")
		.append("and a.vt_code = ? ").append(rightSql).append(" and a.finance_code in(")
		.append(financeSql).append(" group by bill_status");
		List sqlList = eBankBaseDAO.findBySql(sql.toString(), new String[]{vtCode}, Integer.parseInt(setYear));
		// 按单据状态汇总笔数与金额
		String sizeSign="0", sizeAlAdvance="0", sizePay="0", sizeAlreadyBack="0", sizeAlreadyClear="0";
		// These starting values remain for any status with no bills today, so the BigDecimal
		// parses below still get a number when that status has no row.
		String moneySign="0.00", moneyAlAdvance="0.00", moneyPay="0.00", moneyAlreadyBack="0.00", moneyAlreadyClear="0.00";
		for(int i=0 ;i<sqlList.size() ;i++){
			Map map = (Map)sqlList.get(i);
			String billStatus = (String)map.get("bill_status");
			if("0".equals(billStatus)){
				sizeSign = (String)map.get("count(*)");
				moneySign = (String)map.get("sum(pay_money)");
			}else if("1".equals(billStatus)){
				sizeAlAdvance = (String)map.get("count(*)");
				moneyAlAdvance = (String)map.get("sum(pay_money)");
			}else if("2".equals(billStatus)){
				sizePay = (String)map.get("count(*)");
				moneyPay = (String)map.get("sum(pay_money)");
			}else if("3".equals(billStatus)){
				sizeAlreadyBack = (String)map.get("count(*)");
				moneyAlreadyBack = (String)map.get("sum(pay_money)");
			}else if("4".equals(billStatus)){
				sizeAlreadyClear = (String)map.get("count(*)");
				moneyAlreadyClear = (String)map.get("sum(pay_money)");
			}
		}
		
		// Stages combine statuses: pending payment is 0 plus 1, paid is 2, pending clearing is 2
		// plus 3, cleared is 4 and returned is 3. For example, status 0 with 3 bills and 100.5 and
		// status 1 with 2 bills and 50 give 5 pending bills and 150.50.
		String sizeForPay =  new BigDecimal(sizeSign).add(new BigDecimal(sizeAlAdvance)).toString();
		String sizeAlPay = new BigDecimal(sizePay).toString();
		String sizeForClear = new BigDecimal(sizePay).add(new BigDecimal(sizeAlreadyBack)).toString();
		String sizeAlClear = new BigDecimal(sizeAlreadyClear).toString();
		String sizeAlBack = new BigDecimal(sizeAlreadyBack).toString();
		// Amounts are rounded half-up to two decimals; counts are left unscaled.
		String moneyForPay = new BigDecimal(moneySign).add(new BigDecimal(moneyAlAdvance)).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
		String moneyAlPay = new BigDecimal(moneyPay).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
		String moneyForClear = new BigDecimal(moneyPay).add(new BigDecimal(moneyAlreadyBack)).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
		String moneyAlClear = new BigDecimal(moneyAlreadyClear).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
		String moneyAlBack = new BigDecimal(moneyAlreadyBack).setScale(2,BigDecimal.ROUND_HALF_UP).toString();
		try {
			List forPayList = new ArrayList();
			forPayList.add("待支付");
			forPayList.add(sizeForPay+"条");
			forPayList.add(moneyForPay+"元");
			List alPayList = new ArrayList();
			alPayList.add("已支付");
			alPayList.add(sizeAlPay+"条");
			alPayList.add(moneyAlPay+"元");
			List forClearList = new ArrayList();
			forClearList.add("待清算");
			forClearList.add(sizeForClear+"条");
			forClearList.add(moneyForClear+"元");
			List alClearList = new ArrayList();
			alClearList.add("已清算");
			alClearList.add(sizeAlClear+"条");
			alClearList.add(moneyAlClear+"元");
			List alBackList = new ArrayList();
			alBackList.add("已回单");
			alBackList.add(sizeAlBack+"条");
			alBackList.add(moneyAlBack+"元");
			List resultList = new ArrayList();
			//判断回单菜单权限
			String selectSql = "select * from sys_menu m where m.menu_id in(select mm.menu_id from sys_role_menu mm where mm.role_id=? and mm.rg_code=? ) and m.menu_code like '%119006%'";
			// Roles holding a menu whose code contains 119006 in the user's region see all five
			// stages; otherwise the two clearing stages are left out, giving pending, paid and
			// returned.
			List selectList = generalDAO.findBySql(selectSql, new Object[]{user.getRoleId(),user.getRg_code()});
			if(selectList == null || selectList.size() == 0){
				resultList.add(forPayList);
				resultList.add(alPayList);
				resultList.add(alBackList);
			}else{
				resultList.add(forPayList);
				resultList.add(alPayList);
				resultList.add(forClearList);
				resultList.add(alClearList);
				resultList.add(alBackList);
			}
			returnMap.put("resultList", resultList);
		}catch(Exception e){
			// A failure while building the rows is logged and the map is returned without
			// resultList.
			log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e) );
		}
		return returnMap;
	}
	//常用菜单查询
	public Map getAllCommonMenu(CurrentUser user){
		Map<String,Object> result = new HashMap<String,Object>();
		String userId = user.getUserId();
		String roleId = user.getRoleId();
		String sql = "select menu_id,menu_code,menu_name,menu_url from ebank_common_menu where user_id = ? and role_id = ?";
		List commonMenuList = new ArrayList();
		try{
			// Returns this user's saved menus under this role as result; if the query fails, the
			// error is logged and result is left out.
			commonMenuList = generalDAO.findBySql(sql,new Object[]{userId,roleId});
			result.put("result", commonMenuList);
		}catch(Exception e){
			log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e) );
		}
		return result;
	}
	//更新常用菜单表
	public Map<String,Object> updateCommonMenu(CurrentUser user, String menuId, String menuCode,
			String menuName, String menuUrl,String flag) {
		// Toggles one saved menu: flag "true" inserts it when no row matches all six values, flag
		// "false" deletes the matching rows when any exist, and any other combination changes
		// nothing and adds no count.
		Map<String,Object> map = new HashMap<String, Object>();
		String userId = user.getUserId();
		String roleId = user.getRoleId();
		map.put("result", "success");
		List list = null;
		try{
			String sql = "select menu_id, menu_code, menu_name, menu_url, user_id , role_id from ebank_common_menu where menu_id=? and menu_code=? and menu_name=?  and menu_url=? and user_id=? and role_id = ?";
			list =  generalDAO.findBySql(sql,new Object[]{menuId, menuCode, menuName, menuUrl, userId, roleId});
		}catch(Exception e){
			// A failed lookup marks the result fail but leaves list null, which the check below
			// handles like no match.
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e) );
		}
		if(list == null || list.size() == 0){
			if("true".equals(flag)){
				// The new row gets a generated id; count holds the number of rows the insert
				// reports.
				String id = UUIDRandom.generate();
				String sql = "insert into ebank_common_menu(id,menu_id,menu_code,menu_name,menu_url,user_id,role_id) values (?,?,?,?,?,?,?)";
				int count = generalDAO.executeBySql(sql,new Object[]{id,menuId, menuCode, menuName, menuUrl, userId, roleId});
				map.put("count", count);
			}
		}else{
			if("false".equals(flag)){
				String sql  ="delete from ebank_common_menu where menu_id=? and menu_code=? and menu_name=? and menu_url=? and user_id=? and role_id=?";
				// The delete matches on all six columns, so every duplicate of this menu for the
				// user and role goes at once.
				int count = generalDAO.executeBySql(sql,new Object[]{menuId, menuCode, menuName, menuUrl, userId, roleId});
				map.put("count", count);
			}
		}
		return map;
	}
	
}
