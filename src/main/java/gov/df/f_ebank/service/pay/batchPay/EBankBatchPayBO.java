/*
 * Serves the batch pay and business card repayment screens. It runs paged queries over batch bills
 * (ebank_pay_batch_bill) and their detail rows (ebank_pay_batch_detail), and it performs the
 * payment actions. Each payment action sends a detail to the bank core, records the detail's
 * status and advances the bill in the workflow. Query methods build SQL around a WhereObject, and
 * figureLoadSql rewrites that WhereObject with workflow task and data-right clauses. Payment
 * methods wrap each detail in its own transExe.newTransExecute call inside a try, so one failing
 * detail is recorded and collected as an EBankServerToClientDTO while the loop goes on; callers
 * count these results into summary messages.
 */
package gov.df.f_ebank.service.pay.batchPay;

import gov.df.f_ebank.api.common.Query;
import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.api.config.financeOrgManage.IEBankFinanceOrgManage;
import gov.df.f_ebank.api.pay.IEBankBatchPay;
import gov.df.f_ebank.bankcore.api.bean.EBankCoreReturnBean;
import gov.df.f_ebank.bankcore.api.dto.EBankCoreAccountDTO;
import gov.df.f_ebank.bankcore.api.dto.EBankProductToCoreDTO;
import gov.df.f_ebank.bankcore.api.ibs.IEBankCoreBusiness;
import gov.df.f_ebank.bean.pay.EBankServerToClientDTO;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.DataRight.EBankDataRightBO;
import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.f_ebank.util.exception.WorkFlowException;
import gov.df.fap.api.log.ILog;
import gov.df.fap.api.workflow.IWorkFlowNew;
import gov.df.fap.bean.rule.dto.FRightSqlDTO;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.bean.workflow.FWFSqlDTO;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.Tools;
import gov.df.fap.util.date.DateHandler;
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
public class EBankBatchPayBO implements IEBankBatchPay{

	/**
	 * Supplies the data-right where clause that figureLoadSql appends for EBANK_PAY_BATCH_BILL.
	 */
	@Autowired
	private EBankDataRightBO idataright;
	@Autowired
	public ILog log;
	/**
	 * Used here only by figureLoadSql, to read the menu parameter from sys_menu.
	 */
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;//用于工作流
	@Autowired
	private IWorkFlowNew workFlowNew;
	@Autowired
	private EBankWorkflowBO workFlow;
	@Autowired
	private IEBankFinanceOrgManage eBankFinanceOrgManage;
	@Autowired
	private Query query;
	@Autowired
	private IEBankConf ebankConf;
	@Autowired
	private EBankBatchPayDAO ebankBatchPayDAO;
	/**
	 * Runs each SmallTransExecute block passed to newTransExecute; the payment loops call it once
	 * per detail, and doBatchBillPay also calls it once per finance org.
	 */
	@Autowired
	private SmallTransService transExe;
	@Autowired
	private IEBankCoreBusiness ebankCoreBusinessBO;

