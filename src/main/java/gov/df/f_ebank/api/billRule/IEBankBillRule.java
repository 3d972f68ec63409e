/*
 * Declares bill combine rules per finance code: listing, deleting by id, saving or updating from a
 * Map, and separate insert, update and delete steps for the type and its fields.
 */
package gov.df.f_ebank.api.billRule;

import gov.df.f_ebank.bean.billRule.EBankBillCombineTypeDTO;
import java.util.List;
import java.util.Map;

public interface IEBankBillRule {

	List loadAllBillInfo(String financeCode) throws Exception;

	void delBillInfo(String id) throws Exception;

	/**
	 * Returns a Map and declares no exception, while the type and field steps all declare
	 * Exception.
	 */
	Map saveOrUpdateBillRuleInfo(Map mapParams);

	void savaBillInfo(EBankBillCombineTypeDTO typeData, String id, List fieldList) throws Exception;

	void updateBillInfo(EBankBillCombineTypeDTO typeData, String id, List fieldList) throws Exception;

	void insertBillCombineType(EBankBillCombineTypeDTO typeData) throws Exception;

	void insertBillCombineField(List fieldList, String typeId) throws Exception;

	void updateBillCombineType(EBankBillCombineTypeDTO typeData) throws Exception;

	/**
	 * Field rows are deleted by typeId, the same key that insertBillCombineField takes.
	 */
	void deleteBillCombineField(String typeId) throws Exception;

	List getCombineTypeDTOByType(String type, String financeCode) throws Exception;
}
