/*
 * Creates agent payment bills from voucher details and fills in their agent and clearing accounts
 * and treasury codes. It also moves those details through the workflow to register, confirm,
 * return or recall the bills, and fills or clears the refund message fields. The bulk methods
 * first build a map from finance code to bill numbers and then handle each finance code on its
 * own. They read details through the table and field names that EBankBillTypeParam supplies for
 * the voucher type. Workflow steps are chosen by setting an action type such as NEXT, RECALL, BACK
 * or INPUT on a CurrentUser before calling eBankWorkflowBO.doWorkFlow. Bill creation collects
 * error text and keeps going, while confirm, cancel-confirm and back rethrow and stop at the first
 * failing finance code.
 */
package gov.df.f_ebank.service.agent;

import gov.df.f_ebank.api.agent.IEBankAgentBusiness;
import gov.df.f_ebank.api.config.financeOrgManage.IEBankFinanceOrgManage;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.bankcore.api.ibs.IEBankCoreBusiness;
import gov.df.f_ebank.bean.domain.EBankPayAgentBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.service.common.createBill.EBankCommonCreateBillBO;
import gov.df.f_ebank.service.pay.EBankNormalDAO;
import gov.df.f_ebank.service.util.EBankBillTypeParam;
import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.api.rule.IDataRight;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.where.WhereObject;
import gov.df.fap.util.xml.XMLData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service whose fields are injected collaborators; per-call data travels through the
 * arguments, the database and the current user taken from WfUserContext.
 */
@Service//通过注解声明Service
public class EBankAgentBusinessBO implements IEBankAgentBusiness{

	/**
	 * Generic SQL access; every call in this class passes the set year, parsed to an int, as the
	 * last argument.
	 */
	@Autowired
	private EBankBaseDAO eBankBaseDAO;
	
	@Autowired
	private EBankCommonCreateBillBO ebankCommonCreateBillBO;
	
	/**
	 * Runs a SmallTransExecute callback; createBillForPayMoney puts each batch's bill creation,
	 * account matching, code filling and workflow step inside one callback.
	 */
	@Autowired
	private SmallTransService transExe;
	
	/**
	 * Errors are logged with the class name, the exception message and the full stack trace.
	 */
	@Autowired
	public  ILog log;
	
	/**
	 * Supplies per-finance-code settings; createAgentBill reads agent_detail_batch_size from it
	 * with a default of "499".
	 */
	@Autowired
	private IParamConf paramConf;

	/**
	 * Moves detail DTOs through the workflow; the action type set on the CurrentUser passed in
	 * picks the step.
	 */
	@Autowired
	private EBankWorkflowBO eBankWorkflowBO;
	
	/**
	 * Holds the account configuration, treasury code, clear date and agent bill queries used
	 * below.
	 */
	@Autowired
	private EBankNormalDAO eBankNormalDAO;
	
	/**
	 * Builds the business data-right SQL used by doJudgeUserDataRight.
	 */
	@Autowired
	private IDataRight dataRight;
	
	//本地类使用qualifier
	@Autowired
	@Qualifier("eBankCoreBusinessBO")
	private IEBankCoreBusiness eBankCoreBusinessBO;

	// 财政机构管理接口
	@Autowired
	private IEBankFinanceOrgManage eBankFinanceOrgManage;

	
	/**
	 * Creates agent bills from voucher bills and returns is_success "1", or "0" with error_msg
	 * listing each failed batch. Each input element is a map with finance_code and bill_no.
	 * Details are read per finance code and split into payment and refund groups of at most
	 * batchSize rows. Each full group and each leftover group becomes one call to
	 * createBillForPayMoney, and a failing batch only adds text, so later batches and finance
	 * codes still run.
	 */
	public Map createAgentBill(List billnosAndFinanceCode,
			String vtCode,
			String setYear) {
		Map returnMap = new HashMap();
		// Maps each finance code to its bill numbers in input order. A repeated bill number is
		// added twice, and a null finance_code becomes a null key. The same grouping opens the
		// other bulk methods below.
		Map allRgMap = new HashMap();
		Map dataMap = null;
		int n = billnosAndFinanceCode.size();
		for(int i=0;i<n;i++){
			dataMap = (Map)billnosAndFinanceCode.get(i);
			String financeCode = (String)dataMap.get("finance_code");
			if(allRgMap.containsKey(financeCode)){
				List datalist = (List)allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			}else{
				List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}
		
		Iterator iter = allRgMap.entrySet().iterator();
		StringBuffer errorMessage = new StringBuffer();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String financeCode = (String)entry.getKey();
			// The batch size is configured per finance code and falls back to "499". A non-numeric
			// value makes parseInt throw here, outside any catch, which ends the whole call.
			int batchSize = Integer.parseInt(paramConf.getEBankConfParam("agent_detail_batch_size","499", financeCode));
			List billnos = (List)entry.getValue();
			// Details are matched on voucher_bill_no within this finance code only.
			List detailList = getDetailListByBillNos(billnos,setYear,vtCode,financeCode);
			final CurrentUser user = (CurrentUser)WfUserContext.getCurrentUser().clone(); 
			List payDetailList = new ArrayList();
			List refundDetailList = new ArrayList();	
			int n1 = detailList.size();
			for(int i=0;i<n1;i++){
				Map detailMap = (Map)detailList.get(i);
				String payMoney = (String)detailMap.get("pay_money");
				// A row counts as a refund when pay_money contains a minus sign anywhere, and as a
				// payment otherwise. The two groups fill independently, so one batch never mixes
				// them.
				if(payDetailList.size()<batchSize&&payMoney.indexOf("-")==-1){
					payDetailList.add(detailMap);	
				}
				// A group is sent the moment it reaches exactly batchSize. With 1000 payment rows
				// and a size of 499, two batches of 499 go out inside the loop and the last 2 rows
				// go out after it.
				if(payDetailList.size()==batchSize&&payMoney.indexOf("-")==-1){
					errorMessage.append(createBillForPayMoney(payDetailList,vtCode,financeCode,setYear));
					payDetailList.clear();
				}
				if(refundDetailList.size()<batchSize&&payMoney.indexOf("-")>-1){
					refundDetailList.add(detailMap);
				}
				if(refundDetailList.size()==batchSize&&payMoney.indexOf("-")>-1){
					errorMessage.append(createBillForPayMoney(refundDetailList,vtCode,financeCode,setYear));
					refundDetailList.clear();					
				}
			}
			// Sends whatever is left after the loop; an empty group sends nothing.
			if(payDetailList.size()>0){
				errorMessage.append(createBillForPayMoney(payDetailList,vtCode,financeCode,setYear));
				payDetailList.clear();
			}
			if(refundDetailList.size()>0){
				errorMessage.append(createBillForPayMoney(refundDetailList,vtCode,financeCode,setYear));
				refundDetailList.clear();
			}
		}
		
		// One failed batch marks the whole call as failed, even when other batches did create
		// bills.
		if(errorMessage.length()>0){
			returnMap.put("is_success", "0");
			returnMap.put("error_msg", errorMessage.toString());
		}else{
			returnMap.put("is_success", "1");
		}
		
		return returnMap;
	}
	
