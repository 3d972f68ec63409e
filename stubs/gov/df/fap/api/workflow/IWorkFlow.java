package gov.df.fap.api.workflow;

import java.util.List;

/**
 * Stand-in for the platform's workflow engine: moves records (detail records, or bills with their
 * details) of a table through the workflow of a menu and role. Each call takes the menu, role,
 * action type, operation name, operation date, remark, table and the records, and returns the
 * records it processed; isAccount also books them, inspect checks them against the workflow's
 * rules first.
 */
public interface IWorkFlow {

	List doBatchDetailProcessNextObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception;

	List doBatchBillProcessNextObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception;

	List doBatchDetailProcessRecallObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean inspect) throws Exception;

	List doBatchBillProcessRecallObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean inspect) throws Exception;

	List doBatchDetailProcessBackObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception;

	List doBatchBillProcessBackObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception;

	List doBatchDetailProcessInputObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception;

	List doBatchDetailProcessEditObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data, boolean isAccount, boolean inspect)
			throws Exception;

	List doBatchDetailProcessHangObj(String menuId, String roleId, String actionType, String operationName,
			String operationDate, String remark, String table, List data) throws Exception;

	List doBatchDetailProcessDelOrDiscardObj(String menuId, String roleId, String actionType,
			String operationName, String operationDate, String remark, String table, List data, boolean isAccount,
			boolean inspect) throws Exception;

	List doBatchBillProcessDelOrDiscardObj(String menuId, String roleId, String actionType,
			String operationName, String operationDate, String remark, String table, List data, boolean isAccount,
			boolean inspect) throws Exception;
}
