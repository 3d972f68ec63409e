/*
 * Quartz job that makes the month balance effective for the current calendar year through
 * EBankBalanceBO.monthBalanceEffective, unless autoFlag is "0". The year is turned into a string
 * and parsed back to an int before the call. Exceptions are logged with their stack trace and
 * swallowed, so the trigger always completes normally.
 */
package gov.df.f_ebank.service.job;

import gov.df.f_ebank.service.common.balance.EBankBalanceBO;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.date.DateHandler;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 电子支付月结生效作业
 */
@Service("eBankMonthBalanceEffective")
public class EBankMonthBalanceEffective implements Job {
	@Autowired
	public ILog log;

	@Autowired
	private EBankBalanceBO eBankBalanceBO;

	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {

		String autoFlag = PropertiesServerUtil.getProperty("autoFlag",
				"autoFlag");
		if ("0".equals(autoFlag)) {
			return;
		}

		// 获取触发器中的业务参数
		ctx.getJobDetail().getJobDataMap();
		// 使用当前年度
		String set_year = String.valueOf(DateHandler.getCurrentYear());

		try {
			doBusiness(set_year);
		} catch (Exception e) {
			log.error(getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}

	}

	public void doBusiness(String set_year) throws Exception {
		// When the field was not injected, fall back to the server bean registered as
		// "eBankBalanceBO"; later calls on this instance reuse it.
		if (eBankBalanceBO == null) {
			eBankBalanceBO = (EBankBalanceBO) SessionUtil
					.getServerBean("eBankBalanceBO");
		}
		eBankBalanceBO.monthBalanceEffective(Integer.parseInt(set_year));

	}

}
