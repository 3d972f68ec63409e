/*
 * Builds and spends per-region spending limits ("balances") from lists of vouchers, keeping one
 * limit per combination of control-element values. Vouchers are grouped by finance_code, then
 * split recursively, one configured element at a time, with each element's code cut to the
 * configured level length; each finished combination creates or tops up a limit, or is checked and
 * deducted against it. A limit is either yearly, held in ebank_balance_limit, or monthly, first
 * written to ebank_balance_limit_month with is_enabled "0" and added to the yearly total only once
 * its month is reached. That happens either at creation time or later through
 * monthBalanceEffective. Every processed voucher's detail row is then stamped with the sum_id of
 * the limit it belongs to.
 */
package gov.df.f_ebank.service.common.balance;

import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.bean.balance.EBankBalanceConfFieldDTO;
import gov.df.f_ebank.service.util.EBankBillTypeParam;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.util.DTO;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.date.DateHandler;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring bean named "eBankBalanceBO"; its DAOs, parameter service and logger are injected, and its
 * amount formatter and static flag are shared by all calls.
 */
@Service("eBankBalanceBO")
public class EBankBalanceBO {
	@Autowired
	private EBankBaseDAO eBankBaseDAO;
	@Autowired
	private IParamConf paramConf;
	@Autowired
	public ILog log;
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	/**
	 * Renders amounts with at least one integer digit and exactly two decimals before they are
	 * stored, e.g. 1234.5 becomes "1234.50" and 0.5 becomes "0.50"; the format's default half-even
	 * rounding turns 0.125 into "0.12".
	 */
	private DecimalFormat df = new DecimalFormat("#0.00");
	/**
	 * Static, so it is one flag for every instance: createBalance sets it for the length of its
	 * run, and monthBalanceEffective only enters its loop while it is false.
	 */
	private static boolean isGeneralBalance = false;

