/*
 * Quartz job that runs new-year initialization for the current calendar year, unless the autoFlag
 * property is "0". It looks up each server bean named in the semicolon-separated initNewYearBean
 * property and calls its doEBankInitNewYear in list order. A static flag skips any trigger that
 * fires while an earlier run is still in progress. Failures are logged and not rethrown, so the
 * scheduler sees a normal finish.
 */
package gov.df.f_ebank.service.job;

import edu.emory.mathcs.backport.java.util.Arrays;

import gov.df.f_ebank.api.initNewYear.IEbankInitNewYear;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.date.DateHandler;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *新年度初始化
 */
@Service("EBankInitNewYearJob")
public class EBankInitNewYearJob implements Job {

	@Autowired
	public ILog log;
	/**
	 * Built once per instance from the property, e.g. "beanA;beanB" gives ["beanA","beanB"]; this
	 * order is the call order in doBusiness.
	 */
	private List ebankInitNewYearBeanNames = Arrays.asList(PropertiesServerUtil
			.getProperty("initNewYearBean").split(";"));

	/**
	 * Static, so it is shared by every instance of this job class loaded by the same class loader,
	 * not just this bean.
	 */
	private static boolean isRunning = false;
	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {

		String autoFlag = PropertiesServerUtil.getProperty("autoFlag",
				"autoFlag");
		if ("0".equals(autoFlag)) {
			return;
		}

		// A second trigger arriving mid-run returns at once and does not queue a later run.
		if (isRunning) return;
		isRunning = true;

		// 获取触发器中的业务参数
		ctx.getJobDetail().getJobDataMap();
		// 使用当前年度
		String set_year = String.valueOf(DateHandler.getCurrentYear());

		try {
			doBusiness(set_year);
		} catch (Exception e) {
			log.error(getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
			return;
		}finally{
			// Runs on success and on failure, so a bean that throws does not leave later runs
			// blocked.
			isRunning = false;
		}

	}

	public void doBusiness(String set_year) throws Exception {

		IEbankInitNewYear eBankInitNewYearBO = null;

		int n = ebankInitNewYearBeanNames.size();
		
		// The first bean that throws ends the loop, and the beans after it are not called for that
		// year.
		for (int i = 0; i < n; i++) {

			String beanNames = (String) ebankInitNewYearBeanNames.get(i);
			eBankInitNewYearBO = (IEbankInitNewYear) SessionUtil.getServerBean(beanNames);
			eBankInitNewYearBO.doEBankInitNewYear(set_year);
		}

	}

}
