/*
 * Declares message type configuration per finance or rg code: loading types with their field and
 * column settings, saving and deleting configs, fetching one EBankMsgSetDTO, refresh, checking a
 * content map against a config, and building XML strings for a user and WhereObject.
 */
package gov.df.f_ebank.api.msgConfig;

import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;
import java.util.List;
import java.util.Map;

public interface IEBankMsgConfig {

	List loadAllMsgTypeNoRgcode();

	List loadAllMsgType(String financeCode);

	List getComparisonCode(String rgCode);

	List loadFieldInfo(String tablename, String is_id);

	boolean isCodeExist(String code, String financeCode);

	/**
	 * getBillColumnConfig and getVoucherColumnConfig take the same chrCode and financeCode.
	 */
	List getBillColumnConfig(String chrCode, String financeCode);

	List getVoucherColumnConfig(String chrCode, String financeCode);

	boolean deleteInterfaceConfig(String code, String financeCode);

	void saveVoucherInfo(List list, String tableName, String typeId, String financeCode);

	Map<String, Object> saveOrUpdateFieldInfo(Map<String, Object> mapparams);

	Boolean saveInfo(EBankMsgSetDTO set, String financeCode);

	EBankMsgSetDTO getMsgConfig(String code, String rg_code);

	void refresh(String rgCode);

	/**
	 * Returns a String for a content map checked against one EBankMsgSetDTO, such as one returned
	 * by getMsgConfig.
	 */
	String checkMsgContent(Map content, EBankMsgSetDTO conf);

	/**
	 * The only method here that declares Exception.
	 */
	Map getInfTypes(String rgCode) throws Exception;

	/**
	 * Takes a single includedBillId String where generalXMLDataBySetManager takes a List.
	 */
	String generalAddXMLDataBySetManager(String code, CurrentUser user, WhereObject condition, String includedBillId, String rgCode);

	String generalXMLDataBySetManager(String code, CurrentUser user, WhereObject condition, List includedBillId, String rgCode);

	List loadAllFieldList(String tableName);
}