	/**
	 * Entry point for adding limit: accepts DTOs or plain maps, groups them by finance_code, and
	 * hands each region's maps to createBalanceByRgCode. Any failure is logged and rethrown as a
	 * RuntimeException carrying the message and stack trace.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized void createBalance(List voucherList, String vtCode, int setYear) throws Exception {
		boolean isOver = false;
		isGeneralBalance = true;

		try {
			Map allRgMap = new HashMap();
			Map dataMap = null;
			for (int i = 0, n = voucherList.size(); i < n; i++) {
				// DTO entries are turned into their map form so that every later step can read and
				// write voucher fields through a Map.
				if (voucherList.get(i) instanceof DTO) {
					dataMap = ((DTO) voucherList.get(i)).mapping();
				} else {
					dataMap = (Map) voucherList.get(i);
				}
				// A voucher without finance_code is grouped under a null key and still processed
				// as its own region.
				String rgCode = (String) dataMap.get("finance_code");
				if (allRgMap.containsKey(rgCode)) {
					List datalist = (List) allRgMap.get(rgCode);
					datalist.add(dataMap);
				} else {
					List datalist = new ArrayList();
					datalist.add(dataMap);
					allRgMap.put(rgCode, datalist);
				}
			}

			// 按区划分组后逐组生成额度
			Iterator iter = allRgMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String rgCode = (String) entry.getKey();
				List dataList = (List) entry.getValue();
				createBalanceByRgCode(dataList, rgCode, vtCode, setYear);
			}
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
			// Wrapping in an unchecked exception lets the failure propagate even to callers that
			// do not declare Exception.
			throw new RuntimeException("保存额度失败" + e.getMessage() + ExceptionUtils.getFullStackTrace(e));
		} finally {
			// Cleared in finally so a failed run does not leave monthBalanceEffective blocked.
			isGeneralBalance = false;
			isOver = true;
		}
	}

	/**
	 * Loads the element configuration for this voucher type and region, then starts the recursive
	 * split at element 0 with an empty value path.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized void createBalanceByRgCode(List voucherList, String rgCode, String vtCode, int setYear) throws Exception {
		// 根据单据类型与区划查询控制要素关系
		List combin = getBalanceConf(vtCode, rgCode);
		Map eleValueMap = new HashMap();
		List divideData = new ArrayList();
		// getBalanceConf throws when no configuration exists, so combin holds at least one element
		// and index 0 is valid here.
		doCombineBalance(combin, voucherList, 0, combin.size(), vtCode, rgCode, eleValueMap, setYear);
	}

	/**
	 * 递归调用，将一个List的单据分割成N个组合数据
	 * 
	 * @param combin 要素组成的List
	 * @param divideData 原始数据
	 * @param index 第几个要素
	 * @param size 要素个数
	 * @param eleValueMap 当前组合的要素值
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void doCombineBalance(List combin, List divideData, int index, int size, String type, String rg_code,
			Map eleValueMap, int setYear) throws Exception {
		// 取出当前第几个要素的要素代码
		EBankBalanceConfFieldDTO com = (EBankBalanceConfFieldDTO) combin.get(index);
		// Voucher maps carry each element's value under the lowercase element code plus "_code".
		String eleCode = com.getEle_code().toLowerCase() + "_code";
		// The rule is a dash-separated list of per-level code lengths.
		String eleRule = com.getEle_rule();
		String eleLevelNum = com.getLevel_num();
		int eleLength = 0;
		// Example rule "3-2-2" splits into ["3","2","2"].
		String[] eleRules = eleRule.split("-");
		// 要素级次为0，就是顶级 为-1，-2则是分割符和字符，不需要现在考虑
		if ("0".equals(eleLevelNum)) {
			// Level "0" uses the first segment only, so with rule "3-2-2" the code "2010301" is
			// grouped as "201" (the same length level "1" gives).
			eleLength = Integer.parseInt(eleRules[0]);
		} else if ("-1".equals(eleLevelNum)) {
			eleLength = 0;
		} else if ("-2".equals(eleLevelNum)) {
			eleLength = 0;
		} else {
			// 非顶级，获取级次取对应级次的长度
			for (int i = 0; i < Integer.parseInt(eleLevelNum); i++) {
				// Adds the first N segment lengths: level "2" with rule "3-2-2" gives 3+2=5, so
				// "2010301" is grouped as "20103". A level above the number of segments throws
				// ArrayIndexOutOfBoundsException.
				eleLength += Integer.parseInt(eleRules[i]);
			}
		}
		// 将数据按当前要素编码分组
		Map allRgMap = new HashMap();
		// Partitions the current list by the (possibly cut) element value; every voucher lands in
		// exactly one sub-list.
		for (int i = 0, n = divideData.size(); i < n; i++) {
			Map dataMap = (Map) divideData.get(i);
			// 获取当前要素值
			String eleValue = null;
			if (eleLength != 0) {
				// A code shorter than the computed length makes substring throw, and a missing
				// code throws a NullPointerException here.
				eleValue = ((String) dataMap.get(eleCode)).substring(0, eleLength);
			} else {
				eleValue = (String) dataMap.get(eleCode);
			}
			// Vouchers whose element value is null, reached through the zero-length branch, are
			// grouped together under a null key.
			if (allRgMap.containsKey(eleValue)) {
				List datalist = (List) allRgMap.get(eleValue);
				datalist.add(dataMap);
			} else {
				List datalist = new ArrayList();
				datalist.add(dataMap);
				allRgMap.put(eleValue, datalist);
			}
		}
		// 遍历所有单据，根据要素值分组，进一步分割
		Iterator iter = allRgMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			List dataList = (List) entry.getValue();
			// 判断是否迭代终止条件
			if (index == size - 1) {
				// At the last element eleValueMap holds one value for every configured element,
				// e.g. {"xx":"201","yy":"01"}, and that full combination is stored or topped up.
				eleValueMap.put(com.getEle_code().toLowerCase(), entry.getKey());
				doCreateBalance(type, eleValueMap, dataList, rg_code, size, setYear);
				// Removing the key after the call keeps the shared path map correct for the next
				// sibling group, which puts its own value under the same key.
				eleValueMap.remove(com.getEle_code().toLowerCase());
			} else {
				eleValueMap.put(com.getEle_code().toLowerCase(), entry.getKey());
				// Depth-first: each group is split by the next element before the next sibling
				// group at this level is handled.
				doCombineBalance(combin, dataList, index + 1, size, type, rg_code, eleValueMap, setYear);
				eleValueMap.remove(com.getEle_code().toLowerCase());
			}
		}
	}

	/**
	 * 实际保存储存到额度表
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void doCreateBalance(String type, Map combinMap, List dataList, String rgCode, int size, int setYear)
			throws Exception {
		// The voucher type decides the sum fields, the detail table, and whether the limit is
		// monthly.
		EBankBillTypeParam param = EBankBillTypeParam.getTableParam(type);
		Map sumMap = new HashMap();
		// 判断是否已存在一样的要素值
		String sum_id = isExistBalance(rgCode, combinMap, setYear, size, type);
		// Each entry is an Object[] whose first slot names the voucher field to total.
		List sumField = param.getSumFileName();
		// No existing limit matches this exact combination, so a new sum_id, element detail rows
		// and limit rows are created.
		if (sum_id == null) {
			// The new sum_id comes from the numbering sequence, not from a UUID.
			sum_id = this.generate();
			// 额度要素明细数据
			List allEleDataList = new ArrayList();
			// 生成额度要素
			Map eleDataMap = null;
			// One detail row per element in the combination; these rows are what isExistBalance
			// later concatenates to recognise the combination.
			Iterator iter = combinMap.entrySet().iterator();
			while (iter.hasNext()) {
				eleDataMap = new HashMap();
				Map.Entry entry = (Map.Entry) iter.next();
				String eleValue = (String) entry.getValue();
				String ele = (String) entry.getKey();
				// Throws if the element or its value has no name mapping, which stops the whole
				// batch before any detail row is saved.
				String eleNameValue = getEleName(ele, eleValue, rgCode);
				eleDataMap.put("sum_id", sum_id);
				eleDataMap.put("ele_code", eleValue);
				eleDataMap.put("ele_name", eleNameValue);
				eleDataMap.put("finance_code", rgCode);
				eleDataMap.put("account_kind", type);
				// Stored uppercase; isExistBalance lowercases it again to look it up in the
				// combination map.
				eleDataMap.put("ele", ele.toUpperCase());
				allEleDataList.add(eleDataMap);
			}
			// 保存要素明细
			eBankBaseDAO.batchSaveDataBySql("ebank_balance_ele_detail", allEleDataList, setYear);
			// 按月份的额度，到了当月才会生效
			if (param.getMonthBalanceCombine()) {
				// The first special field names the voucher field that holds the month.
				String[] combinField = param.getSpecialFields();
				// Month values are kept as strings and later parsed with Integer.parseInt, so "03"
				// and "3" compare equal there but group separately here.
				String month = combinField[0];
				Map allMonthMap = new HashMap();
				for (int i = 0, n = dataList.size(); i < n; i++) {
					Map dataMap = (Map) dataList.get(i);
					// Vouchers with the same month value share one month row; e.g. two March
					// vouchers of 100 and 50 give one row of 150.00.
					String set_month = (String) dataMap.get(month);
					if (allMonthMap.containsKey(set_month)) {
						List datalist = (List) allMonthMap.get(set_month);
						datalist.add(dataMap);
					} else {
						List datalist = new ArrayList();
						datalist.add(dataMap);
						allMonthMap.put(set_month, datalist);
					}
				}

				Iterator allMonthMapiter = allMonthMap.entrySet().iterator();
				while (allMonthMapiter.hasNext()) {
					Map.Entry entry = (Map.Entry) allMonthMapiter.next();
					String set_month = (String) entry.getKey();
					List monthdataList = (List) entry.getValue();

					// Built fresh for every month so rows of different months never share a map.
					Map setMonthBalance = new HashMap();
					BigDecimal sumMoney = null;
					for (int i = 0, n = sumField.size(); i < n; i++) {
						Object[] sum = (Object[]) sumField.get(i);
						sumMoney = EBankUtil.sumMoney(monthdataList, (String) sum[0]);
					}

					List allMonthBalance = new ArrayList();
					// 根据月份保存额度
					setMonthBalance.put("sum_id", sum_id);
					setMonthBalance.put("set_month", set_month);
					setMonthBalance.put("account_kind", type);
					// With no sum fields configured, sumMoney stays null and formatting it throws.
					setMonthBalance.put("avi_money", df.format(sumMoney));// 总额度
					setMonthBalance.put("set_year", setYear);
					setMonthBalance.put("finance_code", rgCode);
					// New month rows start as not yet effective; generalBalanceBySumIdAndMonth
					// flips them when their month has arrived.
					setMonthBalance.put("is_enabled", "0");
					setMonthBalance.put("last_op_time", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
					allMonthBalance.add(setMonthBalance);
					// The month row must exist before the next call, because that call reads it
					// back and dereferences it when the totals row already exists.
					eBankBaseDAO.batchSaveDataBySql("ebank_balance_limit_month", allMonthBalance, setYear);
					// 如果当月，根据总表日期的该月金额
					this.generalBalanceBySumIdAndMonth(sum_id, type, rgCode, set_month, sumMoney, setYear);
				}
			} else {
				// Yearly path: the whole group total becomes the limit at once, with no is_enabled
				// column written.
				List allMonthBalance = new ArrayList();
				// 整年额度直接保存
				BigDecimal sumMoney = null;
				for (int i = 0, n = sumField.size(); i < n; i++) {
					Object[] sum = (Object[]) sumField.get(i);
					sumMoney = EBankUtil.sumMoney(dataList, (String) sum[0]);
				}
				Map allBalance = new HashMap();
				allBalance.put("sum_id", sum_id);
				allBalance.put("account_kind", type);
				allBalance.put("avi_money", df.format(sumMoney));// 总额度
				allBalance.put("set_year", setYear);
				allBalance.put("finance_code", rgCode);
				allBalance.put("last_op_time", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
				allMonthBalance.add(allBalance);
				// Inserted as a new totals row keyed by the new sum_id.
				eBankBaseDAO.batchSaveDataBySql("ebank_balance_limit", allMonthBalance, setYear);
			}

		} else {
			// 相同已存在则要配合查询出结果后，将数据添加上去
			if (param.getMonthBalanceCombine()) {
				// Existing monthly limit: each month's total is added to that month's row, or
				// becomes a new row.
				String[] combinField = param.getSpecialFields();
				String month = combinField[0];
				Map allMonthMap = new HashMap();
				for (int i = 0, n = dataList.size(); i < n; i++) {
					Map dataMap = (Map) dataList.get(i);
					String set_month = (String) dataMap.get(month);
					if (allMonthMap.containsKey(set_month)) {
						List datalist = (List) allMonthMap.get(set_month);
						datalist.add(dataMap);
					} else {
						List datalist = new ArrayList();
						datalist.add(dataMap);
						allMonthMap.put(set_month, datalist);
					}
				}

				Iterator iter = allMonthMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String set_month = (String) entry.getKey();
					List monthdataList = (List) entry.getValue();

					Map setMonthBalance = new HashMap();
					BigDecimal sumMoney = null;
					for (int i = 0, n = sumField.size(); i < n; i++) {
						Object[] sum = (Object[]) sumField.get(i);
						sumMoney = EBankUtil.sumMoney(monthdataList, (String) sum[0]);
					}
					// Read again for every month so each month is matched to its own row.
					Map balanceByMonth = getBalanceByMonth(sum_id, set_month, setYear);
					// 判断是否存在月份额度，在就加，不存在就创建
					if (balanceByMonth != null) {
						// Example: stored "100.00" plus a new 50 gives "150.00", written back by
						// sum_id and set_month.
						String old_avi_money = (String) balanceByMonth.get("avi_money");
						// The stored amount must be a parseable decimal string.
						BigDecimal new_avi_money = sumMoney.add(new BigDecimal(old_avi_money));
						List allMonthBalance = new ArrayList();
						setMonthBalance.put("avi_money", df.format(new_avi_money));// 总额度
						setMonthBalance.put("set_year", setYear);
						setMonthBalance.put("finance_code", rgCode);
						setMonthBalance.put("last_op_time", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
						setMonthBalance.put("sum_id", sum_id);
						setMonthBalance.put("set_month", set_month);
						allMonthBalance.add(setMonthBalance);
						// Only avi_money and last_op_time change; is_enabled keeps its previous
						// value, which decides how the totals row is updated next.
						eBankBaseDAO.batchUpdateDataBySql("ebank_balance_limit_month",
								new String[] { "avi_money", "last_op_time" }, allMonthBalance,
								new String[] { "sum_id", "set_month" }, setYear);

					} else {
						// A month not seen before for this limit starts as a new, not yet
						// effective row.
						List allMonthBalance = new ArrayList();
						setMonthBalance.put("avi_money", df.format(sumMoney));// 总额度
						setMonthBalance.put("set_year", setYear);
						setMonthBalance.put("finance_code", rgCode);
						setMonthBalance.put("last_op_time", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
						setMonthBalance.put("sum_id", sum_id);
						setMonthBalance.put("account_kind", type);
						// Set to "0" so the totals row is only raised once the month has arrived.
						setMonthBalance.put("is_enabled", "0");
						setMonthBalance.put("set_month", set_month);
						allMonthBalance.add(setMonthBalance);
						eBankBaseDAO.batchSaveDataBySql("ebank_balance_limit_month", allMonthBalance, setYear);
					}

					// 如果当月，根据总表日期的该月金额
					this.generalBalanceBySumIdAndMonth(sum_id, type, rgCode, set_month, sumMoney, setYear);
				}
			} else {
				List allBalanceList = new ArrayList();
				// 整年额度直接保存
				BigDecimal sumMoney = null;
				for (int i = 0, n = sumField.size(); i < n; i++) {
					Object[] sum = (Object[]) sumField.get(i);
					sumMoney = EBankUtil.sumMoney(dataList, (String) sum[0]);
				}
				// 获取当前总额度
				Map balanceMap = getBalanceBySumId(sum_id, setYear);
				// getBalanceBySumId returns null if the totals row is missing, and this line then
				// throws.
				String old_avi_money = (String) balanceMap.get("avi_money");
				// Example: old "1000.00" plus new 250 gives "1250.00".
				BigDecimal new_avi_money = sumMoney.add(new BigDecimal(old_avi_money));
				Map allBalance = new HashMap();
				balanceMap.put("avi_money", df.format(new_avi_money));// 总额度
				balanceMap.put("last_op_time", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
				allBalanceList.add(balanceMap);
				// The fetched row map is reused as the update source, so only the named columns
				// change and sum_id keys the update.
				eBankBaseDAO.batchUpdateDataBySql("ebank_balance_limit", new String[] { "avi_money", "last_op_time" },
						allBalanceList, new String[] { "sum_id" }, setYear);
			}
		}

		// Runs on both paths so every voucher in the group records the sum_id it was counted
		// under.
		Map voucherMap = null;
		for (int i = 0, n = dataList.size(); i < n; i++) {
			voucherMap = (Map) dataList.get(i);
			// Mutates the caller's maps, so vouchers passed in as maps also carry sum_id
			// afterwards.
			voucherMap.put("sum_id", sum_id);
		}
		// 明细单据记录所属额度
		eBankBaseDAO.batchUpdateDataBySql(param.getDetailTable(), new String[] { "sum_id" }, dataList,
				new String[] { "id", "finance_code" }, setYear);
	}

	/**
	 * Applies a month's amount to the totals row once its month has arrived. When the totals row
	 * exists and the month row is still "0", it adds the whole stored month amount; when the month
	 * row is already "1", it adds only new_avi_money. When the totals row is missing, it creates
	 * one from new_avi_money. Months later than the current one are left untouched.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void generalBalanceBySumIdAndMonth(String sum_id, String type, String rg_code, String set_month,
			BigDecimal new_avi_money, int setYear) {
		// 当前总额度
		Map balanceMap = getBalanceBySumId(sum_id, setYear);
		// 获取当前月
		int currentMonth = DateHandler.getCurrentMonth();
		// A totals row exists once an earlier month of this sum_id (or a yearly insert) has taken
		// effect.
		if (balanceMap != null) {
			// 当月金额才会生效
			if (currentMonth >= Integer.parseInt(set_month)) {
				// Month "03" parses to 3, so with the current month 5 it takes effect; month "07"
				// would not.
				List allBalanceList = new ArrayList();
				String old_avi_money = (String) balanceMap.get("avi_money");
				balanceMap.put("last_op_time", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
				// Re-read so the amount just saved by doCreateBalance is seen.
				Map setMonthBalance = getBalanceByMonth(sum_id, set_month, setYear);
				// Selects the amount to add: the whole month amount if it has never been counted,
				// otherwise just the increase.
				String isEnabled = (String) setMonthBalance.get("is_enabled");
				// 如果未生效状态，那么将值汇总生效
				if ("0".equals(isEnabled)) {
					// Example: the month row holds 150 (100 earlier plus 50 now) but was never
					// counted, so 150 is added to the total.
					BigDecimal month_avi_money = new BigDecimal((String) setMonthBalance.get("avi_money"));
					BigDecimal all_avi_money = month_avi_money.add(new BigDecimal(old_avi_money));
					balanceMap.put("avi_money", df.format(all_avi_money));// 总额度
					balanceMap.put("is_enabled", "1");
				} else {
					// Example: the month row was already counted at 100 and 50 more arrived, so
					// only 50 is added.
					BigDecimal all_avi_money = new_avi_money.add(new BigDecimal(old_avi_money));
					balanceMap.put("avi_money", df.format(all_avi_money));// 总额度
					balanceMap.put("is_enabled", "1");
				}
				// The same map carries both the totals update and, after set_month is added, the
				// month-row update.
				allBalanceList.add(balanceMap);
				// 总表更新当月额度
				eBankBaseDAO.batchUpdateDataBySql("ebank_balance_limit", new String[] { "avi_money", "last_op_time" },
						allBalanceList, new String[] { "sum_id" }, setYear);
				// 月份表更新为生效
				balanceMap.put("set_month", set_month);
				// Marks the month row effective using is_enabled "1" from balanceMap, matched on
				// sum_id and set_month.
				eBankBaseDAO.batchUpdateDataBySql("ebank_balance_limit_month",
						new String[] { "is_enabled", "last_op_time" }, allBalanceList,
						new String[] { "sum_id", "set_month" }, setYear);
			} else {
				// 需等月份到了在生效，否则只保存在月份表内，因此无需操作总表
			}
		} else {
			// 当前月份已到额度月份，则立即生效
			if (currentMonth >= Integer.parseInt(set_month)) {
				// No totals row yet: this month's new amount becomes the first totals row.
				List allMonthBalance = new ArrayList();
				Map setMonthBalance = new HashMap();
				// 根据月份保存额度
				setMonthBalance.put("avi_money", df.format(new_avi_money));// 总额度
				setMonthBalance.put("set_year", setYear);
				setMonthBalance.put("finance_code", rg_code);
				setMonthBalance.put("last_op_time", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
				setMonthBalance.put("sum_id", sum_id);
				setMonthBalance.put("account_kind", type);
				setMonthBalance.put("set_month", set_month);
				allMonthBalance.add(setMonthBalance);
				// The map also carries set_month; its is_enabled is set only after this insert.
				eBankBaseDAO.batchSaveDataBySql("ebank_balance_limit", allMonthBalance, setYear);
				// 更新月份表的生效状态
				setMonthBalance.put("is_enabled", "1");
				// Reuses the same map for the month row, now with is_enabled "1".
				eBankBaseDAO.batchUpdateDataBySql("ebank_balance_limit_month",
						new String[] { "is_enabled", "last_op_time" }, allMonthBalance,
						new String[] { "sum_id", "set_month" }, setYear);
			}
		}
	}

	/**
	 * Makes every still-disabled month row up to the current month effective. It either creates
	 * the totals row from the month row or adds the month amount to the existing total. Failures
	 * are only logged, not rethrown.
	 */
	public synchronized void monthBalanceEffective(int setYear) {
		boolean isOver = false;
		// Runs at most once: finally sets isOver to true. If createBalance's flag is already set,
		// the body is skipped entirely.
		while (!isGeneralBalance && isOver == false) {
			isGeneralBalance = true;

			try {
				// Months are compared as strings in SQL, so getAllNoEffectiveMonthBalance pads "5"
				// to "05" to keep "05" <= "12" in order.
				List monthBalanceList = this
						.getAllNoEffectiveMonthBalance(String.valueOf(DateHandler.getCurrentMonth()), setYear);
				for (int i = 0, n = monthBalanceList.size(); i < n; i++) {
					Map monthBalanceMap = (Map) monthBalanceList.get(i);
					String sum_id = (String) monthBalanceMap.get("sum_id");
					String set_month = (String) monthBalanceMap.get("set_month");
					Map balanceMap = getBalanceBySumId(sum_id, setYear);
					// No totals row for this sum_id yet, so the month row itself becomes the
					// totals row.
					if (balanceMap == null) {
						List allMonthBalance = new ArrayList();

						// Set before the save so both the insert and the month-row update carry
						// the effective flag.
						monthBalanceMap.put("is_enabled", "1");
						allMonthBalance.add(monthBalanceMap);
						// Every column of the fetched month row, set_month included, goes into the
						// insert.
						eBankBaseDAO.batchSaveDataBySql("ebank_balance_limit", allMonthBalance, setYear);
						eBankBaseDAO.batchUpdateDataBySql("ebank_balance_limit_month",
								new String[] { "is_enabled", "last_op_time" }, allMonthBalance,
								new String[] { "sum_id", "set_month" }, setYear);
					} else {
						// 获取当前总额度
						List allBalanceList = new ArrayList();
						// Example: total "1000.00" plus month "200.00" gives "1200.00".
						String old_avi_money = (String) balanceMap.get("avi_money");
						balanceMap.put("last_op_time", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
						BigDecimal month_avi_money = new BigDecimal((String) monthBalanceMap.get("avi_money"));
						BigDecimal all_avi_money = month_avi_money.add(new BigDecimal(old_avi_money));
						balanceMap.put("avi_money", df.format(all_avi_money));// 总额度
						balanceMap.put("is_enabled", "1");
						// Needed only so the month-table update below can match on sum_id and
						// set_month.
						balanceMap.put("set_month", set_month);
						allBalanceList.add(balanceMap);
						eBankBaseDAO.batchUpdateDataBySql("ebank_balance_limit",
								new String[] { "avi_money", "last_op_time" }, allBalanceList, new String[] { "sum_id" },
								setYear);
						// The same map marks the month row effective.
						eBankBaseDAO.batchUpdateDataBySql("ebank_balance_limit_month",
								new String[] { "is_enabled", "last_op_time" }, allBalanceList,
								new String[] { "sum_id", "set_month" }, setYear);
					}
				}
			} catch (Exception e) {
				// Logged and swallowed; rows handled before the failure are not undone here.
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
			} finally {
				// Ends the loop and releases the shared flag on both success and failure.
				isOver = true;
				isGeneralBalance = false;
			}
		}
	}

	/**
	 * Entry point for spending limit: groups vouchers by finance_code, as createBalance does, and
	 * deducts each region's group. It is not synchronized and does not touch the static flag.
	 */
	public void deductBalance(List voucherList, String type, int set_year) {
		try {

			try {
				Map allRgMap = new HashMap();
				Map dataMap = null;
				// DTOs are turned into maps so sum_id can be written onto every voucher.
				for (int i = 0, n = voucherList.size(); i < n; i++) {
					if (voucherList.get(i) instanceof DTO) {
						dataMap = ((DTO) voucherList.get(i)).mapping();
					} else {
						dataMap = (Map) voucherList.get(i);
					}
					String rgCode = (String) dataMap.get("finance_code");
					if (allRgMap.containsKey(rgCode)) {
						List datalist = (List) allRgMap.get(rgCode);
						datalist.add(dataMap);
					} else {
						List datalist = new ArrayList();
						datalist.add(dataMap);
						allRgMap.put(rgCode, datalist);
					}
				}

				// 按区划分组后逐组扣减额度
				Iterator iter = allRgMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String rgCode = (String) entry.getKey();
					List dataList = (List) entry.getValue();
					this.deductBalanceByRgCode(dataList, rgCode, type, set_year);
				}
			} catch (Exception e) {
				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
				// Any failure in any region is rethrown, so the caller's transaction can undo the
				// regions already deducted.
				throw new RuntimeException("保存额度失败" + e.getMessage() + ExceptionUtils.getFullStackTrace(e));
			}
		} finally {
		}
	}