	/**
	 * 批量支付明细信息
	 * @param currentState 所属状态
	 * @param financeCode 资金申请单位代码
	 * @param setYear 年度
	 * @param where 封装有所有查询条件的参数
	 * @param page 分页信息
	 * @param vt_code 凭证类型
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	public PageListBean loadBatchPayDetailData(String currentState, String financeCode, String setYear,	WhereObject where, FPaginationDTO page ,String vt_code) throws Exception {
		CurrentUser user = WfUserContext.getCurrentUser();
		// Saved before setAlias and figureLoadSql, because figureLoadSql replaces the special SQL;
		// the caller's own conditions are applied later in the outer select.
		String specialSql = where.getSpecialSql();
		where.setAlias("a");
		// Bind values, in the same order as their ? placeholders are appended: vt_code for state
		// 002 first, then financeCode for a single org.
		List<String> params = new ArrayList<String>();

		StringBuffer sql = new StringBuffer();
		sql.append("select * from ( ");
		sql.append("select d.*,( case when d.bill_status='1' then '待支付' when d.bill_status='2' then '支付成功' " +
				"when d.bill_status = '3' then '支付失败' else '退款' end ) as status,e.chr_name as finance_name " +
				"from ebank_pay_batch_detail d , ebank_pay_batch_bill a ,ebank_finance_org e ");
		// State 002 lists details already handled (status 2 or 3, shown as paid or failed by the
		// case expression) on bills whose status is not 3. Emptying the special SQL means the
		// later appends of where.getSpecialSql() add nothing, so no workflow filter applies in
		// this state.
		if(currentState.equals("002")){
			where.setSpecialSql("");
			sql.append(" where a.business_type_code='").append(EBankConstants.business_batch_code);
			sql.append("' and d.bill_status in ('2','3') and  a.bill_status <>'3' and a.vt_code=?");
			params.add(vt_code);
		} else {
			// Every other state goes through the workflow: figureLoadSql sets the relating alias
			// (extra workflow table) and the special SQL, and only pending details (status 1) are
			// listed.
			figureLoadSql(user, where, currentState);
			/**按照流程，生成自己的查询语句*/
			sql.append(where.getRelatingAlias()).append(" where d.bill_status = '1' ");
		}
		// "000000" selects every finance org the user can see; a.finance_code is limited to the
		// chr_code values of ebankConf.getFinanceOrgData(user).
		if (financeCode.equals("000000")) {
			List list = ebankConf.getFinanceOrgData(user);
			Map map = null;
			sql.append(" and ");
			sql.append(Tools.getInSql("a", "finance_code", EBankUtil.getKeys(list, "chr_code"), "2"));
			sql.append(" and a.set_year = '");
			sql.append(setYear).append("' ");
			sql.append(where.getSpecialSql());
		} else {
			sql.append(" and a.finance_code = ?");
			params.add(financeCode);
			sql.append(" and a.set_year = '");
			sql.append(setYear).append("' ");
			sql.append(where.getSpecialSql());
		}
		// Join conditions: a detail matches its bill on finance_code and bill_no, and finance_name
		// comes from ebank_finance_org through d.finance_code.
		sql.append(" and d.finance_code=a.finance_code and d.bill_no=a.bill_no and d.finance_code=e.chr_code ");
		// The inner select is wrapped and given the alias "a" set above. The caller's saved
		// conditions therefore filter the outer rows, which carry the computed status and
		// finance_name columns.
		sql.append(")").append(where.getAlias()).append(" where ").append(specialSql);
		sql.append(where.getOrderBy());
		// params is passed as null when nothing was bound; setYear must parse as an int, or
		// Integer.parseInt throws NumberFormatException before any query runs.
		List retList = query.genericQueryByPage(sql.toString(), params.isEmpty() ? null : params.toArray(new String[params.size()]), Integer.parseInt(setYear), XMLData.class, page, true);
		return new PageListBean(page, retList);
	}

	/**
	 * 支付卡录入信息
	 * @param currentState 所属状态
	 * @param financeCode 资金申请单位代码
	 * @param setYear 年度
	 * @param where 封装有所有查询条件的参数
	 * @param page 分页信息
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	public PageListBean loadPayCardBillData(String currentState, String financeCode, String setYear,	WhereObject where, FPaginationDTO page ) throws Exception {
		CurrentUser user = WfUserContext.getCurrentUser();
		// Kept before figureLoadSql overwrites the special SQL; both the saved conditions and the
		// workflow conditions are appended after the set_year clause.
		String specialSql = where.getSpecialSql();
		where.setAlias("a");
		figureLoadSql(user, where , currentState); //根据流程重新整合查询条件
		StringBuffer sql = new StringBuffer();
		String[] params = null;
		// Unlike loadBatchPayDetailData, "000000" here adds no finance_code condition at all, so
		// bills of every org are listed, subject only to the workflow and data-right SQL.
		if("000000".equals(financeCode)){
			sql.append("select a.* from ebank_pay_batch_bill a").append(where.getRelatingAlias()).append(" where a.set_year = '").append(setYear).append("' ").append(specialSql).append(where.getSpecialSql());
		} else{
			sql.append("select a.* from ebank_pay_batch_bill a").append(where.getRelatingAlias()).append(" where a.finance_code = ?");
			// Only this branch binds a parameter; for "000000" params stays null.
			params = new String[]{financeCode};
			sql.append(" and a.set_year = '");
			sql.append(setYear).append("' ").append(specialSql).append(where.getSpecialSql());
		}
		sql.append(where.getOrderBy());
		List retList = query.genericQueryByPage(sql.toString(), params, Integer.parseInt(setYear), XMLData.class, page, true);
		return new PageListBean(page, retList);
	}


	/**工作流个性化改造-根据不同菜单查询出不同共工作池中的数据
	 * @param user  用户信息
	 * @param where 封装有所有查询条件的参数
	 * @param state  所属状态
	 * @return WhereObject  查询条件
	 * */
	@SuppressWarnings("unchecked")
	@Override
	public WhereObject figureLoadSql(CurrentUser user, WhereObject where, String state) {
		try{
			// The menu id is looked up in sys_menu; its menu_parameter becomes the menu type that
			// picks the data-right rules.
			String menuId = user.getMenuId();
			String menuType = "";
			String menuTypeSql = " select t.menu_parameter menu_type from sys_menu t where  menu_id = ? ";
			List menuList = generalDAO.findBySql(menuTypeSql, new Object[]{menuId});
			if(menuList.size() != 0){
				menuType = (String)((Map<String,Object>)menuList.get(0)).get("menu_type");
			}
			// A missing sys_menu row or a null menu_parameter both leave menuType as "".
			if(menuType==null) menuType = "";
			// Uses the WhereObject's current alias, so callers must call setAlias first; the
			// methods in this class set "a".
			FRightSqlDTO dataRightSql = idataright.getSqlBusiRightByJoin(user.getUserId(), user.getRoleId(), where.getAlias(), "EBANK_PAY_BATCH_BILL", menuType);
			String alias = where.getAlias();
			FWFSqlDTO fwfsqldto = workFlowNew.getTasksWithRightBySqlByJoin(user.getUserId(), user.getRoleId(), user.getMenuId(), state , alias);
			// The workflow result carries a table clause to join and a where clause; both use the
			// alias passed in.
			String tableClause = fwfsqldto.getTable_clause();
			// Only a non-empty table clause sets the relating alias, prefixed with a comma so that
			// it extends the FROM list built by the caller.
			if (tableClause != null && !"".equals(tableClause)) {
				where.setRelatingAlias(","+tableClause);
			}
			// Builds the new special SQL from the WhereObject's own text, the workflow where
			// clause and the data-right where clause, in that order. It replaces the previous
			// special SQL, which is why callers save it first.
			String specialSql = " "+where.toString() + fwfsqldto.getWhere_clause() + dataRightSql.getWhere_clause();
			where.setSpecialSql(specialSql);
			return where;
		} catch(Exception exception) {
			// Any failure, including the sys_menu lookup, is logged and rethrown as
			// WorkFlowException with the original cause.
			log.error(this.getClass().getName(), "走工作流查询数据失败：" + exception.getMessage());
			throw new WorkFlowException(exception.getMessage(), exception);
		}

	}

	@SuppressWarnings("unchecked")
	public PageListBean loadPayCardDetailData(String bill_no,	 String financeCode ,String setYear,FPaginationDTO page,WhereObject where) throws Exception {
		// Lists the details of one bill for one finance org, bound in the order financeCode then
		// bill_no. From the WhereObject, only its alias and order-by are used.
		String sql = "select * from (select t.*,( case when bill_status='1' then '待支付' when bill_status='2' then '支付成功' " +
				"when bill_status = '3' then '支付失败' else '退款' end ) as status " +
				"from ebank_pay_batch_detail t where 1=1 and finance_code =? and bill_no=? ) "+where.getAlias() + where.getOrderBy();
		List retList = query.genericQueryByPage(sql , new String[]{financeCode,bill_no}, Integer.parseInt(setYear), XMLData.class, page, true);
		return new PageListBean(page, retList);
	}




	/**支付卡还款保存确认
	 * @throws Exception */
	@SuppressWarnings("unchecked")
	public Map doPayCardPay(Map bill) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>();
		// The bill map must hold bill_no, finance_code and set_year as Strings, because the casts
		// below assume it.
		final String billNO = (String) bill.get("bill_no");
		final String financeCode = (String) bill.get("finance_code");
		final String setYear = (String) bill.get("set_year");
		final CurrentUser user = WfUserContext.getCurrentUser();

		try {
			// Per-detail failures do not throw out of doPayBusinessCardPay; they come back as
			// failed entries in its result list.
			final List detail = ebankBatchPayDAO.getPayBusinessCardDetailUnpay(billNO, setYear, financeCode);//获取支付卡还款需要支付的信息
			List list = doPayBusinessCardPay(user, financeCode,setYear,detail);

			//取出待支付或支付失败的单据，推进到下一个流程节点
			WhereObject where = new  WhereObject();
			where.setSpecialSql(" bill_status in('"+EBankConstants.unpaid+"','"+EBankConstants.pay_failed+"')");
			// The bill's rows matching the status filter are fetched, and any that come back are
			// advanced to the next step of the "公务卡还款" workflow.
			List dataList = ebankBatchPayDAO.doPayBusineesCardBillConfrim(billNO, setYear, financeCode, user , where);
			if(dataList!=null&&dataList.size()>0){
				// The action type is set on the shared current user just before doWorkFlow reads
				// it.
				user.setActionType("NEXT");
				workFlow.doWorkFlow(user, "公务卡还款", dataList);
			}
			//统计成功和失败的笔数
			int totalCot = list.size();
			int successCot = 0;
			StringBuffer errMsg = new StringBuffer();
			for(int i = 0; i < totalCot; i++){
				EBankServerToClientDTO estcd = (EBankServerToClientDTO) list.get(i);
				// Boolean.valueOf is true only for the string "true", ignoring case; any other
				// value, including null, counts as a failure.
				if(Boolean.valueOf(estcd.getIs_success())){
					successCot = successCot + 1;
				}else{
					errMsg.append("凭证号："+estcd.getVoucher_no() +"还款支付失败，"+ estcd.getError_msg()+"；");
				}
			}

			String alertMsg = "申请"+totalCot+"笔，成功" + successCot +"笔，失败"+(totalCot-successCot)+"笔";
			// When nothing failed, only the summary is returned. Otherwise the failure details are
			// appended with a prompt to confirm offline, and the message is logged at info level.
			if(errMsg.length()==0){
				result.put("result", alertMsg);
			}else{
				result.put("result",alertMsg + "。\n详情为："+errMsg.toString()+"请做线下支付确认！");
				log.info(this.getClass().getName(), alertMsg + "。\n详情为："+errMsg.toString());
			}
			return result;
		} catch (Exception e) {
			// DAO or workflow errors end the whole action. The caller gets a plain Exception that
			// carries only the message.
			log.error(this.getClass().getName(), "凭证号："+billNO +"还款支付失败！错误信息："+e.getMessage()+ExceptionUtils.getStackTrace(e));
			throw new Exception("确认失败！错误信息："+e.getMessage());
		}
	}
	/**公务卡还款支付
	 * @param user
	 * @param financeCode
	 * @param setYear
	 * @param detail
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List doPayBusinessCardPay(final CurrentUser user ,final String financeCode,final String setYear, List detail){
		final List result = new ArrayList();
		int j = detail.size();
		// Each detail gets its own newTransExecute call inside a try, so a failing detail is
		// recorded and the loop moves on to the next.
		for (int i = 0; i < j; i++) {
			final Map pvb = (Map) detail.get(i);
			try {
				transExe.newTransExecute(new SmallTransExecute() {
					public void doExecute() throws Exception {
						//支付成功后更新明细状态字段,以防重复支付
						ebankBatchPayDAO.updatePayBatchDetail((String)pvb.get("id"),EBankConstants.pay_success,setYear,financeCode);
						// Building the request throws if the detail has no payer or payee account
						// number; the catch below handles that like a core failure.
						EBankProductToCoreDTO eptc = generateAdvanceProductToCoreByPayBusinessCardBill(pvb,user);
						EBankCoreReturnBean ecrb = ebankCoreBusinessBO.doPayBusinessCardTrade(eptc);
						// A core reply that is not a success is turned into an exception carrying
						// the core's fail reason, so it follows the same catch path.
						if (!ecrb.isSuccess()) {
							throw new Exception(ecrb.getFailReason());
						}
						result.addAll(dealCoreReturnBean(ecrb));
					}});
			} catch (Exception e) {
				log.error(this.getClass().getName(), "凭证号为"+pvb.get("bill_no")+"的明细"+pvb.get("id")+"支付失败！错误信息："+e.getMessage()+ExceptionUtils.getStackTrace(e));
				EBankServerToClientDTO  estc = new EBankServerToClientDTO();
				estc.setIs_success("false");
				estc.setError_msg(e.getMessage());
				estc.setVoucher_no((String)pvb.get("id"));
				/**明细表记录错误信息*/
					ebankBatchPayDAO.updateDetailStatusAndMessage((String) pvb.get("id"),
							EBankConstants.pay_failed, setYear, financeCode, e.getMessage());
				result.add(estc);
			}
		}
		return result;
	}
	/**支付卡还款批量支付（多个凭证号和发放单位的所有数据信息）
	 * @param user 当前用户
	 * @param setYear 年度
	 * @param detail 待支付数据
	 * @return Map 错误信息
	 * */
	public Map doBatchBillPay(final CurrentUser user ,final String setYear, List detail){
		Map returnMap = new HashMap();
		Map allRgMap = new HashMap();
		Map dataMap = null;
		//根据资金申请单位代码分组
		for(int i = 0, n = detail.size(); i < n; i++) {
			dataMap = (Map)detail.get(i);
			final String financeCode = (String) dataMap.get("finance_code");
			if(allRgMap.containsKey(financeCode)) {
				List datalist = (List)allRgMap.get(financeCode);
				datalist.add(dataMap.get("id"));
			}else{
				List datalist = new ArrayList();
				datalist.add(dataMap.get("id"));
				allRgMap.put(financeCode, datalist);
			}
		}

		Iterator iter = allRgMap.entrySet().iterator();
		// Collects one summary line per finance org; the StringBuffer itself, not a String, is
		// returned under "result".
		final StringBuffer errorMessage = new StringBuffer();
		while(iter.hasNext()){
			Map.Entry entry = (Map.Entry) iter.next();
			final String financeCode =(String)entry.getKey();
			final List billIds = (List)entry.getValue();
			final List listNo = new ArrayList();

			try {
				// Each org is paid inside its own outer newTransExecute call, and
				// doBatchBillPayByFinanceCode opens one more per detail inside it.
				transExe.newTransExecute(new SmallTransExecute() {

					@Override
					public void doExecute() throws Exception {
						List list = doBatchBillPayByFinanceCode(user, financeCode, setYear,billIds);
						//统计成功和失败的笔数
						int totalCot = list.size();
						int successCot = 0;
						for(int i = 0; i < totalCot; i++){
							EBankServerToClientDTO estcd = (EBankServerToClientDTO) list.get(i);
							if(Boolean.valueOf(estcd.getIs_success())){
								successCot = successCot + 1;
							}else{
								// Collects the voucher numbers of failed entries; for locally
								// caught failures these are detail ids.
								listNo.add(estcd.getVoucher_no());
							}
						}

						String financeName= eBankFinanceOrgManage.queryFinanceName(financeCode);
						// Message format, for example, an org name followed by code 001 with 4
						// entries and 1 failure gives "…001申请4笔，成功3笔，失败1笔", plus the failed
						// voucher list.
						String alertMsg = financeName+financeCode+"申请"+totalCot+"笔，成功" + successCot +"笔，失败"+(totalCot-successCot)+"笔";

						if(listNo.size()>0){
							alertMsg+="，其中"+listNo.toString()+"支付失败，请进行补录交易流水号！\n";
						}
						// The summary is logged at error level even when every payment succeeded.
						log.error(this.getClass().getName(), alertMsg);
						errorMessage.append(alertMsg);
					}
				});
			} catch(Exception ex) {
				log.error(this.getClass().getName(), ex.getMessage() + ExceptionUtils.getFullStackTrace(ex));
			}
		}
		returnMap.put("result", errorMessage);
		return returnMap;
	}

	/**支付卡还款批量支付单位数据
	 * @param user 当前用户
	 * @param financeCode 资金申请单位代码
	 * @param setYear 年度
	 * @param billIds 待支付明细主键
	 * @return List<EBankServerToClientDTO> 返回类
	 * */
	@SuppressWarnings("unchecked")
	protected List doBatchBillPayByFinanceCode(final CurrentUser user ,final String financeCode,final String setYear, List billIds){
		final List result = new ArrayList();
		final List returnList = new ArrayList();

		// Loads the detail rows for the given ids through the DAO; only the rows it returns are
		// paid.
		final List detail = ebankBatchPayDAO.getBatchPayDetailUnpayById(financeCode,setYear,billIds);//获取支付卡还款将要支付的信息
		int j = detail.size();
		for (int i = 0; i < j; i++) {
			final Map pvb = (Map) detail.get(i);
			try {
				transExe.newTransExecute(new SmallTransExecute() {

					@Override
					public void doExecute() throws Exception {
						// Same order as the business card path: mark paid, build the request, then
						// call the core, here with doPayTrade instead of doPayBusinessCardTrade.
						ebankBatchPayDAO.updatePayBatchDetail((String)pvb.get("id"),EBankConstants.pay_success,setYear,financeCode);
						EBankProductToCoreDTO eptc = generateAdvanceProductToCoreByPayBusinessCardBill(pvb,user);
						EBankCoreReturnBean ecrb = ebankCoreBusinessBO.doPayTrade(eptc);
						if (!ecrb.isSuccess()) {
							throw new Exception(ecrb.getFailReason());
						}
						result.addAll(dealCoreReturnBean(ecrb));
						// After each successful detail, the bill's rows with unpaid status are
						// fetched and advanced in the "批量支付" workflow.
						WhereObject where = new  WhereObject();
						where.setSpecialSql(" bill_status ='"+EBankConstants.unpaid+"'");
						List dataList = ebankBatchPayDAO.doPayBusineesCardBillConfrim((String)pvb.get("bill_no"), setYear, financeCode, user , where);
						if(dataList!=null&&dataList.size()>0){
							user.setActionType("NEXT");
							workFlow.doWorkFlow(user, "批量支付", dataList);
						}
					}});
			} catch (Exception e) {
				log.error(this.getClass().getName(), "凭证号为"+pvb.get("bill_no")+"的明细"+pvb.get("id")+"支付失败！错误信息："+e.getMessage()+ExceptionUtils.getStackTrace(e));
				EBankServerToClientDTO  estc = new EBankServerToClientDTO();
				estc.setIs_success("false");
				estc.setError_msg(e.getMessage());
				estc.setVoucher_no((String)pvb.get("id"));
				// Copied into a final local so the anonymous block below can use it.
				final String message=e.getMessage();
				try {
					// Recording the failure and advancing the bill run in a separate
					// newTransExecute call; a failure there is only logged, and the failed entry
					// is still added to the result.
					transExe.newTransExecute(new SmallTransExecute() {
						public void doExecute() throws Exception {
							/**明细表记录错误信息*/
								ebankBatchPayDAO.updateDetailStatusAndMessage((String) pvb.get("id"),
										EBankConstants.pay_failed, setYear, financeCode, message);
								WhereObject where = new WhereObject();
								where.setSpecialSql(" bill_status ='" + EBankConstants.unpaid + "'");
								List dataList = ebankBatchPayDAO.doPayBusineesCardBillConfrim((String) pvb.get("bill_no"), setYear, financeCode, user, where);
								if (dataList != null && dataList.size() > 0) {
									user.setActionType("NEXT");
									workFlow.doWorkFlow(user, "批量支付", dataList);
								}
						}
					} );

				} catch (Exception e1) {
					log.error(this.getClass().getName(), e1.getMessage() + ExceptionUtils.getStackTrace(e1));
				}
				result.add(estc);
			}

		}
		result.addAll(returnList);
		return result;
	}
	/**公务卡还款组装发送核心实体*/
	private EBankProductToCoreDTO generateAdvanceProductToCoreByPayBusinessCardBill(Map pvb,CurrentUser user) throws Exception{
		EBankProductToCoreDTO productToCoreDto = null;
		Map payAccountMap = new HashMap();
		Map payeeAccountMap = new HashMap();
		// pay_money must be a numeric String. A null or non-numeric value throws here, before the
		// try, so this method does not log it.
		BigDecimal payMoney = new BigDecimal((String)pvb.get("pay_money"));//金额
		try {
			// The paying side comes from the detail's old_payee_* columns, and the receiving side
			// from its payee_* columns.
			payAccountMap.put("account_no",pvb.get("old_payee_account_no"));
			payAccountMap.put("account_name",pvb.get("old_payee_account_name"));
			payAccountMap.put("account_bank",pvb.get("old_payee_account_bank"));
			payeeAccountMap.put("account_no",pvb.get("payee_account_no"));
			payeeAccountMap.put("account_name",pvb.get("payee_account_name"));
			payeeAccountMap.put("account_bank",pvb.get("payee_account_bank"));

			// Only the account numbers are checked. A null name or bank becomes the text "null"
			// through the string concatenations below.
			if(payAccountMap.get("account_no")==null){
				throw new Exception("支付出现异常：找不到付款人账号！");
			}
			if(payeeAccountMap.get("account_no")==null){
				throw new Exception("支付出现异常：找不到收款人账号！");
			}
			productToCoreDto = new EBankProductToCoreDTO();
			productToCoreDto.setVoucher_no((String)pvb.get("id"));//凭证号
			productToCoreDto.setTran_amt(String.valueOf(payMoney.doubleValue()));//金额
			productToCoreDto.setPay_account_no(""+payAccountMap.get("account_no"));
			productToCoreDto.setPay_account_name(""+payAccountMap.get("account_name"));
			productToCoreDto.setPay_account_bank(""+payAccountMap.get("account_bank"));
			//收款银行
			productToCoreDto.setPayee_account_no(""+payeeAccountMap.get("account_no"));
			productToCoreDto.setPayee_account_name(""+payeeAccountMap.get("account_name"));
			productToCoreDto.setPayee_account_bank(""+payeeAccountMap.get("account_bank"));
			productToCoreDto.setFinance_code((String)pvb.get("finance_code"));//单位代码
			productToCoreDto.setSet_year(String.valueOf(pvb.get("set_year")));//年度
			productToCoreDto.setHold2(DateHandler.getDateFromNow(0, "yyyyMMdd"));
			productToCoreDto.setTran_amt(payMoney.abs().toString()); //必须为金额的绝对值
			// The user code comes from the DAO for the current user and is sent with the request.
			productToCoreDto.setUser_code(ebankBatchPayDAO.getUserCode(user));
		} catch (Exception e) {
			// Logs the full stack trace, then rethrows with the message only, so the cause is not
			// kept.
			log.error(this.getClass().getName(), "公务卡还款发送核心组装报错"+ e.getMessage()+ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
		return productToCoreDto;
	}


	/**处理核心返回实体*/
	@SuppressWarnings("unchecked")
	private List dealCoreReturnBean(EBankCoreReturnBean coreReturnBean) {
		// Maps each core account entry to a client result, copying its voucher, success flag and
		// error. An empty account list adds nothing, so that payment does not appear in the
		// counts.
		List listAccount = coreReturnBean.getListAccount();
		List listResult = new  ArrayList();
		EBankServerToClientDTO sTcDto = null;

		int size = listAccount.size();
		for (int i = 0; i < size; i++) {
			EBankCoreAccountDTO accountDto = (EBankCoreAccountDTO)listAccount.get(i);
			sTcDto = new EBankServerToClientDTO();
			sTcDto.setVoucher_no(accountDto.getVoucher_no());
			sTcDto.setIs_success(accountDto.getIs_success());
			sTcDto.setError_msg(accountDto.getError_msg());
			listResult.add(sTcDto);
		}
		return listResult;
	}
	/**公务卡还款待确认明细查询（待支付和支付失败） **/
	@SuppressWarnings({"deprecation", "unchecked" })
	public PageListBean loadPayCardConfirmData(Map bill, FPaginationDTO page,WhereObject where) throws Exception {
		where.setAlias("t");
		// Uses the fixed alias t and shows only statuses 1 and 3 (pending and failed). The bill
		// map supplies finance_code, bill_no and the set_year used for the query year.
		String sql = "select t.*,( case when bill_status='1' then '待支付' when bill_status='2' then '支付成功' " +
				"when bill_status = '3' then '支付失败' else '退款' end ) as status " +
				"from ebank_pay_batch_detail t where 1=1 and finance_code =? and bill_no=? and bill_status in('1','3') "
				+ where.getOrderBy();
		List retList = query.genericQueryByPage(sql , new String[]{(String)bill.get("finance_code"),(String)bill.get("bill_no")}, Integer.parseInt((String)bill.get("set_year")), XMLData.class, page, true);
		return new PageListBean(page, retList);
	}

	/**公务卡还款/退款/个人补录交易流水号/核对线下是否支付
	 * 单据信息取自第一条明细 */
	public Map<String, Object> doConfirm(List confirmBills,String isPay,String xagentBusinessNo) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The year, org and bill number come from the first row; an empty list throws here, before
		// the try, so the exception reaches the caller.
		Map map = (Map)confirmBills.get(0);
		String setYear = (String)map.get("set_year");
		String financeCode = (String)map.get("finance_code");
		String billNo = (String)map.get("bill_no");
		try{
			CurrentUser user = WfUserContext.getCurrentUser();//当前操作者
			// Every selected detail id is updated in one call with the isPay code and the
			// transaction serial number.
			ebankBatchPayDAO.doPayBusinessCardStatusSuccess(isPay,EBankUtil.getKeys(confirmBills,"id"),setYear,xagentBusinessNo);
			WhereObject where = new  WhereObject();
			// Repayment and refund advance the bill's unpaid and failed rows; every other mode
			// advances only unpaid rows.
			if(EBankConstants.repayment.equals(isPay)||EBankConstants.refund.equals(isPay)){
				where.setSpecialSql(" bill_status in('"+EBankConstants.unpaid+"','"+EBankConstants.pay_failed+"')");
			}else{
				where.setSpecialSql(" bill_status ='"+EBankConstants.unpaid+"'");
			}
			List dataList = ebankBatchPayDAO.doPayBusineesCardBillConfrim(billNo, setYear, financeCode, user,where);
			if(dataList!=null&&dataList.size()>0){
				user.setActionType("NEXT");
				workFlow.doWorkFlow(user, "批量支付", dataList);
			}
			if(EBankConstants.repayment.equals(isPay)){
				result.put("flag", true);
				result.put("result", "手动还款操作成功！");
			} else if(EBankConstants.refund.equals(isPay)){
				result.put("flag", true);
				result.put("result", "手动退款操作成功！");
			} else if("4".equals(isPay)){
				result.put("flag", true);
				result.put("result", "补录交易流水号成功！");
			} else{
				result.put("flag", true);
				result.put("result", "线下支付成功！");
			}
		} catch (Exception e) {
			log.error(this.getClass().getName(), "凭证号" + billNo + "补录交易流水号失败！线下确认支付失败！错误信息：" + e.getMessage() + ExceptionUtils.getStackTrace(e));
			result.put("flag", false);
			result.put("result", "操作失败，原因：" + e.getMessage());
		}
		return result;
	}
}
