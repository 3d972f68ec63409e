/*
 * Runs background voucher jobs for each region code: it reads unsigned vouchers, parses them,
 * reports parse failures back, saves each valid voucher and signs it; it also polls returned
 * vouchers the same way and runs automatic sign-and-send. Each public method builds a key from the
 * job kind, region and voucher type. It claims that key in the shared static runningMap with an
 * atomic FALSE-to-TRUE replace, so each key has at most one task in the fixed thread pool. Every
 * task resets its flag to false in finally, which lets later scheduled calls start it again.
 */
package gov.df.f_ebank.service.assp;

import gov.df.f_ebank.api.assp.IAsspNormalBO;
import gov.df.f_ebank.api.assp.IEBankVoucherReceiveManager;
import gov.df.f_ebank.api.assp.IEBankVoucherSign;
import gov.df.f_ebank.bean.EBankVoucherReceiveDTO;
import gov.df.f_ebank.service.sign.IAsspVoucherHandler;
import gov.df.f_ebank.service.xml.bean.ParseBean;
import gov.df.f_ebank.service.xml.bean.ParseResult;
import gov.df.f_ebank.service.xml.parser.IAsspVoucherXmlParser;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.fap.api.log.ILog;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * CTJ签收电子凭证客户端接口调用->发送
 */
