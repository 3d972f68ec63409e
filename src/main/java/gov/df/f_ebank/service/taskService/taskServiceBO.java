package gov.df.f_ebank.service.taskService;

import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.service.DataRight.EBankDataRightBO;
import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.api.workflow.IMessageClient;
import gov.df.fap.api.workflow.IWorkFlowNew;
import gov.df.fap.bean.rule.dto.FRightSqlDTO;
import gov.df.fap.bean.workflow.FTaskItemDTO;
import gov.df.fap.bean.workflow.FWFLogDTO;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.log.Log;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.StringUtil;
import gov.df.fap.util.exception.FAppException;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service "ebank_taskService" that builds the pending-task summary for a user, role and
 * region. It queries workflow items for each menu and status, counts bills and detail rows, and
 * turns the counts into display text.
 */
@Service("ebank_taskService")
public class taskServiceBO implements IMessageClient{
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO dao;
	@Autowired
	private IEBankConf ebankConf;
	@Autowired
	private EBankBaseDAO eBankBaseDAO;
	@Autowired
	private EBankDataRightBO eBankDataRightBO;
	@Autowired
	private IWorkFlowNew workFlow;
	
	@Autowired
    private Log log;
	
	 /**
     * 查询所有任务截面统计，根据运行开关判断是不是计算待办信息
     */
    public List findTasks(String UserId,String RoleId,String Region,String set_year) throws FAppException {
    	List return_list=new ArrayList();
    	try {
    		String role_name = null;
    		String sql = "select role_name from sys_role where role_id=?";
    		List list = dao.findBySql(sql, new Object[]{RoleId});
    		if (list != null && list.size() > 0) {
    			Object obj = list.get(0);
    			if (obj != null && (obj instanceof XMLData)) {
    				XMLData data = (XMLData) obj;
    				Object role_name_obj = data.get("role_name");
    				if (role_name_obj != null) {
    					role_name = role_name_obj.toString();
    				}
    			}
    		}
    		List workflow_list = this.getAllTasksStatInfo(UserId, RoleId, Region);
    		
    		
    		// Log entries are merged by module_id plus menu_id. The first entry creates the task
    		// item, and each later entry for the same pair is appended to task_content after "；".
    		for(int i=0;workflow_list!=null&&i<workflow_list.size();i++){
    			FWFLogDTO log = (FWFLogDTO)workflow_list.get(i);
        		
        		//验证是不是存在
        		boolean is_have=false;
        		for(int j=0;j<return_list.size();j++){
        			FTaskItemDTO tmp_task = (FTaskItemDTO)return_list.get(j);
        			if(log.getModule_id().equals(tmp_task.getModule_id())
        			&& log.getMenu_id().equals(tmp_task.getMenu_id())){
        				//已经存在
	        			is_have = true;
	        			// Status 004 is labelled 被退回 instead of using the status name.
	        			if(log.getStatus_code().equals("004")){
	        				// A num of "0" means no master count is shown, only the detail count.
	        				if(log.getNum()!=null && log.getNum().equals("0")){
	        					tmp_task.setTask_content(tmp_task.getTask_content()+"；被退回 ：明细  "+log.getDetailNum()+" 条 ");
	        				}else{
	        					tmp_task.setTask_content(tmp_task.getTask_content()+"；被退回 ：主单 "+log.getNum()+" 条，   明细  "+log.getDetailNum()+" 条 ");
	        				}
	        				
	        				
	        			}else {
	        				if(log.getNum()!=null && log.getNum().equals("0")){
	        					tmp_task.setTask_content(tmp_task.getTask_content()+"；"+log.getStatus_name()+" ：明细  "+log.getDetailNum()+" 条 ");
	        				}else{
	        					tmp_task.setTask_content(tmp_task.getTask_content()+"；"+log.getStatus_name()+" ：主单 "+log.getNum()+" 条，   明细  "+log.getDetailNum()+" 条 ");
	        				}
	        				
	        			}
	        			// At most one existing item can match, because new items are added only
	        			// when no match is found.
	        			break;
        			}
        		}
        		if(is_have){
        			continue;
        		}
        		
        		//不存在
	    		FTaskItemDTO task = new FTaskItemDTO();
	    		task.setRole_id(RoleId);
	    		task.setModule_id(log.getModule_id());
	    		task.setMenu_id(log.getMenu_id());
	    		task.setMenu_name(log.getMenu_name());//没有按照模块统计
	    		task.setSysapp(log.getSys_id());
	    		task.setMsg_type_code("1");
	    		task.setMsg_type_name("日常事务");
	    		task.setMsg_type_name_local(log.getModule_name());
	    		task.setMenu_url(log.getURL());
	    		if(log.getStatus_code().equals("004")){
	    				if(log.getNum()!=null && log.getNum().equals("0")){
	    					task.setTask_content("被退回 ：明细  "+log.getDetailNum()+" 条 ");
	    				}else{
	    					task.setTask_content("被退回 ：主单 "+log.getNum()+" 条，   明细  "+log.getDetailNum()+" 条 ");
	    				}
				}else {
					if(log.getNum()!=null && log.getNum().equals("0")){
						task.setTask_content(log.getStatus_name()+" ：明细  "+log.getDetailNum()+" 条 ");
					}else{
						task.setTask_content(log.getStatus_name()+" ：主单 "+log.getNum()+" 条，   明细  "+log.getDetailNum()+" 条 ");
					}
				}
	    		
	    		task.setOperation_date(log.getOperation_date());
	    		// The role name stays unset when sys_role has no row for the role id.
	    		if (role_name != null) {
					task.setRole_name(role_name);
				}
	    		return_list.add(task);
        	}
    		return return_list;
    	} catch (FAppException fae) {
			log.error(this.getClass().getName(), fae.getMessage() + ExceptionUtils.getFullStackTrace(fae));
			throw fae;
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
			throw new FAppException(e);
		}
   
   }

	

