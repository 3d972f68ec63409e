/*
 * Converts bean.content into one EBankPlanAgentBillDTO holding one EBankPlanVoucherDTO per
 * "details" entry and saves them with eBankReceiveNormalBO.doBatchInsertPlanAgentBillAndWorkFlow,
 * using the clone initCurrentUser stored in the ThreadLocal. Failures in doBusiness are caught,
 * stored in bean.failReason and returned. doCheck rejects a missing or malformed set_year the same
 * way; null means success.
 */
package gov.df.f_ebank.service.service;

import gov.df.f_ebank.api.ibs.IEBankReceiveNormalBO;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.bean.domain.EBankPlanAgentBillDTO;
import gov.df.f_ebank.bean.domain.EBankPlanVoucherDTO;
import gov.df.f_ebank.service.sign.EBankVoucherSignService;
import gov.df.f_ebank.service.xml.bean.ParseBean;
import gov.df.fap.util.web.CurrentUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("gov.df.f_ebank.service.EBankPlanAgentBillReceiveForAccredit")
public class EBankPlanAgentBillReceiveForAccredit extends EBankVoucherSignService {
    @Autowired
    private IEBankReceiveNormalBO eBankReceiveNormalBO;

    @Autowired
    private IParamConf paraConfBusiness;

    /**
     * Clone made in initCurrentUser with bill type codes "263"/"231"; must be set on the same
     * thread before doBusiness runs.
     */
    private final ThreadLocal<CurrentUser> currentUserHolder = new ThreadLocal<CurrentUser>();

    /**
     * 处理业务
     * @param bean
     * @return
     */
    @Override
    public String doBusiness(ParseBean bean) {
        List direct_billdtos = new ArrayList();
        EBankPlanAgentBillDTO planAgentBillDto = null;
        try{
            Map billMap = (Map) bean.content;
            EBankPlanAgentBillDTO planAgentBillDto0 = new EBankPlanAgentBillDTO();
            BeanUtils.copyProperties(planAgentBillDto0,billMap);
            planAgentBillDto = planAgentBillDto0;
            direct_billdtos.add(planAgentBillDto);
            List details = (List)billMap.get("details");
            List temp = new ArrayList();
            int m = details.size();
            for(int j=0;j<m;j++){
                Map detailMap = (Map)details.get(j);
                EBankPlanVoucherDTO planVoucherDto0 = new EBankPlanVoucherDTO();
                // Each line starts from the bill's fields, drops any details list copied from
                // billMap, then takes its own fields, which win on shared keys.
                BeanUtils.copyProperties(planVoucherDto0,billMap);
                planVoucherDto0.setDetails(null);
                BeanUtils.copyProperties(planVoucherDto0,detailMap);
                // Set after the copies so agent_bill_id, vou_bill_id and agent_bill_no match the
                // bill.
                planVoucherDto0.setAgent_bill_id(planAgentBillDto.getId());
                planVoucherDto0.setVou_bill_id(planAgentBillDto.getId());
                planVoucherDto0.setAgent_bill_no(planAgentBillDto.getBill_no());
                // Every line is given xacct_result "1" regardless of its data.
                planVoucherDto0.setXacct_result("1");
                // Plain concatenation: vt_code "A", id "B", finance_code "C" yields "ABC".
                planVoucherDto0.setWork_flow_entity_id(planAgentBillDto.getVt_code() + planVoucherDto0.getId() + planVoucherDto0.getFinance_code());
                temp.add(planVoucherDto0);
            }
            planAgentBillDto.setDetails(temp);
            // Passes this thread's clone; it is null if initCurrentUser has not run on this
            // thread.
            eBankReceiveNormalBO.doBatchInsertPlanAgentBillAndWorkFlow(currentUserHolder.get(),planAgentBillDto);
        }catch(Exception e){
            bean.failReason = "保存数据出错，请检查数据的正确性," + e.getMessage();
            log.error(this.getClass().getName(),"保存数据出错，请检查数据的正确性" + e.getMessage() + ExceptionUtils.getStackTrace(e));
            return bean.failReason;
        }
        return null;
    }

    /**
     * 业务检测
     * @param bean
     * @return
     */
    @Override
    public String doCheck(ParseBean bean) {
        Map bill = null;
        //判断业务年度是否为空
        String set_year = null;
        bill = bean.content;
        set_year = (String) bill.get("set_year");
        // Only a non-null set_year of exactly four characters passes, e.g. "123" is rejected with
        // the message also left in bean.failReason.
        if(set_year == null || "".equals(set_year) || set_year.length() != 4){
            bean.failReason = "业务年度为空或格式错误！";
            return bean.failReason;
        }
        return null;
    }

    /**
     * 重新初始化CurrentUser信息
     * @param user
     * @return
     */
    @Override
    protected CurrentUser initCurrentUser(CurrentUser user){
        // Bill type codes, operation name, action type and menu id are set on the clone only; the
        // caller receives the original user unchanged.
        CurrentUser currentUser = (CurrentUser) user.clone();
        currentUser.setBilltype_code("263");
        currentUser.setBusbilltype_code("231");
        currentUser.setOperationName("接收财政端电子授权额度通知单");
        currentUser.setActionType("INPUT");
        currentUser.setMenuId(getMenuIdByCode("119002001"));
        currentUserHolder.set(currentUser);
        return user;
    }
}
