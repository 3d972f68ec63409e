/*
 * Declares listing, saving or updating from a parameter map, and deleting by chr_id. Only the
 * delete declares Exception.
 */
package gov.df.f_ebank.api.bankManage;

import java.util.Map;

/**
 * 银行机构管理
 */
public interface IEBankManage {

	Map<String, Object> findAllBank();

	Map<String, Object> saveOrUpdateBankInfo(Map<String, Object> params);

	void delElebankInfo(String chr_id) throws Exception;
}
