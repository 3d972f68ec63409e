/*
 * Manages rows of the ebank_finance_org table through GeneralDAO and keeps per-system
 * configuration in step with them. Creating an organization inserts its row and then asks each
 * server bean named in the semicolon-separated copyConfigBean property to copy configuration to
 * it. Deleting asks the same beans to drop that configuration before the row goes. Status changes
 * read the current enabled flag first, so a request that changes nothing returns a marker code
 * instead of updating. Write failures are logged with their stack trace and rethrown as a plain
 * Exception carrying only the message.
 */
package gov.df.f_ebank.service.config.financeOrgManage;

import edu.emory.mathcs.backport.java.util.Arrays;

import gov.df.f_ebank.api.config.financeOrgManage.IEBankFinanceOrgManage;
import gov.df.f_ebank.service.util.copyConfig.ibs.IEBankCopyFinance;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankFinanceOrgManageBO implements IEBankFinanceOrgManage {
	
	@Autowired
    private ILog log;

    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;
    
    private IEBankCopyFinance eBankCopyFinanceBO;
    
    /**
     * Bean names are resolved once, when the object is built. A property value of "a;b" gives the
     * list [a, b], and that order is the order the beans are called in on insert and delete.
     */
    private List copyConfigBeanNames =  
        Arrays.asList(PropertiesServerUtil.getProperty("copyConfigBean").split(";"));

	public List getAllFinanceOrgs() {
		String sql = "select * from ebank_finance_org order by chr_code";
		return generalDAO.findBySql(sql);
	}
	public void insertFinanceOrg(String orgCode,String orgName,String enabled, String financeOrg,String treNo,String treOrgNo,String financeCode,String isClear) throws Exception {
		String sql = "select * from ebank_finance_org where chr_code = ?";
		List list = generalDAO.findBySql(sql ,new Object[]{orgCode});
		// A duplicate chr_code is refused before any insert or copy call is made.
		if (list.size() > 0) {
			throw new Exception("该财政机构已经存在!");
		}else {
			// The seven placeholders follow the table's column order. financeCode is not stored;
			// it only goes to the copy beans as the first argument, alongside the new orgCode.
			sql = "insert into ebank_finance_org values(?,?,?,?,?,?,?)";
			try {
				generalDAO.executeBySql(sql,new Object[]{orgCode,orgName,enabled,financeOrg,treNo,treOrgNo,isClear});
				int n = copyConfigBeanNames.size();
				for (int i=0; i<n; i++) {
					String beanName = (String)copyConfigBeanNames.get(i);
					// Each name is looked up as a server bean at call time, so an unknown name or
					// a failing copy stops the loop and the remaining beans are not called.
					IEBankCopyFinance copyConfigBean = (IEBankCopyFinance)SessionUtil.getServerBean(beanName);
					long startTime = System.currentTimeMillis();
					System.out.println("业务系统:" + beanName + ",复制调用开始时间:" + startTime);
					copyConfigBean.copyConfigs(financeCode, orgCode);
					long endTime   = System.currentTimeMillis();
					System.out.println("业务系统:" + beanName + ",复制调用结束时间:" + endTime);
				} 
				
			}catch (Exception e) {
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
				throw new Exception(e.getMessage());
			}
		}
	}
	@SuppressWarnings("unchecked")
	public int modifyFinanceOrgStatus(String orgCode, String enabled) throws Exception {
        String cxsql = "select enabled from ebank_finance_org where chr_code = ?";
        List list = generalDAO.findBySql(cxsql, new Object[] {orgCode});
        // The organization must exist: with no matching row, list.get(0) throws here, outside the
        // try block, so that case is not logged by this method.
        Map map =  (Map)list.get(0);
        String currentEnabled = (String)map.get("enabled");
        // A request that matches the stored flag is not written. Already enabled returns 11 and
        // already disabled returns 0. Otherwise the update's row count is returned; for example,
        // stored 0 and requested 1 gives 1.
        if (currentEnabled.equals(enabled) && "1".equals(currentEnabled)) {
        	return 11;
        }else if (currentEnabled.equals(enabled) && "0".equals(currentEnabled)) {
        	return 0;
        }
        String sql = "update ebank_finance_org set enabled = ? where chr_code = ?";
		try {
			int count = generalDAO.executeBySql(sql,new Object[]{enabled,orgCode});
			return count;
		}catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
	}

	public void modifyFinanceOrg(String orgCode, String orgName, String enabled,String financeOrg,String treNo,String treOrgNo,String isClear) throws Exception {
		// Every column except chr_code is overwritten, so callers must pass the current values of
		// fields they do not mean to change.
		String sql = "update ebank_finance_org set chr_name=? ,finance_org=? ,tre_no=? ,tre_org_no = ? ,enabled=?,is_clear=? where chr_code = ?";
		try {
			generalDAO.executeBySql(sql,new Object[]{orgName,financeOrg,treNo,treOrgNo,enabled,isClear,orgCode});
		}catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
	}

	public void deleteFinanceOrg(String orgCode) throws Exception {
		String sql = "delete from ebank_finance_org where chr_code = ?";
		try {
			// Configuration is removed from each bean before the organization row itself, so if
			// any bean throws, the row is kept.
			int n = copyConfigBeanNames.size();
			for (int i=0; i<n; i++) {
				String beanName = (String)copyConfigBeanNames.get(i);
				IEBankCopyFinance copyConfigBean = (IEBankCopyFinance)SessionUtil.getServerBean(beanName);
				long startTime = System.currentTimeMillis();
				System.out.println("业务系统:" + beanName + ",删除财政机构调用开始时间:" + startTime);
				copyConfigBean.deleteConfigs(orgCode);
				long endTime   = System.currentTimeMillis();
				System.out.println("业务系统:" + beanName + ",删除财政机构结束时间:" + endTime);
			}
			generalDAO.executeBySql(sql,new Object[]{orgCode});
		}catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
	}
	@Override
	@SuppressWarnings("unchecked")
	public String queryFinanceName(String financeCode) throws Exception{
		String sql = "select chr_name from ebank_finance_org where chr_code = ?";
		String financeName = "";
		try {
			List list = generalDAO.findBySql(sql, new Object[]{financeCode});
			// An unknown code leaves the list empty, so get(0) throws and the caller gets an
			// Exception rather than the empty initial name.
			financeName = ((Map)list.get(0)).get("chr_name").toString();
			return financeName;
		}catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
		
		
	}


}
