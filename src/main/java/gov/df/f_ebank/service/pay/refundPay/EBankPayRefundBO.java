package gov.df.f_ebank.service.pay.refundPay;

import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.api.pay.IEBankPayRefund;
import gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.service.DataRight.EBankDataRightBO;
import gov.df.f_ebank.service.common.balance.EBankBalanceBO;
import gov.df.f_ebank.service.pay.EBankNormalDAO;
import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.api.workflow.IBillTypeServices;
import gov.df.fap.bean.rule.dto.FRightSqlDTO;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EBankPayRefundBO implements IEBankPayRefund {
	@Autowired
	private EBankDataRightBO dataRight;

	@Autowired
	public ILog log;

	@Autowired
	private EBankBaseDAO eBankBaseDAO;

	@Autowired
	private EBankWorkflowBO workflow;

	private DecimalFormat df = new DecimalFormat("#0.00");

	@Autowired
	private IBillTypeServices billTypeService; // 内部单据号服务

	@Autowired
	private IEBankMsgConfig eBankMsgConfig; // 消息设置

	@Autowired
	private EBankNormalDAO eBankNormalDAO; // 共用方法类

	@Autowired
	private IParamConf paramConf;
	@Autowired
	private EBankBalanceBO eBankBalanceBO;

	@Override
	public List getOriBillDetailList(String financeCode, String billNo, String oriVtCode, String setYear,
			CurrentUser user, String order) {
		@SuppressWarnings("unchecked")
		java.util.List list = null;
		StringBuffer sql = new StringBuffer();
		// can_refund_money adds pay_money and refund_money because refunds are stored as negative
		// amounts; e.g. pay_money 100.00 with refund_money -30.00 gives 70.00 still refundable.
		// The outer select lets the order by clause below refer to can_refund_money.
		sql.append(
				"select * from ( select a.*,CAST((a.pay_money + nvl(a.refund_money, 0.00)) as DECIMAL(13,2)) as can_refund_money from ebank_pay_detail a,")
				.append("ebank_pay_bill b where a.voucher_bill_no=b.bill_no and a.voucher_bill_no=? and a.finance_code=? and a.finance_code=b.finance_code and b.vt_code = ? "
						+ " and a.is_end=1 ");

		FRightSqlDTO rightSql = null;
		try {
			// Voucher types ending in 5207 take their data rights from the fact-pay account menu;
			// all other types use the pay account menu.
			if(oriVtCode.endsWith("5207")){
				rightSql = dataRight.getSqlBusiRightByJoin(user.getUserId(), user.getRoleId(), "a", "ebank_pay_detail",
						EBankConstants.menutype_fact_pay_account);
			}else{
				rightSql = dataRight.getSqlBusiRightByJoin(user.getUserId(), user.getRoleId(), "a", "ebank_pay_detail",
						EBankConstants.menutype_pay_pay_account);
			}
			
		} catch (Exception e) {
			log.error(getClass().getName() + "获取权限sql报错", e.getMessage() + ExceptionUtils.getFullStackTrace(e));
		}
		sql.append(rightSql.getWhere_clause());
		sql.append(" ) order by ").append(checkOrderBy(order));
		list = eBankBaseDAO.findBySql(sql.toString(), new String[] { billNo, financeCode, oriVtCode },
				Integer.parseInt(setYear));
		return list;
	}

	/**
	 * order is concatenated straight into the SQL, so only word characters, dots, commas and
	 * whitespace are accepted. For example "a.voucher_no desc" passes, while null or anything with
	 * quotes, semicolons or parentheses throws IllegalArgumentException.
	 */
	private static String checkOrderBy(String order) {
		if (order == null || !order.matches("[\\w.,\\s]+")) {
			throw new IllegalArgumentException("order: " + order);
		}
		return order;
	}

	@Override
	public void inputPayRefund(List idAndFinanceList, String isBatchAllRefund, String vtCode, String setYear,
			String refundReasion, String newRefundMoney, CurrentUser user, String oriBillNo, String financeCode)
			throws Exception {

		// Only "1" selects a whole-bill refund. Any other value, including null, refunds just the
		// details listed in idAndFinanceList.
		if ("1".equals(isBatchAllRefund)) {
			allRefundPayInput(isBatchAllRefund, vtCode, setYear, refundReasion, newRefundMoney, user, oriBillNo,
					financeCode);
		} else {
			// 退票
			singleRefundPayInput(idAndFinanceList, isBatchAllRefund, vtCode, setYear, refundReasion, newRefundMoney,
					user, oriBillNo, financeCode);
		}
	}

	/**
	 * Refunds everything still refundable on bill oriBillNo. If the bill has no refunds yet, one
	 * refund bill covering every detail is written (refund_type "2"). Otherwise a separate refund
	 * bill is written for each detail that still has money left (refund_type "1").
	 */
	private void allRefundPayInput(String isBatchAllRefund, String vtCode, String setYear, String refundReasion,
			String newRefundMoney, CurrentUser user, String oriBillNo, String financeCode) throws Exception {
		List bills = new ArrayList();
		bills.add(oriBillNo);
		// 获取原单
		List oriBillList = loadVoucherBillDtoList(financeCode, Integer.parseInt(setYear), bills);
		@SuppressWarnings("unchecked")
		Map<String, Object> oriBillMap = (Map<String, Object>) oriBillList.get(0);
		String oribillPayMoney = (String) oriBillMap.get("pay_money");
		String refundBillMoney = (String) oriBillMap.get("refund_money");
		String oriBillId = (String) oriBillMap.get("id");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> detail = (List<Map<String, Object>>) oriBillMap.get("details");
		refundBillMoney = refundBillMoney == null || "".equals(refundBillMoney) ? "0.00" : refundBillMoney;
		// Adding pay_money to itself does not change its sign, so this only checks that the
		// original bill's pay_money is positive. Bills with zero or negative amounts are left
		// untouched.
		if (new BigDecimal(oribillPayMoney).add(new BigDecimal(oribillPayMoney)).signum() > 0) {
			// A zero refund_money on the bill means nothing has been refunded yet, so the whole
			// bill can be reversed as one refund bill.
			if (new BigDecimal(refundBillMoney).signum() == 0) {
				// 整单退回
				Map refundBillMap = new HashMap();
				String billid = generateBillId();// 凭证id
				// The bill number is requested while refundBillMap is still empty. In the
				// per-detail branch below, it is requested only after the map holds the detail
				// fields.
				String billNo = billTypeService.getBillNo(vtCode, refundBillMap);
				List refundDetailList = new ArrayList();
				int n = detail.size();
				for (int i = 0; i < n; i++) {
					Map refundMap = new HashMap();
					@SuppressWarnings("unchecked")
					Map<String, Object> oriDetailMap = (Map<String, Object>) detail.get(i);
					String oripayMoney = (String) oriDetailMap.get("pay_money");
					String refundMoney = (String) oriDetailMap.get("refund_money");
					String oriVoucherNo = (String) oriDetailMap.get("voucher_no");
					String oriPayId = (String) oriDetailMap.get("id");
					refundMoney = refundMoney == null || "".equals(refundMoney) ? "0.00" : refundMoney;
					// 原单凭证冲正状态
					oriDetailMap.put("refund_money", new BigDecimal(oripayMoney).negate()); // 退款凭证原单
					refundMap.putAll(oriDetailMap); // 复制原单并重新设置
					// The refund amount is minus the remaining refundable amount, e.g. pay 100.00
					// and refund -30.00 give "-70.00". The bill had no refunds, so here it is
					// normally just the negated pay_money.
					String payMoney = df
							.format(new BigDecimal(oripayMoney).add(new BigDecimal(refundMoney)).negate());

					// Every refund detail gets a new sequence id. That id is also used as its
					// voucher number and inside its workflow entity id.
					refundMap.put("id", generateVoucherId());
					refundMap.put("work_flow_entity_id", vtCode + refundMap.get("id") + financeCode);
					refundMap.put("voucher_no", refundMap.get("id"));
					refundMap.put("pay_money", payMoney);
					refundMap.put("ori_bill_id", oriBillId);
					refundMap.put("ori_bill_no", oriBillNo);
					refundMap.put("ori_voucher_no", oriVoucherNo);
					refundMap.put("old_pay_id", oriPayId);
					refundMap.put("create_date", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
					refundMap.put("remark", refundReasion);
					refundMap.put("pay_date", ""); // 支付日期为空
					refundMap.put("refund_money", payMoney); // 退款的凭证的退款金额
					refundMap.put("clear_bill_id", "");
					refundMap.put("clear_bill_no", "");
					refundMap.put("acc_bill_id", "");
					refundMap.put("acc_bill_no", "");
					refundMap.put("agent_bill_id", "");
					refundMap.put("agent_bill_no", "");
					refundMap.put("day_bill_id", "");
					refundMap.put("day_bill_no", "");

					refundMap.put("vt_code", vtCode);
					refundMap.put("is_end", "0");
					refundMap.put("xpay_money", "");
					refundMap.put("input_money", payMoney);

					refundMap.put("voucher_bill_id", billid); // 凭证单据ID
					refundMap.put("vou_bill_id", billid); // 凭证单据ID
					refundMap.put("voucher_bill_no", billNo);
					refundMap.put("is_return", "1");
					// Each pass overwrites refundBillMap with the current detail, so after the
					// loop it holds the last detail's fields. The bill-level keys set below then
					// replace the amounts and ids.
					refundBillMap.putAll(refundMap);
					refundDetailList.add(refundMap);
				}
				// Bill amounts are the negated original bill total, matching the sum of the
				// negated detail amounts.
				refundBillMap.put("pay_money", new BigDecimal(oribillPayMoney).negate());
				refundBillMap.put("input_money", new BigDecimal(oribillPayMoney).negate());
				refundBillMap.put("refund_money", new BigDecimal(oribillPayMoney).negate());
				// 设置凭证单据id
				refundBillMap.put("id", billid);
				refundBillMap.put("create_operator", user.getUserName());
				refundBillMap.put("bill_no", billNo);
				refundBillMap.put("ori_bill_no", oriBillNo);
				refundBillMap.put("refund_type", "2");
				refundBillMap.put("currency_code", oriBillMap.get("currency_code"));
				refundBillMap.put("currency_name", oriBillMap.get("currency_name"));
				refundBillMap.put("period_type", oriBillMap.get("period_type"));
				refundBillMap.put("period_type_code", oriBillMap.get("period_type_code"));
				oriBillMap.put("refund_money", new BigDecimal(oribillPayMoney).negate());
				eBankBaseDAO.saveDataBySql("ebank_pay_bill", refundBillMap, Integer.parseInt(setYear));
				eBankBaseDAO.batchSaveDataBySql("ebank_pay_detail", refundDetailList, Integer.parseInt(setYear));
				// Order matters: the new bill and details are saved first, then the workflow runs,
				// and only then are the originals' refund_money values written back.
				if (refundDetailList.size() > 0) {
					user.setActionType("INPUT");
					java.util.List detailList = new ArrayList();
					EBankPayVoucherDTO detailDTO = null;
					int n1 = refundDetailList.size();
					for (int i = 0; i < n1; i++) {
						detailDTO = new EBankPayVoucherDTO();
						BeanUtils.copyProperties((Object) detailDTO, (Map) refundDetailList.get(i));
						detailList.add(detailDTO);
					}
					workflow.doWorkFlow(user, "退款通知书录入", detailList);

					// detail holds the original detail maps, whose refund_money was set inside the
					// loop above.
					eBankBaseDAO.batchUpdateDataBySql("ebank_pay_detail", new String[] { "refund_money" }, detail,
							new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
					eBankBaseDAO.updateDataBySql("ebank_pay_bill", new String[] { "refund_money" }, oriBillMap,
							new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
				}
			} else {
				int n = detail.size();
				for (int i = 0; i < n; i++) {
					Map refundMap = new HashMap();
					Map refundBillMap = new HashMap();
					@SuppressWarnings("unchecked")
					Map<String, Object> oriDetailMap = (Map<String, Object>) detail.get(i);
					String oripayMoney = (String) oriDetailMap.get("pay_money");
					String refundMoney = (String) oriDetailMap.get("refund_money");
					String oriVoucherNo = (String) oriDetailMap.get("voucher_no");
					String oriPayId = (String) oriDetailMap.get("id");
					refundMoney = refundMoney == null || "".equals(refundMoney) ? "0.00" : refundMoney;
					// Details with nothing left to refund are skipped. Their refundMap stays
					// empty, so the workflow and write-back below do not run for them.
					if (new BigDecimal(oripayMoney).add(new BigDecimal(refundMoney)).signum() > 0) {
						oriDetailMap.put("refund_money", new BigDecimal(oripayMoney).negate()); // 退款凭证原单
						refundMap.putAll(oriDetailMap); // 复制原单并重新设置
						String payMoney = df
								.format(new BigDecimal(oripayMoney).add(new BigDecimal(refundMoney)).negate());
						refundMap.put("id", generateVoucherId());
						refundMap.put("work_flow_entity_id", vtCode + refundMap.get("id") + financeCode);
						refundMap.put("voucher_no", refundMap.get("id"));
						refundMap.put("pay_money", payMoney);
						refundMap.put("ori_bill_id", oriBillId);
						refundMap.put("ori_bill_no", oriBillNo);
						refundMap.put("ori_voucher_no", oriVoucherNo);
						refundMap.put("old_pay_id", oriPayId);
						refundMap.put("create_date", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
						refundMap.put("remark", refundReasion);
						refundMap.put("pay_date", ""); // 支付日期为空
						refundMap.put("refund_money", payMoney); // 退款的凭证的退款金额
						refundMap.put("clear_bill_id", "");
						refundMap.put("clear_bill_no", "");
						refundMap.put("acc_bill_id", "");
						refundMap.put("acc_bill_no", "");
						refundMap.put("agent_bill_id", "");
						refundMap.put("agent_bill_no", "");
						refundMap.put("day_bill_id", "");
						refundMap.put("day_bill_no", "");
						refundMap.put("is_end", "0");
						refundMap.put("xpay_money", "");
						refundMap.put("input_money", payMoney);
						refundMap.put("vt_code", vtCode);

						refundBillMap.putAll(refundMap);
						String billid = generateBillId();
						refundBillMap.put("id", billid);
						refundBillMap.put("create_operator", user.getUserName());
						refundMap.put("voucher_bill_id", billid); // 凭证单据ID
						refundMap.put("vou_bill_id", billid); // 凭证单据ID
						refundMap.put("is_return", "1");
						// The bill number is requested after refundBillMap has been filled with
						// the detail's fields.
						String billNo = billTypeService.getBillNo(vtCode, refundBillMap);
						refundBillMap.put("bill_no", billNo);
						refundMap.put("voucher_bill_no", billNo);
						// For a per-detail refund, ori_bill_no holds the original voucher number
						// rather than the bill number. updateOriPayBillRefund depends on this when
						// it looks up the original bill by voucher_no for refund_type "1".
						refundBillMap.put("ori_bill_no", oriVoucherNo);
						refundBillMap.put("refund_type", "1");
						refundBillMap.put("currency_code", oriBillMap.get("currency_code"));
						refundBillMap.put("currency_name", oriBillMap.get("currency_name"));
						refundBillMap.put("period_type", oriBillMap.get("period_type"));
						refundBillMap.put("period_type_code", oriBillMap.get("period_type_code"));
						eBankBaseDAO.saveDataBySql("ebank_pay_bill", refundBillMap, Integer.parseInt(setYear));
						eBankBaseDAO.saveDataBySql("ebank_pay_detail", refundMap, Integer.parseInt(setYear));
					}
					// The original bill is marked as fully refunded whenever any detail in this
					// branch is processed.
					oriBillMap.put("refund_money", new BigDecimal(oribillPayMoney).negate());
					if (!refundMap.isEmpty()) {
						user.setActionType("INPUT");
						java.util.List detailList = new ArrayList();
						EBankPayVoucherDTO detailDTO = new EBankPayVoucherDTO();
						BeanUtils.copyProperties((Object) detailDTO, refundMap);
						detailList.add(detailDTO);
						workflow.doWorkFlow(user, "退款通知书录入", detailList);
						eBankBaseDAO.updateDataBySql("ebank_pay_detail", new String[] { "refund_money" }, oriDetailMap,
								new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
						eBankBaseDAO.updateDataBySql("ebank_pay_bill", new String[] { "refund_money" }, oriBillMap,
								new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
					}
				}
			}

		}
	}

	/**
	 * Refunds newRefundMoney against each listed detail, which is loaded by id and finance_code.
	 * Each detail gets its own refund bill.
	 */
	private void singleRefundPayInput(List idAndFinanceList, String isBatchAllRefund, String vtCode, String setYear,
			String refundReasion, String newRefundMoney, CurrentUser user, String oriBillNo, String financeCode)
			throws Exception {
		List bills = new ArrayList();
		bills.add(oriBillNo);
		// 获取原单
		List oriBillList = loadVoucherBillDtoList(financeCode, Integer.parseInt(setYear), bills);
		@SuppressWarnings("unchecked")
		Map<String, Object> oriBillMap = (Map<String, Object>) oriBillList.get(0);
		String oribillPayMoney = (String) oriBillMap.get("pay_money");
		String refundBillMoney = (String) oriBillMap.get("refund_money");
		String oriBillId = (String) oriBillMap.get("id");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> detail = (List<Map<String, Object>>) oriBillMap.get("details");
		int n = idAndFinanceList.size();
		for (int i = 0; i < n; i++) {
			// 退票
			Map refundMap = new HashMap();
			Map refundBillMap = new HashMap();
			Map oriDetailMap = getPayDetailByid((String) ((Map) idAndFinanceList.get(i)).get("id"),
					(String) ((Map) idAndFinanceList.get(i)).get("finance_code"), setYear);
			String oripayMoney = (String) oriDetailMap.get("pay_money");
			String refundMoney = (String) oriDetailMap.get("refund_money");
			String oriVoucherNo = (String) oriDetailMap.get("voucher_no");
			String oriPayId = (String) oriDetailMap.get("id");
			refundMoney = refundMoney == null || "".equals(refundMoney) ? "0.00" : refundMoney;
			// Rejects a refund larger than what remains. For example, pay 100.00, refund -30.00
			// and new 80.00 give -10.00, so the call throws and reports 70.00 as refundable.
			// newRefundMoney must parse as a BigDecimal.
			if (new BigDecimal(oripayMoney).add(new BigDecimal(refundMoney)).add(new BigDecimal(newRefundMoney).negate())
					.signum() < 0) {
				throw new RuntimeException("凭证号" + oriVoucherNo + "可退金额为"
						+ new BigDecimal(oripayMoney).add(new BigDecimal(refundMoney)));
			}
			// refund_money keeps a running negative total, e.g. -30.00 plus a new 20.00 refund
			// becomes -50.00.
			oriDetailMap.put("refund_money", new BigDecimal(refundMoney).add(new BigDecimal(newRefundMoney).negate())); // 退款凭证原单
			// 当前凭证冲正状态
			refundMap.putAll(oriDetailMap); // 复制原单并重新设置
			String payMoney = df.format(new BigDecimal(newRefundMoney).negate());
			refundMap.put("id", generateVoucherId());
			refundMap.put("work_flow_entity_id", vtCode + refundMap.get("id") + financeCode);
			refundMap.put("voucher_no", refundMap.get("id"));
			refundMap.put("pay_money", payMoney);
			refundMap.put("ori_bill_id", oriBillId);
			refundMap.put("ori_bill_no", oriBillNo);
			refundMap.put("ori_voucher_no", oriVoucherNo);
			refundMap.put("old_pay_id", oriPayId);
			refundMap.put("create_date", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
			refundMap.put("remark", refundReasion);
			refundMap.put("pay_date", "");
			refundMap.put("refund_money", payMoney);
			refundMap.put("clear_bill_id", "");
			refundMap.put("clear_bill_no", "");
			refundMap.put("acc_bill_id", "");
			refundMap.put("acc_bill_no", "");
			refundMap.put("agent_bill_id", "");
			refundMap.put("agent_bill_no", "");
			refundMap.put("day_bill_id", "");
			refundMap.put("day_bill_no", "");
			refundMap.put("xpay_money", "");
			refundMap.put("is_end", "0");
			refundMap.put("vt_code", vtCode);
			refundMap.put("input_money", payMoney);
			refundMap.put("is_return", "1");

			refundBillMap.putAll(refundMap);
			String billid = generateBillId(); // 凭证单据ID
			refundBillMap.put("id", billid);
			refundMap.put("voucher_bill_id", billid); // 凭证单据ID
			refundMap.put("vou_bill_id", billid); // 凭证单据ID
			refundBillMap.put("create_operator", user.getUserName());
			String billNo = billTypeService.getBillNo(vtCode, refundBillMap);
			refundBillMap.put("bill_no", billNo);
			refundMap.put("voucher_bill_no", billNo);
			// When the new refund equals the whole original bill amount, the refund is recorded as
			// a whole-bill refund (type "2") pointing at the bill number. Otherwise it is a
			// per-voucher refund (type "1").
			if (new BigDecimal(oribillPayMoney).add(new BigDecimal(newRefundMoney).negate()).signum() == 0) {
				refundBillMap.put("ori_bill_no", oriBillNo);
				refundBillMap.put("refund_type", "2");
			} else {
				refundBillMap.put("ori_bill_no", oriVoucherNo);
				refundBillMap.put("refund_type", "1");
			}

			refundBillMoney = refundBillMoney == null || "".equals(refundBillMoney) ? "0.00" : refundBillMoney;
			// The bill's refund_money is its running total plus the negated new amount, e.g. 0.00
			// and 20.00 give -20.00.
			oriBillMap.put("refund_money", new BigDecimal(newRefundMoney).negate().add(new BigDecimal(refundBillMoney))); // 原单refund_money计算
			refundBillMoney = oriBillMap.get("refund_money").toString();

			refundBillMap.put("currency_code", oriBillMap.get("currency_code"));
			refundBillMap.put("currency_name", oriBillMap.get("currency_name"));
			refundBillMap.put("period_type", oriBillMap.get("period_type"));
			refundBillMap.put("period_type_code", oriBillMap.get("period_type_code"));

			eBankBaseDAO.saveDataBySql("ebank_pay_bill", refundBillMap, Integer.parseInt(setYear));
			eBankBaseDAO.saveDataBySql("ebank_pay_detail", refundMap, Integer.parseInt(setYear));
			if (!refundMap.isEmpty()) {
				user.setActionType("INPUT");
				java.util.List detailList = new ArrayList();
				EBankPayVoucherDTO detailDTO = new EBankPayVoucherDTO();
				BeanUtils.copyProperties((Object) detailDTO, refundMap);
				detailList.add(detailDTO);
				workflow.doWorkFlow(user, "退款通知书录入", detailList);
				eBankBaseDAO.updateDataBySql("ebank_pay_detail", new String[] { "refund_money" }, oriDetailMap,
						new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
				eBankBaseDAO.updateDataBySql("ebank_pay_bill", new String[] { "refund_money" }, oriBillMap,
						new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
			}
		}
	}

	/**
	 * Refund bill ids come from the "EBANK_PAY_REFUND_BILL_ID" sequence. A failure is logged and
	 * rethrown unchecked, so the caller never receives a null id.
	 */
	public String generateBillId() {
		String numID = null;
		try {
			numID = UUIDRandom.generateNumberBySeqServer("EBANK_PAY_REFUND_BILL_ID");
		} catch (Exception e) {
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new RuntimeException(e.getMessage(), e);
		}
		return numID;
	}

	/**
	 * 生成凭证明细ID
	 * 
	 * @return
	 */
	public String generateVoucherId() {
		String numID = null;
		try {
			numID = UUIDRandom.generateNumberBySeqServer("EBANK_PAY_DETAIL_ID");
		} catch (Exception e) {
			log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			throw new RuntimeException(e.getMessage(), e);
		}
		return numID;
	}

	@SuppressWarnings("unchecked")
	private Map getPayDetailByid(String id, String financeCode, String setYear) {
		String sql = "select * from ebank_pay_detail where id=? and finance_code=?";
		java.util.List list = eBankBaseDAO.findBySql(sql, new String[] { id, financeCode }, Integer.parseInt(setYear));
		// Takes the first match. If no row matches id and finance_code, get(0) throws
		// IndexOutOfBoundsException.
		return (Map) list.get(0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doCommonRefundDelete(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode)
			throws Exception {
		Map delAllMap = new HashMap();
		Map allRgMap = new HashMap();
		Map dataMap = null;
		// Bill numbers are grouped by finance_code, because message settings, table names and
		// original lookups are resolved per finance code.
		int n = billnosAndFinanceCode.size();
		for (int i = 0; i < n; i++) {
			dataMap = (Map) billnosAndFinanceCode.get(i);
			String financeCode = (String) dataMap.get("finance_code");
			if (allRgMap.containsKey(financeCode)) {
				java.util.List datalist = (java.util.List) allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			} else {
				java.util.List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}
		Iterator iter = allRgMap.entrySet().iterator();
		StringBuffer taskIdSb = new StringBuffer();
		user.setActionType("DELETE");
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String financeCode = (String) entry.getKey();
			java.util.List billnos = (java.util.List) entry.getValue();
			EBankMsgSetDTO msgSet = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
			java.util.List bills = eBankNormalDAO.findBillWithDetails(billnos, financeCode, setYear, vtCode, msgSet);
			java.util.List detailList = new ArrayList();
			for (int i = 0; i < bills.size(); i++) {
				EBankPayVoucherBillDTO dto = (EBankPayVoucherBillDTO) bills.get(i);
				dto.setIs_valid(0);
				dto.setDelete_bill_date(DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
				dto.setDelete_bill_operator(user.getUserName());
				String refundType = dto.getRefund_type();
				String oriBillNo = dto.getOri_bill_no();
				String pay_money = dto.getPay_money_str();
				// 原单相应退款值减少
				updateOriPayBillRefund(oriBillNo, financeCode, pay_money, setYear, refundType);
				for (int j = 0; j < dto.getDetails().size(); j++) {
					EBankPayVoucherDTO payvoucherdto = (EBankPayVoucherDTO) dto.getDetails().get(j);
					payvoucherdto.setIs_valid(0);
					// 原单凭证相应退款值减少
					updateOriPayDetailRefund(payvoucherdto.getOld_pay_id(), financeCode,
							payvoucherdto.getPay_money_str(), setYear);
				}
				detailList.addAll(dto.getDetails());
			}
			// The bill and detail rows are only marked invalid by setting is_valid to 0; they are
			// not deleted.
			eBankBaseDAO.batchUpdateDataBySql(msgSet.getBill_table(),
					new String[] { "is_valid", "delete_bill_date", "delete_bill_operator" }, bills,
					new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
			eBankBaseDAO.batchUpdateDataBySql(msgSet.getVoucher_table(), new String[] { "is_valid" }, detailList,
					new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
			workflow.doWorkFlow(user, "退款通知书作废", bills);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doCommonRefundNext(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode)
			throws Exception {
		Map delAllMap = new HashMap();
		Map allRgMap = new HashMap();
		Map dataMap = null;
		int n = billnosAndFinanceCode.size();
		for (int i = 0; i < n; i++) {
			dataMap = (Map) billnosAndFinanceCode.get(i);
			String financeCode = (String) dataMap.get("finance_code");
			if (allRgMap.containsKey(financeCode)) {
				java.util.List datalist = (java.util.List) allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			} else {
				java.util.List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}
		Iterator iter = allRgMap.entrySet().iterator();
		StringBuffer taskIdSb = new StringBuffer();
		user.setActionType("NEXT");
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String financeCode = (String) entry.getKey();
			java.util.List billnos = (java.util.List) entry.getValue();
			// The is_deductBalance setting defaults to "0". Balances are deducted only when it is
			// "1" and the voucher type is "2204".
			String isDeduct = paramConf.getEBankConfParam("is_deductBalance", "0", financeCode);
			EBankMsgSetDTO msgSet = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
			java.util.List bills = eBankNormalDAO.findBillWithDetails(billnos, financeCode, setYear, vtCode, msgSet);
			java.util.List detailList = new ArrayList();
			int n1 = bills.size();
			for (int i = 0; i < n1; i++) {
				EBankPayVoucherBillDTO pvb = (EBankPayVoucherBillDTO) bills.get(i);

				pvb.setCancel_check_date("");
				pvb.setCancel_check_operator("");
				pvb.setBill_status("0");
				pvb.setConfirm_user(user.getUserName());
				List detailMapList = new ArrayList();
				int l = pvb.getDetails().size();
				// pay_date is stamped on each detail, but it is only used in the maps passed to
				// the balance deduction. The batch update below writes bill columns only.
				for (int k = 0; k < l; k++) {
					((EBankPayVoucherDTO) pvb.getDetails().get(k))
							.setPay_date(DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
					detailMapList.add(((EBankPayVoucherDTO) pvb.getDetails().get(k)).toXMLData());
				}
				// 审核扣减余额
				if ("1".equals(isDeduct) && "2204".equals(vtCode)) {
					eBankBalanceBO.deductBalanceByRgCode(detailMapList, financeCode, vtCode, Integer.parseInt(setYear));
				}
			}

			eBankBaseDAO.batchUpdateDataBySql(msgSet.getBill_table(),
					new String[] { "cancel_check_date", "bill_status", "cancel_check_operator", "confirm_user" }, bills,
					new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
			workflow.doWorkFlow(user, "通用审核", bills);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doCancelRefundNext(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode)
			throws Exception {
		Map delAllMap = new HashMap();
		Map allRgMap = new HashMap();
		Map dataMap = null;
		int n = billnosAndFinanceCode.size();
		for (int i = 0; i < n; i++) {
			dataMap = (Map) billnosAndFinanceCode.get(i);
			String financeCode = (String) dataMap.get("finance_code");
			if (allRgMap.containsKey(financeCode)) {
				java.util.List datalist = (java.util.List) allRgMap.get(financeCode);
				datalist.add(dataMap.get("bill_no"));
			} else {
				java.util.List datalist = new ArrayList();
				datalist.add(dataMap.get("bill_no"));
				allRgMap.put(financeCode, datalist);
			}
		}
		Iterator iter = allRgMap.entrySet().iterator();
		StringBuffer taskIdSb = new StringBuffer();
		user.setActionType("RECALL");
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String financeCode = (String) entry.getKey();
			java.util.List billnos = (java.util.List) entry.getValue();
			String isDeduct = paramConf.getEBankConfParam("is_deductBalance", "0", financeCode);
			EBankMsgSetDTO msgSet = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
			java.util.List bills = eBankNormalDAO.findBillWithDetails(billnos, financeCode, setYear, vtCode, msgSet);
			java.util.List detailList = new ArrayList();
			int n1 = bills.size();
			for (int i = 0; i < n1; i++) {
				EBankPayVoucherBillDTO pvb = (EBankPayVoucherBillDTO) bills.get(i);
				// A bill with status "2" stops the whole call with an exception before any bill in
				// this finance code is written.
				if (pvb.getBill_status().equals("2")) {
					throw new Exception("存在已退款但未进行退款状态确认的数据，不能进行撤销审核，请重新选择数据！");
				}
				pvb.setCancel_check_date(DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
				pvb.setCancel_check_operator(user.getUserName());
				pvb.setBill_status("");
				pvb.setConfirm_user("");
				List detailMapList = new ArrayList();
				if ("1".equals(isDeduct) && "2204".equals(vtCode)) {
					// 撤销审核：金额取反后回冲审核时扣减的额度
					for (int k = 0, l = pvb.getDetails().size(); k < l; k++) {
						Map detailMap = ((EBankPayVoucherDTO) pvb.getDetails().get(k)).toXMLData();
						detailMap.put("pay_money", ((EBankPayVoucherDTO) pvb.getDetails().get(k)).getPay_money().negate());
						detailMapList.add(detailMap);
					}
					eBankBalanceBO.deductBalanceByRgCode(detailMapList, financeCode, vtCode, Integer.parseInt(setYear));
				}
			}

			eBankBaseDAO.batchUpdateDataBySql(msgSet.getBill_table(),
					new String[] { "confirm_user", "bill_status", "cancel_check_date", "cancel_check_operator" }, bills,
					new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
			workflow.doWorkFlow(user, "通用审核", bills);
		}

	}

	/**
	 * Loads bills by bill_no for one finance code and attaches each bill's detail rows under
	 * "details". Returns null, not an empty list, when no bill matches.
	 */
	@SuppressWarnings("unchecked")
	public List loadVoucherBillDtoList(String financeCode, int setYear, List billNos) {
		WhereObject whereobject = new WhereObject();
		whereobject.in("bill_no", billNos);
		whereobject.setAlias("");
		// 读主表
		String sql1 = "select * from ebank_pay_bill  where finance_code = ?" + whereobject;
		java.util.List list1 = eBankBaseDAO.findBySql(sql1, new Object[] { financeCode }, setYear);

		if (list1 == null || list1.isEmpty())
			return null;

		for (int i = 0; i < list1.size(); i++) {
			Map voucherbill = (Map) list1.get(i);
			String s = "select a.* from ebank_pay_detail a where a.voucher_bill_id = ? and a.finance_code=?";
			java.util.List list2 = eBankBaseDAO.findBySql(s, new Object[] { voucherbill.get("id"), financeCode },
					setYear);
			voucherbill.put("details", list2);
		}
		return list1;
	}

	/**
	 * 原单凭证退款金额减少
	 * 
	 * @param id
	 * @param financeCode
	 * @param refundMoney
	 * @param setYear
	 */
	private void updateOriPayDetailRefund(String id, String financeCode, String refundMoney, String setYear) {
		java.util.List list = eBankNormalDAO.getPayDetailByDetailId(financeCode, setYear, id);
		Map map = (Map) list.get(0);

		// The stored refund_money must be a non-null numeric string, or the BigDecimal constructor
		// throws.
		String allRefundMoney = (String) map.get("refund_money");
		String newAllRefundMoney = df.format(new BigDecimal(allRefundMoney).subtract(new BigDecimal(refundMoney)));
		map.put("refund_money", newAllRefundMoney);
		eBankBaseDAO.updateDataBySql("ebank_pay_detail", new String[] { "refund_money" }, map,
				new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
	}

	/**
	 * 原单退款金额减少
	 * 
	 * @param oriBillNo
	 * @param financeCode
	 * @param refundMoney
	 * @param setYear
	 * @param refundType
	 */
	private void updateOriPayBillRefund(String oriBillNo, String financeCode, String refundMoney, String setYear,
			String refundType) {
		// A whole-bill refund resets the original bill's refund_money to 0.00. Otherwise oriBillNo
		// holds a voucher number, and the bill containing that voucher is adjusted by the refund
		// amount.
		if (EBankConstants.all_refund_type.equals(refundType)) {
			String updateSql = "update ebank_pay_bill set refund_money = '0.00'  where 1=1 and finance_code =? and bill_no = ?";
			eBankBaseDAO.executeBySql(updateSql, new String[] { financeCode, oriBillNo }, Integer.parseInt(setYear));
		} else {
			String oriBillSql = "select * from ebank_pay_bill where bill_no in(select voucher_bill_no from ebank_pay_detail where voucher_no =?  and finance_code = ?) and finance_code = ?";
			java.util.List oriBillList = eBankBaseDAO.findBySql(oriBillSql,
					new String[] { oriBillNo, financeCode, financeCode }, Integer.parseInt(setYear));
			Map oriBillMap = (Map) oriBillList.get(0);
			String orirefundMoney = (String) oriBillMap.get("refund_money");
			// refundMoney is the refund bill's negative pay_money, so subtracting it moves the
			// total back toward zero, e.g. -50.00 minus -20.00 gives -30.00.
			String newAllRefundMoney = df
					.format(new BigDecimal(orirefundMoney).subtract(new BigDecimal(refundMoney)));
			oriBillMap.put("refund_money", newAllRefundMoney);
			eBankBaseDAO.updateDataBySql("ebank_pay_bill", new String[] { "refund_money" }, oriBillMap,
					new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
		}
	}
}
