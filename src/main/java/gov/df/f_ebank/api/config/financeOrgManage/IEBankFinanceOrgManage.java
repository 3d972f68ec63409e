/*
 * Declares listing, insertion, status change, modification, deletion and name lookup for finance
 * organisations keyed by orgCode.
 */
package gov.df.f_ebank.api.config.financeOrgManage;

import java.util.List;

/**
 * 财政机构管理
 */
public interface IEBankFinanceOrgManage {

	List getAllFinanceOrgs();

	/**
	 * Takes financeCode in addition to the fields that modifyFinanceOrg takes; modifyFinanceOrg
	 * has no financeCode parameter.
	 */
	void insertFinanceOrg(String orgCode, String orgName, String enabled, String financeOrg, String treNo, String treOrgNo, String financeCode, String isClear) throws Exception;

	/**
	 * Returns an int, while modify and delete return void.
	 */
	int modifyFinanceOrgStatus(String orgCode, String enabled) throws Exception;

	void modifyFinanceOrg(String orgCode, String orgName, String enabled, String financeOrg, String treNo, String treOrgNo, String isClear) throws Exception;

	void deleteFinanceOrg(String orgCode) throws Exception;

	String queryFinanceName(String financeCode) throws Exception;
}
