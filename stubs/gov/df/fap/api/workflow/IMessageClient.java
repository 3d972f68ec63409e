package gov.df.fap.api.workflow;

import gov.df.fap.util.exception.FAppException;

import java.util.List;

/**
 * Stand-in for the platform's to-do message client: what is waiting for a user in a role and
 * region.
 */
public interface IMessageClient {

	/** The to-do items (FTaskItemDTO) of the user and role in the region and year. */
	List findTasks(String userId, String roleId, String region, String setYear) throws FAppException;

	/** The work waiting per menu and workflow status (FWFLogDTO). */
	List getAllTasksStatInfo(String userId, String roleId, String region) throws FAppException;
}
