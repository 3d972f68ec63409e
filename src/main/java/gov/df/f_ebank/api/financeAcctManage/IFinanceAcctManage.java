/*
 * Declares map-driven reads that return XMLData, update and delete that return int, account lookup
 * by finance code and account type, and user-right handling for account lists.
 */
package gov.df.f_ebank.api.financeAcctManage;

import gov.df.fap.util.xml.XMLData;
import java.util.List;
import java.util.Map;

public interface IFinanceAcctManage {

	XMLData getGridData(Map<String, Object> mapParams) throws Exception;

	XMLData getAccountType(Map<String, Object> mapParams) throws Exception;

	XMLData getBankTree(Map<String, Object> mapParams) throws Exception;

	int updateRecSql(Map<String, Object> mapParams) throws Exception;

	int delRecSql(Map<String, Object> mapParams) throws Exception;

	void userRightHandl(List accountList);

	/**
	 * Takes a bankOrgCode and a raw Map named currentLine.
	 */
	void addParentUserRole(String bankOrgCode, Map currentLine);

	void deleteUserRight(String accountId);

	XMLData getAccount(String financeCode, String accountType);

	/**
	 * Takes the same arguments as getAccount.
	 */
	XMLData getAccountForSingleType(String financeCode, String accountType);
}
