/*
 * Declares finance organisation lists, one overload scoped to a user, and a year list that may
 * throw.
 */
package gov.df.f_ebank.api.config;

import gov.df.fap.util.web.CurrentUser;
import java.util.List;

/**
 * 电子支付基础配置：财政机构、年度
 */
public interface IEBankConf {

	List getFinanceOrgData();

	List getFinanceOrgData(CurrentUser user);

	List getSetYear() throws Exception;
}