	/**
	 * Creates bills for one batch of detail rows inside a single transExe callback and returns an
	 * empty string on success or one line of error text. The steps run in order: create the bills,
	 * match agent and clearing accounts, fill treasury and finance organisation codes, then send
	 * every bill's details through the workflow with action NEXT. Either fill step throws when
	 * configuration is missing, which skips the steps after it. Exceptions that reach this method
	 * are caught here so the caller can go on with other batches.
	 */
	public String createBillForPayMoney(final List detailList,
			final String vtCode,
			final String financeCode,
			final String setYear) {
		final StringBuffer errorMessage = new StringBuffer();
		String financeName = "";
		try{
			//查询财政机构名称，用于提示
			financeName = this.eBankFinanceOrgManage.queryFinanceName(financeCode);
			
			transExe.newTransExecute(new SmallTransExecute() {
				public void doExecute() throws Exception {
					// A clone, so the action type set next applies to this copy and not to the
					// object getCurrentUser returned.
					CurrentUser user = (CurrentUser)WfUserContext.getCurrentUser().clone(); 
					user.setActionType("NEXT");
					// Each returned bill map holds its detail rows under "details". The next two
					// steps update those maps in place and write them back.
					List billList = ebankCommonCreateBillBO.doCreatebillByDtoList(detailList,vtCode,false);
					//匹配划款和清算账户
					checkAgentAndClearAccount(billList,vtCode,setYear);
					//填充国库主体代码和财政机构代码
					fillTreAndFinMessage(billList,financeCode,setYear,vtCode);
					// The details of every bill in this batch go to the workflow in one call,
					// converted to EBankPayVoucherDTO.
					List allDtoList = new ArrayList();
					//流转
					int n = billList.size();
					for(int i=0;i<n;i++){
						Map map = (Map)billList.get(i);
						List detail = (List)map.get("details");
						List dtoList = EBankUtil.dto2pojo(detail,new EBankPayVoucherDTO());
						allDtoList.addAll(dtoList);
					}
					eBankWorkflowBO.doWorkFlow(user,user.getMenuName(), allDtoList);
				}
			});
		}catch(Exception ex){
			// Both the log and the returned text carry the exception message, but the stack trace
			// goes only to the log.
			log.error(this.getClass().getName(), "财政机构："+financeCode + "生成失败"+ ex.getMessage()+ " " + ExceptionUtils.getStackTrace(ex));
			errorMessage.append(financeName + financeCode + ex.getMessage() + "。"+"\n\r");
		}
		return errorMessage.toString();
	}

	
	/**
	 * Returns raw detail rows for the given voucher bill numbers within one finance code, adding
	 * the column named by relatedField[0] under the alias vou_bill_id. The bill numbers enter the
	 * SQL through WhereObject.inSql, while finance_code is a bound parameter.
	 */
	private List getDetailListByBillNos(List bills,String setYear ,String vtCode,String finance_code) {
		EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
		String detailTable = param.getDetailTable();
		String[] relationFields = param.getRelatedField();
		StringBuffer sql = new StringBuffer();
		sql.append("select t.*,t.").append(relationFields[0]).append(" as vou_bill_id ")
		.append(" from ").append(detailTable).append(" t where finance_code = ? and ")
		.append(WhereObject.inSql("voucher_bill_no", bills));
		List returnList = eBankBaseDAO.findBySql(sql.toString(),new String[]{finance_code},Integer.parseInt(setYear));
		return returnList;
	}
	
