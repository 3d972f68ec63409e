/*
 * Signs received bank vouchers one at a time: EBankVoucherSignProcess pulls pending rows from the
 * receive-log manager and hands those whose callback is an EBankVoucherSignService to process.
 * process sets the session year and voucher type, then, inside a new small transaction, lets the
 * voucher processor handle the message and confirms the voucher as returned or normal through
 * CTJAsspVoucherHandler. A message parse failure is reported to the bank and recorded locally. Any
 * other failure is reported as a failed sign-in for non-returned vouchers and rethrown.
 */
package gov.df.f_ebank.service.assp;

import gov.df.f_ebank.api.assp.IEBankVoucherReceiveManager;
import gov.df.f_ebank.bean.EBankVoucherReceiveDTO;
import gov.df.f_ebank.service.factory.EBankSignCallbackFactory;
import gov.df.f_ebank.service.sign.EBankVoucherSignService;
import gov.df.f_ebank.service.sign.IEBankVoucherProcessor;
import gov.df.f_ebank.service.util.EBankAsspServiceUtil;
import gov.df.f_ebank.service.util.MockCurrentUser;
import gov.df.f_ebank.service.xml.exception.EBankMsgParseException;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;
import gov.df.fap.util.web.CurrentUser;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EBankVoucherSignBO {
    @Autowired
    private IEBankVoucherReceiveManager eBankVoucherReceiveManager;
    @Autowired
    private SmallTransService smallTransService;
    @Autowired
    private EBankAsspServiceUtil eBankAsspServiceUtil;
    @Autowired
    private EBankSignCallbackFactory eBankSignCallbackFactory;
    @Autowired
    private IEBankVoucherProcessor eBankVoucherProcessor;
    @Autowired
    private CTJAsspVoucherHandler asspVoucherHandler;
    @Autowired
    public ILog log;
    
    /**
     * Loads pending vouchers with the default status filter (0 and 2) for the given type, finance
     * code and numbers. Each voucher is handled on its own, so one failure is logged and the loop
     * moves on to the next.
     */
    public void EBankVoucherSignProcess(String vt_code, String finance_code, List voucheNos) {
        List voucherList = eBankVoucherReceiveManager.getUnsignedEpayVouchers(vt_code, null,null,voucheNos,finance_code);
        if (voucherList != null && voucherList.size() > 0) {
            int k = voucherList.size();
            for (int i = 0; i < k; i++) {
                try{
                    EBankVoucherReceiveDTO dto = (EBankVoucherReceiveDTO) voucherList.get(i);
                    // The factory picks a callback by finance code and voucher type; vouchers
                    // whose callback is any other type are left untouched.
                    Object invoker = this.eBankSignCallbackFactory.getCallbackInstance(dto.getFinance_code(), dto.getVt_code());
                    if(invoker instanceof EBankVoucherSignService){  
                        process(dto);
                    }
                }catch(Exception e1){
                    log.error(getClass().getName(), e1.getMessage() + ExceptionUtils.getStackTrace(e1));
                }
            }
        }
    }

    protected void process(final EBankVoucherReceiveDTO voucher) throws Exception {

        // Session year and vt_code are set before the transaction so that code run inside it sees
        // this voucher's year and type.
        SessionUtil.getUserInfoContext().setSetYear(String.valueOf(voucher.getSet_year()));
        SessionUtil.getUserInfoContext().setAttribute("vt_code", voucher.getVt_code());
        // Log tag in the form 【finance#year#vt_code#voucher_no】, used by every message below.
        final String voucherInfo = "【" + voucher.getFinance_code() + "#" + voucher.getSet_year() + "#" + voucher.getVt_code() + "#" + voucher.getVoucher_no() + "】";
        try {

            smallTransService.newTransExecute(new SmallTransExecute() {
                public void doExecute() throws Exception {
                    log.info(getClass().getName(), voucherInfo + "电子凭证开始签收");
                    // The processor gets a user built from the voucher's set year and the session
                    // rg code.
                    CurrentUser user = new MockCurrentUser(String.valueOf(voucher.getSet_year()), SessionUtil.getRgCode(), null);
                    String failReason = eBankVoucherProcessor.process(user, voucher.getVt_code(), voucher.getVoucher_no(), voucher.getVoucher_flag(), voucher.getMessage(), voucher.getBack_reason(), voucher.getFinance_code());
                    // An empty result or the marker PARSE_BEAN_NO_REASON counts as success; any
                    // other text becomes the exception message and stops the transaction body.
                    if (StringUtils.isEmpty(failReason) || "PARSE_BEAN_NO_REASON".equals(failReason)) {
                        // do nothing
                    } else {
                        throw new Exception(failReason);
                    }
                    try{
                        // Flag 2 marks a returned bill, which is confirmed with its back reason;
                        // every other flag goes through the normal confirm, which can throw.
                        if ("2".equals(voucher.getVoucher_flag())) {
                            asspVoucherHandler.doConfirmBackBill(getCertId(), voucher.getFinance_code(), voucher.getSet_year(), voucher.getVt_code(), voucher.getVoucher_no(), voucher.getBack_reason());
                            log.info(getClass().getName(), voucherInfo + "被退回凭证处理成功");
                        } else {
                            asspVoucherHandler.doConfirmNormalBillWithThrows(voucher.getVoucher_flag(), getCertId(), voucher.getFinance_code(), voucher.getSet_year(), voucher.getVt_code(), voucher.getVoucher_no());

                            log.info(getClass().getName(), voucherInfo + "签收成功");
                        }
                    }catch(Exception e){
                        log.error(getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));
                        // Handler failures are rethrown unchecked with only the message, which
                        // ends up in the generic catch below.
                        throw new RuntimeException(e.getMessage());
                    }
                }
            });
        } catch (EBankMsgParseException e) {
            // A parse failure is reported to the bank as a failure, and the local status is set to
            // "4" with the message as the fail reason. This branch does not rethrow.
            eBankAsspServiceUtil.confirmVoucherFail(getCertId(), voucher.getFinance_code(), voucher.getSet_year(), voucher.getVt_code(), new String[] { voucher.getVoucher_no() }, new String[] { e.getMessage() });
            eBankVoucherReceiveManager.updateReceivedVoucherStatus(voucher.getFinance_code(), voucher.getSet_year(), voucher.getVt_code(), voucher.getVoucher_no(), voucher.getVoucher_flag(), "4", e.getMessage());
            
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }catch(Exception e) {
            // Returned bills are only logged here, while other flags are reported to the bank as
            // failed, with the exception message.
            log.error(getClass().getName(),e.getMessage() + ExceptionUtils.getStackTrace(e));
            try{
                if ("2".equals(voucher.getVoucher_flag())) {
                    // 这里以失败记其日志的处理
                    log.error(getClass().getName(), voucherInfo + "被退回凭证签收异常，原因：" + e.getMessage());
                } else {
                    asspVoucherHandler.doConfirmFailBillWithoutThrows(voucher.getVoucher_flag(), getCertId() , voucher.getFinance_code() , voucher.getSet_year() , voucher.getVt_code(), voucher.getVoucher_no(), e.getMessage());
                    // These two setters change only the in-memory DTO; this method runs no SQL for
                    // them.
                    voucher.setFail_reason( e.getMessage());
                    voucher.setVoucher_status("2");
                    log.error(getClass().getName(),e.getMessage() + ExceptionUtils.getStackTrace(e));
                }
                // This throw is caught by the enclosing catch, which logs and rethrows, so every
                // path through this branch ends with an exception to the caller.
                throw new Exception(e.getMessage());
            }catch(Exception e1){
                log.error(getClass().getName(),e1.getMessage()+ ExceptionUtils.getStackTrace(e1));
                throw new Exception(e1.getMessage());
            }
        }
        
    }

    /**
     * Always returns "1"; every confirm and fail call in this class passes it as the cert
     * argument.
     */
    private String getCertId(){
        return "1";
    }
}
