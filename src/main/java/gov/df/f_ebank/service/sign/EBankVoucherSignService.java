/*
 * Base class for the callbacks that the voucher processor looks up per region and voucher type.
 * Subclasses supply doCheck and doBusiness. Return bills fall back to doBusiness unless
 * doBackBusiness is overridden. The processor sets the current user on the instance before calling
 * the steps.
 */
package gov.df.f_ebank.service.sign;

import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.service.xml.bean.ParseBean;
import gov.df.fap.api.log.ILog;
import gov.df.fap.api.workflow.IBillTypeServices;
import gov.df.fap.api.workflow.IWorkFlowNew;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.web.CurrentUser;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class EBankVoucherSignService {
	
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	@Autowired
	public ILog log;
	
	protected static IWorkFlowNew workFlow;
	
	protected static IBillTypeServices billTypeService;

	/**
	 * 单据类型编码
	 */
	protected String voucherType;
	
	/**
	 * 报文配置信息对象
	 */
	protected EBankMsgSetDTO msgConf;
	
	/**
	 * 当前登录用户
	 */
	protected CurrentUser user;
	
	/**
	 * Stores the user first and then calls initCurrentUser, so subclasses that override the hook
	 * can see the field already set. The hook's return value is discarded.
	 */
	public void setCurrentUser(CurrentUser user){
		this.user = user;
		initCurrentUser(user);
	}
	
	protected CurrentUser initCurrentUser(CurrentUser user){
		return user;
	}
	
	/**
	 * 校验处理，子接口实现具体校验逻辑
	 * @param bean
	 * @return
	 * @throws Exception
	 */
	public abstract String doCheck(ParseBean bean) throws Exception;
	
	/**
	 * 业务处理，子接口实现具体业务逻辑
	 * @param bean
	 * @return
	 * @throws Exception
	 */
	public abstract String doBusiness(ParseBean bean) throws Exception;
	
	/**
	 * 凭证退查处理
	 * @param bean
	 * @return
	 * @throws Exception
	 */
	public String doBackBusiness(ParseBean bean) throws Exception{
	    return doBusiness(bean);
	}
	
	
	
	/**
	 * 将menu_code 转化成 menu_id
	 * @param menuCode
	 * @return
	 */
	public String getMenuIdByCode(String menuCode){
		// When no sys_menu row matches, the given code is returned unchanged. Single quotes are
		// doubled before the code goes into the SQL string literal.
		String menuId = menuCode;
		String safeCode = menuCode == null ? null : menuCode.replace("'", "''");
		String sql = "select menu_id from sys_menu where menu_code = '"+safeCode+"'";
		List list = generalDAO.findBySql(sql);
		if(list!=null&&list.size()>0){
			Map map = (Map)list.get(0);
			// Only the first row is used when several rows share the code.
			menuId = (String)map.get("menu_id");
		}
		return menuId;
	}
}
