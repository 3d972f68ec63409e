package gov.df.fap.api.rule;

/**
 * Stand-in for the platform's data-right service: the conditions that restrict a query to the
 * business data a user in a role may see.
 */
public interface IDataRight {

	/** The conditions on the table of the alias, written " and ..." ("" for none). */
	String getSqlBusiRight(String userId, String roleId, String tableAlias);
}
