/*
 * Builds SQL fragments that limit electronic-bank business queries to the data a user may see.
 * getSqlBusiRightByJoin combines three filters into an FRightSqlDTO. The first is an organization
 * filter built from the user's org type and getOrgByUserId. The second is a rule filter chosen by
 * the right_type of the user's role rule. The third is an account filter from getEBankUserRight.
 * Each filter is added as an " and ..." clause, so the caller must place the result after an
 * existing where condition. All lookups go through the injected GeneralDAO, and no state is kept
 * between calls.
 */
package gov.df.f_ebank.service.DataRight;

import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.fap.bean.rule.dto.FRightSqlDTO;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.datasource.TypeOfDB;
import gov.df.fap.util.Tools;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.where.WhereObject;
import gov.df.fap.util.xml.XMLData;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 电子银行数据权限业务类
 *
 */
@Service
public class EBankDataRightBO  {

	/**
	 * The one DAO behind every query in this class.
	 */
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO dao;

	public FRightSqlDTO getSqlBusiRightByJoin(String userid, String roleid,
							 String tablealias, String detailTable, String mentType) throws Exception{
		// If userid, roleid or tablealias is null, only " and 1=0 " is added, so the query returns
		// no rows.
		FRightSqlDTO return_dto = new FRightSqlDTO();
		if(userid != null && roleid != null && tablealias != null){
			//按机构控制权限
			if (userid != null && !"".equals(userid) && tablealias != null && !tablealias.toString().equals("")) {
				String sql = "select b.* from sys_user_orgtype a,sys_orgtype b where " +
						"a.USER_ID=? and a.org_type=b.orgtype_code";
				List lstDataType = null;
				String elecode = "";

				// Only the first org type row is used. Its ele_code names the element whose _code
				// and _id columns on the aliased table are filtered.
				lstDataType=dao.findBySql(sql,new String[]{userid});
				if(lstDataType!=null && lstDataType.size() > 0){
					XMLData m = new XMLData();
					m = (XMLData)lstDataType.get(0);
					elecode = (String)m.get("ele_code");
					if(elecode!=null && !elecode.equals("")){
						List orgList = getOrgByUserId(userid, elecode);
						// Example: ele_code "agency" filters alias.agency_code against the user's
						// org codes. Rows whose alias.agency_id is null, which nvl/ifnull turns
						// into '#', pass regardless.
						String whereSql = Tools.getInSql(tablealias, elecode + "_code", orgList, "2");
						//业务数据中基础信息部分的字段为null时不做权限限制，使用nvl或ifnull
						return_dto.addWhere_clause(" and ( " + (TypeOfDB.isOracle()?"nvl(":"ifnull(") +
								tablealias+"."+elecode + "_id,'#') = '#' or  ("+ whereSql.toString() +" )) ");
					}
				}
			}

			String sql = "select r.right_type from sys_rule r,sys_user_role_rule s " +
					"where r.rule_id=s.rule_id and s.user_id=? and s.role_id=?";
			List rs=null;
			rs=dao.findBySql(sql,new Object[]{userid,roleid});
			// With no matching user/role rule row, the query is blocked with 1=0.
			if(rs.size()==0){
				return_dto.addWhere_clause(" and 1=0 ");
			}else{
				Map map=(Map) rs.get(0);
				// right_type is parsed from a string, so a non-numeric value throws
				// NumberFormatException. 0 adds nothing, 1 joins the rcid tables, 2 blocks all
				// rows, and any other value adds nothing.
				if(Integer.parseInt((String) map.get("right_type"))==0){
					//权限不限定
				}
				if(Integer.parseInt((String) map.get("right_type"))==1){
					return_dto.addTable_clause(",sys_rule_rcid rr, sys_user_role_rule urr ");
					// This clause holds two ? placeholders. The user and role ids are stored on
					// the DTO next to it, along with the data-right flag.
					return_dto.addWhere_clause(" and urr.user_id= ? and urr.role_id= ? and urr.rule_id=rr.rule_id and rr.rcid ="+tablealias+".rcid");
					return_dto.setUser_id_by_right(userid);
					return_dto.setRole_id_by_right(roleid);
					//标志该语句需要进行业务权限限制
					return_dto.setData_right_flag(true);
				}
				if(Integer.parseInt((String) map.get("right_type"))==2){
					return_dto.addWhere_clause(" and 1=0 ");
				}
			}

			//根据账号进行权限控制
			if (userid != null) {
				// The account filter is always appended, even after a 1=0 clause.
				return_dto.addWhere_clause(getEBankUserRight(userid, tablealias, detailTable, mentType));
			}
			return return_dto;
		}
		//如果三个条件任意一个不存在，则默认返回空的数据
		return_dto.addWhere_clause(" and 1=0 ");
		return return_dto;
	}

