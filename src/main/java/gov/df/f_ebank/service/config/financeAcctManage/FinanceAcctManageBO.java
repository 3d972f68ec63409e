/*
 * Maintains bank accounts in ebank_account and per-user account rights in EBANK_USER_RIGHT. Read
 * methods wrap query results in an XMLData under the key "lsData". updateRecSql takes JSON arrays
 * of edited and new grid rows and builds parameterized UPDATE and INSERT statements from each
 * row's keys. It stamps last_op_date, carries an account number change into the relation table,
 * and hands rows with a qualifying account type to userRightHandl. That method creates or
 * refreshes a rights row for every user of the row's bank organization. delRecSql removes accounts
 * that no relation references, together with their rights rows.
 */
package gov.df.f_ebank.service.config.financeAcctManage;

import gov.df.f_ebank.api.financeAcctManage.IFinanceAcctManage;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.xml.XMLData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FinanceAcctManageBO implements IFinanceAcctManage {
	
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;



	public GeneralDAO getGeneralDAO() {
		return generalDAO;
	}


	/**
	 * 加载账户列表
	 * @throws Exception 
	 */
	public XMLData getGridData(Map<String, Object> mapParams) throws Exception {
		XMLData xData= new XMLData();
		Object[] obj = null;
		String account_type = (String) mapParams.get("account_type");
		StringBuffer sql = new StringBuffer();
		// Only accounts whose type has PARENT_ID equal to the account_type argument are returned,
		// so the argument is a parent category rather than a single type code.
		sql.append("select t.*,t1.chr_name account_type_name from ebank_account t,ele_account_type t1 ")
		.append(" where t.account_type=t1.chr_code and t1.PARENT_ID=? order by t.account_no ");
		obj = new Object[] { account_type };
		List  lsData = generalDAO.findBySql(sql.toString(), obj);
		xData.put("lsData", lsData);
		return xData;
	}
	
	/**加载帐户类型*/
	public XMLData getAccountType(Map<String, Object> mapParams) throws Exception {
		XMLData xData= new XMLData();
		Object[] obj = null;
		String account_type = (String) mapParams.get("account_type");
		// Returns the child types of the given parent id.
		String sql = "select chr_id,chr_code,chr_name from ele_account_type where parent_id=?";
		obj = new Object[] { account_type };
		List  lsData = generalDAO.findBySql(sql, obj);
		xData.put("lsData", lsData);
		return xData;
	}
	
	public XMLData  getBankTree(Map<String, Object> mapParams) throws Exception {
		XMLData xData= new XMLData();
		Object[] obj = null;
		// Returns all bank organizations with no filter; show_name is the name, a space, then the
		// code.
		String sql = "select t.*,t.chr_name||' '||t.chr_code as show_name from ebank_bank_org t";
		obj = new Object[] { };
		List  lsData = generalDAO.findBySql(sql, obj);
		xData.put("lsData", lsData);
		return xData;
	}

	/**下面几种方法用于修改新增帐户**/
	public int updateRecSql(Map<String, Object> mapParams) throws Exception {
		// ireturn is never reassigned, so the method always returns -1.
		int  ireturn = -1;
		String sql = "";
		Object[] obj = null;
		String inctype_code = (String) mapParams.get("inctype_code");// 收入分类代码
		String upd_rows = (String) mapParams.get("upd_rows");
		String new_rows = (String) mapParams.get("new_rows");
		String gStatus = (String) mapParams.get("gStatus");
		String account_type = "";
		
		// upd_rows and new_rows are JSON array strings; each element is an object whose keys are
		// used as ebank_account column names.
		JSONArray jsonArray = JSONArray.fromObject(upd_rows);// 转换成可迭代的json对象
		JSONArray jsonArrayAddData = JSONArray.fromObject(new_rows);// 转换成可迭代的json对象
		Iterator<Object> it = jsonArray.iterator();
		//生成系统当前时间
        Date date=new Date();
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // One timestamp is computed per call and written to last_op_date of every updated and
        // inserted row.
        String dateStr=format.format(date);
        //根据主键修改系统更新时间
        String updateDateSql="update ebank_account set last_op_date = ? where chr_id = ?";
        List<Object> rightRows = new ArrayList<Object>();
		//更新数据库里的数据
		while (it.hasNext()) {
			sql = "update ebank_account t set ";
			String pk_chr_id = "";
			String account_no = "";
			StringBuffer sb = new StringBuffer();
			List<Object> params = new ArrayList<Object>();
			Map<String, Object> ob = (Map) it.next();
			for (String key : ob.keySet()) {
				// account_type_name comes from the type-table join in getGridData and is not a
				// column of ebank_account, so it is left out of the SQL.
				if ("$_#_@_id".equals(key)||"account_type_name".equals(key)) {// 这两个字段不处理
					continue;
				}
				if ("account_type".equals(key)) {
					// account_type keeps only the value from the last row processed. The rights
					// step checks each row's own type instead.
					account_type = (String) ob.get(key);// 账户类型
				}
				String value = "";
				Object objValue = ob.get(key);
				// A JSON null is written as an empty string.
				if (objValue instanceof JSONNull) {
					value = "";
				} else {
					value = (String) ob.get(key);
				}
				// chr_id is held back for the WHERE clause instead of being set. account_no is
				// noted for the relation check and is still updated.
				if("chr_id".equals(key)){
					pk_chr_id = value;
					continue;
				}else if ("account_no".equals(key)) {
					account_no = value;
				}
				// The key is checked by columnName before it goes into the SQL text; values are
				// always bound as parameters. For keys account_no and bank_code the buffer becomes
				// "account_no=? ,bank_code=? ,".
				sb.append(columnName(key) + "=? ,");
				params.add(value);
			}
			//更新的是账户，应该修改账户关联关系中的“对方账户编码”
			if(StringUtils.isNotBlank(pk_chr_id)){
				//查出以前的账户记录
				String findSql = "select * from ebank_account where chr_id=?";
				List account = generalDAO.findBySql(findSql, new Object[]{pk_chr_id});
				if(account != null && account.size() > 0){
					Map map = (Map)account.get(0);
					// The relation is rewritten only when a nonblank new account_no differs from a
					// nonblank stored one, e.g. stored "001" changed to "002". The stored value is
					// read before the UPDATE below runs, which is why this step comes first.
					if(StringUtils.isNotBlank(account_no) && !account_no.equals((String)map.get("account_no")) && StringUtils.isNotBlank((String)map.get("account_no"))){
						String updateRelation="update ebank_account_relation set balance_account_no =? where balance_account_id =?";
						generalDAO.executeBySql(updateRelation, new Object[]{account_no, pk_chr_id});
					}
				}
			}
			
			// Removes the trailing comma of the last "=? ," fragment.
			String tempSql = sb.substring(0, sb.length() - 1);
			sql += tempSql;
			sql += " where t.chr_id=?";
			params.add(pk_chr_id);
			generalDAO.executeBySql(sql, params.toArray());
			// last_op_date is set in a separate statement after the row update.
			generalDAO.executeBySql(updateDateSql,new Object[]{dateStr,pk_chr_id});
			Object rowType = ob.get("account_type");
			// When the row carries no String account_type (absent or a JSON null), the type is
			// read back from the database after the update. A row that edits only account_name
			// still has its stored type checked this way.
			if (!(rowType instanceof String)) {
				List typeRows = generalDAO.findBySql("select account_type from ebank_account where chr_id=?", new Object[]{pk_chr_id});
				rowType = typeRows.size() > 0 ? ((Map) typeRows.get(0)).get("account_type") : null;
			}
			if (isRightAccountType(rowType)) {
				// The resolved type is written into the row so userRightHandl reads the right
				// account_type.
				ob.put("account_type", rowType);
				rightRows.add(ob);
			}
		}
		
		//新增的数据执行新增操作
		Iterator<Object> itAddRows = jsonArrayAddData.iterator();
		while(itAddRows.hasNext()){
			String sqlInsert = "insert into ebank_account t  ";
			String guid = UUIDRandom.generate();
			String tabName = "ebank_account";
			StringBuffer sbField = new StringBuffer();
			sbField.append("(");
			StringBuffer sbValue = new StringBuffer();
			sbValue.append("(");
			List<Object> insertParams = new ArrayList<Object>();
			Map<String, Object> ob = (Map) itAddRows.next();
			// The generated id is put into the row map itself. The key loop skips chr_id, and the
			// id is appended last as both column and parameter.
			ob.put("chr_id", guid);
			for (String key : ob.keySet()) {
				// 这两个字段不处理
				if ("$_#_@_id".equals(key)||"account_type_name".equalsIgnoreCase(key)) {
					continue;
				}
				String value = "";
				Object objValue = ob.get(key);
				if (objValue instanceof JSONNull) {
					value = "";
				} else {
					value = (String) ob.get(key);
				}
				if ("account_type".equals(key)) {
					account_type = (String) ob.get(key);// 账户类型
				}
				if("chr_id".equals(key)){
					continue;
				}
				// Column names and placeholders grow in the same loop, so they stay aligned
				// whatever order the keys come in. A row with account_no and bank_code yields
				// "(account_no,bank_code,chr_id) values (?,?,?)".
				sbField.append(columnName(key) + ",");
				sbValue.append("?,");
				insertParams.add(value);
				
			}
			sbField.append("chr_id");
			sbValue.append("?");
			insertParams.add(guid);
			sbField.append(")");
			sbValue.append(")");
			sqlInsert += sbField.toString();
			sqlInsert += " values " + sbValue.toString();
			generalDAO.executeBySql(sqlInsert, insertParams.toArray());
			// last_op_date is stamped using the newly generated id.
			generalDAO.executeBySql(updateDateSql,new Object[]{dateStr,guid});
			// For a new row the type is taken straight from the submitted values.
			if (isRightAccountType(ob.get("account_type"))) {
				rightRows.add(ob);
			}
		
		}
		// User rights are maintained only for rows whose own account type is one of the listed
		// codes, updated rows first and then new rows. The new rows still hold the generated
		// chr_id, because the map itself was modified.
		userRightHandl(rightRows);
		return ireturn;
	}
	
	
	public int delRecSql(Map<String, Object> mapParams) throws Exception {
		String sql = "";
		Object[] obj = null;
		// chr_ids is a comma-separated list, e.g. "a,b" deletes two accounts.
		String chr_id =  (String) mapParams.get("chr_ids");
		sql = "delete from ebank_account where chr_id =?";
	    String[] chr_ids = chr_id.split(",");
	    int k = 0;
		for (int i = 0; i < chr_ids.length; i++) {
			// chargeAccountUsed returns true when the account is unused. A referenced id throws
			// and stops the loop, after earlier ids in the list have already been deleted with
			// their rights.
			if(!this.chargeAccountUsed(chr_ids[i])){
				throw new RuntimeException("账户id已应用不能删除");
			}
			this.generalDAO.executeBySql(sql,new Object[]{chr_ids[i]});
			// Each deleted account also loses its rights rows; k counts the accounts deleted.
			this.deleteUserRight(chr_ids[i]);
			k++;
		}
		return k;
	}
	
	/**为银行机构用户维护账户权限**/
	public void userRightHandl(List accountList) {
	
			String bank_code = null ;
			String bankname =null;
			String accountID = null;
			String accountName = null;
			String accountNo = null ;
			String accountType = null;
			int m = accountList.size();
			for(int k=0;k<m;k++){
				Map map = (Map)accountList.get(k);
				// textOf turns JSON nulls from grid rows into empty strings before the values are
				// used as SQL parameters.
				bank_code = textOf(map.get("bank_code"));
				bankname = textOf(map.get("bank_name"));
				accountID = textOf(map.get("chr_id"));
				accountNo = textOf(map.get("account_no"));
				accountType = textOf(map.get("account_type"));
				accountName = textOf(map.get("account_name"));
				//当前银行机构的所有用户
				String sql = "select a.user_id,a.user_code,a.user_name from sys_user a ,ebank_bank_org b where a.belong_org=b.chr_id and b.chr_code = ? group by a.user_id,a.user_code,a.user_name";
				String banskSql = "select * from ebank_bank_org where chr_code = ?";
				List bankList = generalDAO.findBySql(banskSql, new String[]{bank_code});
				// bankId is taken from the first bank organization row with this code.
				String bankId   = (String)((Map)bankList.get(0)).get("chr_id"); 
				List rightList = generalDAO.findBySql(sql,new String[]{bank_code});
				if(rightList.size() == 0){
					// This account is skipped, and later accounts in the list are still
					// processed.
					continue ;
				}
				//资金账户是否存在该人员权限信息
				String accountSql = "select * from EBANK_USER_RIGHT where user_id = ? and account_id =? and bank_org_code = ?";
				int n = rightList.size();
				for(int i=0;i<n;i++){
					Map rightMap = (Map)rightList.get(i);
					List accountRightList = generalDAO.findBySql(accountSql,new Object[]{rightMap.get("user_id"),accountID,bank_code});
					if(accountRightList.size() == 0){
						rightMap.put("account_no", accountNo);
						rightMap.put("account_name", accountName);
						rightMap.put("account_id", accountID);
						rightMap.put("account_type", accountType);
						rightMap.put("bank_org", bankId);
						rightMap.put("bank_org_code", bank_code);
						rightMap.put("bank_org_name", bankname);
						rightMap.put("bank_org_name", bankname);
						// The inserted row holds user_id, user_code and user_name from the user
						// query plus the account and bank fields put above.
						generalDAO.saveDataBySql("EBANK_USER_RIGHT", rightMap);
					}else{
						String updateSql = "update EBANK_USER_RIGHT set account_name =?,bank_org_name=? ,bank_org=? ,account_no =?,account_type=? where account_id=? and user_id=? and bank_org_code=?";
						generalDAO.executeBySql(updateSql,new String[]{accountName,bankname,bankId,accountNo,accountType,accountID,(String)rightMap.get("user_id"),bank_code});
					}
				}
				
			}
	}
	
	/**新增添加父级用户权限**/
	public void addParentUserRole(String bankOrgCode,Map currentLine){
		String accountID = (String)currentLine.get("chr_id");
		String accountNo = (String)currentLine.get("account_no");
		String accountName = (String)currentLine.get("account_name");
		//所有上级银行机构（不含本级）
		String allBankOrg = "select * from (select * from ebank_bank_org START WITH chr_code = ? CONNECT BY PRIOR parent_id = chr_id) where chr_code <> ?";
		List listBankOrg = generalDAO.findBySql(allBankOrg, new String[]{bankOrgCode,bankOrgCode});
		if(listBankOrg.size() == 0){
			return;
		}
		
		String bankOrgStr="";
		List<Object> bankOrgParams = new ArrayList<Object>();
		// One placeholder is built per ancestor, e.g. three ancestors give "?,?,?", and their
		// codes are bound in the same order.
		for(int i=0;i<listBankOrg.size();i++){
			XMLData dataOne = (XMLData)listBankOrg.get(i);
			bankOrgParams.add(dataOne.get("chr_code"));
			if(i==listBankOrg.size()-1){
				bankOrgStr = bankOrgStr+"?";
			}else{
				bankOrgStr = bankOrgStr+"?,";
			}
		}
		
		//当前上级银行机构的所有用户
		String accountAllParentSql ="select  user_id,user_code,user_name,bank_org_code,bank_org_name,bank_org "
			+ "from EBANK_USER_RIGHT where bank_org_code in(" + bankOrgStr+") group by user_id,user_code,user_name,bank_org_code,bank_org_name,bank_org";
		List listAllParentSql  = generalDAO.findBySql(accountAllParentSql, bankOrgParams.toArray());
		
		// Rights are matched here by user and account number, unlike userRightHandl, which matches
		// by account id and bank org code. A match has its account name and id updated.
		String accountSql = "select * from EBANK_USER_RIGHT where user_id = ? and account_no =?";
		for(int i=0;i<listAllParentSql.size();i++){
			Map rightMap = (Map)listAllParentSql.get(i);
			List accountRightList = generalDAO.findBySql(accountSql,new Object[]{rightMap.get("user_id"),currentLine.get("account_no")});
			if(accountRightList.size() == 0){
				rightMap.put("account_no", accountNo);
				rightMap.put("account_name", accountName);
				rightMap.put("account_id", accountID);
				// A new row keeps the ancestor user's bank org fields, so the right is recorded
				// under the ancestor organization rather than the account's own.
				generalDAO.saveDataBySql("EBANK_USER_RIGHT", rightMap);
			}else{
				String updateSql = "update EBANK_USER_RIGHT set account_name =?,account_id =? where account_no=? and user_id=?";
				generalDAO.executeBySql(updateSql,new String[]{accountName,accountID,accountNo,(String)rightMap.get("user_id")});
			}
			
		}
		
		
	}
	private static boolean isRightAccountType(Object type) {
		// True only for the six listed codes; null or a non-String value never matches.
		return Arrays.asList("11", "12", "21", "22", "64", "65").contains(type);
	}
	private static String textOf(Object value) {
		// A JSON null becomes an empty string; any other value is cast to String, and a Java null
		// stays null.
		return value instanceof JSONNull ? "" : (String) value;
	}
	private static String columnName(String key) {
		// Keys are concatenated into SQL text, so they must start with a letter and contain only
		// letters, digits, _, $ or #. "account_no" passes, while "a=1" throws
		// IllegalArgumentException.
		if (key == null || !key.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
			throw new IllegalArgumentException("非法字段名: " + key);
		}
		return key;
	}
	public void deleteUserRight(String accountId){
		// Removes the account's rights rows for every user and bank organization.
		String accountSql = "delete  from EBANK_USER_RIGHT where  account_id =?";
		generalDAO.executeBySql(accountSql,new String[]{accountId});
		}
	/**
	 * 判断账户是否已被应用,如果已应用则返回false,不能进行删除操作，
	 * @param accountId
	 * @return
	 */
	private boolean chargeAccountUsed(String accountId) {
		// An account counts as used when a relation references it on either side; true means it
		// may be deleted.
		String accountSql = "select 1  from ebank_account_relation where  balance_account_id =? or relation_account_id=?";
		List	l = this.generalDAO.findBySql(accountSql,new String[]{accountId,accountId});
		if(l.size() > 0){
			return false;
		}
		return true;
	}
	/**加载账户信息**/
	public XMLData getAccount(String financeCode, String accountType) {
		
			XMLData xData= new XMLData();
			StringBuffer sql = new StringBuffer();
			sql.append("select t.*,t1.chr_name account_type_name from ebank_account t,ele_account_type t1 ")
			.append(" where t.account_type=t1.chr_code and t1.PARENT_ID=? and t.finance_code=? order by t.account_no ");
			
			// Like getGridData but also filtered by finance_code; accountType is still matched
			// against the type's parent id.
			List  lsData = generalDAO.findBySql(sql.toString(), new Object[]{accountType,financeCode});
			xData.put("lsData", lsData);
			return xData;
	}
	public XMLData getAccountForSingleType(String financeCode, String accountType) {
		XMLData xData= new XMLData();
		StringBuffer sql = new StringBuffer();
		sql.append("select t.*,t1.chr_name account_type_name from ebank_account t,ele_account_type t1 ")
		.append(" where t.account_type=t1.chr_code and t1.chr_code=? and t.finance_code=? order by t.account_no ");
		
		List  lsData = generalDAO.findBySql(sql.toString(), new Object[]{accountType,financeCode});
		xData.put("lsData", lsData);
		return xData;
		
	}
}
