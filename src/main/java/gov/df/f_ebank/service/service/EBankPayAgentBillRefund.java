/*
 * Handles refund bills that an agent bank returns for direct payments, taking each parsed message
 * in a ParseBean through validation, registration or workflow steps. The voucherFlag chooses the
 * path: "0" registers a new agent bill with its voucher details and starts its workflow, and any
 * other value advances the workflow of existing details and stores their clear date. doCheck and
 * doBusiness report failure by setting bean.failReason and returning the same text, and return
 * null on success. Every workflow call uses a clone of the inherited user with its own menu and
 * action type. backPayAgentBill and doBackBusiness send found details back through the workflow.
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
import gov.df.fap.util.xml.XMLData;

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
 * 直接划款代理银行退款处理
 * 
 * 接收人行代理直接支付退款回单，并走工作流改变凭证状态
 */
@Service("gov.df.f_ebank.service.EBankPayAgentBillRefund")
public class EBankPayAgentBillRefund extends EBankVoucherSignService {
	/**
	 * Saves a new agent bill with its details and starts their workflow in the registration path.
	 */
	@Autowired
	private IEBankReceiveNormalBO eBankReceiveNormalBO;

	/**
	 * Finds the original bill, checks data rights, loads details by agent bill number and stores
	 * the clear date.
	 */
	@Autowired
	private IEBankAgentBusiness eBankAgentBusiness;

	/**
	 * Moves detail vouchers forward or back; the clone's menu id and action type select the step.
	 */
	@Autowired
	private EBankWorkflowBO workFlow;
	
	/**
	 * Runs the SQL that loads stored accounts to compare with the message.
	 */
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	public EBankPayAgentBillRefund() {
		super();
	}

