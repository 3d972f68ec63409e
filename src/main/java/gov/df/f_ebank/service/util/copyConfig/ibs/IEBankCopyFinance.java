package gov.df.f_ebank.service.util.copyConfig.ibs;

/**
 * 新增/删除财政机构时复制、删除该财政机构的业务配置
 */
public interface IEBankCopyFinance {

	/**
	 * 把财政机构 financeCode 的配置复制给新财政机构 orgCode
	 */
	void copyConfigs(String financeCode, String orgCode) throws Exception;

	/**
	 * 删除财政机构 orgCode 的配置
	 */
	void deleteConfigs(String orgCode) throws Exception;
}