	/**
	 * 按区划扣减额度
	 * 
	 * @param voucherList
	 *            该区划的单据
	 * @param rgCode
	 *            区划
	 * @param vtCode
	 *            单据类型
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void deductBalanceByRgCode(List voucherList, String rgCode, String vtCode, int setYear) throws Exception {
		// 根据单据类型与区划查询控制要素关系
		EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
		// The balance type maps this paying voucher type to the type under which the limits were
		// created, so the element split matches the stored combinations.
		String balance_type = param.getBalanceType();
		// Throws when that balance type has no element configuration for this region.
		List combin = getBalanceConf(balance_type, rgCode);
		Map eleValueMap = new HashMap();
		List divideData = new ArrayList();
		// vtCode, not balance_type, is passed on; the leaf step resolves the balance type again
		// and still needs the voucher type for its detail table.
		this.doCombineDeductBalance(combin, voucherList, 0, combin.size(), vtCode, rgCode, eleValueMap, setYear);
	}

	/**
	 * @param combin
	 *            要素组成的List
	 * @param divideData
	 *            原始数据
	 * @param index
	 *            第几个要素
	 * @param size
	 *            要素个数
	 * @param type
	 *            单据类型代码
	 * @param eleValueMap
	 *            当前组合的要素值
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void doCombineDeductBalance(List combin, List divideData, int index, int size, String type, String rg_code,
			Map eleValueMap, int setYear) throws Exception {
		// 取出当前第几个要素的要素代码
		EBankBalanceConfFieldDTO com = (EBankBalanceConfFieldDTO) combin.get(index);
		// Same element-value split as doCombineBalance, so vouchers meet the limit that matching
		// vouchers created.
		String eleCode = com.getEle_code().toLowerCase() + "_code";
		String eleRule = com.getEle_rule();
		String eleLevelNum = com.getLevel_num();
		int eleLength = 0;
		String[] eleRules = eleRule.split("-");
		// 要素级次为0，就是顶级 为-1，-2则是分割符和字符，不需要现在考虑
		if ("0".equals(eleLevelNum)) {
			eleLength = Integer.parseInt(eleRules[0]);
		} else if ("-1".equals(eleLevelNum)) {
			eleLength = 0;
		} else if ("-2".equals(eleLevelNum)) {
			eleLength = 0;
		} else {
			// 非顶级，获取级次取对应级次的长度
			for (int i = 0; i < Integer.parseInt(eleLevelNum); i++) {
				eleLength += Integer.parseInt(eleRules[i]);
			}
		}
		// 将数据按当前要素编码分组
		Map allRgMap = new HashMap();
		for (int i = 0, n = divideData.size(); i < n; i++) {
			Map dataMap = (Map) divideData.get(i);
			// 获取当前要素值
			String eleValue = null;
			if (eleLength != 0) {
				// A code shorter than the computed level length makes substring throw.
				eleValue = ((String) dataMap.get(eleCode)).substring(0, eleLength);
			} else {
				eleValue = (String) dataMap.get(eleCode);
			}
			if (allRgMap.containsKey(eleValue)) {
				List datalist = (List) allRgMap.get(eleValue);
				datalist.add(dataMap);
			} else {
				List datalist = new ArrayList();
				datalist.add(dataMap);
				allRgMap.put(eleValue, datalist);
			}
		}
		// 遍历所有单据，根据要素值分组，进一步分割
		Iterator iter = allRgMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			List dataList = (List) entry.getValue();
			// 判断是否迭代终止条件
			if (index == size - 1) {
				eleValueMap.put(com.getEle_code().toLowerCase(), entry.getKey());
				// At the last element the full combination is checked against its limit and
				// deducted.
				this.deductBalanceSameCombineData(type, eleValueMap, dataList, rg_code, size, setYear);
				eleValueMap.remove(com.getEle_code().toLowerCase());
			} else {
				eleValueMap.put(com.getEle_code().toLowerCase(), entry.getKey());
				this.doCombineDeductBalance(combin, dataList, index + 1, size, type, rg_code, eleValueMap, setYear);
				eleValueMap.remove(com.getEle_code().toLowerCase());
			}
		}

	}

	/**
	 * Deducts one combination's payments from its limit. It requires an existing sum_id and totals
	 * row, a remaining amount not below zero after the deduction, one usage record per voucher,
	 * and the voucher detail rows stamped with sum_id. Any failed check throws before anything is
	 * written.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void deductBalanceSameCombineData(String type, Map combinMap, List dataList, String rgCode, int size,
			int setYear) throws Exception {

		// Its own formatter: the shared one is used under the lock of the synchronized methods
		DecimalFormat df = new DecimalFormat("#0.00");
		// The voucher type gives the detail table; its balance type keys the limit lookup and the
		// usage records.
		EBankBillTypeParam param = EBankBillTypeParam.getTableParam(type);
		String balance_type = param.getBalanceType();
		Map sumMap = new HashMap();
		// 判断是否已存在一样的要素值
		String sum_id = this.isExistBalance(rgCode, combinMap, setYear, size, balance_type);
		// Collected only for error messages.
		List idList = EBankUtil.getKeys(dataList, "id");
		// 如果不存在
		if (sum_id == null) {
			// No element combination under this balance type matches these vouchers.
			throw new RuntimeException("明细 id " + idList.toString() + "找不到额度。");
		}
		// 判断额度; the row stays locked until the caller's transaction ends, so a concurrent
		// deduction reads the use_money written here
		Map balanceMap = getBalanceBySumId(sum_id, setYear);
		// A missing totals row also covers a monthly limit whose month has not yet taken effect.
		if (balanceMap == null) {
			throw new RuntimeException("明细 id " + idList.toString() + "找不到额度或额度没有生效。");
		}

		// 本次使用金额
		BigDecimal newUseMoney = EBankUtil.sumMoney(dataList, "pay_money");
		// A null or empty use_money is treated as "0.00", so the first deduction starts from zero.
		BigDecimal oldUseMoney = new BigDecimal(
				(String) balanceMap.get("use_money") != null && !"".equals((String) balanceMap.get("use_money"))
						? (String) balanceMap.get("use_money") : "0.00");
		// 获取当前总额度
		BigDecimal aviMoney = new BigDecimal((String) balanceMap.get("avi_money"));
		// 累计使用金额
		BigDecimal allUseMoney = newUseMoney.add(oldUseMoney);
		// 判断，如果总扣除小于总额度，则可以扣除，否则抛出异常
		if (aviMoney.subtract(allUseMoney).signum() == -1) {
			// Example: avi 1000, used 700, paying 400 gives 1100, so the remaining amount
			// "-100.00" is reported; paying exactly 300 leaves 0 and is allowed.
			throw new RuntimeException("明细 id " + idList.toString() + "额度不足，扣减金额为    " + df.format(newUseMoney) + "。  当前剩余额度为("
					+ df.format(aviMoney.subtract(allUseMoney)) + ")。");
		}
		List allBalanceList = new ArrayList();
		// Cumulative use is stored, and avi_money itself is never reduced.
		balanceMap.put("use_money", df.format(allUseMoney));
		// 更新额度使用时间
		balanceMap.put("last_op_time", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
		allBalanceList.add(balanceMap);
		// 根据sum_id更新总额度
		eBankBaseDAO.batchUpdateDataBySql("ebank_balance_limit", new String[] { "use_money", "last_op_time" },
				allBalanceList, new String[] { "sum_id" }, setYear);
		Map voucherMap = null;
		List recordList = new ArrayList();
		Map recordMap = null;
		// One usage record per voucher, each with a fresh UUID and that voucher's own pay_money.
		for (int i = 0, n = dataList.size(); i < n; i++) {
			voucherMap = (Map) dataList.get(i);
			voucherMap.put("sum_id", sum_id);
			// 生成余额使用记录数据
			recordMap = new HashMap();
			// Record ids are UUIDs, while limit ids come from the numbering sequence.
			recordMap.put("chr_id", UUIDRandom.generate());
			recordMap.put("sum_id", sum_id);
			recordMap.put("voucher_id", voucherMap.get("id"));
			recordMap.put("use_money", voucherMap.get("pay_money"));
			recordMap.put("finance_code", rgCode);
			recordMap.put("set_year", setYear);
			recordMap.put("op_time", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
			recordMap.put("account_kind", balance_type);
			recordList.add(recordMap);

		}
		// Saved after the totals update, so a failure here still throws to the caller.
		this.saveBalanceRecordList(recordList, setYear);
		// Stamps each voucher map with the sum_id again before the detail-table update keyed by id
		// and finance_code.
		for (int i = 0, n = dataList.size(); i < n; i++) {
			voucherMap = (Map) dataList.get(i);
			voucherMap.put("sum_id", sum_id);
		}
		// 明细单据记录所属额度
		eBankBaseDAO.batchUpdateDataBySql(param.getDetailTable(), new String[] { "sum_id" }, dataList,
				new String[] { "id", "finance_code" }, setYear);

	}

	/**
	 * Returns the next number from the SEQ_EBANK_BALANCENUMID sequence server for use as a new
	 * sum_id.
	 */
	public String generate() {
		// 通过序列取额度编号
		String numID = null;
		try {
			numID = UUIDRandom.generateNumberBySeqServer("SEQ_EBANK_BALANCENUMID");
			// An empty result counts as the sequence not being configured.
			if (numID == null || numID.equals("")) {
				throw new RuntimeException("系统没有维护SEQ_EBANK_BALANCENUMID请管理员维护");
			}
		} catch (Exception e) {
			log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
			// Any failure, including the check above, is logged and rethrown with its cause kept.
			throw new RuntimeException(e.getMessage(), e);
		}
		return numID;
	}