	/**
	 * Checks a message before processing; returns null when it passes, else the fail reason.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String doCheck(ParseBean bean) throws Exception {
		// The clear date is read from the message content in both doCheck and doBusiness, so
		// each message uses its own value.
		Map bill = bean.content;
		List details = (List) bill.get("details");
		String payMoney = (String) bill.get("pay_money");
		String XPayAmt = (String) bill.get("xpay_money");
		String clearDate = (String) bill.get("clear_date");
		String treCode = (String) bill.get("tre_no");
		String pkCode = (String) bill.get("pk_code");
		String billNo = (String) bill.get("bill_no");
		String financeCode = (String) bill.get("finance_code");
		// Flag "0" only needs a set_year of exactly four characters; the amount, account and
		// detail checks below apply only to other flags.
		if ("0".equals(bean.voucherFlag)) {
			String set_year = (String) bill.get("set_year");
			if (set_year == null || "".equals(set_year)
					|| set_year.length() != 4) {
				bean.failReason = "业务年度为空或格式错误！";
				return bean.failReason;
			}
		} else {
			if (StringUtils.isEmpty(payMoney) || StringUtils.isEmpty(treCode)
					|| StringUtils.isEmpty(pkCode) || details == null
					|| details.size() < 1) {
				bean.failReason = "金额或国库代码或支付方式为空";
				return bean.failReason;
			}
			// 单据支付金额，支付信息是否和原单据相同
			EBankPayAgentBillDTO dto = eBankAgentBusiness
					.getPayAgentBillByBillNo(billNo, financeCode,
							user.getSetYear());
			// The original bill is looked up by bill number, finance code and the current user's
			// set year.
			if (null == dto) {
				bean.failReason = "未找到原单据";
				return bean.failReason;
			}
			// Both pay_money and xpay_money must equal the stored amount; compareTo ignores scale,
			// so "100.00" matches a stored 100.
			if (dto.getPay_money().compareTo(new BigDecimal(payMoney)) != 0
					|| dto.getPay_money().compareTo(new BigDecimal(XPayAmt)) != 0) {
				bean.failReason = "单据金额与原单据不符";
				return bean.failReason;
			}

			if (!EBankUtil.checkDateFormat(clearDate)) {
				bean.failReason = "清算日期格式不正确";
				return bean.failReason;
			}

			HashMap<String, String> requiredInfo = new HashMap<String, String>();
			WhereObject where = new WhereObject();
			int x = details.size();
			// Each detail needs a non-empty pay_money; detail amounts are not summed or compared
			// with the bill.
			for (int i = 0; i < x; i++) {
				Map voucher = (Map) details.get(i);
				if (StringUtils.isEmpty((String) voucher.get("pay_money"))) {
					bean.failReason = "明细数据金额有误";
					return bean.failReason;
				}

			}
		}
		return null;
	}

	/**
	 * Registers or advances the bill according to voucherFlag.
	 */
	@Override
	public String doBusiness(ParseBean bean) throws Exception {
		String pk_code = null;
		String bill_no = (String) bean.content.get("bill_no");
		List details = (List) bean.content.get("details");

		pk_code = (String) bean.content.get("pk_code");

		Map billMap = bean.content;
		String financeCode = (String) billMap.get("finance_code");
		if ("0".equals(bean.voucherFlag)) {
			// 人行转发的代理退款凭证，走数据接收，登记凭证及工作流
			try {
				List direct_billdtos = new ArrayList();
				// A clone is changed so the menu and action set here stay off the shared user.
				CurrentUser direct_user = (CurrentUser) user.clone();
				EBankPayAgentBillDTO payAgentBillDto = new EBankPayAgentBillDTO();
				// Copies every message key that matches a DTO property onto the new bill.
				BeanUtils.copyProperties(payAgentBillDto, billMap);
				// A pk_code starting with "11" picks one receive menu; any other code picks the
				// other.
				if (pk_code.startsWith("11")) {
					direct_user.setMenuId(getMenuIdByCode("119006003001"));
				} else {
					direct_user.setMenuId(getMenuIdByCode("119006004001"));
				}
				direct_user.setOperationName("退款划款凭证接收");
				direct_user.setActionType("INPUT");

				String clear_account_no = (String) billMap
						.get("clear_account_no");
				String clear_account_name = (String) billMap.get("clear_account_name");
				String clear_account_bank = (String) billMap
						.get("clear_account_bank");
				
				//核对清算账户信息
				List bacList = generalDAO
						.findBySql(
								"select * from ebank_account t where t.account_no =? and account_type = '21' ",
								new Object[] { clear_account_no });
				// The clearing account must exist with account_type 21; only the first row found
				// is compared.
				if (bacList == null || bacList.size() < 1
						|| bacList.get(0) == null) {
					log.error(getClass().getName(), "根据清算账号信息查询不到清算账户："+ clear_account_no);
					bean.failReason = "根据清算账号信息查询不到清算账户："+ clear_account_no;
					return bean.failReason;
				}
				XMLData dataBac = (XMLData)bacList.get(0);
				// The stored name must be non-empty and equal to the message value exactly, with
				// case and spaces counting.
				if("".equals(dataBac.get("account_name")) || !clear_account_name.equals(dataBac.get("account_name"))){
					log.error(getClass().getName(), "根据清算账号信息查询不到对应清算账户名称："+ clear_account_name);
					bean.failReason = "根据清算账号信息查询不到清算账户名称："+ clear_account_name;
					return bean.failReason;
				}
				if("".equals(dataBac.get("deposit_bank_name")) || !clear_account_bank.equals(dataBac.get("deposit_bank_name"))){
					log.error(getClass().getName(), "根据清算账号信息查询不到对应开户银行名称："+ clear_account_bank);
					bean.failReason = "根据清算账号信息查询不到开户银行名称："+ clear_account_bank;
					return bean.failReason;
				}
				
				//核对代理划款账户信息
				String agent_account_no = (String)billMap.get("agent_account_no");
				String agent_account_name = (String)billMap.get("agent_account_name");
				String agent_account_bank = (String)billMap.get("agent_account_bank");
				// The agent account is looked up by number among account types beginning with 3.
				List agentAccountList = generalDAO
				.findBySql(
						"select * from ebank_account t where t.account_no =? and account_type like '3%' ",
						new Object[] { agent_account_no });
				if (agentAccountList == null || agentAccountList.size() < 1
						|| agentAccountList.get(0) == null) {
					log.error(getClass().getName(), "根据划款账号信息查询不到划款账户信息："+ agent_account_no);
					bean.failReason = "根据划款账号信息查询不到划款账户信息："+ agent_account_no;
					return bean.failReason;
				}
				XMLData agentAccoun = (XMLData)agentAccountList.get(0);
				if("".equals(agentAccoun.get("account_name")) || !agent_account_name.equals(agentAccoun.get("account_name"))){
					log.error(getClass().getName(), "根据划款账号信息查询不到对应划款账户名称："+ agent_account_name);
					bean.failReason = "根据划款账号信息查询不到划款账户名称："+ agent_account_name;
					return bean.failReason;
				}
				if("".equals(agentAccoun.get("deposit_bank_name")) || !agent_account_bank.equals(agentAccoun.get("deposit_bank_name"))){
					log.error(getClass().getName(), "根据划款账号信息查询不到对应开户银行名称："+ agent_account_bank);
					bean.failReason = "根据划款账号信息查询不到开户银行名称："+ agent_account_bank;
					return bean.failReason;
				}
				
				// The agent account fields are set from the message after the checks above pass.
				payAgentBillDto.setAgent_account_no((String) billMap
						.get("agent_account_no"));
				payAgentBillDto.setAgent_account_name((String) billMap
						.get("agent_account_name"));
				payAgentBillDto.setAgent_account_bank((String) billMap
						.get("agent_account_bank"));
				direct_billdtos.add(payAgentBillDto);
				details = (List) billMap.get("details");
				List temp = new ArrayList();
				int m = details.size();
				// Each detail map is changed in place to carry the parent's vou_no and id before
				// it is copied.
				for (int j = 0; j < m; j++) {
					Map detailMap = (Map) details.get(j);
					detailMap.put("agent_bill_no",
							payAgentBillDto.getVou_no());
					detailMap.put("agent_bill_id", payAgentBillDto.getId());
					EBankPayVoucherDTO payVoucherDto = new EBankPayVoucherDTO();
					// The bill is copied first and the detail second, so detail values win for any
					// shared property; details is cleared so the voucher does not carry the bill's
					// list.
					BeanUtils.copyProperties(payVoucherDto, payAgentBillDto);
					payVoucherDto.setDetails(null);
					BeanUtils.copyProperties(payVoucherDto, detailMap);
					// 个人明细
					if (payVoucherDto.getEn_code() == null) {
						payVoucherDto.setEn_code((String) detailMap
								.get("en_code1"));
						payVoucherDto.setEn_name((String) detailMap
								.get("en_name1"));
					}

					// Links the voucher to the bill id; the entity id below is plain string
					// joining, so vt_code "A", id "7" and finance_code "B" give "A7B".
					payVoucherDto.setVou_bill_id(payAgentBillDto.getId());
					// 设置工作流实体id
					payVoucherDto.setWork_flow_entity_id(payAgentBillDto
							.getVt_code()
							+ payVoucherDto.getId()
							+ payVoucherDto.getFinance_code());
					temp.add(payVoucherDto);
				}
				payAgentBillDto.setDetails(temp);

				// create_date is reformatted by EBankUtil before the bill is saved.
				payAgentBillDto.setCreate_date(EBankUtil
						.formatReceiveDate(payAgentBillDto.getCreate_date()));
				eBankReceiveNormalBO.doBatchInsertPayBatchBillAndWorkFlow(
						direct_user, payAgentBillDto);
			} catch (Exception e) {
				log.error(getClass().getName(), "接收数据异常" + e.getMessage()
						+ ExceptionUtils.getStackTrace(e));
				// Receive errors are thrown again as a RuntimeException with the message only,
				// whereas the other path returns them as failReason.
				throw new RuntimeException(e.getMessage());
			}
		} else {
			// 先分发凭证,进行权限判断
			CurrentUser direct_user = (CurrentUser) user.clone();
			try {
				// Limits the rights check to the message's voucher_bill_no values and its finance
				// code, with single quotes doubled so the quoted literal stays intact.
				WhereObject where = new WhereObject();
				where.setSpecialSql(" and "
						+ WhereObject.inSql("voucher_bill_no",
								EBankUtil.getKeys(details, "voucher_bill_no")
								));
				where.and("finance_code", "=", "'" + StringUtils.replace(financeCode, "'", "''") + "'");
				// Fails when the user has no data right over matching rows in ebank_pay_detail.
				if (!eBankAgentBusiness.doJudgeUserDataRight(
						"ebank_pay_detail", where,
						direct_user,
						direct_user.getSetYear())) {
					bean.failReason = "没有查询到匹配的明细支付凭证："
							+ EBankUtil.getKeys(details, "voucher_bill_no");
					return bean.failReason;
				}
			} catch (Exception e) {
				log.error(getClass().getName(),
						"查询支付凭证异常" + e.getMessage()
								+ ExceptionUtils.getStackTrace(e));
				bean.failReason = "查询支付凭证异常";
				return bean.failReason;
			}
			// 走工作流并更新清算日期
			try {
				// Chooses between the menus that backPayAgentBill also uses, keyed on the same
				// "11" prefix.
				if (pk_code.startsWith("11")) {
					direct_user.setMenuId(getMenuIdByCode("119005003004"));
				} else {
					direct_user.setMenuId(getMenuIdByCode("119005004004"));
				}
				direct_user.setActionType("NEXT");
				// Loads the details by agent bill number, login year and finance code and moves
				// them to the next step.
				workFlow.doWorkFlow(
						direct_user,
						"接收人行退款凭证回单",
						eBankAgentBusiness.findPayDetailDataByAgentBillNO(
								bill_no, SessionUtil.getLoginYear(),
								financeCode), false, false);
				// clear_date arrives as yyyyMMdd and is stored as yyyy-MM-dd after the workflow
				// step.
				SimpleDateFormat sdf_new = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				Date date1 = sdf.parse((String) bean.content.get("clear_date"));
				String newdate = sdf_new.format(date1);
				eBankAgentBusiness.updateClearDate(newdate, bill_no, SessionUtil.getLoginYear(), financeCode);
				return null;
			} catch (Exception e) {
				// Any workflow or date error is returned as failReason holding the exception
				// message.
				log.error(getClass().getName(), "2302登记异常："
						+ e.getMessage() + ExceptionUtils.getStackTrace(e));
				bean.failReason = e.getMessage();
				return bean.failReason;
			}
		}
		return null;
	}