	/**
	 * Like getDetailListByBillNos, but it filters on the column named by relatedField[1] and maps
	 * rows to the class of the type's detail DTO object instead of returning raw rows.
	 */
	private List getDetailDtoListByBillNos(List bills,String setYear,String vtCode,String finance_code) {
		EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
		String detailTable = param.getDetailTable();
		String[] relationFields = param.getRelatedField();
		StringBuffer sql = new StringBuffer();
		sql.append("select t.*,t.").append(relationFields[0]).append(" as vou_bill_id ")
		.append(" from ").append(detailTable).append(" t where finance_code = ? and ")
		.append(WhereObject.inSql(relationFields[1], bills));
		List returnList = eBankBaseDAO.findBeanBySql(sql.toString(),new String[]{finance_code},param.getDetailDtoObject().getClass(),Integer.parseInt(setYear));
		return returnList;
	}
	//获取代理申请单详细数据对应的凭证单据对象
	private List getDetailDtoListByAgentBillNos(List bills,String setYear,String vtCode,String finance_code) {
		// Takes vou_bill_id from voucher_bill_id itself rather than from relatedField[0], while
		// the filter still uses relatedField[1]. backAgentBill calls it with agent bill numbers.
		EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
		String detailTable = param.getDetailTable();
		String[] relationFields = param.getRelatedField();
		StringBuffer sql = new StringBuffer();
		sql.append("select t.*,t.voucher_bill_id ")
		.append(" as vou_bill_id ")
		.append(" from ").append(detailTable).append(" t where finance_code = ? and ")
		.append(WhereObject.inSql(relationFields[1], bills));
		List returnList = eBankBaseDAO.findBeanBySql(sql.toString(),new String[]{finance_code},param.getDetailDtoObject().getClass(),Integer.parseInt(setYear));
		return returnList;
	}
	
	
	/**
	 * 匹配和填充划款和清算账户
	 * @param billList
	 * @param vtCode
	 * @param setYear
	 */
	private void checkAgentAndClearAccount(List billList,String vtCode,String setYear) {
		// For each detail row, collects the configured accounts whose balance_account_no equals
		// the row's trimmed pay_account_no, keyed by account type plus any relation condition. It
		// then copies the matching clearing account (number, name, bank, cb_code, cb_name) and
		// agent account onto both the row and its bill map. A row left without agent_account_no or
		// clear_account_no throws, which aborts the caller's batch. Details are written back per
		// bill and bill headers once at the end, both keyed by id and finance_code.
		List newaccountList = null;
		// A new list on each call, so the size check below always passes and the configuration is read
		// from the database on every call. Edits to the account setup take effect on the next call.
		List accountList = new ArrayList();
		//每次调用都从数据库重新加载划款和清算账户配置
		if(accountList.size()==0){
			// Each config row is read for balance_account_no, account_type, account_relation_ele,
			// account_no, account_name, bank_name and bank_code.
			newaccountList = eBankNormalDAO.getAgentAndClearAccount();
			accountList.addAll(newaccountList);
		}
		//获取业务表参数
		EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
		int bl = billList.size();
		for(int b=0;b<bl;b++){
			Map billMap = (Map)billList.get(b);
			List detailList = (List)billMap.get("details");
			Map map = null;
			int n = detailList.size();
			for(int i=0;i<n;i++){
				// Rebuilt for each detail row so that accounts matched for one row never carry
				// over to the next.
				Map accountMap = new HashMap();
				map = (Map)detailList.get(i);
				String payAccountNo = (String)map.get("pay_account_no");
				
				int m = accountList.size();
				for(int k=0;k<m;k++){
					Map mm = (Map)accountList.get(k);
					String balanceAccountNo = (String)mm.get("balance_account_no");
					// Only the detail's account number is trimmed before the comparison.
					if(balanceAccountNo.equals(payAccountNo.trim())){
						String accountRelationEle = (String)mm.get("account_relation_ele");
						//键为账户类型，有关联要素时拼接为 账户类型#关联要素
						String key = (String)mm.get("account_type");
						if(accountRelationEle != null && !"".equals(accountRelationEle)) {
							// For a type T and relation "en=001" the key is "T#en=001". Several
							// conditions joined by # inside the relation value give more parts
							// after the split below.
							key = key+"#"+accountRelationEle;
						}
						// Two config rows with the same type and condition give the same key, so
						// the later one in the list replaces the earlier.
						accountMap.put(key, mm);
					}
				}
				
				/*********************************************************************************
				 * 1、如果记账账户没有设置（相应的两个账户匹配），则匹配失败
				 *********************************************************************************/
				
				Iterator iter = accountMap.entrySet().iterator();
				// HashMap order is unspecified, so when more than one clearing or agent entry
				// matches a row, the one reached last in iteration is kept.
				while(iter.hasNext()){
					Map.Entry entry = (Map.Entry) iter.next();
					String accountType = (String)entry.getKey();
					Map accountValueMap = (Map)entry.getValue();
					if(accountType.indexOf("#")>-1){
						// Part 0 is the account type, and each later part is an ele=value
						// condition.
						String[] conditionEle = accountType.split("#");
						
						
						/*********************************************************************************
						 * 1、无条件或有条件下所有条件均满足的情况下，赋值划款和清算账户
						 * 2、条件不满足的情况下不赋值
						 *********************************************************************************/
						if(EBankConstants.clear_account_type.equals(conditionEle[0])){
							//判断条件，按条件区分多个账户
							boolean isMatch = true;//判断当前条件是否满足
							// Worked case: "en=001" gives ele "en" and value "001", so the row's
							// en_code must start with "001". A code of "001002" matches and
							// "002001" does not. Every condition must hold for the account to be
							// used.
							for(int g=1;g<conditionEle.length;g++){
								String ele = conditionEle[g].split("=")[0].toLowerCase();
								String eleValue = conditionEle[g].split("=")[1].toLowerCase();
								
								String realValue = (String)map.get(ele+"_code");
								if(!realValue.startsWith(eleValue)){//没有匹配上
									isMatch = false;
									break;
								}
							}
							//只要有一个不满足，就不能使用此账户
							if(!isMatch){
								continue;
							}
							// Clearing fields go to both the detail and the bill, so the bill ends
							// up with the values of its last detail that matched.
							map.put("clear_account_no",accountValueMap.get("account_no"));
							map.put("clear_account_name",accountValueMap.get("account_name"));
							map.put("clear_account_bank",accountValueMap.get("bank_name"));
							map.put("cb_code", accountValueMap.get("bank_code"));
							map.put("cb_name", accountValueMap.get("bank_name"));
							billMap.put("cb_code", accountValueMap.get("bank_code"));
							billMap.put("cb_name", accountValueMap.get("bank_name"));
							billMap.put("clear_account_no",accountValueMap.get("account_no"));
							billMap.put("clear_account_name",accountValueMap.get("account_name"));
							billMap.put("clear_account_bank",accountValueMap.get("bank_name"));
							continue;
						}else if(EBankConstants.agent_account_type.equals(conditionEle[0])){
							// Applies the same prefix test as the clearing branch, this time to
							// agent accounts.
							boolean isMatch = true;
							for(int g=1;g<conditionEle.length;g++){
								String ele = conditionEle[g].split("=")[0].toLowerCase();
								String eleValue = conditionEle[g].split("=")[1].toLowerCase();
								
								String realValue = (String)map.get(ele+"_code");
								if(!realValue.startsWith(eleValue)){//没有匹配上
									isMatch = false;
									break;
								}
							}
							if(isMatch){
								map.put("agent_account_no",accountValueMap.get("account_no"));
								map.put("agent_account_name",accountValueMap.get("account_name"));
								map.put("agent_account_bank",accountValueMap.get("bank_name"));
								billMap.put("agent_account_no",accountValueMap.get("account_no"));
								billMap.put("agent_account_name",accountValueMap.get("account_name"));
								billMap.put("agent_account_bank",accountValueMap.get("bank_name"));
							}
						}
					}else{//无关联要素
						// With no relation condition, the account applies to every row that has
						// this pay account.
						if(EBankConstants.clear_account_type.equals(accountType)){
							map.put("clear_account_no",accountValueMap.get("account_no"));
							map.put("clear_account_name",accountValueMap.get("account_name"));
							map.put("clear_account_bank",accountValueMap.get("bank_name"));
							map.put("cb_code", accountValueMap.get("bank_code"));
							map.put("cb_name", accountValueMap.get("bank_name"));
							billMap.put("cb_code", accountValueMap.get("bank_code"));
							billMap.put("cb_name", accountValueMap.get("bank_name"));
							billMap.put("clear_account_no",accountValueMap.get("account_no"));
							billMap.put("clear_account_name",accountValueMap.get("account_name"));
							billMap.put("clear_account_bank",accountValueMap.get("bank_name"));
							continue;
						}else if(EBankConstants.agent_account_type.equals(accountType)){
								map.put("agent_account_no",accountValueMap.get("account_no"));
								map.put("agent_account_name",accountValueMap.get("account_name"));
								map.put("agent_account_bank",accountValueMap.get("bank_name"));
								billMap.put("agent_account_no",accountValueMap.get("account_no"));
								billMap.put("agent_account_name",accountValueMap.get("account_name"));
								billMap.put("agent_account_bank",accountValueMap.get("bank_name"));
						}
					}
					
				}//end of while
				// Checked only after every entry has been tried. The message names the pay
				// account, the voucher number and the finance code.
				if(map.get("agent_account_no")==null
						||"".equals(map.get("agent_account_no"))){
					throw new RuntimeException("零余额账户"+payAccountNo + "，凭证号" + map.get("voucher_no")  + "，财政机构为" + map.get("finance_code")+"匹配划款账户失败请检查配置");
				}
				if(map.get("clear_account_no")==null
						||"".equals(map.get("clear_account_no"))){
					throw new RuntimeException("零余额账户"+payAccountNo + "，凭证号" + map.get("voucher_no")  + "，财政机构为" + map.get("finance_code")+"匹配清算账户失败请检查配置");
				}
			}//end of detailList
			//更新明细表账户信息
			eBankBaseDAO.batchUpdateDataBySql(param.getDetailTable(),
				new String[]{"agent_account_no","agent_account_name","agent_account_bank","clear_account_no","clear_account_name","clear_account_bank","cb_code","cb_name"},
				detailList, 
				new String[]{"id","finance_code"},
				Integer.parseInt(setYear));
		}//end of billList
		
		//Main表汇总字段赋值
		eBankBaseDAO.batchUpdateDataBySql(param.getMainTable(),
			new String[]{"agent_account_no","agent_account_name","agent_account_bank","clear_account_no","clear_account_name","clear_account_bank","cb_code","cb_name"},
			billList, 
			new String[]{"id","finance_code"},
			Integer.parseInt(setYear));
	}