@Service("cTJEBankVoucherSign")
public class CTJEBankVoucherSign implements IEBankVoucherSign {
	@Autowired
	public ILog log;
	/**
	 * 最多下载多少个电子凭证到本地
	 */
	public static final int MAX_COUNT = 100;
	@Autowired
	private IAsspVoucherHandler asspVoucherHandler;
	@Autowired
	private IAsspVoucherXmlParser asspVoucherParser;
	@Autowired
	private IEBankVoucherReceiveManager epayVoucherReceiveManager;
	@Autowired
	private EBankVoucherSignBO eBankVoucherSignBO;
	//当签收电子凭证线程正在执行时标志为true
	public static Map runningMap = new ConcurrentHashMap<>();
	@Autowired
	private SmallTransService transExe;
	//定时任务的USER
	public static final String JOB_USER_CODE="999999999";
	@Autowired
	private IAsspNormalBO assp;
	//线程池
	private static ExecutorService fixedThreadPool = Executors.newFixedThreadPool(Integer.parseInt(PropertiesServerUtil.getProperty("eBankSignThreadNum")));
	/**
	 * Submits one pooled task per region in rgCodeList and returns without waiting. set_year is
	 * parsed inside the task, so a non-numeric year is caught and logged there rather than thrown
	 * to the caller.
	 */
	@Override
	public void sign(final String voucherType,final String set_year,List rgCodeList) {
		int size=rgCodeList.size();
		for(int i=0;i<size;i++){
			final String financeCode = (String) rgCodeList.get(i);
			// For region R1 and type T1 the key is "readVoucherR1#T1", so each region and type
			// pair is locked separately.
			final String key ="readVoucher"+financeCode+"#"+voucherType;
			Boolean flag = (Boolean) runningMap.get(key);
			// putIfAbsent keeps a flag already stored by a concurrent caller; the local value may
			// be stale, which is why the replace below makes the final decision.
			if (flag == null) {
		    	flag = new Boolean(false);
		    	runningMap.putIfAbsent(key,flag);
			}
            // 检测到上次的同步线程还在执行中，忽略本次执行，下次继续执行
            if (flag) {
            	// A TRUE flag means a task for this key is queued or still running, so this round
            	// is skipped instead of stacked.
            	String msg="电子凭证"+key+"签收还在执行中，忽略本次执行，下次继续执行。";
            	log.error(this.getClass().getName(),msg);
                continue;
            }
            //都符合条件，开启线程
            if (!runningMap.replace(key, Boolean.FALSE, Boolean.TRUE)) {
                // replace succeeds only if the stored value is still FALSE. If another caller
                // claimed the key after the get above, this iteration skips, which prevents two
                // tasks from running for one key.
                continue;
            }
            // If all pool threads are busy the task waits in the queue with its flag already TRUE,
            // so further calls skip this key until the task finishes.
            fixedThreadPool.execute(new Runnable() {
				public void run() {
					//凭证结果集
					final ParseResult parseResult = new ParseResult();
					try {
						
						log.info(this.getClass().getName(),"--------------"+voucherType+"-----"+financeCode+"开始读取凭证");
						// Asks the handler for at most MAX_COUNT (100) unsigned vouchers as XML,
						// using certificate id "1".
						String unsignedVoucherXml = asspVoucherHandler.readVoucher(getCertId(),financeCode, Integer.valueOf(set_year),voucherType, MAX_COUNT);
						// parseResult was just created and is still empty here, so this check only
						// returns early on blank XML.
						if (StringUtils.isBlank(unsignedVoucherXml) && parseResult.isEmpty()) {
							log.debug(this.getClass().getName(),voucherType + " 没有读取到未签收的电子凭证  区划:"+financeCode+"  年度："+set_year);
							System.out.println(voucherType + " 没有读取到未签收的电子凭证  区划:"+financeCode+"  年度："+set_year);
							return;
						}
						// The parser may return null; that case is logged and leaves parseResult
						// empty, so the task returns below.
						ParseResult result = asspVoucherParser.parse(unsignedVoucherXml);
						if(result!=null){
							log.info(this.getClass().getName(), voucherType + "#" + set_year + "#" + financeCode + " 解析到"+ result.size() +"条未签收的电子凭证");
							parseResult.addAll(result);
						}else{
							log.info(this.getClass().getName(), voucherType + "#" + set_year + "#" + financeCode + " 没有解析到未签收的电子凭证");	
						}
						if (parseResult == null || parseResult.isEmpty()) {
							return;
						}
						//解析失败的凭证确认失败
						doConfirmFailBills(parseResult, Integer.valueOf(set_year));
						// Beans that failed to parse were already reported by doConfirmFailBills
						// and are skipped in this loop. If that reporting threw, the outer catch
						// skips the whole batch.
						int n=parseResult.size();
						for(int i=0;i<n;i++){
							//凭证受理和签收
							EBankVoucherReceiveDTO dto = null;
							try{
								final ParseBean pb= (ParseBean) parseResult.get(i);
								if(pb.isFail()){
									continue;
								}
								// The year is set before the DTO is built, so the voucher number
								// and the saved record both come from a bean that carries it.
								pb.setSetYear(Integer.valueOf(set_year));
								dto = pb.toEpayVoucherReceiveDTO();
								List<String> voucherNos=new ArrayList<>();
								voucherNos.add(dto.getVoucher_no());
								// The save runs through newTransExecute, apart from the sign step.
								// A failure in either step is caught per voucher, so the rest of
								// the batch still runs.
								transExe.newTransExecute(new SmallTransExecute() {	
									@Override
									public void doExecute() throws Exception {						
										epayVoucherReceiveManager.saveOrUpdateReceivedVoucher(pb.toEpayVoucherReceiveDTO());
									}
								});
								//凭证签收和提交
								eBankVoucherSignBO.EBankVoucherSignProcess(voucherType, financeCode, voucherNos);
							}catch (Exception e) {
								// dto is still null when the failure happens before
								// toEpayVoucherReceiveDTO, so an empty voucher number is logged.
								log.error(this.getClass().getName(), voucherType + "#"+ set_year + "#" + financeCode + " 签收轮询处理异常：凭证号" + (dto == null ? "" : dto.getVoucher_no())+e.getMessage()
										+ExceptionUtils.getFullStackTrace(e));
							}
						}
					}catch(Exception e){
						log.error(this.getClass().getName(), voucherType + "#" + set_year + "#" + financeCode + " "
								+ "签收轮询处理异常：" + e.getMessage() + ExceptionUtils.getFullStackTrace(e));
					}finally{
						// This runs on every exit, including the early returns. Without it the key
						// would stay TRUE and every later call would skip this region and type.
						runningMap.put(key, new Boolean(false));
						log.info(this.getClass().getName(), key+" 电子支付自动任务执行结束~~~~~~~~~~~~~~~~~~");
					}
				}
			});
		}
	}
	
	
	/**
	 * Always returns "1"; querySendVoucherStatus passes the same literal directly.
	 */
	private String getCertId() {
		return "1";
	}
	