	/**
	 * 退回单据
	 */
	@SuppressWarnings("unchecked")
	public boolean backPayAgentBill(List paybillData, CurrentUser user,
			String attach) throws Exception {
		// 退回操作还是以工作流方式处理
		if (paybillData != null && paybillData.size() > 0) {
			// The pk_code of the first item alone picks the menu for the whole list.
			CurrentUser direct_user = (CurrentUser) user.clone();
			EBankPayVoucherDTO data = (EBankPayVoucherDTO) paybillData.get(0);
			String pk_code = data.getPk_code();
			if (pk_code.startsWith("11")) {
				direct_user.setMenuId(getMenuIdByCode("119005003004"));
			} else {
				direct_user.setMenuId(getMenuIdByCode("119005004004"));
			}
			// BACK makes the workflow return the vouchers instead of moving them forward.
			direct_user.setActionType("BACK");
			workFlow.doWorkFlow(direct_user, attach, paybillData, false, false);
			return true;
		}
		// A null or empty list ends in an exception, never in false.
		throw new Exception("退回支付凭证单环节传入的数据集错误！");
	}

	/**
	 * Treats bean.voucherNo as the agent bill number, fails when no detail is found, and otherwise
	 * sends all details back with the inherited user and the message's attach text.
	 */
	@Override
	public String doBackBusiness(ParseBean bean) throws Exception {
		String pk_code = null;
		List detailList = eBankAgentBusiness.findPayDetailDataByAgentBillNO(
				bean.voucherNo, SessionUtil.getLoginYear(),
				bean.getFinanceCode());
		if (detailList == null || detailList.size() < 1) {
			bean.failReason = "未查询到凭证数据";
			return bean.failReason;
		}
		EBankPayVoucherDTO dto = (EBankPayVoucherDTO) detailList.get(0);
		backPayAgentBill(detailList, user, bean.attach);
		return null;
	}

}