	/**
	 * 填充财政机构代码和国库主体代码
	 * @param billList
	 * @param financeCode
	 * @param setYear
	 * @param vtCode 
	 */
	private void fillTreAndFinMessage(List billList, String financeCode,
			String setYear, String vtCode) {
		// Reads the treasury and finance organisation codes for the finance code and requires both
		// to be non-empty. It writes them onto every bill map and then onto the main table, keyed
		// by id and finance_code. Only the first returned row is used, and an empty result makes
		// get(0) throw.
		List treAndFinList = eBankNormalDAO.getTreAndFinanceMessage(financeCode);
		Map map = (Map)treAndFinList.get(0);

		String treCode = (String)map.get("tre_no");
		String finOrgNo = (String)map.get("finance_org_no");
		
		// Null and empty values are both rejected, and the RuntimeException aborts the caller's
		// batch.
		if(treCode == null || finOrgNo == null || "".equals(finOrgNo)|| "".equals(treCode)){
			throw new RuntimeException(financeCode + "没有配置国库主体代码或者财政机构代码，请联系管理员配置");
		}
		EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
		int bl = billList.size();
		for(int b=0;b<bl;b++){
			Map billMap = (Map)billList.get(b);
			billMap.put("tre_no", treCode);
			billMap.put("finance_org_no", finOrgNo);
		}
		eBankBaseDAO.batchUpdateDataBySql(param.getMainTable(),
				new String[]{"tre_no","finance_org_no"},
				billList, 
				new String[]{"id","finance_code"},
				Integer.parseInt(setYear));
	}
	

