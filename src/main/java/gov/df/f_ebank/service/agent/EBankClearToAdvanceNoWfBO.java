/*
 * Serves the clearing-money screens for agent bills: paged queries over ebank_agent_bill and its
 * ebank_clearmoney_recount detail rows, plus three batch actions that move detail rows through the
 * status values '-1', '0', '1' and '2'. The detail query labels those values as not returned,
 * returned, transferred and confirmed. Each batch action groups the selected bill_no values by
 * finance_code and loads each group's positive-money detail rows. It then requires their total to
 * match the selected pay_money sum through checkdata, and updates status either directly or after
 * a core-bank call whose request getProductToCoreDTO builds. Per-group outcomes are gathered into
 * one message under the "result" key.
 */
package gov.df.f_ebank.service.agent;

import gov.df.f_ebank.api.agent.IEBankClearToAdvanceNoWf;
import gov.df.f_ebank.api.common.Query;
import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.api.config.financeOrgManage.IEBankFinanceOrgManage;
import gov.df.f_ebank.bankcore.api.bean.EBankCoreReturnBean;
import gov.df.f_ebank.bankcore.api.dto.EBankProductToCoreDTO;
import gov.df.f_ebank.bankcore.api.ibs.IEBankCoreBusiness;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.where.WhereObject;
import gov.df.fap.util.xml.XMLData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankClearToAdvanceNoWfBO implements IEBankClearToAdvanceNoWf{

	@Autowired
	private Query query;
	
	/**
	 * Plain DAO used only for the sys_user and ebank_bank_org lookups in getProductToCoreDTO.
	 */
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	
	@Autowired
    private IEBankFinanceOrgManage ebankFinanceOrgManage;
	
	/**
	 * Core-bank gateway; the success flag on its result bean decides whether a row's status
	 * advances.
	 */
	@Autowired
    private IEBankCoreBusiness ebankCoreBusiness;
	
	@Autowired
	private IEBankConf ebankConf;
	
	/**
	 * Runs SmallTransExecute callbacks through newTransExecute; the pay query wraps a whole
	 * finance group in one call, while the pay trade wraps each status update separately.
	 */
	@Autowired
	private SmallTransService transExe;
	
	@Autowired
	public ILog log;
	
	/**
	 * Reads and updates ebank_clearmoney_recount; the return value of executeBySql is used as the
	 * count of rows changed.
	 */
	@Autowired
	private EBankBaseDAO eBankBaseDAO;
	/**
	 * Lists agent bills that have at least one detail row with positive total_money, joined to the
	 * finance org name. Status "001" keeps detail statuses -1, 0 and 1, "002" keeps 2, and any
	 * other value adds no status filter.
	 */
	@Override
	public PageListBean queryAgentBill(String status, String condition, final String finance_code,
			String set_year, FPaginationDTO page,String orderCondition) {
		String statuscon = "";
		if(status.equals("001")){
			statuscon = " and status in ('-1','0','1') ";
		}else if(status.equals("002")){
			statuscon = " and status in ('2') ";
		}
		StringBuffer sql = new StringBuffer();
		String[] params = null;
		sql.append("select b.chr_name as finance_name,a.* from ebank_finance_org b, ebank_agent_bill a ")
		.append("where 1=1 and exists(select 1 from ebank_clearmoney_recount display ")
		.append("where a.BILL_NO=display.BILL_NO and a.finance_code =display.finance_code and display.total_money>0 ");
		// The status filter and the caller's condition are appended before the exists subquery is
		// closed, so they filter the detail rows inside it. An unqualified status there resolves
		// to the recount table, which has that column. The condition is raw SQL and must start
		// with its own connector, such as and.
		sql.append(statuscon).append(condition);
        // "000000" means all finance orgs visible to the current user. Their chr_code values
        // become a quoted IN list, e.g. codes 110000 and 120000 give in('110000','120000'); an
        // empty list leaves finance codes unrestricted.
        if (finance_code.equals("000000")) {
            CurrentUser user = WfUserContext.getCurrentUser();
            List financeList = ebankConf.getFinanceOrgData(user);
            Map map = null;
            if (financeList.size() != 0) {
                sql.append(") and a.finance_code=b.chr_code and a.finance_code in("); 
 
                int j = financeList.size();
                for (int i = 0; i < j; i++) {
                    map = (Map) financeList.get(i);
                    sql.append("'").append((String)map.get("chr_code")).append("'");
                    if(i!=j-1){
                    	sql.append(",");
                    }
                }
                sql.append(")");
            } else {
                // Each branch begins with the ) that closes the exists subquery opened above.
                sql.append(") and a.finance_code=b.chr_code");
            }
            sql.append(" order by ").append(orderCondition);
        } else {
        	// A specific finance code is bound as the only parameter; in the other branch params
        	// stays null.
        	sql.append(") and a.finance_code=b.chr_code and a.finance_code=? order by ").append(orderCondition);
        	params = new String[]{finance_code};
        }
		// set_year must be a numeric string, or Integer.parseInt throws NumberFormatException.
		List list = query.genericQueryByPage(sql.toString(), params, Integer.parseInt(set_year),
				XMLData.class, page, true);
		return new PageListBean(page, list);
	}
	/**
	 * Returns the positive-money detail rows of one bill within one finance org. The statustext
	 * column maps '-1', '0' and '1' to their labels and every other status, null included, to the
	 * confirmed label. condition is appended after order by as raw SQL, so it must be a column
	 * list.
	 */
	public PageListBean doQueryClearmoneyRecount(String bill_no, String set_year, String finance_code,FPaginationDTO page,String condition){
		String sql = "select a.chr_name as finance_name, "
				+"t.*,case when t.status = '-1' then '未回款' when t.status = '0' then '已回款' when t.status = '1' then '已划款' else '已确认' end as statustext "
				+"from ebank_clearmoney_recount t,ebank_finance_org a where 1=1 and a.chr_code=t.finance_code and "
				+"t.bill_no =? and t.finance_code =? and t.total_money>0 order by "+condition;
		List list = query.genericQueryByPage(sql, new String[]{bill_no,finance_code}, Integer.parseInt(set_year),
				XMLData.class, page, true);
		
		return new PageListBean(page, list);
	
	}
	//清算资金到账确认
	
public Map<String,Object> clearToAdvanceConfirm(List billnosAndFinanceCode, final String status, final String set_year) throws Exception {
		
		// Flips arrival confirmation for the selected bills: status "0" confirms rows at '-1', and
		// status "-1" reverts rows at '0'. Each element of billnosAndFinanceCode is a map with
		// finance_code, bill_no and pay_money.
		Map returnMap = new HashMap();
		Map allRgMap = new HashMap();
		Map dataMap = null;
		WhereObject whereObject = new WhereObject();
		// Groups bill numbers by finance code, e.g. {A,001}, {B,001}, {C,002} become 001→[A,B] and
		// 002→[C]. HashMap iteration means groups are handled in no fixed order.
		int n = billnosAndFinanceCode.size();
		for(int i=0; i<n; i++){
			dataMap = (Map)billnosAndFinanceCode.get(i);
			String financeCode = (String)dataMap.get("finance_code");
			if(allRgMap.containsKey(financeCode)){
				final List datalist = (List)allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			}else{
				List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}
		Iterator iter = allRgMap.entrySet().iterator();
		final StringBuffer errorMessage = new StringBuffer();
		while (iter.hasNext()) {
		    Map.Entry entry = (Map.Entry) iter.next();
		    final String financeCode = (String)entry.getKey();
		    final List billNos = (List)entry.getValue();
		    String financeName = ebankFinanceOrgManage.queryFinanceName(financeCode);
		    
		    List voucherList = doFindClearmoneyRecount(billNos,set_year,financeCode);
		    // A total mismatch throws out of the whole method, so groups not yet handled are
		    // skipped and no message is returned.
		    if(!checkdata(billnosAndFinanceCode, voucherList,financeCode)){
				throw new Exception("所选划款单金额和明细金额不一致！！！");
			}
			try{
				int totalCot = voucherList.size();
				int successCot = 0;
				String msg_Fail = "";
				// Collects the main_id values whose current status does not allow the requested
				// change; the update's status condition excludes those rows as well.
				for(int i=0;i<voucherList.size();i++){
					XMLData onedata = (XMLData)voucherList.get(i);
					if(status.equals("0") && !onedata.get("status").equals("-1")){
						msg_Fail +=onedata.get("main_id")+",";
					}else if(status!=null && status.equals("-1") && !onedata.get("status").equals("0")){
						msg_Fail +=onedata.get("main_id")+",";
					}

				}
				
				String sql = "";
				// Only "0" and "-1" produce a statement. Confirming stamps clear_date with today's
				// date as yyyy-mm-dd only where it is null, and reverting clears it. The status
				// guard in each where clause means a repeated call changes nothing.
				if(status!=null && status.equals("0")){
					sql = "update ebank_clearmoney_recount set status = ?,clear_date=decode(clear_date,null,to_char(sysdate, 'yyyy-mm-dd'),clear_date)  where 1=1 and status='-1' and finance_code = ? and " + WhereObject.inSql("bill_no",billNos);
				}
				if(status!=null && status.equals("-1")){
					sql = "update ebank_clearmoney_recount set status = ?,clear_date=''  where 1=1 and status='0' and finance_code = ? and " + WhereObject.inSql("bill_no",billNos);
				}
				// The affected-row count is the success count, and failures are total rows minus
				// updated rows. E.g. 3 rows with one already confirmed gives 3 applied, 2
				// successes and 1 failure.
				successCot = eBankBaseDAO.executeBySql(sql,new String[]{status,financeCode},Integer.parseInt(set_year));
				errorMessage.append(financeName + "申请" + totalCot + "笔，成功" + successCot + "笔，失败" + (totalCot - successCot) + "笔！");
				// The bill list is added only when some rows failed and at least one failing
				// main_id was collected; the substring drops the trailing comma.
				if(totalCot!=successCot && !msg_Fail.equals("")){
					if(status.equals("0")){
						errorMessage.append("单据号：" + msg_Fail.substring(0, msg_Fail.length() - 1) + "已经进行到账确认，不需要再次确认！\n");
					}else if(status.equals("-1")){
						errorMessage.append("单据号：" + msg_Fail.substring(0, msg_Fail.length() - 1) + "不是到账确认状态，不能撤销确认！\n");
					}
				}
				
			}catch (Exception ex) {
			       log.error(this.getClass().getName(), ex.getMessage()+ExceptionUtils.getFullStackTrace(ex));
			       throw new Exception(ex.getMessage());
			}
		}
		returnMap.put("result", errorMessage);
		return returnMap;
	}
/**
 * Sums pay_money over every input entry whose finance_code equals the group's, sums total_money
 * over the fetched detail rows, and reports whether the first equals the absolute value of the
 * second. BigDecimal.compareTo ignores scale, so "100.00" plus "50" (150.00) matches details 100
 * and 50.0 (150.0). Both fields must be strings holding decimals; a null or non-numeric value
 * throws.
 */
private boolean checkdata(List billnosAndFinanceCode,List voucherList,String financeCode){
	boolean flag = true;
	BigDecimal mainMoney = new BigDecimal("0");
	BigDecimal detailMoney = new BigDecimal("0");
	int j = billnosAndFinanceCode.size();
	for(int i=0;i<j;i++){
		Map onedata = (Map)billnosAndFinanceCode.get(i);
		// Entries for other finance codes in the same request are ignored, so each group is
		// checked only against its own selections.
		if(onedata.get("finance_code").equals(financeCode)){
			mainMoney = mainMoney.add(new BigDecimal(((String)onedata.get("pay_money"))));
		}
	}
	int j1 = voucherList.size();
	for(int i=0;i<j1;i++){
		XMLData onedata = (XMLData)voucherList.get(i);
		detailMoney = detailMoney.add(new BigDecimal(((String)onedata.get("total_money"))));
	}
	System.out.println(mainMoney.doubleValue()+"-----------"+detailMoney.doubleValue());
	if(mainMoney.compareTo(detailMoney.abs()) != 0){
		flag=false;
	}
	return flag;
}

	/**
	 * Loads every detail row of the given bills for one finance code, keeping only rows with
	 * positive total_money. WhereObject.inSql builds the bill_no IN clause from the list.
	 */
	public List doFindClearmoneyRecount(List bill_nos,String set_year,String finance_code){
		WhereObject whereObject = new WhereObject();
		String  sql = "select * from ebank_clearmoney_recount t where 1=1 and " + WhereObject.inSql("bill_no",bill_nos) +" "
				+" and finance_code =? and total_money>0";
		List list = eBankBaseDAO.findBySql(sql,new String[]{finance_code},Integer.parseInt(set_year));  
        return list;
	}
	
	//清算资金到账查询
	
public Map<String,Object> clearToAdvancePayQuery(List billnosAndFinanceCode, final String set_year) throws Exception {
		// Confirms transferred funds: rows at status '1' are checked with the core bank, or
		// handled locally, and move to '2'. A value of "1" for the isNewBankCore property enables
		// the local path.
		String isNewBankCore = PropertiesServerUtil.getProperty("isNewBankCore");
		Map returnMap = new HashMap();
		Map allRgMap = new HashMap();
		Map dataMap = null;
		WhereObject whereObject = new WhereObject();
		int n = billnosAndFinanceCode.size();
		for(int i=0; i<n; i++){
			dataMap = (Map)billnosAndFinanceCode.get(i);
			String financeCode = (String)dataMap.get("finance_code");
			if(allRgMap.containsKey(financeCode)){
				final List datalist = (List)allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			}else{
				List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}
		Iterator iter = allRgMap.entrySet().iterator();
		final StringBuffer errorMessage = new StringBuffer();
		while (iter.hasNext()) {
		    Map.Entry entry = (Map.Entry) iter.next();
		    final String financeCode = (String)entry.getKey();
		    final List billNos = (List)entry.getValue();
		    String financeName = ebankFinanceOrgManage.queryFinanceName(financeCode);
		    // Declared final so the anonymous SmallTransExecute below can read it.
		    final List voucherList = doFindClearmoneyRecount(billNos,set_year,financeCode);
		    if(!checkdata(billnosAndFinanceCode, voucherList,financeCode)){
				throw new Exception("所选划款单金额和明细金额不一致！！！");
			}
			try{
				// The whole group's loop runs inside one newTransExecute callback. An exception
				// reaching the catch below is logged and noted in the message, and the next group
				// still runs.
				transExe.newTransExecute(new SmallTransExecute(){
					public void doExecute() throws Exception {
						int totalCot = voucherList.size();
						int successCot = 0;
						String msg_Fail = "";
						String failReason = "";
						for(int i=0;i<totalCot;i++){
							XMLData onedata = (XMLData)voucherList.get(i);
							// Only rows at '1' are processed; other rows are listed as not in the
							// transferred state and count as failures.
							if(onedata.get("status")!=null && onedata.get("status").equals("1")){
								EBankProductToCoreDTO eptc = getProductToCoreDTO(onedata);
								EBankCoreReturnBean result = new EBankCoreReturnBean();
								if ("1".equals(isNewBankCore)) {
									// With the new-core switch on, a row with no payer bank, or
									// with the same payer and payee account number, is marked '2'
									// here without a core call and treated as a success.
									if (eptc.getPay_account_bank() == null || eptc.getPay_account_no().equals(eptc.getPayee_account_no())) {
										String sql = "update ebank_clearmoney_recount set status='2' where main_id=? and set_year=? and finance_code=?";
										eBankBaseDAO.executeBySql(sql, new Object[]{
												eptc.getVoucher_no(),
												eptc.getSet_year(),
												eptc.getFinance_code()
												}, Integer.valueOf(eptc.getSet_year()));
										result.setSuccess(true);
										result.setFailReason("确认成功！");
									}else{
										result = ebankCoreBusiness.doClearToAdvancePayQuery(eptc);
									}
								} else {
									result = ebankCoreBusiness.doClearToAdvancePayQuery(eptc);
								}
								// On success the status '2' update runs, which repeats it for the
								// local path. A failed call leaves the row unchanged and adds its
								// reason to failReason.
								if(!result.isSuccess()){
									failReason += result.getFailReason();
								}else{
									eBankBaseDAO.executeBySql("update ebank_clearmoney_recount set status='2' where main_id=? and set_year=? and finance_code=?",
											new Object[]{eptc.getVoucher_no(), eptc.getSet_year(), eptc.getFinance_code()}, Integer.valueOf(eptc.getSet_year()));
									successCot+=1;
								}
							}else{
								msg_Fail +=onedata.get("main_id")+",";
							}
						}
						errorMessage.append(financeName + "申请" + totalCot + "笔，成功" + successCot + "笔，失败" +(totalCot - successCot) + "笔！");
						// When some rows had the wrong status, the concatenated failReason is
						// added to that same line; otherwise it stands on its own line.
						if(!msg_Fail.equals("")){
							errorMessage.append("单据号：" + msg_Fail.substring(0, msg_Fail.length() - 1) + "不是清算资金已划转状态，不能进行确认" + failReason + "\n");
						}else if(!failReason.equals("")){
							errorMessage.append(failReason + "\n");
						}
					}	
				});				
			}catch (Exception ex) {
				log.error(this.getClass().getName(), ex.getMessage()+ExceptionUtils.getFullStackTrace(ex));
				errorMessage.append(financeName + "清算资金划转确认失败，" + ex.getMessage() + "\n");
			}
		}
		returnMap.put("result", errorMessage);
		return returnMap;
	}
//	清算资金划转功能
	public Map<String,Object> clearToAdvancePayTrade(List billnosAndFinanceCode, final String set_year) throws Exception {
		// Transfers clearing funds: rows at status '0' are sent to the core bank through
		// doClearToAdvancePayTrade, or handled locally, and move to '1'. Unlike the pay query, the
		// loop is not wrapped; each status update runs in its own newTransExecute call.
		String isNewBankCore = PropertiesServerUtil.getProperty("isNewBankCore");
		Map returnMap = new HashMap();
		Map allRgMap = new HashMap();
		Map dataMap = null;
		WhereObject whereObject = new WhereObject();
		int n = billnosAndFinanceCode.size();
		for(int i=0; i<n; i++){
			dataMap = (Map)billnosAndFinanceCode.get(i);
			String financeCode = (String)dataMap.get("finance_code");
			if(allRgMap.containsKey(financeCode)){
				final List datalist = (List)allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			}else{
				List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}
		Iterator iter = allRgMap.entrySet().iterator();
		final StringBuffer errorMessage = new StringBuffer();
		while (iter.hasNext()) {
		    Map.Entry entry = (Map.Entry) iter.next();
		    final String financeCode = (String)entry.getKey();
		    final List billNos = (List)entry.getValue();
		    final String financeName = ebankFinanceOrgManage.queryFinanceName(financeCode);
		    
		    final List voucherList = doFindClearmoneyRecount(billNos,set_year,financeCode);
		    
			// As in the other batch actions, a mismatch aborts the method by throwing.
			if(!checkdata(billnosAndFinanceCode, voucherList,financeCode)){
				throw new Exception("所选划款单金额和明细金额不一致！！！");
			}
			try{
				
				int totalCot = voucherList.size();
				int successCot = 0;
				String msg_Fail = "";
				String failReason = "";
				boolean isFingerMatch = false;
				for(int i=0;i<totalCot;i++){
					XMLData onedata = (XMLData)voucherList.get(i);
					if(onedata.get("status")!=null && onedata.get("status").equals("0")){
						final EBankProductToCoreDTO eptc = getProductToCoreDTO(onedata);
						
						EBankCoreReturnBean result = new EBankCoreReturnBean();
						if ("1".equals(isNewBankCore)) {
							// The local path is taken when the new-core switch is "1" and the
							// payer account number is missing or equals the payee's. It writes
							// status '1' and reports success.
							if(eptc.getPay_account_no() == null || eptc.getPay_account_no().equals(eptc.getPayee_account_no())){
								transExe.newTransExecute(new SmallTransExecute(){
									public void doExecute() throws Exception {
										String sql = "update ebank_clearmoney_recount set status='1' where main_id=? and set_year=? and finance_code=?";
										eBankBaseDAO.executeBySql(sql, new Object[]{
												eptc.getVoucher_no(),
												eptc.getSet_year(),
												eptc.getFinance_code()
												}, Integer.valueOf(eptc.getSet_year()));
									}	
								});
								result.setSuccess(true);
								result.setFailReason("划转成功！");
							}else{
								result =  ebankCoreBusiness.doClearToAdvancePayTrade(eptc);
							}
						} else {
							result = ebankCoreBusiness.doClearToAdvancePayTrade(eptc);
						}
						// A successful result, local or from the core bank, writes status '1' in a
						// separate transaction call, so the local path issues the update twice.
						if(result.isSuccess()){
							transExe.newTransExecute(new SmallTransExecute(){
								public void doExecute() throws Exception {
									String sql = "update ebank_clearmoney_recount set status='1' where main_id=? and set_year=? and finance_code=?";
									eBankBaseDAO.executeBySql(sql, new Object[]{
											eptc.getVoucher_no(),
											eptc.getSet_year(),
											eptc.getFinance_code()
											}, Integer.valueOf(eptc.getSet_year()));
								}	
							});
						}
						// Failure reasons from the core bank are concatenated without separators
						// into one text.
						if(!result.isSuccess()){
							failReason += result.getFailReason();
						}else{
							successCot+=1;
						}
					}else{
						msg_Fail +=onedata.get("main_id")+",";
					}
				    
				}
				errorMessage.append(financeName + "申请" + totalCot + "笔，成功" + successCot + "笔，失败" +(totalCot - successCot) + "笔！");
				if(!msg_Fail.equals("")){
					errorMessage.append("单据号：" + msg_Fail.substring(0, msg_Fail.length() - 1) + "不是到款确认状态，不能进行清算资金划转" + failReason + "\n");
				}else if(!failReason.equals("")){
					errorMessage.append(failReason + "\n");
				}
				
			}catch (Exception ex) {
				log.error(this.getClass().getName(), ex.getMessage()+ExceptionUtils.getFullStackTrace(ex));
				errorMessage.append(financeName + "清算资金划转失败，" + ex.getMessage() + "\n");
			}
		}
		returnMap.put("result", errorMessage);
		return returnMap;
	}
	
	/**
	 * 生成请求对象
	 * 
	 * @param onedata
	 * @return
	 */
	public EBankProductToCoreDTO getProductToCoreDTO(XMLData onedata) {
		// Builds the core-bank request from one detail row: main_id becomes the voucher number,
		// the agent account is the payer, the payee account and pb_name are the payee, and
		// total_money is the amount. Each field is cast to String, so a non-string value throws
		// ClassCastException.
		EBankProductToCoreDTO eptc = new EBankProductToCoreDTO();
		eptc.setVoucher_no((String)onedata.get("main_id"));
		eptc.setPay_account_no((String)onedata.get("agent_account_no"));
		eptc.setPay_account_name((String)onedata.get("agent_account_name"));
		eptc.setPay_account_bank((String)onedata.get("agent_account_bank"));
		eptc.setPayee_account_no((String)onedata.get("payee_account_no"));
		eptc.setPayee_account_name((String)onedata.get("payee_account_name"));
		eptc.setPayee_account_bank((String)onedata.get("pb_name"));
		eptc.setPay_money((String)onedata.get("total_money"));
		eptc.setFinance_code((String)onedata.get("finance_code"));
		eptc.setSet_year((String)onedata.get("set_year"));
		eptc.setRemark((String)onedata.get("remark"));
		
		// 补全柜员号和营业部号
		CurrentUser user = WfUserContext.getCurrentUser();
		// The teller number is the current user's code, and that code is also concatenated into
		// the sys_user lookup.
		eptc.setTran_teller_no(user.getUserCode());
		String branchSql = "select belong_type, belong_org from sys_user where user_code = '"
				+ user.getUserCode() + "'";
		// The first row is taken, so the user must exist in sys_user. belong_type must be "119",
		// or the request is refused with a RuntimeException.
		Map map = (Map) generalDAO.findBySql(branchSql).get(0);
		String belong_type = (String) map.get("belong_type");
		if (!"119".equals(belong_type)) {
			throw new RuntimeException("柜员不合法！！！");
		}
		String branchQuery = "SELECT chr_code FROM ebank_bank_org WHERE chr_id = '"
				+ map.get("belong_org") + "'";
		// belong_org is matched against ebank_bank_org.chr_id, and that org's chr_code becomes the
		// branch id; a missing org row makes get(0) throw.
		Map branchMap = (Map) generalDAO.findBySql(branchQuery).get(0);
		eptc.setBranch_id((String) branchMap.get("chr_code"));

		return eptc;
	}
}
