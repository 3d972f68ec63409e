/*
 * Lists finance organisations (code and name) for the e-bank, either all enabled ones or those a
 * given user may see, and lists the configured set years. The user-specific lookup reads the
 * user's menu parameter to decide whether only cleared organisations count, then reads the user's
 * bank organisation to decide between the full list and a list limited to accounts the user holds
 * rights on. Every query goes through the injected GeneralDAO, and results come back as its raw
 * row list.
 */
package gov.df.f_ebank.service.config;

import gov.df.f_ebank.api.config.IEBankConf;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.web.CurrentUser;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("eBankConfBO")
public class EBankConfBO implements IEBankConf {
    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;
    @Autowired
    private IParamConf paramConf;
    @Autowired
    public ILog log;

	@Override
	public  List getFinanceOrgData(){
	    
		 String sql = "select chr_code,chr_name from ebank_finance_org   " +
	 		"where enabled='1' order by chr_code ";
		 
		 return this.generalDAO.findBySql(sql);
	}

	/**
	* 按当前用户所属机构和菜单类型获取财政机构
	*/
	@Override
	public  List getFinanceOrgData(CurrentUser user){
		 
		// Extra SQL filter shared by every query built below; it stays empty unless the menu type
		// is "1", "2" or "3".
		String condition ="";
		String menuType = "";
		String menuInfo = "select menu_parameter as menu_type from sys_menu where menu_id=?";
		// A missing sys_menu row or a null menu_parameter both leave menuType as "", so the equals
		// calls below cannot hit null.
		List menuList = generalDAO.findBySql(menuInfo,new Object[]{user.getMenuId()});
		if(menuList.size()!= 0){
			menuType = (String)((Map) menuList.get(0)).get("menu_type");
		}
		if(menuType==null)
			menuType = "";
		if(menuType.equals("1")||menuType.equals("2")||menuType.equals("3"))
			condition = " and is_clear='1' ";
		 String financeCodesql = "select a.user_code,a.user_name,a.belong_type,b.banktype," +
         "b.chr_code,b.chr_name from sys_user a,ebank_bank_org b " +
         "where a.BELONG_ORG=b.chr_id and a.user_id =?";
		 
		 // Joins the user to their bank organisation through BELONG_ORG; a user with no matching
		 // bank organisation row gets the unrestricted enabled list below.
		 List  financeCodeList = this.generalDAO.findBySql(financeCodesql, new String[]{user.getUserId()});
		 StringBuffer financeSql = new StringBuffer();
		 if(financeCodeList.size()== 0){
			 financeSql.append("select chr_code,chr_name from ebank_finance_org   " +
	 		"where enabled='1' ").append(condition).append(" order by chr_code ");
			 
		 }else{
			 // Only the first row's belong_type is read.
			 String belongType = (String)((Map) financeCodeList.get(0)).get("belong_type");

			 // Only belong type "119" narrows the list to finance codes of accounts the user has
			 // rights on; any other belong type gets all enabled organisations.
			 if("119".equals(belongType)){
				 // An empty menu type or the pay-account menu falls to the block below, which
				 // filters on account types 11 and 12.
				 if(!"".equals(menuType)&&!menuType.equals(EBankConstants.menutype_pay_pay_account)){
					 // If the menu type matches none of the listed constants, financeSql stays
					 // empty and the block below filters on account types 11 and 12.
					 if(menuType.equals(EBankConstants.menutype_clear_pay_account)||menuType.equals(EBankConstants.menutype_clear_clear_account)){
						 // Account type 21 is used for both clearing menus; each branch joins
						 // ebank_account to ebank_user_right on account_no and keeps the finance
						 // codes for the user's rights of one account type.
						 financeSql.setLength(0);
						 financeSql.append("select chr_code,chr_name from ebank_finance_org " +
						 		"where chr_code in(select distinct finance_code  from ebank_account a, ebank_user_right r " +
						 		"where a.account_no = r.account_no  and r.account_type in('21') " +
						 		"and r.user_id = '").append(user.getUserId()).append("' ) and  enabled='1' ").append(condition);
						 financeSql.append(" order by chr_code");
					 }else if(menuType.equals(EBankConstants.menutype_batch_old_payee_account)){
						 financeSql.setLength(0);
						 financeSql.append("select chr_code,chr_name from ebank_finance_org where chr_code in(select distinct finance_code  from ebank_account a, ebank_user_right r " +
						 		"where a.account_no = r.account_no  and r.account_type in('65')");
						 financeSql.append(" and r.user_id = '").append(user.getUserId()).append("' ) and  enabled='1' ").append(condition);
						 financeSql.append(" order by chr_code");
					 }else if(menuType.equals(EBankConstants.menutype_pay_business_card_old_payee_account)){
						 financeSql.setLength(0);
						 financeSql.append("select chr_code,chr_name from ebank_finance_org where chr_code in(select distinct finance_code  from ebank_account a, ebank_user_right r " +
							 		"where a.account_no = r.account_no  and r.account_type in('64')");
						 financeSql.append(" and r.user_id = '").append(user.getUserId()).append("' ) and  enabled='1' ").append(condition);
						 financeSql.append(" order by chr_code");
					 }else if(menuType.equals(EBankConstants.menutype_fact_pay_account)){
						 financeSql.setLength(0);
						 financeSql.append("select chr_code,chr_name from ebank_finance_org where chr_code in(select distinct finance_code  from ebank_account a, ebank_user_right r " +
							 		"where a.account_no = r.account_no and r.account_type in('22')");
						 financeSql.append(" and r.user_id = '").append(user.getUserId()).append("' ) and  enabled='1' ").append(condition);
						 financeSql.append(" order by chr_code");
					 	}
				 }
				 // Example: menuType "" with belong type "119" skips the inner block, so the query
				 // filters on types 11 and 12 with an empty condition.
				 if(financeSql.length()==0){
					 	//无菜单类型、支付账户菜单或未列出的菜单类型：按用户授权的 11、12 类账户过滤财政
					 	financeSql.setLength(0);
					 financeSql.append("select chr_code,chr_name from ebank_finance_org where chr_code in(select distinct finance_code  from ebank_account a, ebank_user_right r " +
						 		"where a.account_no = r.account_no  and r.account_type in('11','12')");
					 financeSql.append(" and r.user_id = '").append(user.getUserId()).append("' ) and  enabled='1' ").append(condition);
					 financeSql.append(" order by chr_code");
				 } 
			 }else{ 	
				 	financeSql.append("select chr_code,chr_name from ebank_finance_org   " +
			 		"where enabled='1' ").append(condition).append(" order by chr_code ");
			 }
		 }		
		 // By this point financeSql is never empty, since every path above appends a full query.
		 return this.generalDAO.findBySql(financeSql.toString());
	}

	/**
	 * Group by removes duplicate year rows; newest set_year comes first.
	 */
	public List getSetYear() throws Exception {
		 String sql = "select set_year,year_name from sys_year group by set_year,year_name  order by set_year desc";
		 List years = this.generalDAO.findBySql(sql);

		return years;
	}
}
