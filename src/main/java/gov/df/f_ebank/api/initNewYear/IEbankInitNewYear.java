package gov.df.f_ebank.api.initNewYear;

/**
 * 新年度初始化服务
 */
public interface IEbankInitNewYear {

	/**
	 * 初始化新年度
	 * @param des_year 新年度
	 */
	void doEBankInitNewYear(String des_year);
}
