/*
 * Receives batch payment vouchers. doCheck only requires a four-character set_year. doBusiness
 * turns the parsed bill map into a batch bill with one detail per entry, fills the old payee
 * account from the original pay bill and saves everything with its workflow. When no original bill
 * exists, only business_type_code "2" may proceed, and it takes the payee from the finance code's
 * account of type 64. The operation name and menu are picked from vt_code and business_type_code
 * before saving.
 */
package gov.df.f_ebank.service.service;

import gov.df.f_ebank.api.ibs.IEBankReceiveNormalBO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO;
import gov.df.f_ebank.bean.pay.EBankPayBatchBillDTO;
import gov.df.f_ebank.bean.pay.EBankPayBatchDetailDTO;
import gov.df.f_ebank.service.sign.EBankVoucherSignService;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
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
 * 批量支付凭证接收
 */
@Service("gov.df.f_ebank.service.service.EBankPayBatchBillReceive")
public class EBankPayBatchBillReceive extends EBankVoucherSignService
  {
    /**
     * Supplies the type-64 account and saves the batch bill with its workflow.
     */
    @Autowired
    private IEBankReceiveNormalBO eBankReceiveNormalBO;
    /**
     * Finds the original pay bill within the batch bill's set year.
     */
    @Autowired
    private EBankBaseDAO eBankBaseDAO;

    @Override
    public String doCheck(ParseBean bean) throws Exception
      {

        Map<String, Object> bill = null;
        String set_year = null;
        bill = bean.content;

        set_year = (String) bill.get("set_year");
        // 2024 passes; null, empty or 24 set the reason and return it.
        if (set_year != null && !"".equals(set_year) && set_year.length() == 4)
          {
            return null;
          }
        bean.failReason = "业务年度为空或格式错误！";
        return bean.failReason;

      }

    @Override
    public String doBusiness(ParseBean bean) throws Exception
      {

        List<EBankPayBatchBillDTO> billdtos = new ArrayList<EBankPayBatchBillDTO>();
        // Any exception is logged and returned as the reason, including a missing original bill, a
        // null business_type_code or vt_code, or a null details list.
        try
          {
            Map<String, Object> billMap = bean.content;

            EBankPayBatchBillDTO payBatchBill = new EBankPayBatchBillDTO();
            CurrentUser currentUser = (CurrentUser) user.clone();

            currentUser.setActionType("INPUT");

            BeanUtils.copyProperties(payBatchBill, billMap);

            // vt_code, id and finance_code are joined as text, and a null part becomes the text
            // null.
            payBatchBill.setWork_flow_entity_id(payBatchBill.getVt_code() + payBatchBill.getId() + payBatchBill.getFinance_code());
            payBatchBill.setBill_status("1");
            // 查询原凭证，仅公务卡还款允许无原凭证

            List<?> list = eBankBaseDAO.findBeanBySql("select * from ebank_pay_bill where bill_no=? and vt_code=?", new String[]
              { payBatchBill.getOri_bill_no(), payBatchBill.getOri_vt_code() }, EBankPayVoucherBillDTO.class, payBatchBill.getSet_year());
            // The lookup matches ori_bill_no and ori_vt_code, and only the first match is used.
            if (list.size() == 0)
              {
                if (!payBatchBill.getBusiness_type_code().equals("2"))
                  throw new Exception("找不到原凭证");
                Map<String, Object> map = eBankReceiveNormalBO.getAccountByAccountType("64", payBatchBill.getFinance_code());
                payBatchBill.setOld_payee_account_bank((String) map.get("bank_name"));
                payBatchBill.setOld_payee_account_name((String) map.get("account_name"));
                payBatchBill.setOld_payee_account_no((String) map.get("account_no"));
              }
            else
              {
                EBankPayVoucherBillDTO voucherbilldto = (EBankPayVoucherBillDTO) list.get(0);
                payBatchBill.setOld_payee_account_bank(voucherbilldto.getPayee_account_bank());
                payBatchBill.setOld_payee_account_name(voucherbilldto.getPayee_account_name());
                payBatchBill.setOld_payee_account_no(voucherbilldto.getPayee_account_no());
              }
            billdtos.add(payBatchBill);
            List<Map<String, Object>> details = (List<Map<String, Object>>) billMap.get("details");
            List<EBankPayBatchDetailDTO> temp = new ArrayList<EBankPayBatchDetailDTO>();
            int m = details.size();
            // Each detail starts from the bill map and its own map overrides it. Bill number,
            // status 1 and the old payee are then forced from the batch bill, so all details share
            // them.
            for (int j = 0; j < m; j++)
              {
                Map<String, Object> detailMap = (Map<String, Object>) details.get(j);
                EBankPayBatchDetailDTO payBatchDetailDTO = new EBankPayBatchDetailDTO();
                BeanUtils.copyProperties(payBatchDetailDTO, billMap);
                payBatchDetailDTO.setDetails(null);
                BeanUtils.copyProperties(payBatchDetailDTO, detailMap);
                payBatchDetailDTO.setBill_no(payBatchBill.getBill_no());
                payBatchDetailDTO.setBill_status("1");
                payBatchDetailDTO.setOld_payee_account_bank(payBatchBill.getOld_payee_account_bank());
                payBatchDetailDTO.setOld_payee_account_name(payBatchBill.getOld_payee_account_name());
                payBatchDetailDTO.setOld_payee_account_no(payBatchBill.getOld_payee_account_no());
                temp.add(payBatchDetailDTO);
              }
            payBatchBill.setDetails(temp);

            // 判断是否是公务卡还款以及授权支付还是直接支付
            if (payBatchBill.getVt_code().equals("8207"))
              {
                // vt_code 8207 picks the authorized-payment names and menus, and any other vt_code
                // the direct-payment ones. Within each, type "2" is card repayment and anything
                // else is a batch payment.
                if (payBatchBill.getBusiness_type_code().equals("2"))
                  {
                    currentUser.setOperationName("授权支付公务卡还款接收");
                    currentUser.setMenuId(getMenuIdByCode("119003002005"));
                  }
                else
                  {
                    currentUser.setOperationName("授权批量支付凭证接收");
                    currentUser.setMenuId(getMenuIdByCode("119003002010"));
                  }
              }
            else
              {
                if (payBatchBill.getBusiness_type_code().equals("2"))
                  {
                    currentUser.setOperationName("直接支付公务卡还款接收");
                    currentUser.setMenuId(getMenuIdByCode("119003001008"));
                  }
                else
                  {
                    currentUser.setOperationName("直接批量支付凭证接收");
                    currentUser.setMenuId(getMenuIdByCode("119003001011"));
                  }
              }
            // Bill and details are saved together and the workflow starts in the same call.
            eBankReceiveNormalBO.doBatchInsertPayBatchBillAndWorkFlow(currentUser, payBatchBill);
          }
        catch (Exception e)
          {
            bean.failReason = "保存数据出错，请检查数据的正确性" + e.getMessage();
            log.error(getClass().getName(), "保存数据出错，请检查数据的正确性" + e.getMessage() + ExceptionUtils.getStackTrace(e));
            return bean.failReason;
          }
        return null;
      }
  }
