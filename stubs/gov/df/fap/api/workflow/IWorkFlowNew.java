package gov.df.fap.api.workflow;

import gov.df.fap.bean.workflow.FWFSqlDTO;

/**
 * Stand-in for the platform's workflow query service: the SQL that joins a query to the
 * workflow tasks a user in a role has on a menu in a status.
 */
public interface IWorkFlowNew {

	/** Tables and conditions joining the records of the alias to their tasks. */
	FWFSqlDTO getTasksWithRightBySqlByJoin(String userId, String roleId, String menuId, String statusCode,
			String alias) throws Exception;

	/** The condition " and exists (...)" on the detail records of the alias that have such tasks. */
	String getTasksWithRightBySqlWithDetailTable(String userId, String roleId, String menuId, String statusCode,
			String alias) throws Exception;

	/** The same for status 008 (the records that have gone through the menu). */
	String getTask008WithRightBySqlWithDetailTable(String userId, String roleId, String menuId, String alias)
			throws Exception;
}