	/**
	 * 单个失败凭证确认
	 * @param rgCode
	 * @param setYear
	 * @param voucherType
	 * @param voucherNo
	 * @param errorInfo
	 * @throws Exception
	 */
	private void doConfirmFailBill(String voucherFlag, String rgCode, int setYear, String voucherType, String voucherNo, String errorInfo) throws Exception {
		asspVoucherHandler.doConfirmFailBill(voucherFlag, getCertId(), rgCode, setYear, voucherType, voucherNo, errorInfo);
	}
	
	/*
	 *批量失败凭证确认
	 */
	private void doConfirmFailBills(ParseResult pr, int setYear) throws Exception {
		// Reports each failed bean in order. An exception from one report stops the remaining ones
		// and goes to the caller.
		List failBills = pr.getFailBills();
		int n = failBills.size();
		for (int i = 0; i < n; i++) {
			ParseBean bean = (ParseBean) failBills.get(i);
			// Uses the finance code and voucher type stored on each bean, not the task's own
			// values.
			doConfirmFailBill(bean.voucherFlag, bean.getFinanceCode(), setYear, bean.vtCode, bean.voucherNo, bean.failReason);
		}
	}
	/**
	 * Uses the same claim-and-reset pattern with the key "QueryStatus#region#type". It fetches
	 * returned vouchers for beforeDay and saves and signs each one like sign does, but failed
	 * beans are skipped without being reported.
	 */
	@Override
	public void querySendVoucherStatus(final String vtCode, List rg_codes,final String set_year,final String beforeDay){
		for(int k=0;k<rg_codes.size();k++){
			final String financeCode = (String) rg_codes.get(k);
			final String key ="QueryStatus"+"#"+financeCode+"#"+vtCode;
			Boolean flag = (Boolean) runningMap.get(key);
			if (flag == null) {
				flag = new Boolean(false);
				runningMap.putIfAbsent(key,flag);
			}
            // 检测到上次的同步线程还在执行中，忽略本次执行，下次继续执行
            if (flag) {
            	String msg="电子支付"+key+"查询凭证状态还在执行中，忽略本次执行，下次继续执行。";
            	log.error(this.getClass().getName(),msg);
                continue;
            }
            //都符合条件，开启线程
            if (!runningMap.replace(key, Boolean.FALSE, Boolean.TRUE)) {
                continue;
            }
			fixedThreadPool.execute(new Runnable() {
				public void run() {
					try {
						//凭证结果集
						final ParseResult parseResult = new ParseResult();
						log.info(this.getClass().getName(), key +" 查询凭证状态线程~~~~~~~~~~~~开始~~~~~~~~~~~~~~");
						try {
							// An error here is logged and leaves parseResult empty, so the task
							// returns at the next check instead of failing.
							ParseResult result=asspVoucherHandler.getBackVouchers("1", financeCode, Integer.valueOf(set_year), vtCode, beforeDay);
							if(result!=null){
								parseResult.addAll(result);
							}
						}catch (Exception e) {
							log.error(this.getClass().getName(),vtCode + "#" + set_year
									+ "#" + financeCode + " 轮询更新本地凭证状态异常：" + e.getMessage()
									+ ExceptionUtils.getStackTrace(e));
						}
						if (parseResult == null || parseResult.isEmpty()) {
								return;
						}
						int n=parseResult.size();
						for(int i=0;i<n;i++){
							//凭证受理和签收
							EBankVoucherReceiveDTO dto = null;
							try{
								final ParseBean pb= (ParseBean) parseResult.get(i);
								if(pb.isFail()){
									continue;
								}
								dto = pb.toEpayVoucherReceiveDTO();
								List<String> voucherNos=new ArrayList<>();
								voucherNos.add(dto.getVoucher_no());
								// The year is set after dto is built, but dto is only used for the
								// voucher number. The saved DTO is rebuilt inside the transaction
								// after this line, so it carries the year.
								pb.setSetYear(Integer.valueOf(set_year));
								transExe.newTransExecute(new SmallTransExecute() {	
									@Override
									public void doExecute() throws Exception {						
										epayVoucherReceiveManager.saveOrUpdateReceivedVoucher(pb.toEpayVoucherReceiveDTO());
									}
								});
								eBankVoucherSignBO.EBankVoucherSignProcess(vtCode, financeCode, voucherNos);
							}catch (Exception e) {
								log.error(this.getClass().getName(),vtCode + "#" + set_year+"#" + financeCode + " 查询状态轮询处理异常：凭证号" + (dto == null ? "" : dto.getVoucher_no())+e.getMessage()
										+ ExceptionUtils.getFullStackTrace(e));
							}
						}
						}catch(Exception e){
							log.error(this.getClass().getName(), vtCode + "#" + set_year+"#" + financeCode  + " 查询状态轮询处理异常："
						+ e.getMessage() + ExceptionUtils.getFullStackTrace(e));
						}finally{
							// Clears the claim on every exit so the next polling round can run
							// this key.
							runningMap.put(key, new Boolean(false));
							log.info(this.getClass().getName(), key+" 查询凭证状态线程~~~~~~~~~~~~结束~~~~~~~~~~~~~~");
							 System.out.println(key+" 查询凭证状态线程~~~~~~~~~~~~结束~~~~~~~~~~~~~~");
						}
					}	 
			});
		}
	 }
	
/**
	 * 功能描述：签收并发送
	 * @param vtCode 凭证类型编码
	 * @param setYear 年度
	 * @param financeList 列表<rg_code>
	 * @param menuCode 菜单编码
	 * @param maxNum 最大条数
	 */
	public void signAndSend(final String vtCode,final String setYear,final List financeList,final String menuCode,final int maxNum){
		// Sign-and-send work is delegated entirely to assp. The key also includes menuCode, so the
		// same region and type under different menus can run in parallel.
		for(int k=0;k<financeList.size();k++){
			final String financeCode = (String) financeList.get(k);
			final String key = "signAndSend#"+financeCode+"#"+vtCode+"#"+menuCode;
			Boolean flag = (Boolean) runningMap.get(key);
			if (flag == null) {
				flag = new Boolean(false);
				runningMap.putIfAbsent(key,flag);
			}
	        // 检测到上次的同步线程还在执行中，忽略本次执行，下次继续执行
	        if (flag) {
	        	String msg=key+"自动签章发送还在执行中，忽略本次执行，下次继续执行。";
	        	log.error(this.getClass().getName(),msg);
    			continue;
	        }
	        //都符合条件，开启线程
	        if (!runningMap.replace(key, Boolean.FALSE, Boolean.TRUE)) {
    			continue;
	        }
            fixedThreadPool.execute(new Runnable() {	
              public void run() {
                  try {
              		log.info(this.getClass().getName(), key +" 自动签章发送线程~~~~~~~~~~~~开始~~~~~~~~~~~~~~");
            		// false means nothing was found to sign, which is only logged; exceptions are
            		// caught below so the flag is still reset.
            		boolean flag=assp.autoSignAndSendFromPBToCZ(vtCode, setYear, financeCode, menuCode, maxNum);
            		if(!flag){
            			log.debug(this.getClass().getName(),key+ " 没有需要签章发送的数据");
            			System.out.println(key+ " 没有需要签章发送的数据  ");
            		}
                  } catch (Exception e) {
                	  log.error(this.getClass().getName(), key+" 自动签章发送处理异常：" + e.getMessage()
								+ ExceptionUtils.getFullStackTrace(e));
                  }finally{
                		// Resets the flag even after an exception; otherwise this key would be
                		// skipped from then on.
                		runningMap.put(key, new Boolean(false));
                		log.info(this.getClass().getName(), key +" 自动签章发送线程~~~~~~~~~~~~结束~~~~~~~~~~~~~~");
                		System.out.println(key +" 自动签章发送线程~~~~~~~~~~~~结束~~~~~~~~~~~~~~");
                  }
               }
           });
		}
	}
}
