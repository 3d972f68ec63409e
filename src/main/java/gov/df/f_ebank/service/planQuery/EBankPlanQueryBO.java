/*
 * Serves two paged queries: balance limit rows with their remaining and used money, and the plan
 * or clearing vouchers under one balance sum. Balance rows can be filtered by configured element
 * values through nested subqueries. A finance code of "000000" widens the scope to the current
 * user's finance organisations. The caller's order-by text must pass a whitelist pattern before it
 * is appended. Rows are fetched page by page into XMLData and wrapped with the page in a
 * PageListBean.
 */
package gov.df.f_ebank.service.planQuery;

import gov.df.f_ebank.api.common.Query;
import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.api.planQuery.IEBankPlanQuery;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.Tools;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EBankPlanQueryBO implements IEBankPlanQuery {
	
	/**
	 * One sort item: a column made of word characters and dots, an optional asc or desc, and an
	 * optional nulls first or nulls last, such as "t.last_op_time desc nulls last".
	 */
	private static final String ORDER_ITEM = "[\\w.]+(\\s+(asc|desc))?(\\s+nulls\\s+(first|last))?";
	
	/**
	 * Case-insensitive, comma-separated list of sort items with optional spaces, so "t.sum_id,
	 * t.set_year DESC" passes.
	 */
	private static final Pattern ORDER_BY_PATTERN = Pattern.compile(
			"\\s*" + ORDER_ITEM + "\\s*(,\\s*" + ORDER_ITEM + "\\s*)*", Pattern.CASE_INSENSITIVE);
	
	public static String checkOrderBy(String condition) {
		// matches() requires the whole string to fit, so null, an empty string, or text with
		// parentheses or semicolons throws IllegalArgumentException.
		if (condition == null || !ORDER_BY_PATTERN.matcher(condition).matches()) {
			throw new IllegalArgumentException("Invalid order by condition: " + condition);
		}
		return condition;
	}
	
	@Autowired
	private Query query;
	
	@Autowired
	private EBankBaseDAO eBankBaseDAO;
	
	@Autowired
	private IEBankConf ebankConf;

	@Override
	public PageListBean queryBalanceLimit(List eleList,
			String account_kind, String financeCode, String setYear,
			FPaginationDTO page, String condition) throws Exception {
		
		StringBuffer sql = new StringBuffer();
		List<String> params = new ArrayList<String>();
		CurrentUser user = WfUserContext.getCurrentUser();
		sql.append("select t.sum_id," +
				           "t.account_kind," +
				           "t.last_op_time," +
				           "t.finance_code," +
				           "t.set_year," +
				           "t.avi_money," +
				           "a.chr_name as finance_name," +
				           " case when t.use_money is null then t.avi_money else (t.avi_money-t.use_money) end as res_money," +
				           "case when t.use_money is null then 0.00 else t.use_money end as use_money" +
				    " from ebank_balance_limit t,ebank_finance_org a where 1=1 ");
		// eleList must be non-null, and only its first map supplies the element values.
		if(eleList.size() > 0){   //根据所选条件进行查询
			// Loads the element fields configured for this bill type and finance code; each
			// field's ele_code is looked up as a key in that map.
			List list = eBankBaseDAO.findBySql("select * from ebank_balance_conf_field where type_id in (select chr_id from ebank_balance_conf_type where bill_type_code=? and finance_code=?)", new String[]{account_kind,financeCode}, Integer.parseInt(setYear));
			int i = 0;
			Map map = (Map) eleList.get(0);
			for(int n= 0;n< list.size() ; n++){
				Map eleMap = (Map) list.get(n);
				String ele = (String) eleMap.get("ele_code");
				// Each element with a non-empty value opens one more subquery nested inside the
				// last. With two matches the text reads "and sum_id in (select ... ele=? and
				// ele_code=? and sum_id in (select ... ele=? and ele_code=?" before closing.
				if(map.get(ele) != null && !map.get(ele).equals("") ){
				    sql.append(" and sum_id in (select sum_id from ebank_balance_ele_detail where ele=? and ele_code=?");
				    params.add(ele);
				    params.add(String.valueOf(map.get(ele)));
				    i++;
				}
			}
			// 关闭嵌套的子查询括号
			for(int j=0;j<i;j++){
				sql.append(")");
			}
		}
		
		sql.append(" and t.account_kind = ?");
		params.add(account_kind);
		sql.append(" and t.finance_code = a.chr_code ");
		// A null financeCode throws NullPointerException here. "000000" skips the single-code
		// filter and uses the user's organisations.
		if(!financeCode.equals("000000")){
		    sql.append(" and t.finance_code = ?");
		    params.add(financeCode);
		}else{
			List list = ebankConf.getFinanceOrgData(user);
			Map map = null;
			// Builds an in-list on t.finance_code from the chr_code value of each finance
			// organisation the user may see.
			sql.append(" and ").append(Tools.getInSql("t", "finance_code", EBankUtil.getKeys(list,"chr_code"), "2"));
		}
	    sql.append(" order by ").append(checkOrderBy(condition));
	    List retList = query.genericQueryByPage(sql.toString(), params.toArray(new String[0]), Integer
				.parseInt(setYear), XMLData.class, page, true);
		return new PageListBean(page, retList);
	}

	@Override
	public PageListBean doQueryPlanVoucher(String sum_id,
			String account_kind, String setYear, String financeCode,
			FPaginationDTO page, String condition) throws Exception {
		StringBuffer sql = new StringBuffer();
		List<String> params = new ArrayList<String>();
		// An account_kind equal to EBankConstants.plan reads plan vouchers; any other value reads
		// clearing details.
		if(account_kind.equals(EBankConstants.plan)){//计划凭证
			sql.append("select * from ebank_plan_voucher where sum_id= ?");
		}else{//清算凭证
			sql.append("select * from ebank_clear_detail where sum_id= ?");
		}
		params.add(sum_id);
		// Without "000000" the rows must also match the finance code; with it, the sum_id alone
		// filters.
		if(!financeCode.equals("000000")){
		    sql.append(" and finance_code =  ?");
		    params.add(financeCode);
		}
	    sql.append(" order by ").append(checkOrderBy(condition));
	    List retList = query.genericQueryByPage(sql.toString(), params.toArray(new String[0]), Integer
				.parseInt(setYear), XMLData.class, page, true);
		return new PageListBean(page, retList);
	}

}