	/**
	 * 电子银行用户账号权限控制，可扩展
	 *
	 * @param user_id           用户Id
	 * @param menuType         当前表单对应的菜单配置的registKey
	 */
	public String getEBankUserRight(String user_id, String tableName, String detailTable, String menuType) {
		// Returns " and 1=1 " (no restriction) if the detail table lacks the account column, if
		// the user has no bank org, or if belong_type is not "119". Otherwise it returns a
		// bracketed condition on the account column.
		StringBuffer rightSql = new StringBuffer();
		// user_col_comments is an Oracle dictionary view of the columns of the current schema's
		// tables.
		String tablesql = "select 1 from user_col_comments where table_name =? and column_name=?";

		//根据菜单类型确定过滤字段，并检查明细表中是否存在该字段
		String colum = "";
		// menuType is dereferenced here, so null throws NullPointerException. An unmatched menu
		// type leaves colum empty, the column check finds nothing, and 1=1 is returned.
		if(menuType.equals(EBankConstants.menutype_pay_pay_account)){
			colum = "pay_account_no".toUpperCase();
		}else if(menuType.equals(EBankConstants.menutype_clear_pay_account)){
			colum = "pay_account_no".toUpperCase();
		}else if(menuType.equals(EBankConstants.menutype_clear_clear_account)){
			colum = "clear_account_no".toUpperCase();
		} else if (menuType.equals(EBankConstants.menutype_pay_business_card_old_payee_account)) {
			colum = "old_payee_account_no".toUpperCase();
		} else if (menuType.equals(EBankConstants.menutype_batch_old_payee_account)) {
			colum = "old_payee_account_no".toUpperCase();
		} else if (menuType.equals(EBankConstants.menutype_fact_pay_account)) {
			colum = "pay_account_no".toUpperCase();
		}
		// The detail table name is upper-cased and given a year suffix. For example, "pay_voucher"
		// becomes "PAY_VOUCHER_" followed by the current year.
		List tableList = dao.findBySql(tablesql, new String[]{detailTable.toUpperCase()+"_"+ DateHandler.getCurrentYear(), colum});
		if(tableList.size()==0){
			return " and 1=1 ";
		}

		// 根据人员取得机构，根据机构关联银行账号，根据银行账号过滤数据
		String userSql = "select a.user_code,a.user_name,a.belong_type ,b.banktype,b.chr_code,b.chr_name from " +
				"sys_user a,ebank_bank_org b where a.BELONG_ORG=b.chr_id and a.user_id =?";
		List financeCodeList = dao.findBySql(userSql, new String[]{user_id});
		if(financeCodeList.size()==0){
			return " and 1=1 ";
		}
		String belongType = (String) ((Map) financeCodeList.get(0)).get("belong_type");
		if(!"119".equals(belongType)){
			//如果不是单位人员，直接不进行过滤
			return " and 1=1 ";
		}

		// Each branch below either closes this bracket around an in-list or returns " and ( 1=0 )"
		// when the user holds no accounts of the required type. An unmatched menu type cannot
		// reach this point, because it has already returned 1=1.
		rightSql.append(" and (");
		//账户类型：11、12
		if(menuType.equals(EBankConstants.menutype_pay_pay_account)){
			String sql = "select account_no from EBANK_USER_RIGHT where user_id =? and account_type in('11','12')";
			List accountNoList = dao.findBySql(sql, new String[]{user_id});
			if(accountNoList.size()==0){
				return rightSql.append(" 1=0 )").toString();
			}
			rightSql.append(Tools.getInSql(tableName, "pay_account_no", EBankUtil.getKeys(accountNoList, "account_no"), "2"));
		}else if(menuType.equals(EBankConstants.menutype_clear_pay_account)){
			// Type 21 grants are mapped through ebank_account_relation (relation type '001') to
			// balance account numbers, and those numbers then filter pay_account_no.
			String sql = "select b.balance_account_no as account_no from EBANK_USER_RIGHT a,ebank_account_relation b where" +
					" a.user_id =? and a.account_type in('21') and a.account_id=b.relation_account_id and b.relation_account_type='001'";
			List accountNoList = dao.findBySql(sql, new String[]{user_id});
			if(accountNoList.size()==0){
				return rightSql.append(" 1=0 )").toString();
			}
			rightSql.append(Tools.getInSql(tableName, "pay_account_no", EBankUtil.getKeys(accountNoList, "account_no"), "2"));
		}else if(menuType.equals(EBankConstants.menutype_clear_clear_account)){
			String sql = "select account_no from EBANK_USER_RIGHT where user_id =? and account_type in('21')";
			List accountNoList = dao.findBySql(sql, new String[]{user_id});
			if(accountNoList.size()==0){
				return rightSql.append(" 1=0 )").toString();
			}
			rightSql.append(Tools.getInSql(tableName, "clear_account_no", EBankUtil.getKeys(accountNoList, "account_no"), "2"));
		}else if (menuType.equals(EBankConstants.menutype_pay_business_card_old_payee_account)) {
			//原收款人账号：账户类型64
			String sql = "select account_no from EBANK_USER_RIGHT where user_id =? and account_type in('64')";
			List accountNoList = dao.findBySql(sql, new String[]{user_id});
			if(accountNoList.size()==0){
				return rightSql.append(" 1=0 )").toString();
			}
			rightSql.append(Tools.getInSql(tableName, "old_payee_account_no", EBankUtil.getKeys(accountNoList, "account_no"), "2"));
		}else if (menuType.equals(EBankConstants.menutype_batch_old_payee_account)) {
			//原收款人账号：账户类型65
			String sql = "select account_no from EBANK_USER_RIGHT where user_id =? and account_type in('65')";
			List accountNoList = dao.findBySql(sql, new String[]{user_id});
			if(accountNoList.size()==0){
				return rightSql.append(" 1=0 )").toString();
			}
			rightSql.append(Tools.getInSql(tableName, "old_payee_account_no", EBankUtil.getKeys(accountNoList, "account_no"), "2"));
		}else if (menuType.equals(EBankConstants.menutype_fact_pay_account)) {
			//付款账号：账户类型22
			String sql = "select account_no from EBANK_USER_RIGHT where user_id =? and account_type in('22')";
			List accountNoList = dao.findBySql(sql, new String[]{user_id});
			if(accountNoList.size()==0){
				return rightSql.append(" 1=0 )").toString();
			}
			rightSql.append(Tools.getInSql(tableName, "pay_account_no", EBankUtil.getKeys(accountNoList, "account_no"), "2"));
		}

		// tableName is the alias passed in by getSqlBusiRightByJoin and qualifies the column in
		// each in-list.
		rightSql.append(" )");

		return rightSql.toString();
	}