	//代理退款申请单填充付款指令号和支付报文号以及申请时间
	public void fillRefundAgentMessage(List billList,
			String setYear,
			String vtCode,
			String pay_dictate_no,
			String pay_msg_no,
			String pay_entrust_date,
			String num){
		// Stamps each refund agent bill with the given pay dictate number, message number and
		// entrust date, plus the current user's name and the current time as input operator and
		// date. It then writes those five columns to the main table, keyed by bill_no and
		// finance_code. When num is "1", each bill's details also go through the workflow with
		// action NEXT; any other value only updates the fields.
		EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
		// One clone serves every bill, so the action type set in the loop stays NEXT for the bills
		// after it.
		CurrentUser user = (CurrentUser)WfUserContext.getCurrentUser().clone(); 
		int bl = billList.size();
		for(int b=0;b<bl;b++){
			Map billMap = (Map)billList.get(b);
			billMap.put("pay_dictate_no", pay_dictate_no);
			billMap.put("pay_msg_no", pay_msg_no);
			billMap.put("pay_entrust_date", pay_entrust_date);
			//填充制证人和制证日期
			billMap.put("input_operator", user.getUserName());
			// The time is taken as each bill is handled, so bills in one call can carry slightly
			// different times.
			billMap.put("input_date", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
			//按当前流转单据的单据号查询明细，不能使用detailList里的ID
			List billL = new ArrayList();
			billL.add((String)billMap.get("bill_no"));		
			// Details are looked up by this bill's own bill_no and finance code, with one query
			// per bill.
			List dtoList = getDetailDtoListByBillNos(billL,setYear,vtCode,(String)billMap.get("finance_code"));
			// num.equals throws on a null num, so callers must pass a value.
			if(num.equals("1")){
				user.setActionType("NEXT");
				eBankWorkflowBO.doWorkFlow(user,user.getMenuName(), dtoList);
			}
		}
		// Runs after the loop, so a workflow failure on any bill leaves every field update
		// unwritten.
		eBankBaseDAO.batchUpdateDataBySql(param.getMainTable(),
			new String[]{"pay_dictate_no", "pay_msg_no", "pay_entrust_date","input_operator", "input_date"},
			billList, 
			new String[]{"bill_no", "finance_code"},
			Integer.parseInt(setYear));
		
	}

	/**
	 * 登记代理申请单：流转明细，并更新明细和申请单的完成标志及登记人、登记时间
	 */
	public Map registerAgentBill(List billnosAndFinanceCode,
			String vtCode,
			String setYear) {
		// Returns is_success "1", or "0" with error_msg naming each finance code that failed. Each
		// finance code is handled in its own try, so one failure does not stop the rest.
		Map returnMap = new HashMap();
		Map allRgMap = new HashMap();
		Map dataMap = null;
		int n = billnosAndFinanceCode.size();
		for(int i=0;i<n;i++){
			dataMap = (Map)billnosAndFinanceCode.get(i);
			String financeCode = (String)dataMap.get("finance_code");
			if(allRgMap.containsKey(financeCode)){
				List datalist = (List)allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			}else{
				List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}
		Iterator iter = allRgMap.entrySet().iterator();
		StringBuffer errorMessage = new StringBuffer();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String financeCode = (String)entry.getKey();
			String financeName = "";
			List billnos = (List)entry.getValue();
			//获取明细账
			List detailList = getDetailDtoListByBillNos(billnos, setYear, vtCode, financeCode);
			final CurrentUser user = (CurrentUser)WfUserContext.getCurrentUser().clone(); 
			//流转
			try {
				//查询财政机构名称，用于提示
				financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
				
				user.setActionType("NEXT");
				List dtoList = EBankUtil.dto2pojo(detailList,new EBankPayVoucherDTO());
				eBankWorkflowBO.doWorkFlow(user,user.getMenuName(), dtoList);
				//详细账更新完成
				List voucherNOs = new ArrayList();
				int size = dtoList.size();
				for(int i=0;i<size;i++){
					EBankPayVoucherDTO detailDTO = (EBankPayVoucherDTO)dtoList.get(i);
					// Voucher numbers are taken from the workflow DTOs so that the is_end update
					// covers exactly the details just moved.
					voucherNOs.add(detailDTO.getVoucher_no());
				}
				StringBuffer sql = new StringBuffer();
				// Names ebank_pay_detail and ebank_agent_bill directly, whatever table the voucher
				// type maps to, and binds set_year as a filter as well as passing it as the year.
				sql.append("update ebank_pay_detail set is_end = '1' where ");
				sql.append("finance_code = ? and set_year = ? and ");
				sql.append(WhereObject.inSql("voucher_no",voucherNOs));
				eBankBaseDAO.executeBySql(sql.toString(), new Object[]{financeCode, setYear},Integer.parseInt(setYear));
				
				StringBuffer sql1 = new StringBuffer();
				//登记人和登记时间填充
				sql1.append("update ebank_agent_bill set is_end = '1',register_operator=?,register_date=? where ");
				sql1.append("finance_code = ? and set_year = ? and ");
				sql1.append(WhereObject.inSql("bill_no",billnos));
				// The registration time is the current time to the second, in yyyy-MM-dd HH:mm:ss.
				eBankBaseDAO.executeBySql(sql1.toString(), new Object[]{user.getUserName(),DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"),financeCode, setYear},Integer.parseInt(setYear));
			} catch (Exception ex) {
				System.out.println("财政机构："+financeCode + "登记失败"+ ex.getMessage()+ " " + ExceptionUtils.getStackTrace(ex));
				log.error(this.getClass().getName(), "财政机构："+financeCode + "登记失败"+ ex.getMessage()+ " " + ExceptionUtils.getStackTrace(ex));
				// The returned text names the finance code but not the cause, which goes only to
				// the log and standard output.
				errorMessage.append(financeName + financeCode + "登记失败 ！"+"\n\r");
			}
		}
		if(errorMessage.length()>0){
			returnMap.put("is_success", "0");
			returnMap.put("error_msg", errorMessage.toString());
		}else{
			returnMap.put("is_success", "1");
		}
		return returnMap;
	}
	
	//撤销登记
	public Map cancelRegisterAgentBill(List billnosAndFinanceCode, String vtCode,
			String setYear) {
		// Reverses registerAgentBill: the workflow runs with RECALL, details and bills get is_end
		// '0', and register_operator and register_date are set to empty strings. Error handling
		// and the return map follow registerAgentBill.
		Map returnMap = new HashMap();
		Map allRgMap = new HashMap();
		Map dataMap = null;
		int n = billnosAndFinanceCode.size();
		for(int i=0;i<n;i++){
			dataMap = (Map)billnosAndFinanceCode.get(i);
			String financeCode = (String)dataMap.get("finance_code");
			if(allRgMap.containsKey(financeCode)){
				List datalist = (List)allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			}else{
				List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}
		Iterator iter = allRgMap.entrySet().iterator();
		StringBuffer errorMessage = new StringBuffer();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String financeCode = (String)entry.getKey();
			String financeName = "";
			List billnos = (List)entry.getValue();
			//获取明细账
			List detailList = getDetailDtoListByBillNos(billnos, setYear, vtCode, financeCode);
			final CurrentUser user = (CurrentUser)WfUserContext.getCurrentUser().clone(); 
			//流转
			try {
				//查询财政机构名称，用于提示
				financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
				
				user.setActionType("RECALL");
				List dtoList = EBankUtil.dto2pojo(detailList,new EBankPayVoucherDTO());
				eBankWorkflowBO.doWorkFlow(user,user.getMenuName(), dtoList);
				//详细账更新完成
				List voucherNOs = new ArrayList();
				int size = dtoList.size();
				for(int i=0;i<size;i++){
					EBankPayVoucherDTO detailDTO = (EBankPayVoucherDTO)dtoList.get(i);
					voucherNOs.add(detailDTO.getVoucher_no());
				}
				StringBuffer sql = new StringBuffer();
				sql.append("update ebank_pay_detail set is_end = '0' where ");
				sql.append("finance_code = ? and set_year = ? and ");
				sql.append(WhereObject.inSql("voucher_no",voucherNOs));
				eBankBaseDAO.executeBySql(sql.toString(), new Object[]{financeCode, setYear},Integer.parseInt(setYear));
				
				//单据更新
				StringBuffer sql1 = new StringBuffer();
				//清空登记人和登记时间
				sql1.append("update ebank_agent_bill set is_end = '0',register_operator=?,register_date=? where ");
				sql1.append("finance_code = ? and set_year = ? and ");
				sql1.append(WhereObject.inSql("bill_no",billnos));
				eBankBaseDAO.executeBySql(sql1.toString(), new Object[]{"","", financeCode, setYear},Integer.parseInt(setYear));

			} catch (Exception ex) {
				System.out.println("财政机构："+financeCode + "撤销登记失败"+ ex.getMessage()+ " " + ExceptionUtils.getStackTrace(ex));
				log.error(this.getClass().getName(), "财政机构："+financeCode + "撤销登记失败"+ ex.getMessage()+ " " + ExceptionUtils.getStackTrace(ex));
				errorMessage.append(financeName + financeCode + "撤销登记失败 ！"+"\n\r");
			}
		}
		if(errorMessage.length()>0){
			returnMap.put("is_success", "0");
			returnMap.put("error_msg", errorMessage.toString());
		}else{
			returnMap.put("is_success", "1");
		}
		return returnMap;
	}

	//获取代理申请单
	@Override
	public EBankPayAgentBillDTO getPayAgentBillByBillNo(String billNo,String financeCode,int setYear) {
		return eBankNormalDAO.getPayAgentBillByBillNo(billNo, financeCode,setYear);
		
	}

	/**
	 * 功	能： 判断用户数据权限是否足够
	 * 传入参数： 表名 ，查询条件，当前用户信息
	 * 返回值：    true或者false
	 */
	@Override
	public boolean doJudgeUserDataRight(String table_name,WhereObject where, CurrentUser user,int setYear) {
		// Returns true only when the count query over table_name, limited by the where object and
		// the user's data-right SQL, gives a num other than zero. Failures while building the
		// right SQL or running the query are logged and give false.
		String dataRightSql="";
		StringBuffer sqlBuffer = new StringBuffer("");
		try {
			// The right SQL is built for the user's id and role and the where object's alias, so
			// it can refer to the table by that alias.
			dataRightSql = dataRight.getSqlBusiRight(user.getUserId(), user.getRoleId(),where.getAlias());
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			return false;
		}
		sqlBuffer.append(dataRightSql);
		List xmlList = null;
		try {
			xmlList = eBankNormalDAO.getData(table_name, where ,sqlBuffer.toString(), setYear);
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			return false;
		}
		// The first row's num column is parsed as an integer count.
		XMLData data = (XMLData)xmlList.get(0);
		if(Integer.parseInt((String)data.get("num")) == 0){
			log.info(this.getClass().getName(), "用户数据权限不足");
			return false;
		}
		return true;
	}

	/**
	 * 功	能： 修改清算日期
	 * 传入参数： 清算日期  单据号
	 */
	@Override
	public void updateClearDate(String clearDate,String bill_no,String setYear,String financeCode) {
		eBankNormalDAO.updateClearDate(clearDate,bill_no, setYear,financeCode);
	}

	/**
	 * 功	能： 根据代理申请单号查询支付明细
	 */
	@Override
	public List findPayDetailDataByAgentBillNO(String  bill_no ,String setYear,String financeCode) {
		return eBankNormalDAO.findPayDetailDataByAgentBillNO( bill_no,setYear,financeCode);
	}
	/**
	 * 功	能： 根据代理申请单号查询所有明细数据
	 */
	public List findPayDetailByAgentBillNo(final String billNo,String setYear,String financeCode) {
		// bs_code1 is the first five characters of bs_code, and bs_name1 is that code's name from
		// ma_ele_expfunc within the same finance code.
		String sql = "select t.*,substr(t.bs_code,1,5) as bs_code1,(select chr_name from ma_ele_expfunc where chr_code = substr(t.bs_code,1,5) and finance_code = t.finance_code) as bs_name1 from ebank_pay_detail t where t.agent_bill_no = ? and set_year = ? and finance_code = ?";
		return eBankBaseDAO.findBySql(sql, new Object[]{billNo,setYear,financeCode},Integer.parseInt(setYear));
	}
	/**
	 * 功	能： 根据代理申请单号汇总查询明细数据
	 */
	public List findCollectedPayDetailByAgentBillNo(final String billNo,String setYear,String financeCode) {
		// Rows are summed by agency, budget subject and payee bank.
		String sql = "select t.en_code1,t.en_name1,t.bs_code,t.bs_name,t.pb_code,t.pb_name,sum(t.pay_money) as pay_money "
				+ "from ebank_pay_detail t where t.agent_bill_no = ? and set_year = ? and finance_code = ? group by t.en_code1,t.en_name1,t.bs_code,t.bs_name,t.pb_code,t.pb_name ";
		return eBankBaseDAO.findBySql(sql, new Object[]{billNo,setYear,financeCode},Integer.parseInt(setYear));
	}
	//代理退款申请单清空付款指令号和支付报文号以及申请时间
	public void cancelfillRefundAgentMessage(List billList,
			String setYear,
			String vtCode){
		// Undoes the dictate, message and entrust date fields of fillRefundAgentMessage by setting
		// them to empty strings. It runs each bill's details through the workflow with RECALL and
		// then writes the three columns; the input operator and date are left as they are.
		EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
		CurrentUser user = (CurrentUser)WfUserContext.getCurrentUser().clone(); 
		int bl = billList.size();
		for(int b=0;b<bl;b++){
			Map billMap = (Map)billList.get(b);
			billMap.put("pay_dictate_no", "");
			billMap.put("pay_msg_no", "");
			billMap.put("pay_entrust_date", "");
			//按当前流转单据的单据号查询明细，不能使用detailList里的ID
			List billL = new ArrayList();
			billL.add((String)billMap.get("bill_no"));
			List dtoList = getDetailDtoListByBillNos(billL,setYear,vtCode,(String)billMap.get("finance_code"));
			user.setActionType("RECALL");
			eBankWorkflowBO.doWorkFlow(user,user.getMenuName(), dtoList);
		}
		// Unlike fillRefundAgentMessage, this update matches bills on id, so each bill map must
		// carry id.
		eBankBaseDAO.batchUpdateDataBySql(param.getMainTable(),
				new String[]{"pay_dictate_no", "pay_msg_no", "pay_entrust_date"},
				billList,
				new String[]{"id", "finance_code"},
				Integer.parseInt(setYear));
	}

	/*
	*详细账确认普通流转
	* **/
	public void confirmAgentBill(List billnosAndFinanceCode, String vtCode,String setYear) throws Exception{
		// Confirms the detail books per finance code: runs the details through the workflow with
		// NEXT, then sets each bill's clear date to today as yyyy-MM-dd. Unlike registerAgentBill,
		// a failure is rethrown as a plain Exception carrying only the message, so later finance
		// codes are not processed.
		Map allRgMap = new HashMap();
		Map dataMap = null;
		int n = billnosAndFinanceCode.size();
		for(int i=0;i<n;i++){
			dataMap = (Map)billnosAndFinanceCode.get(i);
			String financeCode = (String)dataMap.get("finance_code");
			if(allRgMap.containsKey(financeCode)){
				List datalist = (List)allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			}else{
				List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}

		Iterator iter = allRgMap.entrySet().iterator();
		StringBuffer errorMessage = new StringBuffer();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String financeCode = (String)entry.getKey();
			List billnos = (List)entry.getValue();
			//获取明细账
			List detailList = getDetailDtoListByBillNos(billnos, setYear, vtCode, financeCode);
			// Not cloned, so the action type is set on the object returned by getCurrentUser
			// itself and stays set after the call.
			final CurrentUser user = (CurrentUser)WfUserContext.getCurrentUser();
			//流转
			try {
				user.setActionType("NEXT");
				List dtoList = EBankUtil.dto2pojo(detailList,new EBankPayVoucherDTO());
				eBankWorkflowBO.doWorkFlow(user,user.getMenuName(), dtoList);
				//更新清算日期
				List voucherNOs = new ArrayList();
				String clearDate = DateHandler.getDateFromNow(0, "yyyy-MM-dd");
				int size = billnos.size();
				for(int i=0;i<size;i++){
					// One DAO update is made per bill number.
					eBankNormalDAO.updateClearDate(clearDate,(String) billnos.get(i), setYear,financeCode );
				}
			} catch (Exception ex) {
				System.out.println("财政机构："+financeCode + "确认失败"+ ex.getMessage()+ " " + ExceptionUtils.getStackTrace(ex));
				log.error(this.getClass().getName(), "财政机构："+financeCode + "确认失败"+ ex.getMessage()+ " " + ExceptionUtils.getStackTrace(ex));
				throw new Exception(ex.getMessage());
			}
		}

	}

	/*
          *详细账撤销确认普通流转
          * **/
	public void cancelConfirmAgentBill(List billnosAndFinanceCode, String vtCode,String setYear) throws Exception{
		// Mirrors confirmAgentBill: RECALL in the workflow and an empty clear date for each bill,
		// with failures rethrown the same way.
		Map allRgMap = new HashMap();
		Map dataMap = null;
		int n = billnosAndFinanceCode.size();
		for(int i=0;i<n;i++){
			dataMap = (Map)billnosAndFinanceCode.get(i);
			String financeCode = (String)dataMap.get("finance_code");
			if(allRgMap.containsKey(financeCode)){
				List datalist = (List)allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			}else{
				List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}

		Iterator iter = allRgMap.entrySet().iterator();
		StringBuffer errorMessage = new StringBuffer();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String financeCode = (String)entry.getKey();
			List billnos = (List)entry.getValue();
			//获取明细账
			List detailList = getDetailDtoListByBillNos(billnos, setYear, vtCode, financeCode);
			final CurrentUser user = (CurrentUser)WfUserContext.getCurrentUser();
			//流转
			try {
				user.setActionType("RECALL");
				List dtoList = EBankUtil.dto2pojo(detailList,new EBankPayVoucherDTO());
				eBankWorkflowBO.doWorkFlow(user,user.getMenuName(), dtoList);
				//清空清算日期
				List voucherNOs = new ArrayList();
				int size = billnos.size();
				for(int i=0;i<size;i++){
					eBankNormalDAO.updateClearDate("", (String) billnos.get(i), setYear,financeCode);
				}
			} catch (Exception ex) {
				System.out.println("财政机构："+financeCode + "撤销确认失败"+ ex.getMessage()+ " " + ExceptionUtils.getStackTrace(ex));
				log.error(this.getClass().getName(), "财政机构："+financeCode + "撤销确认失败"+ ex.getMessage()+ " " + ExceptionUtils.getStackTrace(ex));
				throw new Exception(ex.getMessage());
			}
		}

	}

	/*
      *代理申请单退回  按代理申请单用对应的凭证去找流程
      * **/
	@Override
	public void backAgentBill(List billnosAndFinanceCode, String vtCode, String setYear) throws Exception {
		// Returns agent bills: finds the details through getDetailDtoListByAgentBillNos and runs
		// the workflow with BACK. It clears the agent bill link and the agent and clearing account
		// fields on each detail, keyed by id and finance_code, and deletes the agent bill rows. A
		// failure rethrows and stops later finance codes.
		Map allRgMap = new HashMap();
		Map dataMap = null;
		int n = billnosAndFinanceCode.size();
		for(int i=0;i<n;i++){
			dataMap = (Map)billnosAndFinanceCode.get(i);
			String financeCode = (String)dataMap.get("finance_code");
			if(allRgMap.containsKey(financeCode)){
				List datalist = (List)allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			}else{
				List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}

		Iterator iter = allRgMap.entrySet().iterator();
		StringBuffer errorMessage = new StringBuffer();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String financeCode = (String)entry.getKey();
			List billnos = (List)entry.getValue();
			//获取明细账
			List detailList = getDetailDtoListByAgentBillNos(billnos, setYear, vtCode, financeCode);
			final CurrentUser user = (CurrentUser)WfUserContext.getCurrentUser();
			//流转
			try {
				user.setActionType("BACK");
				List dtoList = EBankUtil.dto2pojo(detailList,new EBankPayVoucherDTO());
				eBankWorkflowBO.doWorkFlow(user,user.getMenuName(), dtoList);
				//清空明细的代理申请单和账户信息
				List voucherNOs = new ArrayList();
				int n1 = dtoList.size();
				for(int i=0;i<n1;i++){
					EBankPayVoucherDTO dto = (EBankPayVoucherDTO)dtoList.get(i);
					// Blanked on the same DTOs the workflow just received, so the batch update
					// below writes empty strings into these eight columns.
					dto.setAgent_bill_id("");
					dto.setAgent_bill_no("");
					dto.setAgent_account_no("");
					dto.setAgent_account_name("");
					dto.setAgent_account_bank("");
					dto.setClear_account_no("");
					dto.setClear_account_name("");
					dto.setClear_account_bank("");
				}
				eBankBaseDAO.batchUpdateDataBySql("ebank_pay_detail",
						new String[]{"agent_bill_id", "agent_bill_no", "agent_account_no", "agent_account_name", "agent_account_bank", "clear_account_no", "clear_account_name", "clear_account_bank"}, dtoList,
						new String[]{"id", "finance_code"},
						Integer.parseInt(setYear));
				// Runs last, after the details no longer reference these bills.
				String deleleSql = "delete from ebank_agent_bill where finance_code=? and " + WhereObject.inSql("bill_no",billnos);
				eBankBaseDAO.executeBySql(deleleSql, new String[]{financeCode},Integer.parseInt(setYear));
			} catch (Exception ex) {
				System.out.println("财政机构："+financeCode + "退回失败"+ ex.getMessage()+ " " + ExceptionUtils.getStackTrace(ex));
				log.error(this.getClass().getName(), "财政机构："+financeCode + "退回失败"+ ex.getMessage()+ " " + ExceptionUtils.getStackTrace(ex));
				throw new Exception(ex.getMessage());
			}
		}

	}

	//非试点地区接口调用封装平台同步接口
	public void dxpDataSyn(String bgn_date, String end_date, CurrentUser user, String pay_type,String ch_tx_code,String set_year,String finance_code) throws Exception {
		// Pulls data for the date range from eBankCoreBusinessBO.dxpDataSyn and, when any rows
		// come back, starts them in the workflow with action INPUT. A null or empty result does
		// nothing. Any failure is logged and rethrown as a RuntimeException carrying only the
		// message.
		String bgnDate = bgn_date;
		String endDate = end_date;
		 List dataList = null;
		try {
			 dataList = eBankCoreBusinessBO.dxpDataSyn(bgnDate,endDate,user,pay_type,ch_tx_code,set_year,finance_code);
			 if(dataList!=null && dataList.size()>0){
				 // The action type is set on the caller's user object itself.
				 user.setActionType("INPUT");
				 eBankWorkflowBO.doWorkFlow(user,user.getMenuName(), dataList);
			 }
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new RuntimeException(e.getMessage());
		}
	}

	//根据退款明细的原支付id查询原代理申请单号
	public  List getPayVoucherBillByOldPayIds(List billnosAndFinanceCode,String setYear){
		// For refund voucher bills, finds the agent bills that held the original payments their
		// details point to through old_pay_id. Returns one map per match with bill_no,
		// finance_code and agent_bill_no_old.
		Map returnMap = new HashMap();
		Map allRgMap = new HashMap();
		List listReturn = new ArrayList();
		Map dataMap = null;
		int n = billnosAndFinanceCode.size();
		for(int i=0;i<n;i++){
			dataMap = (Map)billnosAndFinanceCode.get(i);
			String financeCode = (String)dataMap.get("finance_code");
			if(allRgMap.containsKey(financeCode)){
				List datalist = (List)allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			}else{
				List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}

		Iterator iter = allRgMap.entrySet().iterator();
		StringBuffer errorMessage = new StringBuffer();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String financeCode = (String)entry.getKey();
			List billnos = (List)entry.getValue();
			StringBuffer sql = new StringBuffer();
			// Selects the distinct agent bill numbers of detail rows whose id is an old_pay_id of
			// a detail in the given voucher bills, all within one finance code.
			sql.append("select distinct(d.agent_bill_no) from ebank_pay_detail d where d.finance_code = ? and d.id in ");
			sql.append("(select dd.old_pay_id from ebank_pay_detail dd where "+WhereObject.inSql("voucher_bill_no",billnos)+" and dd.finance_code = ? and d.finance_code = dd.finance_code)");
			List returnList = eBankBaseDAO.findBySql(sql.toString(),new String[]{financeCode,financeCode},Integer.parseInt(setYear));
			//原代理申请单唯一确定
			if(returnList!=null && returnList.size()==1){
				for(int i=0;i<billnos.size();i++){
					Map map = new HashMap();
					map.put("bill_no",billnos.get(i));
					map.put("finance_code",financeCode);
					map.put("agent_bill_no_old",((XMLData) returnList.get(0)).get("agent_bill_no"));
					listReturn.add(map);
				}
			}else if(returnList!=null && returnList.size()>1){
				//多个原代理申请单时，逐个反查对应的凭证单号
				for(int i=0;i<returnList.size();i++){
					XMLData data = (XMLData)returnList.get(i);
					String agent_bill_no = (String)data.get("agent_bill_no");
					sql = new StringBuffer();
					sql.append("select distinct(voucher_bill_no) from ebank_pay_detail d where d.old_pay_id in(select id from  ebank_pay_detail dd");
					sql.append(" where dd.agent_bill_no = ? and dd.finance_code = d.finance_code) and "+WhereObject.inSql("voucher_bill_no",billnos)+" and d.finance_code = ?");
					List ListBack = eBankBaseDAO.findBySql(sql.toString(),new String[]{agent_bill_no,financeCode},Integer.parseInt(setYear));
					for(int k=0;k<ListBack.size();k++){
						Map map = new HashMap();
						XMLData dataBack = (XMLData)ListBack.get(k);
						map.put("bill_no",dataBack.get("voucher_bill_no"));
						map.put("finance_code",financeCode);
						map.put("agent_bill_no_old",agent_bill_no);
						listReturn.add(map);
					}
				}

			}
		}
		return listReturn;
	}
	
}