	public List getAllTasksStatInfo(String UserId,String RoleId,String Region) throws FAppException {
		String switch_all_task=(String)SessionUtil.getParaMap().get("switch_all_task");
		//开关为0时不计算待办任务
		List list=new ArrayList();
		// Only the exact value "0" turns the calculation off. A missing switch or any other value
		// still computes the tasks.
		if("0".equals(switch_all_task)){
			return list;
		}else{
			return this.getAllModuleTasksStatInfo(UserId, RoleId, Region);
		}
	}
	
	private List getAllModuleTasksStatInfo(String UserId,String RoleId,String Region) throws FAppException {
		// A null or empty region is rejected before any query runs.
		if(StringUtil.isNull(Region)){
			throw new FAppException("待办区划为空!");
		}
	    String rg_code=Region;//把区划传过来，不再查询区划
		String  setYear = SessionUtil.getLoginYear();

		List return_list=new ArrayList();
		FRightSqlDTO data_right_sql = null;
		// 获取控制范围，
		try {
			// This first data-right clause uses an empty table name and menutype. The multi-table
			// loops overwrite it per table, and the else branch uses it as is.
			data_right_sql = eBankDataRightBO.getSqlBusiRightByJoin(UserId,
					RoleId, "task", "", "");
		} catch (Exception e) {
			throw new FAppException(e);
		}
		StringBuffer return_sql = new StringBuffer();

		String sys_grant_level = null;// 总账-授权等级
		int sys_grant_level_num = 0;
		Map map = SessionUtil.getParaMap();
		if (map != null) {
			// The lower-case key is tried first and the upper-case key is the fallback. When both
			// are absent, the grant-level paths are skipped.
			Object obj = map.get("sys_grant_level");
			if (obj == null) {
				obj = map.get("SYS_GRANT_LEVEL");
			}
			if (obj != null) {
				sys_grant_level = obj.toString();
			}
		}
		List result = new ArrayList();
		List l = null;
		if ((sys_grant_level != null) && (!sys_grant_level.equals(""))) {
		}
			String userSql = "select 1 from sys_user t where t.BELONG_TYPE='119' and user_id = ?";
			l = dao.findBySql(userSql, new String[]{UserId});
			// Users with BELONG_TYPE '119' take the multi-table path, which runs five passes over
			// every workflow table whose flow code starts with 119. Everyone else gets the single
			// query built in the else branch.
			if(l.size() > 0){
				String flowSql = "select wf_table_name from sys_wf_flows where wf_code like '119%' group by wf_table_name";
				List tableNames = dao.findBySql(flowSql);
				List tableList = EBankUtil.getKeys(tableNames, "wf_table_name");
				StringBuffer childSql = new StringBuffer();
				CurrentUser user = new CurrentUser();
				user.setUserId(UserId);
				List list = ebankConf.getFinanceOrgData(user);//查询当前人员权限内的业务类型
				if(list.size()==0){
					tableList = new ArrayList();
				}
				int n = tableList.size();
				// The five passes share the same SQL shape. They differ only in the menutype
				// passed to the data-right builder and the sm.menu_parameter value: '0', '2', '1',
				// '5', '3' and '4' across the loops, including this one. Their rows are all added
				// to result.
				for(int i=0;i<n;i++){
					String tableName = (String)tableList.get(i);
					// The buffer is reused across tables, so it is cleared before each statement
					// is built.
					childSql.setLength(0);
					try {
						data_right_sql = eBankDataRightBO.getSqlBusiRightByJoin(UserId,
								RoleId, "task", tableName, EBankConstants.menutype_pay_pay_account);
					} catch (Exception e) {
						throw new FAppException(e);
					}
					childSql.append(" select b.* from ").append(tableName).append(" task,"); //待办信息表
					childSql.append("(select task.bill_id bill_id,task.entity_id entity_id,task.status_code,");
					childSql.append(" module.module_id menu_id,sm.menu_name,sm.url as menu_url,sm.menu_parameter, ");
					childSql.append(" sm.user_sys_id sys_id ");
					childSql.append(" from sys_wf_current_item task,sys_wf_module_node module,sys_wf_role_node role ,sys_role_menu rolemenu,sys_menu sm")
					        .append(data_right_sql.getTable_clause()).append(" where task.node_id = role.node_id and role.role_id = ?")
							.append(" and module.node_id = task.node_id ")
							.append(" and task.rg_code = ? and task.set_year=?")
							.append(" and task.rg_code=module.rg_code and task.set_year=module.set_year ")
							.append(" and task.rg_code=role.rg_code and task.set_year=role.set_year  and rolemenu.menu_id = module.module_id and rolemenu.role_id = role.role_id and sm.menu_id=module.module_id and sm.menu_parameter='0'  and sm.user_sys_id ='119' ) b where b.entity_id = task.work_flow_entity_id   ");
					// The bind order must follow placeholder order: role_id, rg_code, set_year,
					// then one chr_code for each finance org. The data-right where clause is
					// appended last and adds no parameters here.
					List params = new ArrayList();
					params.add(RoleId);
					params.add(rg_code);
					params.add(setYear);
					childSql.append(" and ").append("task.finance_code in(");
					// Builds one placeholder per finance org; three orgs give "in(?,?,?)". When
					// the user has no finance orgs, no table is queried.
					int m = list.size();
					for(int k=0;k<m;k++){
						map = (Map)list.get(k);
						childSql.append("?");
						params.add((String)map.get("chr_code"));
						if(k!=m-1){
							childSql.append(",");
						}
					}
					childSql.append(")").append(data_right_sql.getWhere_clause());
					// setYear must be numeric because it is parsed to an int. A non-numeric year
					// throws NumberFormatException.
					List resultsub = eBankBaseDAO.findBySql(childSql.toString(), params.toArray(), Integer.parseInt(setYear));
					if(resultsub.size()>0){
						result.addAll(resultsub);
					}
				}
				//查询报账的待办明细项
				int n1 = tableList.size();
				for(int i=0;i<n1;i++){
					childSql.setLength(0);
					String tableName = (String)tableList.get(i);
					// Only this pass skips tables whose upper-cased name contains
					// EBANK_PLAN_VOUCHER. The other passes still query them.
					if (tableName.toUpperCase().indexOf("EBANK_PLAN_VOUCHER") > -1) {
			              continue; // 过滤相关菜单
			        }
					try {
						data_right_sql = eBankDataRightBO.getSqlBusiRightByJoin(UserId,
								RoleId, "task", tableName, EBankConstants.menutype_clear_clear_account);
					} catch (Exception e) {
						log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
						throw new FAppException(e);
					}
					childSql.append(" select b.* from ").append(tableName).append(" task,"); //待办信息表
					childSql.append("(select task.bill_id bill_id,task.entity_id entity_id,task.status_code,");
					childSql.append(" module.module_id menu_id,sm.menu_name,sm.url as menu_url,sm.menu_parameter, ");
					childSql.append(" sm.user_sys_id sys_id ");
					childSql.append(" from sys_wf_current_item task,sys_wf_module_node module,sys_wf_role_node role ,sys_role_menu rolemenu,sys_menu sm")
					        .append(data_right_sql.getTable_clause()).append(" where task.node_id = role.node_id and role.role_id = ?")
							.append(" and module.node_id = task.node_id ")
							.append(" and task.rg_code = ? and task.set_year=?")
							.append(" and task.rg_code=module.rg_code and task.set_year=module.set_year ")
							.append(" and task.rg_code=role.rg_code and task.set_year=role.set_year  and rolemenu.menu_id = module.module_id and rolemenu.role_id = role.role_id and sm.menu_id=module.module_id and sm.menu_parameter in('2') and sm.user_sys_id ='119' ) b where b.entity_id = task.work_flow_entity_id   ");
					List params = new ArrayList();
					params.add(RoleId);
					params.add(rg_code);
					params.add(setYear);
					//根据数据权限添加区划、执行范围
					childSql.append(" and ").append("task.finance_code in(");
					int m = list.size();
					for(int k=0;k<m;k++){
						map = (Map)list.get(k);
						childSql.append("?");
						params.add((String)map.get("chr_code"));
						if(k!=m-1){
							childSql.append(",");
						}
					}
					childSql.append(")").append(data_right_sql.getWhere_clause());
					List resultsub = eBankBaseDAO.findBySql(childSql.toString(), params.toArray(), Integer.parseInt(setYear));
					if(resultsub.size()>0){
						result.addAll(resultsub);
					}
				}
				//查询清算待办信息
				int n2 = tableList.size();
				for(int i=0;i<n2;i++){
					String tableName = (String)tableList.get(i);
					childSql.setLength(0);
					try {
						data_right_sql = eBankDataRightBO.getSqlBusiRightByJoin(UserId,
								RoleId, "task", tableName, EBankConstants.menutype_clear_pay_account);
					} catch (Exception e) {
						log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
						throw new FAppException(e);
					}
					childSql.append(" select b.* from ").append(tableName).append(" task,"); //待办信息表
					childSql.append("(select task.bill_id bill_id,task.entity_id entity_id,task.status_code,");
					childSql.append(" module.module_id menu_id,sm.menu_name,sm.url as menu_url,sm.menu_parameter, ");
					childSql.append(" sm.user_sys_id sys_id ");
					childSql.append(" from sys_wf_current_item task,sys_wf_module_node module,sys_wf_role_node role ,sys_role_menu rolemenu,sys_menu sm")
					        .append(data_right_sql.getTable_clause()).append(" where task.node_id = role.node_id and role.role_id = ?")
							.append(" and module.node_id = task.node_id ")
							.append(" and task.rg_code = ? and task.set_year=?")
							.append(" and task.rg_code=module.rg_code and task.set_year=module.set_year ")
							.append(" and task.rg_code=role.rg_code and task.set_year=role.set_year  and rolemenu.menu_id = module.module_id and rolemenu.role_id = role.role_id and sm.menu_id=module.module_id and sm.menu_parameter in('1') and sm.user_sys_id ='119' ) b where b.entity_id = task.work_flow_entity_id   ");
					List params = new ArrayList();
					params.add(RoleId);
					params.add(rg_code);
					params.add(setYear);
					//根据数据权限添加区划、执行范围
					childSql.append(" and ").append("task.finance_code in(");
					int m = list.size();
					for(int k=0;k<m;k++){
						map = (Map)list.get(k);
						childSql.append("?");
						params.add((String)map.get("chr_code"));
						if(k!=m-1){
							childSql.append(",");
						}
					}
					childSql.append(")").append(data_right_sql.getWhere_clause());
					List resultsub = eBankBaseDAO.findBySql(childSql.toString(), params.toArray(), Integer.parseInt(setYear));
					if(resultsub.size()>0){
						result.addAll(resultsub);
					}
				}
				//查询核算待办信息
				int n3 = tableList.size();
				for(int i=0;i<n3;i++){
					String tableName = (String)tableList.get(i);
					childSql.setLength(0);
					try {
						data_right_sql = eBankDataRightBO.getSqlBusiRightByJoin(UserId,
								RoleId, "task", tableName, EBankConstants.menutype_fact_pay_account);
					} catch (Exception e) {
						log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
						throw new FAppException(e);
					}
					childSql.append(" select b.* from ").append(tableName).append(" task,"); //待办信息表
					childSql.append("(select task.bill_id bill_id,task.entity_id entity_id,task.status_code,");
					childSql.append(" module.module_id menu_id,sm.menu_name,sm.url as menu_url,sm.menu_parameter, ");
					childSql.append(" sm.user_sys_id sys_id ");
					childSql.append(" from sys_wf_current_item task,sys_wf_module_node module,sys_wf_role_node role ,sys_role_menu rolemenu,sys_menu sm")
					        .append(data_right_sql.getTable_clause()).append(" where task.node_id = role.node_id and role.role_id = ?")
							.append(" and module.node_id = task.node_id ")
							.append(" and task.rg_code = ? and task.set_year=?")
							.append(" and task.rg_code=module.rg_code and task.set_year=module.set_year ")
							.append(" and task.rg_code=role.rg_code and task.set_year=role.set_year  and rolemenu.menu_id = module.module_id and rolemenu.role_id = role.role_id and sm.menu_id=module.module_id and sm.menu_parameter in('5') and sm.user_sys_id ='119' ) b where b.entity_id = task.work_flow_entity_id   ");
					List params = new ArrayList();
					params.add(RoleId);
					params.add(rg_code);
					params.add(setYear);
					//根据数据权限添加区划、执行范围
					childSql.append(" and ").append("task.finance_code in(");
					int m = list.size();
					for(int k=0;k<m;k++){
						map = (Map)list.get(k);
						childSql.append("?");
						params.add((String)map.get("chr_code"));
						if(k!=m-1){
							childSql.append(",");
						}
					}
					childSql.append(")").append(data_right_sql.getWhere_clause());
					List resultsub = eBankBaseDAO.findBySql(childSql.toString(), params.toArray(), Integer.parseInt(setYear));
					if(resultsub.size()>0){
						
						result.addAll(resultsub);
					}
				}
				//查询批量待办项
				int n4 = tableList.size();
				for(int i=0;i<n4;i++){
					String tableName = (String)tableList.get(i);
					childSql.setLength(0);
					try {
						data_right_sql = eBankDataRightBO.getSqlBusiRightByJoin(UserId,
								RoleId, "task", tableName, EBankConstants.menutype_batch_old_payee_account);
					} catch (Exception e) {
						log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
						throw new FAppException(e);
					}
					childSql.append(" select b.* from ").append(tableName).append(" task,"); //待办信息表
					childSql.append("(select task.bill_id bill_id,task.entity_id entity_id,task.status_code,");
					childSql.append(" module.module_id menu_id,sm.menu_name,sm.url as menu_url,sm.menu_parameter, ");
					childSql.append(" sm.user_sys_id sys_id ");
					childSql.append(" from sys_wf_current_item task,sys_wf_module_node module,sys_wf_role_node role ,sys_role_menu rolemenu,sys_menu sm")
					        .append(data_right_sql.getTable_clause()).append(" where task.node_id = role.node_id and role.role_id = ?")
							.append(" and module.node_id = task.node_id ")
							.append(" and task.rg_code = ? and task.set_year=?")
							.append(" and task.rg_code=module.rg_code and task.set_year=module.set_year ")
							.append(" and task.rg_code=role.rg_code and task.set_year=role.set_year  and rolemenu.menu_id = module.module_id and rolemenu.role_id = role.role_id and sm.menu_id=module.module_id and sm.menu_parameter in('3') and sm.user_sys_id ='119' ) b where b.entity_id = task.work_flow_entity_id   ");
					List params = new ArrayList();
					params.add(RoleId);
					params.add(rg_code);
					params.add(setYear);
					//根据数据权限添加区划、执行范围
					childSql.append(" and ").append("task.finance_code in(");
					int m = list.size();
					for(int k=0;k<m;k++){
						map = (Map)list.get(k);
						childSql.append("?");
						params.add((String)map.get("chr_code"));
						if(k!=m-1){
							childSql.append(",");
						}
					}
					childSql.append(")").append(data_right_sql.getWhere_clause());
					List resultsub = eBankBaseDAO.findBySql(childSql.toString(), params.toArray(), Integer.parseInt(setYear));
					if(resultsub.size()>0){
						
						result.addAll(resultsub);
					}
				}
				//商务卡待办项
				int n5 = tableList.size();
				for(int i=0;i<n5;i++){
					String tableName = (String)tableList.get(i);
					childSql.setLength(0);
					try {
						data_right_sql = eBankDataRightBO.getSqlBusiRightByJoin(UserId,
								RoleId, "task", tableName, EBankConstants.menutype_pay_business_card_old_payee_account);
					} catch (Exception e) {
						log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
						throw new FAppException(e);
					}
					childSql.append(" select b.* from ").append(tableName).append(" task,"); //待办信息表
					childSql.append("(select task.bill_id bill_id,task.entity_id entity_id,task.status_code,");
					childSql.append(" module.module_id menu_id,sm.menu_name,sm.url as menu_url,sm.menu_parameter, ");
					childSql.append(" sm.user_sys_id sys_id ");
					childSql.append(" from sys_wf_current_item task,sys_wf_module_node module,sys_wf_role_node role ,sys_role_menu rolemenu,sys_menu sm")
					        .append(data_right_sql.getTable_clause()).append(" where task.node_id = role.node_id and role.role_id = ?")
							.append(" and module.node_id = task.node_id ")
							.append(" and task.rg_code = ? and task.set_year=?")
							.append(" and task.rg_code=module.rg_code and task.set_year=module.set_year ")
							.append(" and task.rg_code=role.rg_code and task.set_year=role.set_year  and rolemenu.menu_id = module.module_id and rolemenu.role_id = role.role_id and sm.menu_id=module.module_id and sm.menu_parameter in('4') and sm.user_sys_id ='119') b where b.entity_id = task.work_flow_entity_id   ");
					List params = new ArrayList();
					params.add(RoleId);
					params.add(rg_code);
					params.add(setYear);
					//根据数据权限添加区划、执行范围
					childSql.append(" and ").append("task.finance_code in(");
					int m = list.size();
					for(int k=0;k<m;k++){
						map = (Map)list.get(k);
						childSql.append("?");
						params.add((String)map.get("chr_code"));
						if(k!=m-1){
							childSql.append(",");
						}
					}
					childSql.append(")").append(data_right_sql.getWhere_clause());
					List resultsub = eBankBaseDAO.findBySql(childSql.toString(), params.toArray(), Integer.parseInt(setYear));
					if(resultsub.size()>0){
						result.addAll(resultsub);
					}
				}
			} else{ //如果是非省集实施单位用户，查询信息保持不变
				return_sql.append("select task.bill_id bill_id,task.entity_id entity_id,task.status_code,");
				return_sql
						.append(" module.module_id menu_id,(select menu_name from sys_menu sm where sm.menu_id=module.module_id) menu_name,(select url from sys_menu sm where sm.menu_id=module.module_id) menu_url, ");
				return_sql
						.append(" (select user_sys_id from sys_menu sm where sm.menu_id=module.module_id and  sm.user_sys_id ='119' ) sys_id ");
				return_sql
						.append(" from sys_wf_current_item task,sys_wf_module_node module,sys_wf_role_node role ")
						.append(data_right_sql.getTable_clause())
						.append(
								" where task.node_id = role.node_id and role.role_id = ? and module.node_id = task.node_id ")
						.append(" and task.rg_code = ? and task.set_year=? and task.rg_code=module.rg_code and task.set_year=module.set_year ")
						.append(
								" and task.rg_code=role.rg_code and task.set_year=role.set_year ")
						// 添加数据权限控制
						.append(data_right_sql.getWhere_clause());
			}
			
			if (l.size() == 0) {
				if (sys_grant_level_num == 0) {
					// The argument arrays are positional and must match the '?' marks in
					// return_sql plus any marks the data-right table and where clauses add.
					// Changing either side requires changing the other.
					if (data_right_sql.isOrg_right_flag()
							&& data_right_sql.isData_right_flag()) {// 有机构权限+控制管理
						result = eBankBaseDAO
								.findBySql(return_sql.toString(), new Object[] {
										RoleId, rg_code, setYear, UserId, UserId,
										RoleId }, Integer.parseInt(setYear));
					}

					if (!data_right_sql.isOrg_right_flag()
							&& data_right_sql.isData_right_flag()) {// 没有机构权限+控制管理

						if (l.size() > 0) {
							result = eBankBaseDAO.findBySql(return_sql
									.toString(), new Object[] { UserId,
									RoleId }, Integer.parseInt(setYear));
						} else {
							result = eBankBaseDAO.findBySql(return_sql
									.toString(), new Object[] { RoleId, rg_code,
									setYear, UserId, RoleId }, Integer
									.parseInt(setYear));
						}
					}
					if (data_right_sql.isOrg_right_flag()
							&& !data_right_sql.isData_right_flag()) {// 有机构权限+不控制管理

						if (l.size() > 0) {
							result = eBankBaseDAO.findBySql(return_sql
									.toString(), new Object[] { UserId }, Integer
									.parseInt(setYear));
						} else {
							result = eBankBaseDAO.findBySql(return_sql
									.toString(), new Object[] { RoleId, rg_code,
									setYear, UserId }, Integer.parseInt(setYear));
						}
					}
					if (!data_right_sql.isOrg_right_flag()
							&& !data_right_sql.isData_right_flag()) {// 没有机构权限+不控制管理
						if (l.size() > 0) {
							result = eBankBaseDAO.findBySql(return_sql
									.toString(), null, Integer.parseInt(setYear));
						} else {
							result = eBankBaseDAO.findBySql(return_sql
									.toString(), new Object[] { RoleId, rg_code,
									setYear }, Integer.parseInt(setYear));
						}
					}
				} else if (sys_grant_level_num > 0) {
					if (data_right_sql.isOrg_right_flag()
							&& data_right_sql.isData_right_flag()) {// 有机构权限+控制管理
						result = eBankBaseDAO
								.findBySql(return_sql.toString(), new Object[] {
										RoleId, rg_code, setYear }, Integer.parseInt(setYear));
					}

					if (!data_right_sql.isOrg_right_flag()
							&& data_right_sql.isData_right_flag()) {// 没有机构权限+控制管理
						result = eBankBaseDAO.findBySql(return_sql.toString(),
								new Object[] { RoleId, rg_code, setYear, UserId,
										RoleId }, Integer.parseInt(setYear));
					}
					if (data_right_sql.isOrg_right_flag()
							&& !data_right_sql.isData_right_flag()) {// 有机构权限+不控制管理

						result = eBankBaseDAO.findBySql(return_sql.toString(),
								new Object[] { RoleId, rg_code, setYear }, Integer.parseInt(setYear));
					}
					if (!data_right_sql.isOrg_right_flag()
							&& !data_right_sql.isData_right_flag()) {// 没有机构权限+不控制管理

						// Every branch writes to the same result variable. When more than one flag
						// combination matches, only the last query's rows are kept, and the
						// earlier rows from the multi-table path are replaced.
						result = eBankBaseDAO.findBySql(return_sql.toString(),
								new Object[] { RoleId, rg_code, setYear }, Integer.parseInt(setYear));
					}
				}
			}
		
		Map allRgMap = new HashMap();
		Map dataMap = null;
		List sort = new ArrayList();
		// Rows are grouped by the key "menu_id#status_code". The sort list records each key the
		// first time it is seen, because HashMap iteration order is not stable. This keeps the
		// output in the order the rows came back.
		for (int i = 0; i < result.size(); i++) {
			dataMap = (Map) result.get(i);

			String menuCode = (String) dataMap.get("menu_id");
			String statusCode = (String) dataMap.get("status_code");
			if (allRgMap.containsKey(menuCode + "#" + statusCode)) {
				List datalist = (List) allRgMap.get(menuCode + "#" + statusCode);
				datalist.add(dataMap);
			} else {
				List datalist = new ArrayList();
				datalist.add(dataMap);
				allRgMap.put(menuCode + "#" + statusCode, datalist);
				sort.add(menuCode + "#" + statusCode);
			}
		}
		
		String status_code = "";
		String sql4Code = "select ss.status_name, ss.status_code, sms.display_title from sys_status ss, sys_module sm, sys_module_status sms where ss.status_id = sms.status_id and sms.module_id = sm.module_id and ss.status_code = ? and sm.module_id = ?";
		
		Iterator iter = sort.iterator();
		while(iter.hasNext()){
			String key = (String) iter.next();
			List datas = (List) allRgMap.get(key);
			Set set = new HashSet();
			for (int j = 0; j < datas.size(); j++) {
				set.add(((Map)datas.get(j)).get("bill_id"));
			}
			// The first row of each group supplies the menu id, name, url and menu_parameter for
			// the whole group. The two counts are written back into that same row map.
			Map menuMap = (Map) datas.get(0);
			
			// num is the number of distinct bill_id values in the group and detailnum is the
			// number of rows. For example, rows with bill ids A, A and B give num 2 and detailnum
			// 3.
			menuMap.put("num", set.size());
			menuMap.put("detailnum", datas.size());
			
			status_code = (String) menuMap.get("status_code");
			String menu_flag = (String)menuMap.get("menu_id");
			if(null != menu_flag && !"".equals(menu_flag)){
				FWFLogDTO log = new FWFLogDTO();
				log.setStatus_code(status_code);
		        // This is a substring test against the text "001|004", so 001 and 004 are shown as
		        // 未处理 and any other code as 己处理. An empty status code is found at index 0 and also
		        // counts as 未处理.
		        String status_name = "001|004".indexOf(status_code)>-1?"未处理":"己处理";
				log.setStatus_name(status_name);
				
				
				//获取报账、资金清算、资金计划的特殊待办数量的规则
				String menu_id = (String)menuMap.get("menu_id");
				String menu_parameter = (String)menuMap.get("menu_parameter");
				String ebankDetailSql = "select * from EBANK_MENU_TABLE_RELATION where menu_id =? ";
				List ebankDetailList = dao.findBySql(ebankDetailSql, new String[]{menu_id});
				// A menu with no row in EBANK_MENU_TABLE_RELATION uses the plain grouped counts.
				// When there are several rows, only the first one is used.
				if(ebankDetailList.size()==0){
					log.setNum(menuMap.get("num").toString());
					log.setDetailNum(menuMap.get("detailnum").toString());
				}else{
					Map detailMap = (Map) ebankDetailList.get(0);
					//num表主表的数量，detailnum表明细表的数量
					String data_type = (String)detailMap.get("data_type");//规则类型:1表示代办明细与主表个数不一致，2表示代办数量就是个数
					// Setting num to "0" makes findTasks leave out the 主单 part and show only the
					// detail count.
					if ("2".equals(data_type)) {//2表示待办明细数量就是借据的数量,不需要去关联外键
						log.setNum("0");
						log.setDetailNum(menuMap.get("detailnum").toString());//设置代办信息表里面的分条代办信息的数量
					}else if ("1".equals(data_type)) {//1表示待办项与主表个数不一致
						//待办项主表与附表关联的外键，主表关联附表的主键，主表的附表的子表名称
						String relation_id = (String)detailMap.get("relation_id");
						String main_table = (String)detailMap.get("main_table");
						String detail_table = (String)detailMap.get("detail_table");
						String main_table_id = (String)detailMap.get("main_table_id");
						//查询任务待办特殊信息表
						if (l.size() > 0) {
							String nums = getNumsTaskServiceSpecialMenu(UserId, RoleId, menu_id, status_code, menu_parameter, main_table, detail_table, main_table_id, relation_id, setYear);
							log.setNum(nums);
						} else {
							log.setNum(menuMap.get("num").toString());
						}
						log.setDetailNum(menuMap.get("detailnum").toString());//设置代办信息表里面的分条代办信息的数量
					}else if ("3".equals(data_type)) {//待办数量显示明细表的数量
						//注意：detailtable中放主表的标识，在"main_table"字段中放明细表表名
						log.setNum(menuMap.get("detailnum").toString());
						//待办项主表与附表关联的外键，主表关联附表的主键，主表的附表的子表名称
						String relation_id = (String)detailMap.get("relation_id");
						String detail_table = (String)detailMap.get("main_table");
						String main_table = (String)detailMap.get("detail_table");
						String main_table_id = (String)detailMap.get("main_table_id");
						//查询任务待办特殊信息表
						String nums = getNumsTaskServiceSpecialMenu(UserId, RoleId, menu_id, status_code, menu_parameter, main_table, detail_table, main_table_id, relation_id, setYear);
						log.setDetailNum(nums);//设置代办信息表里面的分条代办信息的数量
					}else if ("4".equals(data_type)) {//代表的含义：待办信息表根据分条明细去重，分条明细与主表数量一致,但是代办数量要显示明细数量
						String relation_id = (String)detailMap.get("relation_id");
						String detail_table = (String)detailMap.get("main_table");
						String main_table = (String)detailMap.get("detail_table");
						String main_table_id = (String)detailMap.get("main_table_id");
						log.setNum(menuMap.get("num").toString());
						String nums = getNumsTaskServiceSpecialMenu(UserId, RoleId, menu_id, status_code , menu_parameter, main_table, detail_table, main_table_id, relation_id,setYear, "bill_status='1'");
						log.setDetailNum(nums);//设置代办信息表里面的分条代办信息的数量
					}
				}
				log.setMenu_id(menu_id);
				log.setModule_id(menu_id);//查询中的menu_id即工作流模块module_id
				//获取菜单的名称和url放入FwfLogDto对象
				String menu_name = (String) menuMap.get("menu_name");
				log.setMenu_name(menu_name);
				
				String menu_url = (String) menuMap.get("menu_url");
				log.setURL(menu_url);
				
				return_list.add(log);
			}
			 
		}
		
		return return_list;
	}

