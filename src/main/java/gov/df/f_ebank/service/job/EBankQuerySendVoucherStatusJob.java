/*
 * Quartz job that asks the voucher-sign service for the status of vouchers already sent. The
 * "param" job-data string holds key=value pairs split on '#'. For example,
 * "vt_code=5201#finance_code=all#before_day=3" gives vt_code 5201, finance_code all and before_day
 * 3. vt_code and finance_code are required, and before_day is passed as null when absent.
 * Configuration problems are logged and the run returns quietly. Failures of the query itself are
 * logged and rethrown to the scheduler.
 */
package gov.df.f_ebank.service.job;

import edu.emory.mathcs.backport.java.util.Arrays;

import gov.df.f_ebank.api.assp.IEBankVoucherSign;
import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 查询已发送的电子支付凭证的状态
 */
@Service("eBankQuerySendVoucherStatusJob")
public class EBankQuerySendVoucherStatusJob implements Job {
	@Autowired
	private IEBankVoucherSign voucherSign;
	@Autowired
	private IEBankConf ebankConf;

	@Autowired
	public ILog log;

	@Override
	public void execute(JobExecutionContext ctx) throws JobExecutionException {

		//是否自动运行
		String autoFlag = PropertiesServerUtil.getProperty("autoFlag", "autoFlag");
		if ("0".equals(autoFlag)) {
			return;
		}

		// 获取触发器中的业务参数
		JobDataMap taskParams = ctx.getJobDetail().getJobDataMap();
		String param = taskParams.getString("param");
		// Passed through unchanged; null when the job data has no set_year.
		String set_year = taskParams.getString("set_year");
		// The job data must contain "param", because split is called on it directly.
		String[] params = param.split("#");

		List financeList = null;
		Map mapParam = new HashMap();
		for (int i = 0; i < params.length; i++) {
			String tempParam = params[i];
			String[] tempParams = tempParam.split("=");
			// A pair with no '=' ends the run. So does "key=", since split drops trailing empty
			// strings. For "a=b=c" only "b" is kept, and a repeated key keeps its last value.
			if (tempParams.length == 1) {
				log.error(this.getClass().getName(),
						"参数配置不正确格式应为 vt_code=?#finance_code=?");
				return;
			}
			mapParam.put(tempParams[0], tempParams[1]);
		}
		String beforeDay = (String) mapParam.get("before_day");
		// 凭证类型
		String vtCode = (String) mapParam.get("vt_code");
		if(vtCode==null||"".equals(vtCode)){
			log.error(this.getClass().getName(), "凭证类型为空请检查配置");
			return;
		}
		// Fallback bean lookup for when injection did not set the field.
		if (ebankConf == null) {
			ebankConf = (IEBankConf) SessionUtil
					.getServerBean("eBankConfBO");
		}
		// 财政编码
		String financeOrg = (String) mapParam.get("finance_code");
		if(financeOrg==null||"".equals(financeOrg)){
			String msg = "电子支付" + vtCode + "签收,没有配置财政编码";
			log.error(this.getClass().getName(), msg);
			return;
		}
		// Case-insensitive, so "ALL" also expands to the chr_code of every finance org in
		// configuration.
		if ("all".equalsIgnoreCase(financeOrg)) {
			List allList = ebankConf.getFinanceOrgData();
			financeList = EBankUtil.getKeys(allList, "chr_code");
		} else {
			String[] financeOrgs = financeOrg.split(",");
			// For example, "001,002" gives ["001","002"]; spaces around commas are kept.
			financeList = Arrays.asList(financeOrgs);
		}

		try {
			if(voucherSign==null){
				voucherSign = (IEBankVoucherSign) SessionUtil
						.getServerBean("cTJEBankVoucherSign");
			}
			voucherSign.querySendVoucherStatus(vtCode,financeList,set_year,beforeDay);
		} catch (Exception e) {
			log.error(this.getClass().getName(),
					" 电子支付自动任务执行异常：" + e.getMessage()+ExceptionUtils.getStackTrace(e));
			// The stack trace is only in the log above; the rethrown exception carries just the
			// message.
			throw new JobExecutionException("电子支付自动任务执行异常："
					+ e.getMessage());
		}
	}

}
