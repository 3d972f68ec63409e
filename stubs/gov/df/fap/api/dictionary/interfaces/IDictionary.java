package gov.df.fap.api.dictionary.interfaces;

import java.util.List;

/**
 * Stand-in for the platform's element dictionary (bean "sys.dictionaryService"): the values of
 * an element (its rows in the element's table).
 */
public interface IDictionary {

	/**
	 * The values of the element as maps, restricted by the arguments that are given (null or
	 * false for none): the columns, the parent value, the user's rights, the user and role, and
	 * SQL appended to the query (" and ...", " order by ...").
	 */
	List findEleValues(String element, String[] columns, String parentId, boolean isNeedRight, String userId,
			String roleId, String plusSql) throws Exception;
}
