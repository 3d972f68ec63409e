/*
 * Turns bean.content into one EBankPayClearBillDTO with one EBankPayClearVoucherDTO per "details"
 * entry and saves them with eBankReceiveNormalBO.doBatchInsertPlanClearBillAndWorkFlow. doBusiness
 * clones the inherited user field itself and sets bill type codes, operation name, action type and
 * menu id on the clone, switching them when bean.vtCode is "5108". doCheck validates set_year;
 * both return null on success and a message on failure.
 */
package gov.df.f_ebank.service.service;

import gov.df.f_ebank.api.ibs.IEBankReceiveNormalBO;
import gov.df.f_ebank.bean.domain.EBankPayClearBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayClearVoucherDTO;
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

/**
 * @Description: 汇总清算额度通知单接收
 */
@Service("gov.df.f_ebank.service.service.EBankPlanClearBillReceive")
@SuppressWarnings("rawtypes")
public class EBankPlanClearBillReceive extends EBankVoucherSignService {
    @Autowired
    private IEBankReceiveNormalBO eBankReceiveNormalBO;

    /**
     * 处理业务
     * @param bean
     * @return
     */
    @Override
    public String doBusiness(ParseBean bean) throws Exception {
        try{
            List direct_billdtos = new ArrayList();
            Map billMap = (Map) bean.content;
            EBankPayClearBillDTO planClearBillDto = new EBankPayClearBillDTO();
            // The codes below are set on the clone, not on the inherited user; only the insert at
            // the end reads it.
            CurrentUser currentUser = (CurrentUser) user.clone();
            currentUser.setBilltype_code("263");
            currentUser.setBusbilltype_code("232");
            currentUser.setOperationName("银行授权汇总清算额度通知单接收");
            currentUser.setActionType("INPUT");
            currentUser.setMenuId(getMenuIdByCode("119006005001"));
            BeanUtils.copyProperties(planClearBillDto,billMap);
            direct_billdtos.add(planClearBillDto);
            List details = (List)billMap.get("details");
            List temp = new ArrayList();
            int m = details.size();
            for(int j=0;j<m;j++){
                Map detailMap = (Map)details.get(j);
                // Overwrites any clear_bill_id or clear_bill_no already in the received detail
                // map, so every line links to the bill's id and bill_no.
                detailMap.put("clear_bill_id",billMap.get("id"));
                detailMap.put("clear_bill_no",billMap.get("bill_no"));
                EBankPayClearVoucherDTO payClearVoucherDto0 = new EBankPayClearVoucherDTO();
                BeanUtils.copyProperties(payClearVoucherDto0,billMap);
                payClearVoucherDto0.setDetails(null);
                // Detail fields are copied after bill fields, with the bill's details list cleared
                // in between, so the line's own values win on shared keys.
                BeanUtils.copyProperties(payClearVoucherDto0,detailMap);
                // Each line's clearing account comes from the bill's pay account fields,
                // overriding any copied value.
                payClearVoucherDto0.setClear_account_no(planClearBillDto.getPay_account_no());
                payClearVoucherDto0.setClear_account_name(planClearBillDto.getPay_account_name());
                payClearVoucherDto0.setClear_account_bank(planClearBillDto.getPay_account_bank());
                payClearVoucherDto0.setVou_bill_id(planClearBillDto.getId());
                // E.g. vt_code "A", line id "B", finance_code "C" make "ABC".
                payClearVoucherDto0.setWork_flow_entity_id(planClearBillDto.getVt_code() + payClearVoucherDto0.getId() + payClearVoucherDto0.getFinance_code());
                temp.add(payClearVoucherDto0);
            }
            planClearBillDto.setDetails(temp);
            // For vtCode "5108" the clone gets bill type "361"/"331" and its own operation name
            // and menu id; any other vtCode keeps "263"/"232". The DTOs are unaffected, since only
            // the insert reads currentUser.
            if ("5108".equals(bean.vtCode)) {
                currentUser.setBilltype_code("361");
                currentUser.setBusbilltype_code("331");
                currentUser.setOperationName("银行直接支付汇总清算额度通知单接收");
                currentUser.setMenuId(getMenuIdByCode("119006005003"));
            }
            eBankReceiveNormalBO.doBatchInsertPlanClearBillAndWorkFlow(currentUser,planClearBillDto,bean.vtCode);
        }catch(Exception e){
            bean.failReason = "保存数据出错，请检查数据的正确性："+e.getMessage();
            log.error(this.getClass().getName(),"接收数据异常" + e.getMessage() + ExceptionUtils.getStackTrace(e));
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
    public String doCheck(ParseBean bean) throws Exception {
        Map bill = null;
        //判断业务年度是否为空
        String set_year = null;
        bill = bean.content;
        set_year = (String) bill.get("set_year");
        // A set_year passes only if non-null with exactly four characters; otherwise the reason
        // goes to bean.failReason and is returned.
        if(set_year == null || "".equals(set_year) || set_year.length() != 4){
            bean.failReason = "业务年度为空或格式错误！";
            return bean.failReason;
        }
        return null;
    }
}
