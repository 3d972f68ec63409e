/*
 * Checks and stores incoming transfer vouchers and their receipts, and moves the matching payment
 * details through the workflow. ParseBean.voucherFlag selects the path. "0" is a new bill: doCheck
 * only checks its year, and doBusiness saves it with its details and starts the workflow. Any
 * other value is a receipt: doCheck matches it against the stored bill and details, and doBusiness
 * advances them one step and writes the clearing date. Returns go through doBackBusiness into
 * backPayAgentBill, which sends the stored details back. Each path clones the inherited user and
 * sets menu and action only on that clone.
 */
package gov.df.f_ebank.service.service;

import gov.df.f_ebank.api.agent.IEBankAgentBusiness;
import gov.df.f_ebank.api.ibs.IEBankReceiveNormalBO;
import gov.df.f_ebank.bean.domain.EBankPayAgentBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.service.sign.EBankVoucherSignService;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.f_ebank.service.xml.bean.ParseBean;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 划款凭证及其回单的接收处理
 */
@Service("gov.df.f_ebank.service.EBankPayAgentBillReturn")
public class EBankPayAgentBillReturn extends EBankVoucherSignService
  {
    /**
     * Saves a new bill together with its details and starts their workflow in one call.
     */
    @Autowired
    private IEBankReceiveNormalBO eBankReceiveNormalBO;

    /**
     * Looks up stored bills and details, checks the user's data rights and writes the clearing
     * date.
     */
    @Autowired
    private IEBankAgentBusiness eBankAgentBusiness;

    /**
     * Moves payment details forward or back in the workflow.
     */
    @Autowired
    private EBankWorkflowBO workFlow;
    
    /**
     * Runs the SQL lookups of the clearing and transfer accounts.
     */
    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;

    /**
     * 凭证信息校验
     * @param bean
     * @return 失败返回的错误信息
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public String doCheck(ParseBean bean) throws Exception
      {
        // bean.content holds the parsed bill as a map, and its "details" entry is a list of
        // per-detail maps.
        Map<String, Object> bill = bean.content;
        List<Map<String, Object>> details = (List<Map<String, Object>>) bill.get("details");

        String payMoney = (String) bill.get("pay_money");
        String XPayAmt = (String) bill.get("xpay_money");
        // Kept local to this call; doBusiness reads clear_date from the same bean content.
        String clearDate = (String) bill.get("clear_date");
        String treCode = (String) bill.get("tre_no");
        String pkCode = (String) bill.get("pk_code");
        String financeCode = (String) bill.get("finance_code");
        // 回单校验
        if (!"0".equals(bean.voucherFlag))
          {
            // Any exception in the receipt checks is logged and reported as the generic reason
            // PARSE_BEAN_NO_REASON. A missing xpay_money makes new BigDecimal throw and ends up
            // here.
            try
              {
                CurrentUser direct_user = (CurrentUser) user.clone();

                String billNo = (String) bill.get("bill_no");
                // Only pay_money, tre_no, pk_code and a non-empty details list are required;
                // bill_no and finance_code are not checked for null.
                if (StringUtils.isEmpty(payMoney) || StringUtils.isEmpty(treCode) || StringUtils.isEmpty(pkCode) || details == null || details.size() < 1)
                  {
                    bean.failReason = "单据数据有问题";
                    return bean.failReason;
                  }
                // The original bill is looked up under the user's set year, not the set_year in
                // the message.
                EBankPayAgentBillDTO dto = eBankAgentBusiness.getPayAgentBillByBillNo(billNo, financeCode, user.getSetYear());
                if (null == dto)
                  {
                    bean.failReason = "未找到原单据";
                    return bean.failReason;
                  }

                // Both amounts must equal the stored pay_money by value; compareTo ignores scale,
                // so "100.0" and "100.00" both match a stored 100.
                if (dto.getPay_money().compareTo(new BigDecimal(payMoney)) != 0
                        || dto.getPay_money().compareTo(new BigDecimal(XPayAmt)) != 0)
                  {
                    bean.failReason = "单据金额与原单据不符";
                    return bean.failReason;
                  }

                if (!EBankUtil.checkDateFormat(clearDate))
                  {
                    bean.failReason = "清算日期格式不正确";
                    return bean.failReason;
                  }

                Map<String, Object> data = new HashMap<String, Object>();
                WhereObject where = new WhereObject();
                int y = details.size();
                // Each detail needs a non-empty pay_money and must be visible to the user as an
                // ebank_pay_detail row with the same voucher_bill_no and finance_code. The first
                // detail that fails ends the check with its voucher number.
                for (int j = 0; j < y; j++)
                  {
                    Map<String, Object> voucher = details.get(j);

                    if (StringUtils.isEmpty((String) voucher.get("pay_money")))
                      {
                        bean.failReason = "明细数据金额有误";
                        return bean.failReason;
                      }

                    where = new WhereObject();
                    // 拼接进SQL的值需转义单引号
                    where.and("voucher_bill_no", "=", "'" + String.valueOf(voucher.get("voucher_bill_no")).replace("'", "''") + "'");
                    where.and("finance_code", "=", "'" + String.valueOf(financeCode).replace("'", "''") + "'");
                    where.setSpecialSql(where.toString());
                    // Doubling single quotes keeps a value such as O'K a literal 'O''K' in the
                    // condition, and String.valueOf turns a null into the text null.
                    if (!eBankAgentBusiness.doJudgeUserDataRight("ebank_pay_detail", where, direct_user, direct_user.getSetYear()))
                      {
                        bean.failReason = "没有查询到匹配的明细支付凭证：" + voucher.get("voucher_bill_no");
                        return bean.failReason;
                      }
                  }
              }
            catch (Exception e)
              {
                log.error(getClass().getName(), "对明细数据校验异常" + e.getMessage() + ExceptionUtils.getStackTrace(e));
                bean.failReason = "PARSE_BEAN_NO_REASON";
                return bean.failReason;
              }
            // Receipts skip the set_year check below.
            return null;
          }
        String set_year = (String) bill.get("set_year");
        // New bills need a four-character set_year: 2024 passes, while null, empty or 24 fail.
        if (set_year == null || "".equals(set_year) || set_year.length() != 4)
          {
            bean.failReason = "业务年度为空或格式错误！";
            return bean.failReason;
          }
        return null;
      }

    /**
     * 凭证信息处理
     * @param bean
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    @Override
    public String doBusiness(ParseBean bean) throws Exception
      {
        String pk_code = null;
        String bill_no = (String) bean.content.get("bill_no");
        List<Map<String, Object>> details = (List<Map<String, Object>>) bean.content.get("details");
        pk_code = (String) bean.content.get("pk_code");
        Map<String, Object> billMap = bean.content;
        String financeCode = (String) billMap.get("finance_code");
        // 保存划款凭证及明细
        if ("0".equals(bean.voucherFlag))
          {
            // On the new-bill path any exception is logged and rethrown as a RuntimeException, so
            // failures raise instead of returning a reason; a null pk_code fails this way too.
            try
              {
                List<EBankPayAgentBillDTO> direct_billdtos = new ArrayList<EBankPayAgentBillDTO>();
                CurrentUser direct_user = (CurrentUser) user.clone();
                EBankPayAgentBillDTO payAgentBillDto = new EBankPayAgentBillDTO();
                // BeanUtils copies each map entry whose key matches a DTO property, converting the
                // value to the property type.
                BeanUtils.copyProperties(payAgentBillDto, billMap);
                // The menu depends only on whether pk_code starts with "11".
                if (pk_code.startsWith("11"))
                  {
                    direct_user.setMenuId(getMenuIdByCode("119006001005"));
                  }
                else
                  {
                    direct_user.setMenuId(getMenuIdByCode("119006002001"));
                  }
                direct_user.setOperationName("划款凭证接收");
                direct_user.setActionType("INPUT");
                // 查询清算账户
                String clear_account_no = (String) billMap.get("clear_account_no");
                // The clearing account must exist with account_type 21; otherwise the reason is
                // returned before anything is saved.
                List<Object> bacList = generalDAO.findBySql("select * from ebank_account t where t.account_no =? and account_type = '21' ", new Object[]
                  { clear_account_no });
                if (bacList == null || bacList.size() < 1 || bacList.get(0) == null)
                  {
                    log.error(getClass().getName(), "根据清算账号信息查询不到清算账户：" + clear_account_no);
                    bean.failReason = "根据清算账号信息查询不到清算账户：" + clear_account_no;
                    return bean.failReason;
                  }

                // 查询划款账户
                String agent_account_no = (String) billMap.get("agent_account_no");
                // The transfer account must exist with an account_type starting with 3.
                List<Object> agentAccountList = generalDAO.findBySql("select * from ebank_account t where t.account_no =? and account_type like '3%' ", new Object[]
                  { agent_account_no });
                if (agentAccountList == null || agentAccountList.size() < 1 || agentAccountList.get(0) == null)
                  {
                    log.error(getClass().getName(), "根据划款账号信息查询不到划款账户信息：" + agent_account_no);
                    bean.failReason = "根据划款账号信息查询不到划款账户信息：" + agent_account_no;
                    return bean.failReason;
                  }
                
                direct_billdtos.add(payAgentBillDto);
                details = (List<Map<String, Object>>) billMap.get("details");
                List<EBankPayVoucherDTO> temp = new ArrayList<EBankPayVoucherDTO>();
                int m = details.size();
                for (int j = 0; j < m; j++)
                  {
                    Map<String, Object> detailMap = (Map<String, Object>) details.get(j);
                    // Each detail map receives the bill's id and voucher number as links before it
                    // is copied into its DTO.
                    detailMap.put("voucher_no", detailMap.get("voucher_bill_no"));
                    detailMap.put("agent_bill_id", payAgentBillDto.getId());
                    detailMap.put("agent_bill_no", payAgentBillDto.getVou_no());
                    EBankPayVoucherDTO ebankPayVoucherDto = new EBankPayVoucherDTO();
                    // Bill properties are copied first and detail properties second, so a detail
                    // value overrides a same-named bill value. Clearing details keeps the bill's
                    // own list out of each detail.
                    BeanUtils.copyProperties(ebankPayVoucherDto, payAgentBillDto);
                    ebankPayVoucherDto.setDetails(null);
                    BeanUtils.copyProperties(ebankPayVoucherDto, detailMap);
                    // 明细无单位编码时取en_code1/en_name1
                    if (ebankPayVoucherDto.getEn_code() == null || ebankPayVoucherDto.getEn_code().equals(""))
                      {
                        ebankPayVoucherDto.setEn_code((String) detailMap.get("en_code1"));
                        ebankPayVoucherDto.setEn_name((String) detailMap.get("en_name1"));
                      }
                    ebankPayVoucherDto.setVou_bill_id(payAgentBillDto.getId());
                    // The parts are joined as text: vt_code A, id 7 and finance_code 01 give A701,
                    // and a null part becomes the text null.
                    ebankPayVoucherDto.setWork_flow_entity_id(payAgentBillDto.getVt_code() + ebankPayVoucherDto.getId() + ebankPayVoucherDto.getFinance_code());
                    temp.add(ebankPayVoucherDto);
                  }
                payAgentBillDto.setDetails(temp);
                // 格式化创建日期
                payAgentBillDto.setCreate_date(EBankUtil.formatReceiveDate(payAgentBillDto.getCreate_date()));
                // 批量保存单据和明细，并启动工作流
                eBankReceiveNormalBO.doBatchInsertPayBatchBillAndWorkFlow(direct_user, payAgentBillDto);
              }
            catch (Exception e)
              {
                log.error(getClass().getName(), "接收数据异常" + e.getMessage() + ExceptionUtils.getStackTrace(e));
                throw new RuntimeException(e.getMessage());
              }
            return null;
          }
        else
          {
            // 后续处理
            try
              {
                // On the receipt path, exceptions such as a null pk_code or an unparsable
                // clear_date are logged and returned as the reason rather than thrown. Detail
                // lookup and date update both use the session's login year.
                CurrentUser direct_user = (CurrentUser) user.clone();
                if (pk_code.startsWith("11"))
                  {
                    direct_user.setMenuId(getMenuIdByCode("119005001003"));
                  }
                else
                  {
                    direct_user.setMenuId(getMenuIdByCode("119005002003"));
                  }
                direct_user.setActionType("NEXT");
                // 工作流流转到下一环节
                workFlow.doWorkFlow(direct_user, "接收人行退款凭证回单", eBankAgentBusiness.findPayDetailDataByAgentBillNO(bill_no, SessionUtil.getLoginYear(), financeCode), false, false);
                // 更新清算日期
                SimpleDateFormat sdf_new = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // clear_date is checked in doCheck as yyyyMMdd and is stored as yyyy-MM-dd, e.g.
                // 20240105 becomes 2024-01-05.
                Date date1 = sdf.parse((String) bean.content.get("clear_date"));
                String newdate = sdf_new.format(date1);
                eBankAgentBusiness.updateClearDate(newdate, bill_no, SessionUtil.getLoginYear(), financeCode);
              }
            catch (Exception e)
              {
                bean.failReason = "保存数据出错，请检查数据的正确性" + e.getMessage();
                log.error(getClass().getName(), "保存数据出错，请检查数据的正确性" + e.getMessage() + ExceptionUtils.getStackTrace(e));
                return bean.failReason;
              }
          }
        return null;
      }

    /**
     * 退回支付凭证单环节处理.
     * @param paybillData
     *            退回的数据
     * @param user
     *            当前登陆用户信息
     * @param attach
     *            退回意见
     * @return 操作成功返回true 反之抛出异常
     * @throws Exception
     */
    public boolean backPayAgentBill(List<EBankPayVoucherDTO> paybillData, CurrentUser user, String attach) throws Exception
      {
        // Returns true only after a non-empty list has been handed to the workflow; null or empty
        // throws.
        if (paybillData != null && paybillData.size() > 0)
          {
            CurrentUser direct_user = (CurrentUser) user.clone();
            // The menu comes from the first detail's pk_code alone, and every detail in the list
            // is sent back under it.
            EBankPayVoucherDTO data = (EBankPayVoucherDTO) paybillData.get(0);
            String pk_code = data.getPk_code();
            if (pk_code.startsWith("11"))
              {
                direct_user.setMenuId(getMenuIdByCode("119005001003"));
              }
            else
              {
                direct_user.setMenuId(getMenuIdByCode("119005002003"));
              }
            direct_user.setActionType("BACK");
            // attach is passed to the workflow as the return opinion.
            workFlow.doWorkFlow(direct_user, attach, paybillData, false, false);
          }
        else
          {
            throw new Exception("退回支付凭证单环节传入的数据集错误！");
          }
        return true;
      }

    @Override
    public String doBackBusiness(ParseBean bean) throws Exception
      {
        // bean.voucherNo is used as the transfer bill number to find its stored details, with the
        // session's login year and the bean's finance code.
        List<EBankPayVoucherDTO> detailList = eBankAgentBusiness.findPayDetailDataByAgentBillNO(bean.voucherNo, SessionUtil.getLoginYear(), bean.getFinanceCode());
        if (detailList == null || detailList.size() < 1)
          {
            bean.failReason = "未查询到凭证数据";
            return bean.failReason;
          }
        EBankPayVoucherDTO dto = (EBankPayVoucherDTO) detailList.get(0);
        // 流程处理
        backPayAgentBill(detailList, user, bean.attach);
        return null;
      }
  }