	/**
	 * 根据用户ID获取其具备权限的全部机构代码
	 */
	public List getOrgByUserId(String userId, String ELE){
		// The element code is upper-cased to match old_ele_code, and a RuntimeException is thrown
		// when no element mapping exists.
		ELE = ELE.toUpperCase();

		String sql = "select ele_source from sys_element where old_ele_code = ?";
		List l = dao.findBySql(sql, new String[]{ELE});
		if(l.size() < 1)
			throw new RuntimeException("没有维护要素" + ELE + "对照关系请联系管理员");
		// ele_source names the element table queried below, and it is concatenated into the SQL
		// text.
		String tablename = (String)((Map)l.get(0)).get("ele_source");

		String org_id_sql="select a.org_id from sys_user_org a where a.USER_ID=?";
		List userOrgList = dao.findBySql(org_id_sql,new String[]{userId});

		//用户机构ID对应要素表的chr_id
		String querysql="select chr_code from "+tablename+" where 1=1 and "
				+WhereObject.inSql("chr_id",EBankUtil.getKeys(userOrgList,"org_id"));
		// Returns the chr_code of every element row whose chr_id is one of the user's org_ids.
		List valueList = dao.findBySql(querysql);
		return EBankUtil.getKeys(valueList, "chr_code");
	}
}
