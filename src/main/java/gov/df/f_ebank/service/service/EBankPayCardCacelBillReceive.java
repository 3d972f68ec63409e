/*
 * Builds one EBankPayCardBillDTO from bean.content plus one EBankPayCardDTO per entry of its
 * "details" list, then passes the bill to payCardManage.doPayCardCancel with change type "3".
 * initCurrentUser puts an adjusted clone of the user in a ThreadLocal. doBusiness reads that clone
 * both for the bill type code it stamps on each card and for the cancel call. doCheck and
 * doBusiness return null on success and a message on failure.
 */
package gov.df.f_ebank.service.service;

import gov.df.f_ebank.api.payCardManage.IpayCardManage;
import gov.df.f_ebank.bean.payCard.EBankPayCardBillDTO;
import gov.df.f_ebank.bean.payCard.EBankPayCardDTO;
import gov.df.f_ebank.service.sign.EBankVoucherSignService;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.xml.bean.ParseBean;
import gov.df.fap.util.web.CurrentUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("gov.df.f_ebank.service.EBankPayCardCacelBillReceive")
@SuppressWarnings({ "rawtypes"})
public class EBankPayCardCacelBillReceive extends EBankVoucherSignService {
    /**
     * 公务卡
     */
    @Autowired
    private IpayCardManage payCardManage;
    // Per-thread copy of the caller's user made in initCurrentUser; doBusiness relies on it, so
    // initCurrentUser must run first on the same thread.
    private final ThreadLocal<CurrentUser> currentUserHolder = new ThreadLocal<CurrentUser>();

    /**
     * 处理业务
     * @param bean
     * @return
     * @throws Exception
     */
    @Override
    public String doBusiness(ParseBean bean) throws Exception {
        try {
            /**
             * 公务卡注销接收信息
             */
            List paycard_billdtos = new ArrayList();
            // If initCurrentUser has not run on this thread, get() returns null and the outer
            // catch returns the NullPointerException's message.
            String billtype_code =currentUserHolder.get().getBilltype_code();
            Map billMap = bean.content;
            String billNo = bean.voucherNo;
            EBankPayCardBillDTO eBankPayCardBillDTO = new EBankPayCardBillDTO();
            BeanUtils.copyProperties(eBankPayCardBillDTO,billMap);

            // The list keeps a reference, so details set on this DTO later still reach
            // doPayCardCancel.
            paycard_billdtos.add(eBankPayCardBillDTO);
            List details = (List)billMap.get("details");
            List temp = new ArrayList();
            int m = details.size();
            for(int j=0;j<m;j++){
                Map detailMap = (Map)details.get(j);
                // Mutates the received map so the copy below gives every card the user's bill type
                // code, "000" from initCurrentUser.
                detailMap.put("billtype_code",billtype_code);
                EBankPayCardDTO eBankPayCardDTO = new EBankPayCardDTO();
                BeanUtils.copyProperties(eBankPayCardDTO,billMap);
                // Bill fields are copied first and detail fields second, so a key present in both
                // takes the detail value.
                BeanUtils.copyProperties(eBankPayCardDTO,detailMap);
                temp.add(eBankPayCardDTO);
            }
            eBankPayCardBillDTO.setDetails(temp);
            // Only the bill DTO's vouDate is reformatted; card DTOs keep the value they copied
            // from billMap.
            eBankPayCardBillDTO.setVouDate(EBankUtil.formatReceiveDate(eBankPayCardBillDTO.getVouDate()));
            String cardChangeType = "3";
            List listCardNos = EBankUtil.getKeys(temp, "cardNo");
            // A failed or throwing cancel is logged and its message is returned as the result.
            try {
                boolean result = payCardManage.doPayCardCancel(currentUserHolder.get(), paycard_billdtos, cardChangeType);
                // false returns a message listing listCardNos; true falls through to return null.
                if(result){
                    log.debug(this.getClass().getName(),"注销公务卡（卡号："+listCardNos+"）成功！");
                }else{
                    log.debug(this.getClass().getName(),"注销公务卡（卡号："+listCardNos+"）失败！");
                    return "注销公务卡（卡号："+listCardNos+"）失败！";
                }
            } catch (Exception ex){
                log.error(this.getClass().getName(),"注销公务卡（卡号："+listCardNos+"）失败，出现异常："+ex.getMessage());
                return "注销公务卡（卡号："+listCardNos+"）失败，出现异常："+ex.getMessage();
            }
            return null;
        } catch (Exception e) {
            log.error(this.getClass().getName(), "注销公务卡失败，接收数据异常："+e.getMessage() + ExceptionUtils.getStackTrace(e));
            return e.getMessage();
        }
    }

    /**
     * 业务检测
     * @param bean
     * @return
     */
    @Override
    public String doCheck(ParseBean bean) {
        Map bill = null;
        String set_year = null;
        bill = bean.content;
        set_year = (String) bill.get("set_year");
        // Passes only a non-null set_year of exactly four characters; "123" or "12345" stores the
        // reason in bean.failReason and returns it.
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
        // The caller gets the original user back unchanged; only this thread's doBusiness sees the
        // adjusted clone.
        CurrentUser currentUser = (CurrentUser) user.clone();
        currentUser.setBilltype_code("000");
        currentUser.setBusbilltype_code("000");
        currentUser.setOperationName("接收财政端公务卡凭证");
        currentUser.setActionType("INPUT");
        currentUser.setMenuId(getMenuIdByCode("119300101"));
        currentUserHolder.set(currentUser);
        return user;
    }
}
