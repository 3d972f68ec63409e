/*
 * Lists the workflow steps recorded for one entity, merging rows from the completed-task and
 * ended-task tables. Current and next node ids are turned into node names, and the combined result
 * is sorted by task_id.
 */
package gov.df.f_ebank.service.workflow;

import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankWorkFlowLogQueryBO {

	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	
	/**
	 * 根据work_flow_entity_id查询该流水的工作流执行日志
	 * @param workFlowentityId 交易流水号
	 * @return 工作流执行日志集合
	 */
	public List getWorkFlowLogList(String workFlowentityId){
		// A null or empty id is rejected before any SQL runs.
		if (workFlowentityId == null || "".equals(workFlowentityId)) {
			throw new RuntimeException("查询工作流work_flow_entity_id为空");
		}
		StringBuffer querySql = new StringBuffer();
		querySql.append("select * from (");
		// Each scalar subquery looks up a node name by id; if no node matches, that column is
		// null.
		querySql.append("select task_id, create_user,operation_date,(select node_name from sys_wf_nodes where node_id =current_node_id) as current_node,(select node_name from sys_wf_nodes where node_id =next_node_id) as next_node from sys_wf_complete_tasks where entity_id = ? ");
		querySql.append(" union all ");
		querySql.append("select task_id, create_user,operation_date,(select node_name from sys_wf_nodes where node_id =current_node_id) as current_node,(select node_name from sys_wf_nodes where node_id =next_node_id) as next_node from sys_wf_end_tasks where entity_id = ?");
		// The ORDER BY sits outside the union, so rows from both tables are sorted together.
		querySql.append(")  order by task_id ");
		// The same id is bound twice, once for each branch of the union.
		List returnList =generalDAO.findBySql(querySql.toString(),new String[]{workFlowentityId,workFlowentityId});
		return returnList;
	}
}
