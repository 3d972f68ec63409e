package gov.df.fap.service.workflow;

import gov.df.fap.api.workflow.IWorkFlow;
import gov.df.fap.api.workflow.IWorkFlowNew;
import gov.df.fap.bean.rule.FVoucherDTO;
import gov.df.fap.bean.workflow.FWFSqlDTO;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's workflow engine (IWorkFlow, IWorkFlowNew), not rebuilt: a plain
 * engine over the platform's workflow tables. A flow is configured per business table
 * (sys_wf_flows.wf_table_name) as nodes (sys_wf_nodes, to_node_id being where NEXT sends a
 * record), with the menus (sys_wf_module_node) and roles (sys_wf_role_node) that work at each
 * node. A record takes part by its work_flow_entity_id (without one, by its id); a bill's
 * records are its details. What the engine keeps: the node each record waits at and its status there (sys_wf_current_item:
 * 001 to do, 004 sent back, 003 hung), the nodes it has gone through (sys_wf_complete_item), and
 * every action (sys_wf_complete_tasks; the one that ends its flow in sys_wf_end_tasks). The
 * action is the action type given (INPUT, NEXT, RECALL, BACK, EDIT, HANG, DELETE, DISCARD),
 * whichever method carries it; the state is always checked, and accounting is not rebuilt.
 */
@Service
public class WorkFlowBO implements IWorkFlow, IWorkFlowNew {

	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	public List doBatchDetailProcessNextObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception {
		return process(menuId, roleId, actionType, operationName, operationDate, remark, table, data, false);
	}

	public List doBatchBillProcessNextObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception {
		return process(menuId, roleId, actionType, operationName, operationDate, remark, table, data, true);
	}

	public List doBatchDetailProcessRecallObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean inspect) throws Exception {
		return process(menuId, roleId, actionType, operationName, operationDate, remark, table, data, false);
	}

	public List doBatchBillProcessRecallObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean inspect) throws Exception {
		return process(menuId, roleId, actionType, operationName, operationDate, remark, table, data, true);
	}

	public List doBatchDetailProcessBackObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception {
		return process(menuId, roleId, actionType, operationName, operationDate, remark, table, data, false);
	}

	public List doBatchBillProcessBackObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception {
		return process(menuId, roleId, actionType, operationName, operationDate, remark, table, data, true);
	}

	public List doBatchDetailProcessInputObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception {
		return process(menuId, roleId, actionType, operationName, operationDate, remark, table, data, false);
	}

	public List doBatchDetailProcessEditObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception {
		return process(menuId, roleId, actionType, operationName, operationDate, remark, table, data, false);
	}

	public List doBatchDetailProcessHangObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data) throws Exception {
		return process(menuId, roleId, actionType, operationName, operationDate, remark, table, data, false);
	}

	public List doBatchDetailProcessDelOrDiscardObj(String menuId, String roleId, String actionType,
			String operationName, String operationDate, String remark, String table, List data, boolean isAccount,
			boolean inspect) throws Exception {
		return process(menuId, roleId, actionType, operationName, operationDate, remark, table, data, false);
	}

	public List doBatchBillProcessDelOrDiscardObj(String menuId, String roleId, String actionType,
			String operationName, String operationDate, String remark, String table, List data, boolean isAccount,
			boolean inspect) throws Exception {
		return process(menuId, roleId, actionType, operationName, operationDate, remark, table, data, true);
	}

	public FWFSqlDTO getTasksWithRightBySqlByJoin(String userId, String roleId, String menuId, String statusCode,
			String alias) throws Exception {
		FWFSqlDTO sql = new FWFSqlDTO();
		sql.setWhere_clause(getTasksWithRightBySqlWithDetailTable(userId, roleId, menuId, statusCode, alias));
		return sql;
	}

	/**
	 * The records of the alias that wait at the menu's nodes (of the role) in the status; for 002
	 * those that have gone through such a node and wait elsewhere, for 008 all that have gone
	 * through one. The platform appends it to its callers' SQL as text, so the values are quoted
	 * in it.
	 */
	public String getTasksWithRightBySqlWithDetailTable(String userId, String roleId, String menuId,
			String statusCode, String alias) throws Exception {
		String nodes = "select m.node_id from sys_wf_module_node m, sys_wf_role_node r where m.module_id = "
				+ quote(menuId) + " and r.node_id = m.node_id and r.role_id = " + quote(roleId);
		String passed = " and exists (select 1 from sys_wf_complete_item wf where wf.entity_id = " + alias
				+ ".work_flow_entity_id and wf.node_id in (" + nodes + "))";
		String waiting = " exists (select 1 from sys_wf_current_item wf where wf.entity_id = " + alias
				+ ".work_flow_entity_id and wf.node_id in (" + nodes + ")";
		if ("008".equals(statusCode)) {
			return passed;
		}
		if ("002".equals(statusCode)) {
			return passed + " and not" + waiting + ")";
		}
		return " and" + waiting + " and wf.status_code = " + quote(statusCode) + ")";
	}

	public String getTask008WithRightBySqlWithDetailTable(String userId, String roleId, String menuId, String alias)
			throws Exception {
		return getTasksWithRightBySqlWithDetailTable(userId, roleId, menuId, "008", alias);
	}

	private List process(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean bills) {
		List nodes = generalDAO.findBySql("select m.node_id from sys_wf_module_node m, sys_wf_role_node r, sys_wf_nodes n,"
				+ " sys_wf_flows f where m.module_id = ? and r.role_id = ? and r.node_id = m.node_id and n.node_id = m.node_id"
				+ " and f.wf_id = n.wf_id and upper(f.wf_table_name) = upper(?)", new Object[] { menuId, roleId, table });
		if (nodes.isEmpty()) {
			throw new IllegalStateException("菜单" + menuId + "、角色" + roleId + "在" + table + "的工作流中没有节点");
		}
		String node = (String) ((Map) nodes.get(0)).get("node_id");
		for (Iterator it = data.iterator(); it.hasNext();) {
			Object record = it.next();
			if (bills) {
				String billId = (String) GeneralDAO.valueOf(record, "id");
				for (Iterator details = ((FVoucherDTO) record).getDetails().iterator(); details.hasNext();) {
					act(details.next(), billId, node, actionType, menuId, roleId, table, operationName, operationDate, remark);
				}
			} else {
				act(record, (String) GeneralDAO.valueOf(record, "vou_bill_id"), node, actionType, menuId, roleId, table,
						operationName, operationDate, remark);
			}
		}
		return data;
	}

	/** The action of the type at the node on one record (of the bill). */
	private void act(Object record, String billId, String node, String type, String menuId, String roleId, String table,
			String operationName, String operationDate, String remark) {
		String entity = (String) GeneralDAO.valueOf(record, "work_flow_entity_id");
		if (entity == null || entity.length() == 0) {
			entity = (String) GeneralDAO.valueOf(record, "id");
		}
		if (entity == null || entity.length() == 0) {
			throw new IllegalStateException("记录没有工作流实体号work_flow_entity_id，也没有id");
		}
		List current = generalDAO.findBySql("select node_id, status_code from sys_wf_current_item where entity_id = ?",
				new Object[] { entity });
		String at = current.isEmpty() ? null : (String) ((Map) current.get(0)).get("node_id");
		String status = current.isEmpty() ? null : (String) ((Map) current.get(0)).get("status_code");
		String from = node;
		String to = node;
		if ("INPUT".equals(type)) {
			if (at != null) {
				throw new IllegalStateException("记录" + entity + "已在工作流中");
			}
			status = "001";
		} else if ("RECALL".equals(type)) {
			Map last = lastTask(entity, null, null);
			if (at == null || last == null || !"NEXT".equals(last.get("action_type")) || !node.equals(last.get("current_node_id"))) {
				throw new IllegalStateException("记录" + entity + "不是本岗送出且下岗未处理的，不能撤销");
			}
			from = at;
			status = "001";
		} else {
			if (!node.equals(at) || !("001".equals(status) || "004".equals(status))) {
				throw new IllegalStateException("记录" + entity + "不在本岗待办中");
			}
			if ("NEXT".equals(type)) {
				to = (String) ((Map) generalDAO.findBySql("select to_node_id from sys_wf_nodes where node_id = ?",
						new Object[] { node }).get(0)).get("to_node_id");
				status = "001";
				generalDAO.executeBySql("delete from sys_wf_complete_item where entity_id = ? and node_id = ?", new Object[] { entity, node });
				generalDAO.executeBySql("insert into sys_wf_complete_item (entity_id, node_id, rg_code, set_year) values (?, ?, ?, ?)",
						new Object[] { entity, node, SessionUtil.getRgCode(), SessionUtil.getLoginYear() });
			} else if ("BACK".equals(type)) {
				Map came = lastTask(entity, "NEXT", node);
				if (came == null) {
					throw new IllegalStateException("记录" + entity + "在流程的第一岗，不能退回");
				}
				to = (String) came.get("current_node_id");
				status = "004";
			} else if ("HANG".equals(type)) {
				status = "003";
			} else if ("DELETE".equals(type) || "DISCARD".equals(type)) {
				to = null;
			} else if (!"EDIT".equals(type)) {
				throw new IllegalStateException("工作流没有操作" + type);
			}
		}
		generalDAO.executeBySql("delete from sys_wf_current_item where entity_id = ?", new Object[] { entity });
		if (to != null) {
			generalDAO.executeBySql("insert into sys_wf_current_item (entity_id, bill_id, node_id, status_code, table_name,"
					+ " rg_code, set_year) values (?, ?, ?, ?, ?, ?, ?)", new Object[] { entity, billId, to, status, table,
					SessionUtil.getRgCode(), SessionUtil.getLoginYear() });
		}
		generalDAO.executeBySql("insert into " + (to == null ? "sys_wf_end_tasks" : "sys_wf_complete_tasks")
				+ " (task_id, entity_id, bill_id, action_type, current_node_id, next_node_id, menu_id, role_id, table_name,"
				+ " create_user, operation_name, operation_date, remark, rg_code, set_year)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {
				UUIDRandom.generateNumberBySeqServer("seq_sys_wf_task"), entity, billId, type, from, to, menuId,
				roleId, table, SessionUtil.getUserInfoContext().getUserID(), operationName, operationDate, remark, SessionUtil.getRgCode(),
				SessionUtil.getLoginYear() });
	}

	/** The record's last action (of the type into the node, where given), or null. */
	private Map lastTask(String entity, String type, String intoNode) {
		List tasks = generalDAO.findBySql("select action_type, current_node_id from sys_wf_complete_tasks where entity_id = ?"
				+ (type == null ? "" : " and action_type = ? and next_node_id = ?") + " order by task_id desc",
				type == null ? new Object[] { entity } : new Object[] { entity, type, intoNode });
		return tasks.isEmpty() ? null : (Map) tasks.get(0);
	}

	private static String quote(String value) {
		return value == null ? "null" : "'" + value.replace("'", "''") + "'";
	}
}