	/**
	 * Returns the configured element fields for a bill type and region, found through
	 * ebank_balance_conf_type.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List getBalanceConf(String type, String rgCode) {
		// Parameters are bound, so type and rgCode are never spliced into the SQL text.
		String sql = "select * from ebank_balance_conf_field where type_id in"
				+ "(select chr_id from ebank_balance_conf_type where bill_type_code=?"
				+ " and finance_code=? )";
		List list = generalDAO.findBeanBySql(sql, new String[] { type, rgCode }, EBankBalanceConfFieldDTO.class);
		// Throwing on an empty result guarantees the recursive split always has at least one
		// element.
		if (list.size() == 0) {
			throw new RuntimeException("没有维护类型为" + type + "凭证的额度控制规则请管理员维护");
		}
		return list;
	}

	/**
	 * Resolves an element value's display name in two lookups: the element's source table, then
	 * that table's chr_name for the code.
	 */
	private String getEleName(String ele_code, String ele_value, String rg_code) {
		// sys_element is queried by the uppercase element code.
		ele_code = ele_code.toUpperCase();
		String sql = "select ele_source from sys_element where old_ele_code = ?";
		// Only the first matching row is used.
		List l = generalDAO.findBySql(sql, new String[] { ele_code });
		if (l.size() < 1)
			throw new RuntimeException("没有维护要素" + ele_code + "对照关系请联系管理员");

		// The table name comes from sys_element and is concatenated into the next query; only the
		// code value is bound.
		String tablename = (String) ((Map) l.get(0)).get("ele_source");
		// No region or year filter, so the first row with this chr_code supplies the name.
		String querysql = "select chr_name from " + tablename + " where chr_code = ? ";
		List valueList = generalDAO.findBySql(querysql, new String[] { ele_value });
		if (valueList.size() < 1)
			throw new RuntimeException("没有维护要素" + ele_code + "值为" + ele_value + "对照关系请联系管理员同步基础数据");

		// The first matching row supplies the name.
		String valuename = (String) ((Map) valueList.get(0)).get("chr_name");

		return valuename;
	}

