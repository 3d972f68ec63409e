/*
 * Maps bean.content to one EBankPayVoucherBillDTO with one EBankPayVoucherDTO per "details" entry,
 * links each line to the bill, and stores both through
 * eBankReceiveNormalBO.doBatchInsertPayVoucherBillAndWorkFlow. The user passed to that insert is
 * the clone initCurrentUser left in the ThreadLocal, so initCurrentUser must run first on the same
 * thread. Every failure inside doBusiness is caught, written to bean.failReason and returned; null
 * means success.
 */
package gov.df.f_ebank.service.service;

import gov.df.f_ebank.api.ibs.IEBankReceiveNormalBO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.service.sign.EBankVoucherSignService;
import gov.df.f_ebank.service.xml.bean.ParseBean;
import gov.df.fap.util.web.CurrentUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("gov.df.f_ebank.service.service.EBankPayVouBillReceiveForAccredit")
public class EBankPayVouBillReceiveForAccredit extends EBankVoucherSignService {
    @Autowired
    private IEBankReceiveNormalBO eBankReceiveNormalBO;
    /**
     * Set per thread from a clone in initCurrentUser and passed to the batch insert.
     */
    private final ThreadLocal<CurrentUser> currentUserHolder = new ThreadLocal<CurrentUser>();

    @Override
    public String doBusiness(ParseBean bean) {
        List direct_billdtos = new ArrayList();
        EBankPayVoucherBillDTO payVoucherBillDto = null;
        try{
            Map billMap = (Map) bean.content;
            EBankPayVoucherBillDTO payVoucherBillDto0 = new EBankPayVoucherBillDTO();
            BeanUtils.copyProperties(payVoucherBillDto0,billMap);
            payVoucherBillDto = payVoucherBillDto0;
            // Read once from the bill, so every line gets the same is_return; a null or
            // non-numeric value makes new BigDecimal throw, which the catch reports.
            String payMoney =  payVoucherBillDto.getPay_money_str();
            direct_billdtos.add(payVoucherBillDto);
            List details = (List)billMap.get("details");
            List temp = new ArrayList();
            int m = details.size();
            for(int j=0;j<m;j++){
                Map detailMap = (Map)details.get(j);
                EBankPayVoucherDTO payVoucherDto0 = new EBankPayVoucherDTO();
                BeanUtils.copyProperties(payVoucherDto0,billMap);
                // billMap also carries the "details" list, so the bill-level copy may fill this
                // DTO's details; it is cleared before the line's own fields are copied over.
                payVoucherDto0.setDetails(null);
                BeanUtils.copyProperties(payVoucherDto0,detailMap);
                // Set after both copies, so these links come from the bill even if the detail map
                // has the same keys.
                payVoucherDto0.setVoucher_bill_id(payVoucherBillDto.getId());
                payVoucherDto0.setVou_bill_id(payVoucherBillDto.getId());
                payVoucherDto0.setVoucher_bill_no(payVoucherBillDto.getBill_no());
                // String concatenation, e.g. vt_code "A", line id "B", finance_code "C" gives
                // "ABC".
                payVoucherDto0.setWork_flow_entity_id(payVoucherBillDto.getVt_code() + payVoucherDto0.getId() + payVoucherDto0.getFinance_code());
                // compareTo ignores scale, so "0" counts as zero: "12.50" gives "0" with
                // refund_money "0.00", "0" gives "2", "-3.00" gives "1".
                if (new BigDecimal(payMoney).compareTo(new BigDecimal("0.00")) > 0) {
                    payVoucherDto0.setIs_return("0");
                    payVoucherDto0.setRefund_money("0.00");
                }else if (new BigDecimal(payMoney).compareTo(new BigDecimal("0.00")) == 0){
                    payVoucherDto0.setIs_return("2");
                }else  {
                    payVoucherDto0.setIs_return("1");
                }
                temp.add(payVoucherDto0);
            }
            // Bill status "0" is set on every received bill before the insert.
            payVoucherBillDto.setBill_status("0");
            payVoucherBillDto.setDetails(temp);
            eBankReceiveNormalBO.doBatchInsertPayVoucherBillAndWorkFlow(currentUserHolder.get(),payVoucherBillDto);
        }catch(Exception e){
            bean.failReason = "保存数据出错，请检查数据的正确性" + e.getMessage();
            log.error(this.getClass().getName(), "保存数据出错，请检查数据的正确性" + e.getMessage() + ExceptionUtils.getStackTrace(e));
            return bean.failReason;
        }
        return null;
    }

    @Override
    public String doCheck(ParseBean bean) {
        Map bill = null;
        //判断业务年度是否为空
        String set_year = null;
        bill = bean.content;
        set_year = (String) bill.get("set_year");
        // A four-character set_year passes; null, empty or any other length returns the stored
        // reason.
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
        CurrentUser currentUser = (CurrentUser) user.clone();
        currentUser.setOperationName("接收财政端电子授权额度通知单");
        // Only the operation name, action type and menu id change; bill type codes stay as cloned,
        // and the original user is returned untouched.
        currentUser.setActionType("INPUT");
        currentUser.setMenuId(getMenuIdByCode("119003002001"));
        currentUserHolder.set(currentUser);
        return user;
    }
}
