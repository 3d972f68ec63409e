/*
 * Declares stamp maintenance per finance code: listing, a combined save, update or delete entry
 * that takes an editType string, separate save, update and delete methods, a delete check and a
 * sync that takes a certID.
 */
package gov.df.f_ebank.api.config.stampManage;

import java.util.List;
import java.util.Map;

/**
 * 电子印章信息管理
 */
public interface IEBankStampManage {

	Map<String, Object> findAllStamps(String financeCode);

	Map<String, Object> saveOrUpdateOrDelStampInfo(String editType, String stampCode, String stampId, String stampName, String stampType, String financeCode);

	void synStampInfo(String certID, String financeCode) throws Exception;

	void saveStamp(String stampCode, String stampName, String stampType, String financeCode) throws Exception;

	void deleteStamp(String stampId, String financeCode) throws Exception;

	/**
	 * Takes the same stampId and financeCode as deleteStamp, returns a boolean and declares no
	 * exception.
	 */
	boolean deleteStampCheck(String stampId, String financeCode);

	void updateStamp(String stampId, String stampCode, String stampName, String stampType, String financeCode) throws Exception;

	List findAllEBankStamp(String financeCode);
}
