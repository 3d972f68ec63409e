/*
 * Declares loading, deleting and saving of balance configuration types with their field lists,
 * keyed by id, type and finance code.
 */
package gov.df.f_ebank.api.balanceConf;

import gov.df.f_ebank.bean.balance.EBankBalanceConfTypeDTO;
import java.util.List;
import java.util.Map;

public interface IEBankBalanceConf {

	List loadAllBalanceConfInfo(String financeCode) throws Exception;

	void delBalanceConfInfo(String id) throws Exception;

	/**
	 * The only method that takes a raw parameter Map and returns a Map. It declares no exception,
	 * unlike savaBalanceInfo and updateBalanceInfo.
	 */
	Map saveOrUpdateBalanceConfInfo(Map mapParams);

	boolean isHasBalanceByBillTypeCodeAndFinanceCode(String Bill_type_code, String finance_code) throws Exception;

	/**
	 * savaBalanceInfo and updateBalanceInfo take the same type DTO, id and field list.
	 */
	void savaBalanceInfo(EBankBalanceConfTypeDTO typeData, String id, List fieldList) throws Exception;

	void updateBalanceInfo(EBankBalanceConfTypeDTO typeData, String id, List fieldList) throws Exception;

	void insertBalanceConfType(EBankBalanceConfTypeDTO typeData) throws Exception;

	/**
	 * Field rows are attached by typeId rather than by the DTO.
	 */
	void insertBalanceConfField(List fieldList, String typeId) throws Exception;

	void updateBalanceConfType(EBankBalanceConfTypeDTO typeData) throws Exception;

	List getBalanceFieldDTOByType(String type, String financeCode);
}
