/*
 * Turns bean.content into one EBankPayVoucherBillDTO plus one EBankPayVoucherDTO per "details"
 * entry and saves them together through
 * eBankReceiveNormalBO.doBatchInsertPayVoucherBillAndWorkFlow. initCurrentUser stores an adjusted
 * clone of the user in a ThreadLocal, which doBusiness passes to the insert. doCheck gates on
 * set_year; both methods return null on success and a message on failure.
 */
package gov.df.f_ebank.service.service;

import gov.df.f_ebank.api.ibs.IEBankReceiveNormalBO;
import gov.df.f_ebank.api.paramconf.IParamConf;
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

/**
 * @Description: 财政直接支付
 */
@Service("gov.df.f_ebank.service.service.EBankPayVouBillReceiveForDriect")
public class EBankPayVouBillReceiveForDriect extends EBankVoucherSignService {
    @Autowired
    private IEBankReceiveNormalBO eBankReceiveNormalBO;

    @Autowired
    private IParamConf paraConfBusiness;

    /**
     * Holds the clone from initCurrentUser; doBusiness needs it to be set first on the same thread.
     */
    private final ThreadLocal<CurrentUser> currentUserHolder = new ThreadLocal<CurrentUser>();

    /**
     * 业务处理
     * @param bean
     * @return
     */
    @Override
    public String doBusiness(ParseBean bean) {
        List direct_billdtos = new ArrayList();
        EBankPayVoucherBillDTO payVoucherBillDto = null;
        try{
            Map billMap = (Map) bean.content;
            EBankPayVoucherBillDTO payVoucherBillDto0 = new EBankPayVoucherBillDTO();
            BeanUtils.copyProperties(payVoucherBillDto0,billMap);
            payVoucherBillDto = payVoucherBillDto0;
            // One bill-level amount decides is_return for all lines; a null or non-numeric value
            // makes new BigDecimal throw and ends in the catch below.
            String payMoney =  payVoucherBillDto.getPay_money_str();
            direct_billdtos.add(payVoucherBillDto);
            List details = (List)billMap.get("details");
            List temp = new ArrayList();
            int m = details.size();
            for(int j=0;j<m;j++){
                Map detailMap = (Map)details.get(j);
                EBankPayVoucherDTO payVoucherDto0 = new EBankPayVoucherDTO();
                // Bill fields first, then detail fields, so the detail map wins on shared keys.
                BeanUtils.copyProperties(payVoucherDto0,billMap);
                // Clears any details list copied in from billMap's "details" key before the line's
                // own fields go in.
                payVoucherDto0.setDetails(null);
                BeanUtils.copyProperties(payVoucherDto0,detailMap);
                // Written after the copies, so each line points at the bill's id and bill_no
                // whatever the detail map held.
                payVoucherDto0.setVoucher_bill_id(payVoucherBillDto.getId());
                payVoucherDto0.setVou_bill_id(payVoucherBillDto.getId());
                payVoucherDto0.setVoucher_bill_no(payVoucherBillDto.getBill_no());
                // E.g. vt_code "A", line id "B", finance_code "C" give "ABC".
                payVoucherDto0.setWork_flow_entity_id(payVoucherBillDto.getVt_code() + payVoucherDto0.getId() + payVoucherDto0.getFinance_code());
                // BigDecimal.compareTo ignores scale: "8.00" gives "0", "0" or "0.000" gives "2",
                // "-8.00" gives "1"; refund_money is left as copied.
                if (new BigDecimal(payMoney).compareTo(new BigDecimal("0.00")) > 0) {
                    payVoucherDto0.setIs_return("0");
                }else if (new BigDecimal(payMoney).compareTo(new BigDecimal("0.00")) == 0){
                    payVoucherDto0.setIs_return("2");
                }else  {
                    payVoucherDto0.setIs_return("1");
                }
                temp.add(payVoucherDto0);
            }
            payVoucherBillDto.setBill_status("0");
            payVoucherBillDto.setDetails(temp);
            // Any exception here or above lands in the catch, which records it in bean.failReason
            // with the error prefix and returns it.
            eBankReceiveNormalBO.doBatchInsertPayVoucherBillAndWorkFlow(currentUserHolder.get(),payVoucherBillDto);
        }catch(Exception e){
            bean.failReason = "保存数据出错，请检查数据的正确性" + e.getMessage();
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
        // Passes only a non-null, four-character set_year; anything else sets and returns
        // bean.failReason.
        if(set_year == null || "".equals(set_year) || set_year.length() != 4){
            bean.failReason = "业务年度为空或格式错误！";
            return bean.failReason;
        }
        return null;
    }

    @Override
    protected CurrentUser initCurrentUser(CurrentUser user){
        // The clone keeps the caller's bill type codes and gets its own operation name, action
        // type and menu id; the original is returned unchanged.
        CurrentUser currentUser = (CurrentUser) user.clone();
        currentUser.setOperationName("接收财政端电子直接支付凭证");
        currentUser.setActionType("INPUT");
        currentUser.setMenuId(getMenuIdByCode("119003001001"));
        currentUserHolder.set(currentUser);
        return user;
    }
}