	/**
	 * Counts master rows that have at least one matching detail row on the join column and
	 * finance_code, within the workflow task and data-right clauses for the detail alias. The
	 * result comes back as text.
	 */
	private String getNumsTaskServiceSpecialMenu(String user_id, String role_id, String menu_id, String statusCode, String menuType, String main_table,String detail_table,
			String main_table_id,String relation_id, String set_year) {
		try {
			
			StringBuffer sql = new StringBuffer();
			// The table and column names come from EBANK_MENU_TABLE_RELATION and are concatenated
			// into the SQL, so they must be valid identifiers.
			sql.append("select count(id) as sum from ").append(main_table).append(" a where  1=1 and exists (select 1 from ").append(detail_table).append(" detail where a.").append(main_table_id).append("=detail.").append(relation_id).append(" and a.finance_code=detail.finance_code");
			String workFlowExistsSql = workFlow.getTasksWithRightBySqlWithDetailTable(user_id, role_id, menu_id, statusCode, "detail");
			sql.append(workFlowExistsSql);
			// A null menuType becomes "" before it is passed to the data-right builder.
			if (menuType == null) {
				menuType = "";
			}
			FRightSqlDTO rightDto = eBankDataRightBO.getSqlBusiRightByJoin(user_id,
					role_id, "detail", detail_table, menuType);
            String rightSql = rightDto.getWhere_clause();
			sql.append(rightSql).append(")");
			List l = eBankBaseDAO.findBySql(sql.toString(),Integer.parseInt(set_year));
			// The count is cast to String, so the DAO must return the "sum" column as text. Any
			// exception, including this cast or an empty result, is logged and the method returns
			// "0".
			return (String) ((Map) l.get(0)).get("sum");
		} catch (Exception e) {
			log.error(this.getClass().getName(), "代办事项特殊菜单处理报错："+ExceptionUtils.getFullStackTrace(e)+e.getMessage());
			return "0";
		}
		
	}
	
