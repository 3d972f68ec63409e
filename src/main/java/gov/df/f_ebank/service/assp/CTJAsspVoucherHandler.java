/*
 * Handles both the receive side and the send side of electronic vouchers exchanged through
 * EBankAsspServiceUtil. Incoming vouchers are read as GBK XML and then confirmed as signed or
 * failed. Each confirm path records a status through IEBankVoucherReceiveManager and, when
 * isNeed() is true, also reports the outcome to the remote service. For vouchers already sent,
 * getBackVouchers polls the remote status in batches of 100, saves all changed statuses in one
 * batch update, and returns the vouchers in state "6" as ParseBeans flagged "2".
 */
package gov.df.f_ebank.service.assp;

import gov.df.f_ebank.api.assp.IEBankVoucherReceiveManager;
import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.f_ebank.bean.EBankAsspVoucherBean;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.service.sign.IAsspVoucherHandler;
import gov.df.f_ebank.service.util.EBankAsspServiceUtil;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.service.xml.bean.ParseBean;
import gov.df.f_ebank.service.xml.bean.ParseResult;
import gov.df.fap.api.log.ILog;
import gov.df.fap.util.date.DateHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CTJAsspVoucherHandler implements IAsspVoucherHandler {
    @Autowired
    public ILog log;
    @Autowired
    private EBankBaseDAO eBankBaseDAO;
    @Autowired
    private EBankAsspVoucherBO voucherManager;
    @Autowired
    private IEBankVoucherReceiveManager epayVoucherReceiveManager;
    @Autowired
    private EBankAsspServiceUtil eBankAsspServiceUtil;
    @Autowired
    private IEBankMsgConfig eBankMsgConfig;

    @Override
    public String readVoucher(String certId,String rgCode, int setYear,String voucherType, int maxCount) {
        try{
            byte[] xml = this.eBankAsspServiceUtil.readVoucherAgain(certId,rgCode,setYear, voucherType, maxCount);
            // A null or empty reply means nothing was read and yields null, as does any exception,
            // which is logged rather than thrown.
            if(xml==null || xml.length<1) return null;
            // The debug copy is decoded with the platform default charset while the returned
            // string is decoded as GBK, so the two can differ for non-ASCII text.
            this.log.debug(this.getClass().getName(),voucherType+" 读取到的电子凭证报文XML："+"\n\r"+new String(xml));
            return new String(xml,"gbk");
        }catch (Exception e){
            this.log.error(this.getClass().getName(),voucherType+" 读取电子凭证异常："+e.getMessage()+ ExceptionUtils.getStackTrace(e));
            return null;
        }
    }
    @Override
    public void doConfirmNormalBill(String certId,String rgCode, int setYear,String voucherType, String voucherNo) throws Exception {
        String[] voucherNos = new String[]{voucherNo};
        // saveSignVoucher runs outside the try, so its exceptions reach the caller. Failures after
        // it are only recorded as receive status "2" with the exception message and are not
        // rethrown.
        this.voucherManager.saveSignVoucher(Arrays.asList(voucherNos), voucherType, setYear,rgCode);
        try{
            // The local status "1" is written before the remote confirmation, so a failing
            // confirmVoucher moves it to "2" in the catch below.
            this.epayVoucherReceiveManager.updateReceivedVoucherStatus(rgCode, setYear, voucherType, voucherNo, "0", "1", null);
            if(this.eBankAsspServiceUtil.isNeed()){
                this.eBankAsspServiceUtil.confirmVoucher(certId,rgCode, setYear, voucherType, voucherNos);
            }
            this.log.info(this.getClass().getName(),voucherType+" 电子凭证签收成功："+voucherNo);
        }catch (Exception e){
            this.epayVoucherReceiveManager.updateReceivedVoucherStatus(rgCode, setYear, voucherType, voucherNo, "0", "2", e.getMessage());
        }
    }
    
    @Override
    public void doConfirmNormalBillWithThrows(String voucherFlag, String certId, String rgCode, int setYear,String voucherType, String voucherNo) throws Exception   {
        String[] voucherNos = new String[]{voucherNo};
        this.voucherManager.saveSignVoucher(Arrays.asList(voucherNos), voucherType, setYear,rgCode); 
        this.epayVoucherReceiveManager.updateReceivedVoucherStatus(rgCode, setYear, voucherType, voucherNo, voucherFlag, "1", null);
        if(this.eBankAsspServiceUtil.isNeed()){
            this.eBankAsspServiceUtil.confirmVoucher(certId,rgCode, setYear, voucherType, voucherNos);
        }
        this.log.info(this.getClass().getName(),voucherType+" 电子凭证签收成功："+voucherNo);  
 
    }
    @Override
    public void doConfirmFailBill(String voucherFlag, String certId,String rgCode, int setYear,
                                  String voucherType, String voucherNo,
                                  String errorMsg) throws Exception    {
        try{
            // Status "2" with the given reason is written first; the remote failure notice follows
            // only when isNeed() is true.
            this.epayVoucherReceiveManager.updateReceivedVoucherStatus(rgCode, setYear, voucherType, voucherNo, voucherFlag, "2", errorMsg);
            if(this.eBankAsspServiceUtil.isNeed()){
                this.eBankAsspServiceUtil.confirmVoucherFail(certId,rgCode, setYear, voucherType, new String[]{voucherNo}, new String[]{errorMsg});
            }
            this.log.error(this.getClass().getName(),voucherType+" 电子凭证签收失败："+voucherNo+"，原因："+errorMsg);
        }catch (Exception e){ 
            // On failure the status is written again as "2" with the exception's message, and a
            // failure of that write is logged. A new Exception carrying only the original message
            // is then thrown, without the original cause attached.
            try{
                this.epayVoucherReceiveManager.updateReceivedVoucherStatus(rgCode, setYear, voucherType, voucherNo, voucherFlag, "2", e.getMessage());
            }catch(Exception e1){
                this.log.error(this.getClass().getName(), e1.getMessage()+ ExceptionUtils.getStackTrace(e1));
            }
            throw new Exception(e.getMessage());
        }
    }
    @Override
    public void doConfirmFailBillWithoutThrows(String voucherFlag, String certId,String rgCode, int setYear,
                                               String voucherType, String voucherNo,
                                               String errorMsg){
        try{ 
            // Status defaults to "2". For voucher types found as a substring of "5105#5201#8202",
            // the bill table configured for the type and region is searched by bill number, region
            // code and year, and any matching row changes the status to "1".
            String status = "2";
            if("5105#5201#8202".indexOf(voucherType)!=-1){
                EBankMsgSetDTO msgConf = this.eBankMsgConfig.getMsgConfig(voucherType,rgCode);
                String sql = "select * from "+msgConf.getBill_table()+" where bill_no=? and finance_code=? and set_year=?";
                List found = this.eBankBaseDAO.findBySql(sql,new Object[]{voucherNo,rgCode,String.valueOf(setYear)},setYear);
                if(found.size()>0){
                    status = "1";
                }
            }
            this.epayVoucherReceiveManager.updateReceivedVoucherStatus(rgCode, setYear, voucherType, voucherNo, voucherFlag, status, errorMsg);

            if(this.eBankAsspServiceUtil.isNeed()){
                this.eBankAsspServiceUtil.confirmVoucherFail(certId,rgCode, setYear, voucherType, new String[]{voucherNo}, new String[]{errorMsg});
                this.log.error(this.getClass().getName(),voucherType+" 电子凭证签收失败："+voucherNo+"，原因："+errorMsg);

            } 
        }catch (Exception e){
            try{
                this.epayVoucherReceiveManager.updateReceivedVoucherStatus(rgCode, setYear, voucherType, voucherNo, voucherFlag, "2", e.getMessage());
            }catch(Exception e1){}
        }
    }

    @Override
    public void doConfirmBackBill(String certId,String rgCode, int setYear,
                                  String voucherType, String voucherNo,
                                  String attach) throws Exception {
        // Marks the sent voucher as status "1" with the return reason in its remark, then records
        // the receive status "1" under voucher flag "2".
        EBankAsspVoucherBean vou = this.voucherManager.findSendVoucher(voucherNo, voucherType, setYear,rgCode);
        vou.setStatus("1");
        vou.setRemark(attach);
        vou.setLastUpdateDate(DateHandler.getDateFromNow(0));
        this.voucherManager.saveOrUpdate(vou);
        this.epayVoucherReceiveManager.updateReceivedVoucherStatus(rgCode, setYear, voucherType, voucherNo,"2", "1", null);
        this.log.info(this.getClass().getName(),voucherType+" 签收被退回的电子凭证成功："+voucherNo+"，被退回原因："+attach);
    }

    @Override
    public ParseResult getBackVouchers(String certId,String rgCode, int setYear,
                                       String voucherType, String beforeDay) throws Exception {
        ParseResult  parseResult = new ParseResult();
        // Only sent vouchers with status "0", "1" or "3" that match beforeDay are polled; when
        // none are found, an empty ParseResult is returned.
        List vouchers = this.voucherManager.findSendVoucherByStatus(voucherType, new String[]{"0","1","3"}, setYear, rgCode,beforeDay);
        if(vouchers==null || vouchers.isEmpty()) return parseResult;
        Map result = new HashMap();
        int all = vouchers.size();
        int er=100;
        // Vouchers are split into batches of er = 100 numbers; for 250 vouchers, batchCount is
        // ceil(2.5) = 3, covering indexes 0-99, 100-199 and 200-249.
        int batchCount = (int) Math.ceil(Double.parseDouble(String.valueOf(all))/er);
        List updateVoucherList = new ArrayList();
        List subNoList;
        for(int i=0;i<batchCount;i++){
            subNoList = new ArrayList();
            int batchEnd = (i+1)*er;
            for(int j=i*er;j<batchEnd && j<all;j++){
                Map bill = (Map)vouchers.get(j);
                subNoList.add(bill);
            }
            String[] voucherNos = EBankUtil.getKeyArray(subNoList,"voucher_no");
            try{
                //先批量查询凭证的状态
                result = this.eBankAsspServiceUtil.batchQuerySentVoucherStatus(certId,rgCode,setYear,voucherType,voucherNos);
            }catch(Exception e){
                this.log.error(this.getClass().getName(),voucherType+" 批量查询凭证状态异常："+e.getMessage());
                // When the batch query fails and the batch holds more than one number, each number
                // is queried alone. Numbers whose query throws are skipped, and the rest are added
                // to result.
                if(voucherNos.length>1){
                    this.log.info(this.getClass().getName(),"开始单笔批量查询");
                    Map single = null; String voucher_no;
                    for(int k=0;k<voucherNos.length;k++){
                        voucher_no = voucherNos[k];
                        try{
                            single = this.eBankAsspServiceUtil.batchQuerySentVoucherStatus(certId,rgCode,setYear,voucherType,new String[]{voucher_no});
                        }catch(Exception e1){ continue;}
                        result.put(voucher_no, single.get(voucher_no));
                    }
                }
            }
            // A batch whose status map is null or empty contributes no updates.
            if(result==null || result.isEmpty()){
                continue;
            }
            EBankAsspVoucherBean vou;
            String state;String remark;
            Object[] sts;
            // Each map entry is an Object[] keyed by voucher number, with the remote state at
            // index 0 and a remark at index 1. Vouchers missing from the map, or whose state
            // equals the stored one, are left unchanged.
            for(int j=0,voucherCount = vouchers.size();j<voucherCount;j++){
                vou = (EBankAsspVoucherBean)vouchers.get(j);
                sts = (Object[])result.get(vou.getVoucherNo());
                if(sts==null) continue;
                state = (String)sts[0];
                remark = (String)sts[1];
                if(vou.getStatus().equals(state)) continue;
                // State "6" also yields a ParseBean with voucher flag "2", the remark as attach,
                // and rgCode as both the region code and the finance code.
                if("6".equals(state)){
                    ParseBean bean = new ParseBean();
                    bean.setRgCode(rgCode);
                    bean.setSetYear(setYear);
                    bean.vtCode=voucherType;
                    bean.voucherNo = vou.getVoucherNo();
                    bean.voucherFlag = "2";
                    bean.attach = remark;
                    bean.financeCode = rgCode;
                    parseResult.add(bean);
                    this.log.error(this.getClass().getName(), voucherType+"  财政机构"+rgCode+" 读取到被退回的电子凭证："+bean.voucherNo+"，被退回原因："+bean.attach);
                }
                vou.setStatus(state);
                vou.setRemark(remark);
                vou.setLastUpdateDate(DateHandler.getDateFromNow(0));
                updateVoucherList.add(vou);
            }
        }
        // All changed vouchers from every batch are saved in one call after the loop, even when
        // the list is empty.
        this.voucherManager.batchUpdateSendVoucherStatus(updateVoucherList);
        return parseResult;
    }
}