	/**
	 * 判断是否存在sum_id如果存在，即存在要素组合
	 * 
	 * @param dataMap
	 * @param eleSize
	 * @param rgCode
	 * @return sum_id 存在 null 不存在
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private String isExistBalance(String rgCode, Map dataMap, int setYear, int eleSize, String type) {
		// Not used by the lookup below.
		Iterator iter = dataMap.entrySet().iterator();
		// 先查询该区划的所有sum_id,以及他们对应的要素
		StringBuffer sql = new StringBuffer();
		// wm_concat joins each sum_id's detail rows into one comma-separated string of ELE=code
		// pairs, e.g. "XX=201,YY=01".
		sql.append(
				"select sum_id,wm_concat(ele||'='||ele_code) allele from ebank_balance_ele_detail where finance_code= ? and account_kind=? group by sum_id");
		List sumList = eBankBaseDAO.findBySql(sql.toString(), new String[] { rgCode, type }, setYear);
		int index = 0;
		String isSumid = null;
		// Scans every limit of this region and balance kind; when several match, the last one
		// scanned wins.
		for (int i = 0, n = sumList.size(); i < n; i++) {
			index = 0;
			Map sumMap = (Map) sumList.get(i);
			String sumid = (String) sumMap.get("sum_id");
			String allele = (String) sumMap.get("allele");
			// 解析出额度下的对照关系 要素=要素值,要素=要素值
			String[] eles = allele.split(",");
			for (int k = 0; k < eles.length; k++) {
				// Splits "XX=201" into ["XX","201"].
				String[] eleCodeAndValue = eles[k].split("=");
				// Detail rows store ele uppercase, while the combination map uses lowercase keys.
				String inputValue = (String) dataMap.get(eleCodeAndValue[0].toLowerCase());
				// Every element stored under a candidate sum_id must be present in dataMap, or
				// this equals call throws NullPointerException.
				if (inputValue.equals(eleCodeAndValue[1])) {
					index++;
				} else {
					// The first mismatching pair rejects this candidate.
					break;
				}
			}
			// A match needs all pairs equal and as many pairs as configured elements, so a limit
			// with fewer or extra elements never matches.
			if (index == eleSize) {
				isSumid = sumid;
			}
		}
		return isSumid;
	}

	/**
	 * Returns the first month row for this sum_id and month, or null when none exists.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map getBalanceByMonth(String sum_id, String set_month, int setYear) {
		String sql = "select * from ebank_balance_limit_month where sum_id=? and set_month=? ";
		// Matched by the exact set_month string, so "3" and "03" are different rows here.
		List sumList = eBankBaseDAO.findBySql(sql, new String[] { sum_id, set_month }, setYear);
		if (sumList.size() == 0) {
			return null;
		}
		return (Map) sumList.get(0);
	}

	/**
	 * Lists month rows not yet effective whose month is at or before set_month.
	 */
	@SuppressWarnings({ "rawtypes" })
	private List getAllNoEffectiveMonthBalance(String set_month, int year) {
		// Pads single-digit months so string comparison orders "05" before "12".
		if (set_month.length() == 1) {
			set_month = "0" + set_month;
		}
		// Only set_month and is_enabled filter the rows; the year is passed only to the DAO.
		String sql = "select * from ebank_balance_limit_month where set_month<=? and is_enabled='0'";
		List returnList = eBankBaseDAO.findBySql(sql, new String[] { set_month }, year);
		return returnList;
	}

	/**
	 * Returns the totals row for a sum_id, or null when none exists.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map getBalanceBySumId(String sum_id, int setYear) {
		// "for update" locks the selected row until the surrounding transaction ends.
		String sql = "select * from ebank_balance_limit where sum_id=? for update";
		List sumList = eBankBaseDAO.findBySql(sql, new String[] { sum_id }, setYear);
		if (sumList.size() == 0) {
			return null;
		}
		return (Map) sumList.get(0);
	}

	/**
	 * Inserts usage records into ebank_balance_record.
	 */
	private void saveBalanceRecordList(List dataList, int setYear) {
		eBankBaseDAO.batchSaveDataBySql("ebank_balance_record", dataList, setYear);
	}

	public static void main(String[] arg) {
		String abc = "2334124";
		String dd = "111";
		List l = new ArrayList();
		l.add(abc);
		l.add(dd);
		l.toString();
		abc = abc.substring(2);
		Map map = new HashMap();
		map.put("key1", "1122");
		Map map1 = new HashMap();
		map.put("key1", "1122");
		map.equals(map1);
		map.toString();
	}

}
