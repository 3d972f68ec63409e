/*
 * Builds and runs the paged SQL queries behind four e-bank report types. getData validates the
 * ordering text, then picks a builder by report code. Each builder writes a SELECT whose first
 * placeholder is the set year, appends the caller's raw condition and a finance-code filter, then
 * orders the rows and pages them through Query. When no specific finance code is given, the filter
 * uses the finance organisations of the current workflow user. A separate ROWNUM-based paging
 * helper runs SQL straight through EBankBaseDAO.
 */
package gov.df.f_ebank.service.report;

import gov.df.f_ebank.api.common.Query;
import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.planQuery.EBankPlanQueryBO;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.Tools;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.xml.XMLData;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankReportDataBO {
	
	@Autowired
	private  Query query;
	

	//支出功能科目汇总表
	private static final String pay_money_count = "pay997";
	
	//实拨资金支付清单
	private static final String direct_pay_detail = "pay995";
	
	
	//授权支付支付清单
	private static final String au_pay_detail = "pay996";
	
	//支出单一页面账  代办支付
	private static final String agent_pay_detail ="pay960";
	
	//代办支付协议编码
	private static final String payAgent = "HKCQYH";
	
	@Autowired
	private EBankBaseDAO eBankBaseDAO;
	
	@Autowired
    @Qualifier("eBankConfBO")
    private IEBankConf eBankConfBO;

	/**
	 * The report code decides the builder: pay997 gives the grouped summary, pay995 and pay996
	 * share the detail builder, and pay960 reads the clear-money recount table. Any other code
	 * returns null.
	 */
	public PageListBean getData(String reportType, String conditon,String financeCode,String setYear,FPaginationDTO page,String orderCondition) {
		if (orderCondition != null) {
			// The ordering text is later appended verbatim after "order by", so it is checked here
			// before any SQL is built.
			EBankPlanQueryBO.checkOrderBy(orderCondition);
		}
		if(pay_money_count.equals(reportType)){
			return getPayMoneyCountData(conditon,financeCode, setYear, page,orderCondition);
		}else if(direct_pay_detail.equals(reportType)){
			return getPayDetailData(conditon, financeCode, setYear, page,reportType,orderCondition);
		}else if(au_pay_detail.equals(reportType)){
			return getPayDetailData(conditon, financeCode, setYear, page,reportType,orderCondition);
		}else if(agent_pay_detail.equals(reportType)){
			return getPayAgentDetailData(conditon, financeCode, setYear, page,orderCondition);
		}
		return null;
	}

	
	/**
	 * @param conditon
	 * @param financeCode
	 * @param setYear
	 * @param page
	 * @param orderCondition
	 * @return PageListBean
	 * @Description:获取支出功能科目汇总表数据
	 */
	private PageListBean getPayMoneyCountData(String conditon,String financeCode, String setYear, FPaginationDTO page,String orderCondition) {
		String[] param;
		StringBuffer sql = new StringBuffer();
		// Rows are grouped by pb_code and pb_name, counting the valid rows and summing pay_money
		// for each group.
		sql.append("select pb_code,pb_name,count(1) as pay_total,sum(pay_money) as pay_count_money from ebank_pay_detail a where is_valid='1' and set_year = ? ");
		if(conditon!=null&&!"".equals(conditon)){
			// The condition is joined as raw SQL, so it must not contain "?" placeholders; the
			// param array only holds values for the set year and finance code.
			sql.append(" and ").append(conditon);
		}
		// A null finance code and "000000" take the same path and scope the query to the user's
		// organisations; any other code binds as the second parameter after setYear.
		if(financeCode!=null&&!"000000".equals(financeCode)){
			sql.append(" and finance_code=? ");
			param = new String[]{setYear,financeCode};
		}else{
			CurrentUser user = WfUserContext.getCurrentUser();
			List list = eBankConfBO.getFinanceOrgData(user);
			// The restriction is built by Tools.getInSql from the chr_code keys of the user's
			// finance-org list, so no extra bind value is added.
			sql.append(" and ").append(Tools.getInSql("a", "finance_code", EBankUtil.getKeys(list,"chr_code"), "2"));	
			param = new String[]{setYear};
		}
		sql.append(" group by pb_code,pb_name order by ").append(orderCondition);
		// Integer.parseInt throws NumberFormatException when setYear is not numeric; the parsed
		// year is passed to the query together with the page object.
		List returnList =  query.genericQueryByPage(sql.toString(), param, Integer.parseInt(setYear), XMLData.class, page, true);
		return  new PageListBean(page, returnList);
	}

	/**
	 * @param conditon
	 * @param financeCode
	 * @param setYear
	 * @param page
	 * @param reportType
	 * @param orderCondition
	 * @return PageListBean
	 * @Description:(实拨资金/授权支付支付清单)
	 */
	private PageListBean getPayDetailData(String conditon,String financeCode, String setYear, FPaginationDTO page,String reportType,String orderCondition) {
		String[] param;
		StringBuffer sql = new StringBuffer();
		// The inner join adds exchange and agent-business columns from the matching bill, matched
		// on bill number and finance code, before the outer filters run.
		sql.append("select * from ( select a.*,b.exchange_text,b.exchange_flag,b.agent_business_no ");
		sql.append(" from ebank_pay_detail a, ebank_pay_bill b where a.voucher_bill_no=b.bill_no and a.finance_code=b.finance_code) a where set_year = ? ");
		if(conditon!=null&&!"".equals(conditon)){
			sql.append(" and ").append(conditon);
		}
		//实拨资金支付清单取11开头，授权支付支付清单取12开头
		if(direct_pay_detail.equals(reportType)){
			// pay995 keeps pk_code values starting with 11; every other type reaching here, in
			// practice pay996, keeps those starting with 12.
			sql.append(" and pk_code like '11%'");
		}else{
			sql.append(" and pk_code like '12%'");
		}
		if(financeCode!=null&&!"000000".equals(financeCode)){
			sql.append(" and finance_code=? ");
			param = new String[]{setYear,financeCode};
		}else{
			CurrentUser user = WfUserContext.getCurrentUser();
			List list = eBankConfBO.getFinanceOrgData(user);
			sql.append(" and ").append(Tools.getInSql("a", "finance_code", EBankUtil.getKeys(list,"chr_code"), "2"));	
			param = new String[]{setYear};
		}
		sql.append(" order by ").append(orderCondition);
		List returnList =  query.genericQueryByPage(sql.toString(), param, Integer.parseInt(setYear), XMLData.class, page, true);
		return  new PageListBean(page, returnList);
	}

	/**
	 * @param conditon
	 * @param financeCode
	 * @param setYear
	 * @param page
	 * @param orderCondition
	 * @return PageListBean
	 * @Description:(代办支付获取数据)
	 */
	private PageListBean getPayAgentDetailData(String conditon,String financeCode, String setYear, FPaginationDTO page,String orderCondition) {
		String[] param;
		StringBuffer sql = new StringBuffer();
		// total_money is exposed again as pay_money, and rows whose total is zero or negative are
		// left out.
		sql.append("select a.total_money as pay_money, a.* from ebank_clearmoney_recount a where total_money>0 and set_year = ? ");
		if(conditon!=null&&!"".equals(conditon)){
			sql.append(" and ").append(conditon);
		}
		if(financeCode!=null&&!"000000".equals(financeCode)){
			sql.append(" and finance_code=? ");
			param = new String[]{setYear,financeCode};
		}else{
			CurrentUser user = WfUserContext.getCurrentUser();
			List list = eBankConfBO.getFinanceOrgData(user);
			sql.append(" and ").append(Tools.getInSql("a", "finance_code", EBankUtil.getKeys(list,"chr_code"), "2"));	
			param = new String[]{setYear};
		}
		sql.append(" order by ").append(orderCondition);
		List returnList =  query.genericQueryByPage(sql.toString(), param, Integer.parseInt(setYear), XMLData.class, page, true);
		return  new PageListBean(page, returnList);
	}
	
	
	/**
	 * @param sql
	 * @param args
	 * @param year
	 * @param page
	 * @return List
	 * @Description:(按页码截取数据，页码小于1时查询全部)
	 */
	public List genericQueryByPage(String sql,Object[] args,int year ,FPaginationDTO page) {
		List data = null;
		// Wraps the SQL in two ROWNUM layers; for example, currpage 3 and pagecount 20 keep rownum
		// up to 60 and then r above 40, which returns rows 41 to 60.
		if (page.getCurrpage() >= 1) {
			sql = "select subdata.* from (select rownum r,data.* from(" + sql
					+ ") data where rownum <= " + page.getCurrpage()
					* page.getPagecount() + ")subdata where subdata.r>"
					+ (page.getCurrpage() - 1) * page.getPagecount();
			data = eBankBaseDAO.findBySql(sql, args, year);
		} else {
			// A page number below 1 runs the SQL unwrapped, so every matching row is returned.
			data = eBankBaseDAO.findBySql(sql,args, year);
		}
		return data;
	} 
}
