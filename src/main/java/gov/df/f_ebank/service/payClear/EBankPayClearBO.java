/*
 * Serves the clearing screens for agent pay bills and clear bills. List queries first pass the
 * WhereObject through figureLoadSql, which adds workflow-task and data-right conditions, and then
 * select only the bills that have matching detail rows. Confirmation groups the selected bills by
 * finance code. Each bill then runs in its own small transaction that can advance the workflow,
 * stamp clear dates, deduct balances and update the bill rows. A return also groups bills by
 * finance code, with one small transaction per group: it moves the workflow back, rewrites
 * workflow entity ids and reports the return outward. The list methods and figureLoadSql share one
 * mutable WhereObject, so its alias and special SQL depend on the order of calls.
 */
package gov.df.f_ebank.service.payClear;

import gov.df.f_ebank.api.agent.IEBankAgentBusiness;
import gov.df.f_ebank.api.common.Query;
import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.api.config.financeOrgManage.IEBankFinanceOrgManage;
import gov.df.f_ebank.api.payClear.IEBankPayClear;
import gov.df.f_ebank.bean.domain.EBankPayAgentBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.DataRight.EBankDataRightBO;
import gov.df.f_ebank.service.common.balance.EBankBalanceBO;
import gov.df.f_ebank.service.config.paramConf.ParamConfDAO;
import gov.df.f_ebank.service.pay.EBankNormalDAO;
import gov.df.f_ebank.service.util.EBankAsspServiceUtil;
import gov.df.f_ebank.service.util.EBankBillTypeParam;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.f_ebank.util.exception.BaseException;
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

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankPayClearBO implements IEBankPayClear {
	
	/**
	 * Supplies the data-right WHERE fragment that figureLoadSql appends after the workflow
	 * fragment.
	 */
	@Autowired
	private EBankDataRightBO idataright;
	@Autowired
	public ILog log;
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	/**
	 * Supplies the workflow task table and WHERE fragments used to narrow list queries to the
	 * user's tasks in a given state.
	 */
	@Autowired
	private IWorkFlowNew workFlowNew;	
	@Autowired
	private IEBankConf ebankConf;
	@Autowired
	private EBankWorkflowBO workFlow;
	@Autowired
	private EBankBaseDAO eBankBaseDAO;
	@Autowired
	private EBankBalanceBO eBankBalanceBO;
	@Autowired
	private ParamConfDAO paramConf;
	@Autowired
	private EBankAsspServiceUtil eBankAsspServiceUtil;
	@Autowired
	private EBankNormalDAO ebankNormalDao;
	@Autowired
	private Query query;
	@Autowired
	private IEBankFinanceOrgManage eBankFinanceOrgManage;
	/**
	 * Runs each SmallTransExecute through newTransExecute; confirmation uses one call per bill,
	 * return uses one call per finance-code group.
	 */
	@Autowired
	private SmallTransService transExe;
	@Autowired
	private IEBankAgentBusiness  eBankAgentBusiness;
	
	/**
	 * 获取财政代理支付凭单清算信息
	 * 
	 */
	@Override
	public PageListBean loadPayClearBillData(String currentState,String financeCode,String setYear, WhereObject where, FPaginationDTO page) throws Exception {
		// Selects agent bills whose ids occur in at least one ebank_pay_detail row that passes the
		// workflow and data-right filter; the detail filter lives inside the IN subquery.
		CurrentUser user=WfUserContext.getCurrentUser();		
		where.setAlias("a");
		// figureLoadSql reads where.getAlias() to build its fragments, so the alias must be "a"
		// first to match the detail table alias in the subquery.
		figureLoadSql(user, where, currentState,"ebank_pay_detail");//走工作流查询数据权限
		StringBuffer sql= new StringBuffer();
		String[] params = null;
		// With "000000" the subquery is not bound to one finance code: it is limited to the user's
		// finance orgs from getFinanceOrgData, or left unlimited when that list is empty; any
		// other code is bound as a parameter.
		if("000000".equals(financeCode))
		{
			List list = ebankConf.getFinanceOrgData(user);
			Map map = null;
			// getRelatingAlias follows "ebank_pay_detail a" directly, because figureLoadSql stores
			// the workflow table clause with a leading comma.
			sql.append("select b.*,e.chr_name as finance_name from ebank_agent_bill b,ebank_finance_org e where b.id in(select agent_bill_id from ebank_pay_detail a ")
			.append(where.getRelatingAlias())		
			.append(" where a.set_year = ?");
			// Only set_year is bound in this branch, so params must stay in step with the single
			// placeholder.
			params = new String[]{setYear};
			if(list.size()==0)//未设置分管单位
			{
				sql.append(" ").append(where.getSpecialSql()+")");
			}
			else
			{	
				sql.append(" and ");
				// Builds an IN condition on a.finance_code from the chr_code values of the org
				// list.
				sql.append(Tools.getInSql("a", "finance_code", EBankUtil.getKeys(list, "chr_code"), "2"));
				sql.append(where.getSpecialSql()+")");
			}
		}
		else
		{
			sql.append("select b.*,e.chr_name as finance_name from ebank_agent_bill b,ebank_finance_org e where b.id in(select agent_bill_id from ebank_pay_detail a ")
			.append(where.getRelatingAlias())
			.append(" where a.finance_code = ? and a.set_year = ? ")
			.append(where.getSpecialSql()+")");
			params = new String[]{financeCode, setYear};
		}
		// Joins each bill to its finance org so finance_name can be returned alongside the bill
		// columns.
		sql.append(" and b.finance_code=e.chr_code ");
		where.setAlias("b");
		// The alias is switched to "b" just before getOrderBy, so the ordering is built for the
		// outer bill table rather than the detail subquery.
		sql.append(where.getOrderBy());
		// setYear must be numeric or parseInt throws; the page object is filled by the paged query
		// and returned together with the rows.
		List retList = query.genericQueryByPage(sql.toString(),params, Integer.parseInt(setYear), XMLData.class, page, true);
		return new PageListBean(page,retList);
	}
	
	/**
	 * 获取财政授权支付清算信息
	 * 
	 */
	@Override
	public PageListBean loadPayClearNoteData(String currentState,String financeCode,String setYear,WhereObject where, FPaginationDTO page) throws Exception {
		// Same pattern as loadPayClearBillData, but for clear bills linked through
		// ebank_clear_detail. The SQL has no set_year condition; the year only reaches the query
		// call.
		CurrentUser user=WfUserContext.getCurrentUser();
		where.setAlias("a");
		figureLoadSql(user, where, currentState,"ebank_clear_detail");//走工作流查询数据权限
		StringBuffer sql= new StringBuffer();
		String[] params = null;
		if("000000".equals(financeCode))
		{
			List list = ebankConf.getFinanceOrgData(user);
			Map map = null;
			sql.append("select b.*,e.chr_name as finance_name from ebank_clear_bill b,ebank_finance_org e where b.id in(select clear_bill_id from ebank_clear_detail a ")
			   .append(where.getRelatingAlias());
			// "where 1=1" gives the special SQL a WHERE to attach to when no org list limits
			// finance codes.
			if (list.size() == 0) {//未设置分管单位
				sql.append(" where 1=1 ").append(where.getSpecialSql()+")");
			}else{
				sql.append(" where ");	
				sql.append(Tools.getInSql("a", "finance_code", EBankUtil.getKeys(list, "chr_code"), "2"));
				sql.append(where.getSpecialSql()+")");
			}
		}
		else
		{
			sql.append("select b.* ,e.chr_name as finance_name from ebank_clear_bill b,ebank_finance_org e where b.id in(select clear_bill_id from ebank_clear_detail a ")
			    .append(where.getRelatingAlias()).append(" where a.finance_code = ? ")
			    .append(where.getSpecialSql()+")");
			// Only the finance code is bound here, and params stays null in the "000000" branch.
			params = new String[]{financeCode};
		}
		sql.append(" and b.finance_code=e.chr_code ");
		where.setAlias("b");
		sql.append(where.getOrderBy());
		List retList = query.genericQueryByPage(sql.toString(), params,Integer.parseInt(setYear), XMLData.class, page, true);
		return new PageListBean(page,retList);
	}


	/**
	 * 组装走工作流SQL：预算处、国库处各经济业务部门进行具体业务处理时走工作流进行公共查询传入WhereObject和处理状态。
	 * 
	 * @param user
	 *            用户信息：包括用户ID、功能节点ID、岗位ID等
	 * @param state
	 *            处理状态：具体处理节点名称
	 * @param detailTable
	 *            明细数据表的名称
	 * @param where
	 *            set_year：虚拟年度。 处理数据的年度 chr_code：单据标识(bill_no,
	 *            single_id),单据编号(m_bill_no),主表数据类型(vt_code),维表(vt_code)
	 * @return where 组装sql的where对象
	 */
	public WhereObject figureLoadSql(CurrentUser user, WhereObject where, String state,String detailTable) {
	        // Mutates and returns the same WhereObject. Its relating alias gets the workflow
	        // tables, and its special SQL gets the workflow and data-right conditions.
	        try
	        {
	            String menuId = user.getMenuId();
	            String menuType = "";
	            // The menu's menu_parameter gives the menu type passed to the data-right lookup.
	            String menuTypeSql = " select t.menu_parameter menu_type from sys_menu t where  menu_id = ? ";
				List menuList = generalDAO.findBySql(menuTypeSql, new Object[]{menuId});
				// No matching menu row leaves the menu type empty.
				if(menuList.size()!=0){
					menuType = (String) ((Map)menuList.get(0)).get("menu_type");
				}
				// A null column value is normalized to an empty string before the data-right call.
				if(menuType == null){
					menuType = "";
				}
				//获取数据权限sql
				FRightSqlDTO dataRightSql = idataright.getSqlBusiRightByJoin(user.getUserId(),user.getRoleId(),where.getAlias(),detailTable,menuType);//获取sql语句
	            //获取走工作流的查询数据
	            String alias = where.getAlias();
	            // Task SQL is built for the user, role, menu and processing state, using the
	            // current alias.
	            FWFSqlDTO fwfsqldto=workFlowNew.getTasksWithRightBySqlByJoin(user.getUserId(),user.getRoleId(),user.getMenuId(),state,alias);
	            String tableClause = fwfsqldto.getTable_clause();
	            // A table clause is stored with a leading comma so it can be appended straight
	            // after the detail table in a FROM list.
	            if(tableClause!=null&&!"".equals(tableClause))
	            {
	            	where.setRelatingAlias(","+tableClause);//处理关系表
	            }
	            // The result is the old special SQL, then where.toString(), then the workflow
	            // clause, then the data-right clause, all written back. A second call on the same
	            // WhereObject appends again on top of the first.
	            String specialSql = where.getSpecialSql()+" "+where.toString()+ fwfsqldto.getWhere_clause()+dataRightSql.getWhere_clause();//查询sql
	            where.setSpecialSql(specialSql);
	        }
	        catch(Exception e)
	        {
	            // Any failure is logged and rethrown as WorkFlowException, which aborts the list
	            // query.
	            log.error(this.getClass().getName(),"走工作流查询数据失败："+e.getMessage());
				throw new WorkFlowException(e.getMessage(),e);
	        }
	        return where;
	    }	

  /**
   * 获取授权支付凭单清算明细信息
   * 
   */
  @Override
	public PageListBean loadPayClearDetailData(String bill_no, String financeCode, String setYear, FPaginationDTO page, String condition) throws Exception {
    // condition is placed after "order by", so the caller must pass a non-empty ordering
    // expression.
    String sql = "";
    String[] params = null;
    // "000000" drops the finance code filter and keys only on agent_bill_no; other codes filter on
    // both.
    if("000000".equals(financeCode))
    {
    	sql = "select t.* from ebank_pay_detail t where 1=1 and  agent_bill_no=? order by "+condition;
    	params = new String[]{bill_no};
    }
    else
    {
    	sql = "select t.* from ebank_pay_detail t where 1=1 and finance_code = ? and agent_bill_no=? order by "+condition;
    	params = new String[]{financeCode, bill_no};
    }
    // The paged query fills page, and page is returned with the detail rows.
    List retList = query.genericQueryByPage(sql,params, Integer.parseInt(setYear),XMLData.class,page, true);
    return new PageListBean(page,retList);
  }

  /**
   * 获取授权支付清算单明细信息
   * 
   */
  @Override
	public PageListBean loadPayClearNoteDetailData(String bill_id, String financeCode, String setYear, FPaginationDTO page, String condition)
			throws Exception {
    // Detail rows of one clear bill, keyed by clear_bill_id; condition again supplies the ORDER BY
    // text.
    String sql = ""; 
    String[] params = null;
    if("000000".equals(financeCode))
    {
    	sql = "select t.* from ebank_clear_detail t where 1=1 and  clear_bill_id = ? order by "+condition;
    	params = new String[]{bill_id};
    }
    else
    {
    	sql = "select t.* from ebank_clear_detail t where 1=1 and finance_code = ? and clear_bill_id=? order by "+condition;
    	params = new String[]{financeCode, bill_id};
    }
    List retList = query.genericQueryByPage(sql,params, Integer.parseInt(setYear),XMLData.class, page,true);
    return new PageListBean(page,retList);
  }
  
  /**
   * 授权支付、财政代理支付凭单清算确认
   * 
   * @param user
   *            当前用户信息
   * @param vt_code
   *            调用者VT_CODE
   * @param billnosAndFinanceCode
   *            凭单id和财政编码
   * @param set_year
   *            虚拟年度
   * @param isFlow
   *            是否需要走工作流
   * @return Map key = error_msg,error_msg= 提示信息
   */
  @Override
	public Map doCommonPayByFinanceCode(CurrentUser user, final String vt_code, List billnosAndFinanceCode, String set_year, final boolean isFlow) throws Exception {
 
	  // Only error_msg is returned; it holds a summary for every finance-code group, even when
	  // nothing failed.
	  Map returnMap = new HashMap();//返回结果
	  Map allRgMap = new HashMap();//处理凭单号按单位编码分组Map
	  Map dataMap = null;//临时变量
	  int n=billnosAndFinanceCode.size();
	  
	  //将所有单据号按单位编码分组
	  for(int i=0;i<n;i++)//循环所有单据
	  {
		  // Each input map must carry finance_code and id. For example, (A,1), (B,2), (A,3) group
		  // as A → [1,3] and B → [2]. Because a HashMap holds the groups, their order in the
		  // message is not fixed.
		  dataMap = (Map)billnosAndFinanceCode.get(i);
	      String financeCodeLine = (String)dataMap.get("finance_code");
	      if(allRgMap.containsKey(financeCodeLine))
	      {
	    	  List datalist = (List)allRgMap.get(financeCodeLine);
	    	  datalist.add(dataMap.get("id"));
	      }
	      else
	      {
	    	  List datalist =  new ArrayList();
		      datalist.add(dataMap.get("id"));
		      allRgMap.put(financeCodeLine, datalist);
	      }
	  }
	  //遍历按单位编码分组的Map
	  Iterator iter = allRgMap.entrySet().iterator(); 
	  StringBuffer errorMessage = new StringBuffer();//错误提示信息
	  while (iter.hasNext())//循环
	  {
	   
	   	Map.Entry entry = (Map.Entry) iter.next(); 
	   	StringBuffer errorMsg = new StringBuffer();//错误提示信息
	   	// errorSum and errorMsg reset per finance-code group, so each summary counts only that
	   	// group's bills.
	   	int errorSum = 0;
	   	final String financeCodeLine = (String)entry.getKey();//得到单位编码
	   	String financeName = eBankFinanceOrgManage.queryFinanceName(financeCodeLine);
	   	List ids = (List)entry.getValue();
		// Loads each bill of the group with its detail DTOs attached.
		List dtoList = loadVoucherBillDtoList(financeCodeLine,Integer.parseInt(set_year),ids);//根据单位获取明细
		int dtoCount = dtoList.size();
		for(int i=0;i<dtoCount;i++)
		{
			// Copied into a final variable so the anonymous transaction body can use it.
			final EBankPayAgentBillDTO finalPvb = (EBankPayAgentBillDTO)dtoList.get(i);
			try{
				
				// 单据循环小事务
				transExe.newTransExecute(new SmallTransExecute() {
					public void doExecute() throws Exception {
						// The workflow runs before any data update, so a workflow exception stops
						// this bill's updates.
						if (isFlow)
							workFlow.doWorkFlow(user,user.getOperationName(),finalPvb.getDetails(), false, false);
						// The bill and each detail are stamped with today's date as the clear
						// date.
						finalPvb.setClear_date(DateHandler.getToday());//确认时清算时间为当前日期
						//明细存放List
						List detailMapList = new ArrayList();
						// A bill counts as direct payment if any of its details has a pk_name
						// containing 直接.
						boolean isDirect = false;
						int detailCount = finalPvb.getDetails().size();
						for(int detailIndex=0;detailIndex<detailCount;detailIndex++)//循环已选择明细
						{
							EBankPayVoucherDTO detailDTO = (EBankPayVoucherDTO)finalPvb.getDetails().get(detailIndex);
							detailDTO.setClear_date(DateHandler.getToday());
							detailMapList.add(detailDTO.toXMLData());
							if(detailDTO.getPk_name().indexOf("直接")>-1)//判断是否直接支付
							{
								isDirect = true;
							}
							//更新版本表中的明细表 				 
							eBankBaseDAO.batchUpdateDataBySql("ebank_pay_detail",
									new String[]{"clear_date"},
									finalPvb.getDetails(),
									new String[]{"id","finance_code"},Integer.parseInt(set_year));
							//更新版本表中的主表			
							String sql = " update ebank_pay_bill set bill_status=? , clear_date=?  where bill_no=? and finance_code=? ";
							// Sets bill_status "4" and the clear date on ebank_pay_bill rows whose
							// bill_no is the detail's voucher bill number within this finance
							// code.
							eBankBaseDAO.executeBySql(sql, new String[]{"4",finalPvb.getClear_date(),detailDTO.getVoucher_bill_no(),financeCodeLine},Integer.parseInt(set_year));
						}
						// The balance type on the table parameter depends on isDirect: "5108" when
						// true, "5106" otherwise.
						EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vt_code);
						if(isDirect)//直接支付业务
						{
							param.setBalanceType("5108");
						}else
						{
							param.setBalanceType("5106");
						}
					   
						// Deducts balances using the detail rows collected as XMLData for this
						// bill.
						eBankBalanceBO.deductBalanceByRgCode(detailMapList, financeCodeLine,vt_code,Integer.parseInt(set_year));
						
						//更新主表本次清算时间及清算金额
						Map map = new HashMap();
						// The agent bill row is matched on id and finance_code; xpay_money takes
						// the bill's pay_money_str.
						map.put("id", finalPvb.getId());
						map.put("finance_code", finalPvb.getFinance_code());
						map.put("xpay_money", finalPvb.getPay_money_str());
						map.put("clear_date", finalPvb.getClear_date());
						eBankBaseDAO.updateDataBySql("ebank_agent_bill",new String[]{"clear_date","xpay_money"},map,new String[]{"id","finance_code"},Integer.parseInt(set_year));
					}
				});
			
			} catch (Exception e) {
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getFullStackTrace(e));
				errorMsg.append(e.getMessage());
				errorSum++; 
			}
		}
		//记录提示信息
		String alertMsg = financeName + financeCodeLine+"申请"+dtoList.size()+"笔，"+"成功"+(dtoList.size()-errorSum)+"笔，"+"失败"+errorSum+"笔！\n";
		errorMessage.append(alertMsg + errorMsg.toString());
	 }
		//遍历结束
	returnMap.put("error_msg", errorMessage.toString());
		return returnMap;
	}
  /**
	 * 加载清算时根据凭单id(或多个)，获取所有相关数据（主表和明细）
	 * 
	 * 将明细表数据放到DTO的List属性details中
	 * @param financeCode
	 * @param setYear
	 * @param ids
	 * @return
	 */
	public List loadVoucherBillDtoList( String financeCode,int setYear,List ids){
		
		// Builds an IN condition on ID with an empty alias, so the column is unprefixed, and
		// appends it after the finance code condition.
		WhereObject whereObject = new WhereObject();
		whereObject.in("ID", ids);
		whereObject.setAlias("");
		String sql1="select * from ebank_agent_bill  where finance_code = ?"
		+whereObject;
		List list1 = eBankBaseDAO.findBeanBySql(sql1, new Object[]{financeCode}, EBankPayAgentBillDTO.class, setYear);
		// Returns null rather than an empty list when no bill matches.
		if(list1==null || list1.isEmpty()){ 
			return null;
		} 
		
		// One detail query per bill; agent_bill_id is also selected as vou_bill_id before the rows
		// are mapped to EBankPayVoucherDTO.
		for(int i=0;i<list1.size();i++){
			EBankPayAgentBillDTO voucherBillDto = (EBankPayAgentBillDTO)list1.get(i);
			String sql = "select a.*, a.agent_bill_id as vou_bill_id from ebank_pay_detail a where a.agent_bill_id = ? and a.finance_code=?";
			List list2 = eBankBaseDAO.findBySql(sql, new Object[]{voucherBillDto.getId(),financeCode}, setYear);
			List list3 = xml2Dto(list2,new EBankPayVoucherDTO(),false);
			voucherBillDto.setDetails(list3);
		}
		return list1;
	}

	/**
	 * target is used only for its class. Each row becomes a new instance made with the no-argument
	 * constructor and filled by copyProperties, and any error is wrapped in BaseException.
	 */
	public static List xml2Dto(List list, Object target, boolean flag) {
		List result = new ArrayList();
		Object o = null;
		Class paraclazz = null;
		try {
			for (int i = 0; i < list.size(); i++) {
				o = list.get(i);
				if(paraclazz==null)paraclazz = o.getClass();
				Object source = o;
				o = target.getClass().newInstance();
				copyProperties(o, source);
				result.add(o);
			}
		} catch (InstantiationException e) {
			throw new BaseException(e);
		} catch (IllegalAccessException e) {
			 throw new BaseException(e);
		} catch (Exception e) {
			throw new BaseException(e);
		}
		return result;
	}
	
	/**
	 * BeanUtils.copyProperties copies matching properties from orig to dest; a Map source supplies
	 * them by key. Access and invocation failures are rethrown as BaseException carrying the
	 * underlying cause.
	 */
	public static void copyProperties(Object dest, Object orig){
		try {
			BeanUtils.copyProperties(dest, orig);
		} catch (IllegalAccessException e) {
			throw new BaseException(e.getCause());
		} catch (InvocationTargetException e) {
			throw new BaseException(e.getCause());
		}
	}
	
	/**
	 * 预算外清算确认退回，按单位编码分组，每组一个小事务
	 * 
	 * @param user
	 * @param vt_code
	 * @param billnosAndFinanceCode
	 * @param set_year
	 * @param isFlow
	 * @param isBenHang
	 * @return Map is_success：1成功，0失败；error_msg：错误信息
	 */
	public Map doReturnEXFundByFinanceCode(CurrentUser user, final String vt_code, List billnosAndFinanceCode, String set_year, final boolean isFlow,String isBenHang) throws Exception{
		 // Groups bill_no values by finance_code, and each group is returned inside one
		 // transaction call, so a failure affects its whole group. is_success is "0" if any group
		 // added to the error text.
		 Map returnMap = new HashMap();//返回结果
		 Map allRgMap = new HashMap();//处理凭单号按单位编码分组Map
		  Map dataMap = null;//临时变量
		  int n=billnosAndFinanceCode.size();
		  
		  //将所有单据号按单位编码分组
		  for(int i=0;i<n;i++)//循环所有单据
		  {
			  dataMap = (Map)billnosAndFinanceCode.get(i);
		      String financeCodeLine = (String)dataMap.get("finance_code");
			  if(allRgMap.containsKey(financeCodeLine))
			  {
	    	  List datalist = (List)allRgMap.get(financeCodeLine);
	    	  datalist.add(dataMap.get("bill_no"));
	      }
	      else
	      {
	    	  List datalist =  new ArrayList();
		      datalist.add(dataMap.get("bill_no"));
		      allRgMap.put(financeCodeLine, datalist);
	      }
	  }
	//遍历按单位编码分组的Map
	  Iterator iter = allRgMap.entrySet().iterator(); 
	  StringBuffer errorMessage = new StringBuffer();//错误提示信息
	  while (iter.hasNext())//循环
	  {
		   	Map.Entry entry = (Map.Entry) iter.next(); 
		   	final String financeCodeLine = (String)entry.getKey();//得到单位编码
		   	final List bill_nos = (List)entry.getValue();
		   	try {
		   		transExe.newTransExecute(new SmallTransExecute(){ 
		   			@Override
		   			public void doExecute() throws Exception {
		   				// Every bill in the group is returned with the same fixed message.
		   				backPayVoucherBillNoDeleteWfAndDataByFinanceCode(user, financeCodeLine, set_year, bill_nos, vt_code, "预算外清算确认岗退回",isBenHang);
		   			}
		   		});
			}catch(Exception e){
				// A failed group is logged and its message collected, and the remaining groups are
				// still processed.
				log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getFullStackTrace(e));
				errorMessage.append(e.getMessage());
			}
	  }
	  if(errorMessage.length()>0) {
		  returnMap.put("is_success", "0");
		  returnMap.put("error_msg", errorMessage.toString());
	  }
	  else{
		  returnMap.put("is_success", "1");
	  }
	  
		return returnMap;
	}
	
	
	public boolean backPayVoucherBillNoDeleteWfAndDataByFinanceCode(CurrentUser user, final String financeCode, final String setYear,
			List listBillNos, String vtCode, String message,String isBenHang) throws Exception {
		// Loads the bills with their details; this returns null when no bill matches.
		List bills = findPayVoucherBillWithDetails(listBillNos,financeCode, setYear);//查询出所有主表，及其明细。
		try {
			List voucher_bill_ids = new ArrayList();
			List detailIds = new ArrayList();
			List flowBills = new ArrayList();
			int billCount = bills.size();
			// One message slot per bill, used when the return is logged.
			String[] messages = new String[bills.size()];
			//判断是否是直接录入的主表(src 102):是102的凭单无需走工作流
			String pb_src = paramConf.getEBankConfParam("ebank_src","102",financeCode); //凭单来源类型
			for (int i = 0; i < billCount; i++) {
				EBankPayAgentBillDTO dto = (EBankPayAgentBillDTO) bills.get(i);
				voucher_bill_ids.add(dto.getId());
				// Bills whose bank org code differs from the configured value go through the
				// workflow, and their details' work_flow_entity_id values are collected.
				String orgCode = ebankNormalDao.getBankOrgCode(dto.getPb_code(),"2");
				// org_code != pb_src 走工作流
				if (!orgCode.equals(pb_src)) { // 走工作流
					//明细表的工作流entity_id
					detailIds.addAll(EBankUtil.getKeys(dto.getDetails(), "work_flow_entity_id"));
					flowBills.add(dto);
				}
				messages[i] = message;	//此数组用于工作流退回记录日志
			}

			// The workflow step and entity id rewrites run only when at least one bill goes
			// through the workflow.
			if(detailIds.size()>0){
			//执行退回工作流操作
			user.setActionType("BACK");
			// The action type is set to BACK before the call, and an empty or null result aborts
			// the whole group.
			List data = workFlow.doWorkFlow(user, "", flowBills, false, false);//doWorkFlow 公共 退回
			if (data == null || data.size() < 1) {
				throw new Exception("数据走工作流出错！");
			}
			
			StringBuffer updatesql = new StringBuffer();
			//更新当前待办表
			updatesql.delete(0, updatesql.length());
			// In each of four workflow tables, an entity_id that matches a detail's
			// work_flow_entity_id becomes that id followed by agent_bill_id; for example, E1 with
			// bill B9 becomes E1B9.
			updatesql.append("update sys_wf_current_item s set entity_id = ")
					.append("(select work_flow_entity_id||agent_bill_id from ebank_pay_detail p where p.work_flow_entity_id=s.entity_id)  ")
					.append(" where set_year = ? and rg_code = ? and ").append(WhereObject.inSql("entity_id", detailIds));
			// Binds the user's set year and rg_code, while the DAO year comes from the setYear
			// argument.
			eBankBaseDAO.executeBySql(updatesql.toString(), new Object[] {new Integer(user.getSetYear()),user.getRg_code() }, Integer.parseInt(setYear));
				
			// 更新待办任务表
			updatesql.delete(0, updatesql.length());
			updatesql.append("update sys_wf_current_tasks s set entity_id = ")
					.append("(select work_flow_entity_id||agent_bill_id from ebank_pay_detail p where p.work_flow_entity_id=s.entity_id)  ")
					.append(" where set_year = ? and rg_code = ? and ").append(WhereObject.inSql("entity_id", detailIds));
			eBankBaseDAO.executeBySql(updatesql.toString(), new Object[] { new Integer(user.getSetYear()),user.getRg_code() },Integer.parseInt(setYear));
				
			// 更新办理完成表
			updatesql.delete(0, updatesql.length());
			updatesql.append("update sys_wf_complete_item s set entity_id = ")
					.append("(select work_flow_entity_id||agent_bill_id from ebank_pay_detail p where p.work_flow_entity_id=s.entity_id)  ")
					.append(" where set_year = ? and rg_code = ? and ").append(WhereObject.inSql("entity_id", detailIds));
			eBankBaseDAO.executeBySql(updatesql.toString(), new Object[] {new Integer(user.getSetYear()),user.getRg_code() }, Integer.parseInt(setYear));
				
			// 更新办理完成任务表
			updatesql.delete(0, updatesql.length());
			updatesql.append("update sys_wf_complete_tasks s set entity_id = ")
					.append("(select work_flow_entity_id||agent_bill_id from ebank_pay_detail p where p.work_flow_entity_id=s.entity_id)  ")
					.append(" where set_year = ? and rg_code = ? and ").append(WhereObject.inSql("entity_id", detailIds));
			eBankBaseDAO.executeBySql(updatesql.toString(), new Object[] {new Integer(user.getSetYear()),user.getRg_code() }, Integer.parseInt(setYear));
			updatesql.delete(0, updatesql.length());
			}
			 
			/************************************************************************
			 *  同步:处理不同srC 凭单 
			 ************************************************************************* */
			for (int i = 0; i < billCount; i++) {
				EBankPayAgentBillDTO dto = (EBankPayAgentBillDTO) bills.get(i);
				messages[0] = message;
				String orgCode = ebankNormalDao.getBankOrgCode(dto.getPb_code(),"2");
				//org_code != pb_src 走工作流
				if (!orgCode.equals(pb_src)) { // 走工作流
					//同步退回业务数据至凭单系统	
					eBankAsspServiceUtil.returnVoucher(user.getUserId(),financeCode,Integer.parseInt(setYear),vtCode, new String[]{dto.getBill_no()}, new String[]{messages[0]});
					
					//凭单系统返回情况
					eBankBaseDAO.executeBySql("Update ebank_voucher_receive_log Set voucher_status = ? " + " Where finance_code=? And "
									+ WhereObject.inSql("voucher_no", listBillNos),new Object[] { "3", financeCode }, Integer.parseInt(setYear));
				}else if(dto.getPb_code().startsWith(pb_src)){ // 直接录入凭单
					List dtoList = new ArrayList();
					dtoList.add(dto.toXMLData());
					//直接录入的凭单退回时后台处理
					eBankAgentBusiness.backAgentBill(dtoList, vtCode, setYear);
				}
			
			}
			return true;
		} catch (Exception e) {
			// Logged and rethrown with the same message, so the caller's group transaction fails
			// and its error is recorded.
			log.error(this.getClass().getName(), "凭单确认小事务出现异常" + e.getMessage()+ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage(), e);
		}
	}
	/**
	 * 查询主表及明细
	 * @param bill_nos
	 * @param financeCode
	 * @param setYear
	 * @return
	 */
	public List findPayVoucherBillWithDetails(List bill_nos,String financeCode, String setYear) {

		// Bills are matched by bill_no within one finance code; returns null when none match.
		List list = eBankBaseDAO.findBeanBySql("select a.* from ebank_agent_bill a where 1=1 and a.finance_code=? and "+ WhereObject.inSql("bill_no", bill_nos), new Object[]{financeCode}, EBankPayAgentBillDTO.class, Integer.parseInt(setYear));

		if(list==null || list.isEmpty())
			return null; 
		EBankPayAgentBillDTO dto=null;
		int size = list.size();
		for(int i=0;i<size;i++){
			dto = (EBankPayAgentBillDTO)list.get(i);
			// Details are loaded only for a bill that has none yet, using its id and the same
			// finance code.
			if(dto.getDetails()==null || dto.getDetails().size()<1)
				dto.setDetails(eBankBaseDAO.findBeanBySql("select a.* from ebank_pay_detail a where a.agent_bill_id = ? and a.finance_code=?", new Object[]{dto.getId(),financeCode}, EBankPayVoucherDTO.class, Integer.parseInt(setYear))); 
		}
		return list;
	} 
}
