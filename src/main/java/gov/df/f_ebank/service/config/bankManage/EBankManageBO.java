/*
 * Manages bank organisations in ebank_bank_org: listing them, adding or modifying one, and
 * deleting one. Listing and saving report the outcome in a returned map with a "result" flag of
 * "success" or "fail" and, on save failure, a user-facing "reason" chosen from the database error
 * text. Modifying a bank's code or name also rewrites the copies held in ebank_account and
 * ebank_user_right, and deletion re-parents child organisations first.
 */
package gov.df.f_ebank.service.config.bankManage;

import gov.df.f_ebank.api.bankManage.IEBankManage;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankManageBO implements IEBankManage{

	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	/**
	* 日志接口
	*/
	@Autowired
	private ILog log;


    public GeneralDAO getGeneralDAO() {
			return generalDAO;
	}
	/**
	* 获取全部银行机构列表
	* @return 结果标志及银行机构列表
	*/

	public Map<String,Object>  findAllBank() {
		// "result" is preset to success and overwritten on failure; "eleList" is then absent.
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("result", "success");
		try{
		String sql="SELECT bank.chr_name as show_name,bank.* FROM ebank_bank_org bank "
				+ "ORDER BY bank.chr_code ASC ";
		List list=this.generalDAO.findBySql(sql);
		map.put("eleList", list);
		}catch(Exception e){
			map.put("result", "fail");
			log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		return map;
	}
	/**
	* @param params 银行机构信息及编辑类型
	* @return 操作结果及失败原因
	*/

	public Map<String,Object> saveOrUpdateBankInfo(Map<String,Object> params) {
		// editType must be non-null; only "ADD" or "MODIFY" (any case) do work, and any other
		// value returns success with no change.
		Map<String,Object> map=new HashMap<String,Object>();
		map.put("result", "success");

		String editType = (String) params.get("editType");
		String chr_code = (String)params.get("chrCode");
		String chr_name = (String) params.get("chrName");
		String org_code = (String)params.get("orgCode");
		String chr_id = (String) params.get("chrId");
		String banktype = (String) params.get("banktype");


		if("ADD".equals(editType.toUpperCase())){
			// For ADD the incoming chrId names the parent, and the new row gets a fresh generated
			// id.
			String parent_id = chr_id;
			chr_id = UUIDRandom.generate();
            try{
            	this.generalDAO.executeBySql("insert into ebank_bank_org(chr_id,chr_code,chr_name,parent_id,org_code,banktype) values (?,?,?,?,?,?)",
            			new Object[]{chr_id,chr_code,chr_name,parent_id,org_code,banktype});
		  	}catch(Exception e){
				map.put("result", "fail");
		  	    // Oracle's value-too-large error code or message maps to a field-too-long reason,
		  	    // and a unique-constraint message maps to a duplicate bank code reason; anything
		  	    // else appends the raw message.
		  	    if(e.getMessage().indexOf("ORA-12899")!=-1 || e.getMessage().indexOf("值太大")!=-1)
				{
				    log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
        			map.put("reason","存在值过长的字段，请简化输入的内容或联系管理员修改数据库的字段长度！");
        		}else if(e.getMessage().indexOf("违反唯一约束条件")!=-1){
				    log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
        			map.put("reason","银行机构添加失败， 银行编号已经存在！");
        		}else{
        			log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
        			map.put("reason","银行机构添加失败！"+e.getMessage());
        		}
		  	}
	    }else if("MODIFY".equals(editType.toUpperCase())) {
	    	int result = 0;
			try {
				// The old code is read before the update so account and right rows still holding
				// it can be re-pointed; when no row exists, the new code is used as the match
				// value.
				List oldList = generalDAO.findBySql("select chr_code from ebank_bank_org where chr_id = ? ", new Object[]{chr_id});
				String old_code = oldList.isEmpty() ? chr_code : (String) ((Map) oldList.get(0)).get("chr_code");
				result = generalDAO.executeBySql(
						"update ebank_bank_org  set chr_code = ?,chr_name = ?,org_code=?,banktype = ? where chr_id = ? ",
						new Object[] { chr_code, chr_name,org_code,banktype, chr_id });
				//更新下面的账户以及账户授权记录
				generalDAO.executeBySql("update ebank_account  set bank_code = ?, bank_name = ? where bank_code = ? ",
						new Object[] { chr_code, chr_name, old_code });
				// Example: renaming code 01 to 02 sets bank_org_code 02 and the new name on every
				// right row that had 01.
				generalDAO.executeBySql("update ebank_user_right set bank_org_code = ?, bank_org_name = ? where bank_org_code = ? ",
						new Object[] { chr_code, chr_name, old_code });
				// "res" holds the count from the ebank_bank_org update only.
				map.put("res", result);
			}catch (Exception e) {
				map.put("result", "fail");
		  	    if(e.getMessage().indexOf("ORA-12899")!=-1 || e.getMessage().indexOf("值太大")!=-1)
				{
				    log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
        			map.put("reason","存在值过长的字段，请简化输入的内容或联系管理员修改数据库的字段长度！");
        		}else if(e.getMessage().indexOf("违反唯一约束条件")!=-1){
				    log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
        			map.put("reason","修改失败 ，银行编号已经存在！");
        		}else{
        			log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
        			map.put("reason","修改失败！"+e.getMessage());
        		}
		  	}
	    }
		return map;
	}
	/**
	* @param chr_id 机构 id
	*/

	public void delElebankInfo(String chr_id) throws Exception {
		//如果银行机构有维护账户信息，则不删除
		String sql1 = "select 1 from ebank_account a ,ebank_bank_org b " +
				"where a.bank_code=b.chr_code and b.chr_id = ?";
		// Refuses deletion with a RuntimeException while any account references this bank's code.
		List isList = generalDAO.findBySql(sql1, new String[]{chr_id});
		if(isList.size()>0){
			throw new RuntimeException("该银行机构已维护账户信息，不能删除！");
		}

		// Counts the direct children of the organisation being deleted.
		int i = Integer.parseInt((String) ((Map) generalDAO.findBySql("select count(*) as num from ebank_bank_org where parent_id = ?", new Object[]{chr_id}).get(0)).get("num"));

		if(i >0){
			// Must run before the delete, because the subquery reads the deleted row's parent;
			// e.g. deleting B under A moves B's children to A.
			generalDAO.executeBySql("update ebank_bank_org set parent_id=(select parent_id from ebank_bank_org where chr_id=? ) where parent_id = ?", new Object[]{chr_id,chr_id});
		}
		String sql = "delete from ebank_bank_org where chr_id = ?";

		generalDAO.executeBySql(sql, new Object[]{chr_id});
	}
}