	/**
	 * Same as the ten-argument version, except that condition is added outside the exists clause
	 * against the master alias "a".
	 */
	private String getNumsTaskServiceSpecialMenu(String user_id, String role_id, String menu_id, String statusCode, String menuType, String main_table,String detail_table,
			String main_table_id,String relation_id, String set_year,String condition) {
		try {
			
			StringBuffer sql = new StringBuffer();
			sql.append("select count(id) as sum from ").append(main_table).append(" a where  1=1 and exists (select 1 from ").append(detail_table).append(" detail where a.").append(main_table_id).append("=detail.").append(relation_id).append(" and a.finance_code=detail.finance_code");
			String workFlowExistsSql = workFlow.getTasksWithRightBySqlWithDetailTable(user_id, role_id, menu_id, statusCode, "detail");
			sql.append(workFlowExistsSql);
			if (menuType == null) {
				menuType = "";
			}
			FRightSqlDTO rightDto = eBankDataRightBO.getSqlBusiRightByJoin(user_id,
					role_id, "detail", detail_table, menuType);
            String rightSql = rightDto.getWhere_clause();
			// The condition is written after "a.", so it must begin with a column of the master
			// table, for example bill_status='1'.
			sql.append(rightSql).append(")").append(" and a.").append(condition);
			List l = eBankBaseDAO.findBySql(sql.toString(),Integer.parseInt(set_year));
			return (String) ((Map) l.get(0)).get("sum");
		} catch (Exception e) {
			log.error(this.getClass().getName(), "代办事项特殊菜单处理报错："+ExceptionUtils.getFullStackTrace(e)+e.getMessage());
			return "0";
		}
		
	}

}
