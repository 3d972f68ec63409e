/*
 * Quartz job that has the voucher-sign service sign and send vouchers for one voucher type and
 * menu across finance orgs. It parses the "param" job data as '#'-separated key=value pairs, and
 * max_num, vt_code, menu_code and finance_code are all required. A missing or empty value is
 * logged and the run returns without error. A non-numeric max_num or a failure in signAndSend is
 * logged and rethrown as JobExecutionException. Logging goes through log4j rather than the
 * injected ILog used by the sibling jobs.
 */
package gov.df.f_ebank.service.job;

import edu.emory.mathcs.backport.java.util.Arrays;

import gov.df.f_ebank.api.assp.IEBankVoucherSign;
import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 签章并发送自动任务
 */
@Service("eBankSignAndSendJob")
public class EBankSignAndSendJob implements Job {
	private static Logger log = Logger.getLogger(EBankSignAndSendJob.class);
	static {
		PropertyConfigurator.configure(EBankSignAndSendJob.class
				.getClassLoader().getResource("log4j.properties"));
	}
	@Autowired
	private IEBankConf eBankConf;
	@Autowired
	private IEBankVoucherSign voucherSign;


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
		String set_year = taskParams.getString("set_year");
		String[] params = param.split("#");
		List financeList = null;
		Map mapParam = new HashMap();
		for (int i = 0; i < params.length; i++) {
			String tempParam = params[i];
			// A segment without a value such as "max_num" or "max_num=" stops the run.
			String[] tempParams = tempParam.split("=");
			if (tempParams.length == 1) {
				log.error("参数配置不正确格式应为 max_num=?#vt_code=?#menu_code=?#finance_code=?");
				return;
			}
			mapParam.put(tempParams[0], tempParams[1]);
		}
		
		// Checked only for presence here; a value like "abc" reaches Integer.parseInt inside the
		// try and surfaces as a JobExecutionException.
		String maxNum = (String) mapParam.get("max_num");
		if(maxNum==null||"".equals(maxNum)){
			log.error("max_num为空请检查配置");
			return;
		}
		// 凭证类型
		String vtCode = (String) mapParam.get("vt_code");
		if(vtCode==null||"".equals(vtCode)){
			log.error("凭证类型为空请检查配置");
			return;
		}
		String menuCode = (String) mapParam.get("menu_code");
		if (menuCode == null || "".equals(menuCode)) {
			log.error("菜单编码为空请检查配置");
			return;
		}
		// Resolved by bean name when injection left it null; it is needed only for the "all"
		// expansion below.
		if(eBankConf==null){
			eBankConf = (IEBankConf) SessionUtil
					.getServerBean("eBankConfBO");
		}
		// 财政编码
		String financeOrg = (String) mapParam.get("finance_code");
		if(financeOrg==null||"".equals(financeOrg)){
			log.error("财政编码为空请检查配置");
			return;
		}
		// "all" in any case expands to every configured finance org's chr_code; otherwise the
		// value is split on commas.
		if ("all".equalsIgnoreCase(financeOrg)) {
			List allList = eBankConf.getFinanceOrgData();
			financeList = EBankUtil.getKeys(allList, "chr_code");
		} else {
			String[] financeOrgs = financeOrg.split(",");
			financeList = Arrays.asList(financeOrgs);
		}
		try {
			doBusiness(vtCode, set_year,financeList,menuCode,Integer.parseInt(maxNum));
	
		} catch (Exception e) {
			// Only the message is logged here, with no stack trace.
			log.error(vtCode + "签章发送自动任务执行异常：" + e.getMessage());
			throw new JobExecutionException(vtCode + "签章发送自动任务执行异常："
					+ e.getMessage());
		}
	}
	/**
	 * Looks up the sign service if needed and passes every argument through unchanged, with maxNum
	 * already parsed to an int.
	 */
	private void doBusiness(String vtCode, String set_year,
			List financeList,String menuCode,int maxNum) {
		if(voucherSign==null){
			voucherSign = (IEBankVoucherSign) SessionUtil
					.getServerBean("cTJEBankVoucherSign");
		}
		voucherSign.signAndSend(vtCode, set_year, financeList,menuCode, maxNum);
	}
}
