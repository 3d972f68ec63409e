/*
 * Copies or deletes a finance code's rows in ebank_conf_param, each with a single SQL statement,
 * and clears the shared parameter cache after each change.
 */
package gov.df.f_ebank.service.util.copyConfig;

import gov.df.f_ebank.service.util.copyConfig.ibs.IEBankCopyFinance;
import gov.df.f_ebank.util.catche.EBankServerCache;
import gov.df.fap.service.util.dao.GeneralDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 复制、删除财政机构的电子支付配置参数（ebank_conf_param）
 */
@Service("eBankCopyFinanceBO")
public class EBankCopyFinanceBO implements IEBankCopyFinance {

	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	public void copyConfigs(String financeCode, String orgCode) throws Exception {
		// Each copied row gets the new code as finance_code and a chr_id made of orgCode, "#" and
		// chr_code, so orgCode A with chr_code X gives A#X.
		String sql = "insert into ebank_conf_param (chr_id, chr_code, chr_name, chr_value, finance_code, field_disptype)"
				+ " select ? || chr_code, chr_code, chr_name, chr_value, ?, field_disptype from ebank_conf_param where finance_code = ?";
		generalDAO.executeBySql(sql, new Object[] { orgCode + "#", orgCode, financeCode });
		// Clearing the cache makes later parameter reads see the changed rows.
		EBankServerCache.EPAY_CONF_PARAM_CACHE.clear();
	}

	public void deleteConfigs(String orgCode) throws Exception {
		generalDAO.executeBySql("delete from ebank_conf_param where finance_code = ?", new Object[] { orgCode });
		EBankServerCache.EPAY_CONF_PARAM_CACHE.clear();
	}
}
