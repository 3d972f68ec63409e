/*
 * Quartz job that signs vouchers of one type across finance orgs through voucherSign.sign, unless
 * autoFlag is "0". Its "param" parsing and finance_code handling are the same as in the
 * status-query job, with vt_code and finance_code required. A ConnectException from signing is
 * logged and swallowed, so the trigger ends normally. Any other exception is logged with its stack
 * trace and rethrown as JobExecutionException.
 */
package gov.df.f_ebank.service.job;

import edu.emory.mathcs.backport.java.util.Arrays;

import gov.df.f_ebank.api.assp.IEBankVoucherSign;
import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.net.ConnectException;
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
 * 电子支付凭证自动任务
 */
@Service("eBankVoucherJob")
public class EBankVoucherJob implements Job {
	@Autowired
	private IEBankVoucherSign voucherSign;
	@Autowired
	private IEBankConf eBankConf;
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
		// Taken as-is from the job data and may be null.
		String set_year = taskParams.getString("set_year");
		// Requires "param" in the job data; "vt_code=5201#finance_code=001,002" yields two keys.
		String[] params = param.split("#");
		List financeList = null;
		Map mapParam = new HashMap();
		for (int i = 0; i < params.length; i++) {
			String tempParam = params[i];
			String[] tempParams = tempParam.split("=");
			// A malformed segment such as "vt_code" logs the expected format and ends the run.
			if (tempParams.length == 1) {
				log.error(this.getClass().getName(),
						"参数配置不正确格式应为 vt_code=?#finance_code=?");
				return;
			}
			mapParam.put(tempParams[0], tempParams[1]);
		}
		// 凭证类型
		String vtCode = (String) mapParam.get("vt_code");
		if(vtCode==null||"".equals(vtCode)){
			log.error(this.getClass().getName(), "凭证类型为空请检查配置");
			return;
		}
		// Bean-name fallback for when the field was not injected; it is used only for the "all"
		// case.
		if (eBankConf == null) {
			eBankConf = (IEBankConf) SessionUtil
					.getServerBean("eBankConfBO");
		}
		// 财政编码
		String financeOrg = (String) mapParam.get("finance_code");
		if(financeOrg==null||"".equals(financeOrg)){
			String msg = "电子支付" + vtCode + "签收,没有配置财政编码";
			log.error(this.getClass().getName(), msg);
			return;
		}
		// Case-insensitive match; any other value is treated as a comma-separated list of finance
		// codes.
		if ("all".equalsIgnoreCase(financeOrg)) {
			List allList = eBankConf.getFinanceOrgData();
			financeList = EBankUtil.getKeys(allList, "chr_code");
		} else {
			String[] financeOrgs = financeOrg.split(",");
			financeList = Arrays.asList(financeOrgs);
		}
		try {
			doBusiness(vtCode, set_year,financeList);
		} catch(ConnectException ce){
			log.error(this.getClass().getName(), ce.getMessage()+ExceptionUtils.getStackTrace(ce));
		}catch (Exception e) {
			log.error(this.getClass().getName(), vtCode + " 电子支付自动任务执行异常："
					+ e.getMessage()+ExceptionUtils.getStackTrace(e));
			throw new JobExecutionException(vtCode + "电子支付自动任务执行异常："
					+ e.getMessage());
		}

	}

	/**
	 * Public and declared to throw Exception, so it can be called directly with an explicit
	 * finance list, skipping the parameter parsing in execute.
	 */
	public void doBusiness(String voucherType, String set_year,List financeList)
			throws Exception {
		if(voucherSign==null){
			voucherSign = (IEBankVoucherSign) SessionUtil
					.getServerBean("cTJEBankVoucherSign");
		}
		voucherSign.sign(voucherType, set_year,financeList);
	}

}
