/*
 * Records the send, sign and sign-back state of electronic payment vouchers in table
 * ebank_assp_voucher and reads it back. saveOrUpdate is the only write path for whole vouchers:
 * the batch method loops over it, and the three save*Voucher builders fill new beans with a fixed
 * status and is_send flag before passing them to that batch. Reads copy each result row map into a
 * bean with putAll, and cancelling sets is_valid to 0 rather than deleting rows. Every DAO call
 * also receives the accounting year, so a bean's setYear must be an integer string.
 */
package gov.df.f_ebank.service.assp;

import gov.df.f_ebank.bean.EBankAsspVoucherBean;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.where.WhereObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 支付凭证对象操作
 */
@Service
public class EBankAsspVoucherBO {

	/**
	 * Runs every statement here; each call gets the accounting year as its last argument.
	 */
	@Autowired
	private EBankBaseDAO eBankBaseDAO;

	/**
	 * 新增或修改支付凭证
	 * @param voucher
	 * @return
	 * @throws Exception
	 */
	public EBankAsspVoucherBean saveOrUpdate(EBankAsspVoucherBean voucher) throws Exception {
		StringBuffer sql = new StringBuffer();
		// A null or empty id means insert, with a new id from sequence SEQ_EBANK_VOUCHER and
		// today's date. Any other id is updated by id, so an id missing from the table changes no
		// rows.
		if (voucher.getId() == null || "".equals(voucher.getId())) { //新增支付凭证
			voucher.setId(UUIDRandom.generateNumberBySeqServer("SEQ_EBANK_VOUCHER"));
			voucher.setVoucherDate(DateHandler.getDateFromNow(0)); //当前系统日期(凭证的发送日期)
			voucher.setLastUpdateDate(voucher.getVoucherDate()); //新增时修改日期与发送日期相同
			sql.setLength(0);
			sql.append(" insert into ebank_assp_voucher ( vt_code, voucher_no, voucher_date, status, ");
			sql.append("  is_send, is_valid, last_update_date, set_year, finance_code, remark, id ) ");
			sql.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
		} else { //修改支付凭证
			// The update rewrites every column, voucher_date included, so the bean must carry the
			// stored values for any field that should stay unchanged.
			sql.setLength(0);
			sql.append(" update ebank_assp_voucher set vt_code=?, voucher_no=?, voucher_date=?, status=?, ");
			sql.append("  is_send=?, is_valid=?, last_update_date=?, set_year=?, finance_code=?, remark=? ");
			sql.append(" where id=? ");
		}
		// Both statements list their columns in the same order with id last, so one parameter
		// array serves both; keep the two column lists and this array aligned. parseInt throws
		// when setYear is null or not numeric, and nothing is written.
		eBankBaseDAO.executeBySql(sql.toString(), new Object[] { voucher.getVtCode(), voucher.getVoucherNo(),
				voucher.getVoucherDate(), voucher.getStatus(), voucher.getIsSend(), voucher.getIsValid(),
				voucher.getLastUpdateDate(), voucher.getSetYear(), voucher.getFinanceCode(), voucher.getRemark(),
				voucher.getId() }, Integer.parseInt(voucher.getSetYear())); //凭证表的更新
		// Returns the same bean, now holding the new id and dates if it was inserted.
		return voucher;
	}

	/**
	 * 批量新增或修改支付凭证
	 * @param vouchers
	 * @throws Exception 
	 */
	public List batchSaveOrUpdate(List vouchers) throws Exception {
		if (vouchers == null || vouchers.isEmpty())
			return vouchers;
		// Null or empty input is returned as it is. Beans are saved one at a time in input order,
		// and the first exception stops the loop, so the beans after it are not saved.
		List vous = new ArrayList();
		for (int i = 0, n = vouchers.size(); i < n; i++) {
			EBankAsspVoucherBean vou = (EBankAsspVoucherBean) vouchers.get(i);
			vous.add(i, this.saveOrUpdate(vou));
		}
		return vous;
	}

	/**
	 * 批量更新发送凭证_状态
	 * @param vouchers
	 * @throws Exception
	 */
	public void batchUpdateSendVoucherStatus(List vouchers) throws Exception {
		if (vouchers == null || vouchers.isEmpty())
			return;
		for (int i = 0, n = vouchers.size(); i < n; i++) {
			EBankAsspVoucherBean voucher = (EBankAsspVoucherBean) vouchers.get(i);
			StringBuffer sql = new StringBuffer();
			// Only status, last_update_date and remark change, and the date is not stamped here,
			// so the caller must set it.
			sql.append(" update ebank_assp_voucher set status=?, last_update_date=?, remark=? where id=? ");
			eBankBaseDAO.executeBySql(sql.toString(), new Object[] { voucher.getStatus(), voucher.getLastUpdateDate(),
					voucher.getRemark(), voucher.getId() }, Integer.parseInt(voucher.getSetYear()));
		}
	}

	/**
	 * 查询已发送电子凭证
	 * @param vouNo
	 * @param vtCode
	 * @param setYear
	 * @param rgCode
	 * @return
	 * @throws Exception
	 */
	public EBankAsspVoucherBean findSendVoucher(String vouNo, String vtCode, int setYear, String rgCode)
			throws Exception {
		StringBuffer sql = new StringBuffer();
		// When a voucher number was sent more than once, max(id) selects a single sent, valid row,
		// and the outer query returns it in full.
		sql.append(" select * from ebank_assp_voucher where id in (");
		sql.append("   select max(id) from ebank_assp_voucher where vt_code=? and voucher_no=? ");
		sql.append("   and set_year=? and finance_code=? and is_send=1 and is_valid=1 ");
		sql.append(" ) ");
		List list = eBankBaseDAO.findBySql(sql.toString(), new Object[] { vtCode, vouNo, new Integer(setYear), rgCode },
				setYear);
		// No match gives null; otherwise only the first row is used.
		if (list.isEmpty())
			return null;
		EBankAsspVoucherBean vou = new EBankAsspVoucherBean();
		vou.putAll((Map) list.get(0));
		return vou;
	}

	/**
	 * <pre>
	 * 指定电子交易凭证、发送状态，记录至数据库。
	 * 状态取0-已发送。
	 * </pre>
	 * @param vouNos: 电子交易凭证号清单
	 * @param vtCode: 凭证类型
	 * @param setYear: 会计年度
	 * @param financeCode: 预算管理单位编号
	 * @return
	 * @throws Exception
	 */
	public List saveSendVoucher(List vouNos, String vtCode, int setYear, String financeCode) throws Exception {
		// No numbers give an empty list, not null.
		List vouchers = new ArrayList();
		if (vouNos == null || vouNos.isEmpty())
			return vouchers;

		for (int i = 0, n = vouNos.size(); i < n; i++) {
			EBankAsspVoucherBean vou = new EBankAsspVoucherBean();
			// is_send=1 marks rows sent from this side; only these rows are read by
			// findSendVoucher and findSendVoucherByStatus. Status "0" means sent.
			vou.setIsSend("1");
			vou.setIsValid("1");
			vou.setFinanceCode(financeCode);
			vou.setVtCode(vtCode);
			vou.setVoucherNo((String) vouNos.get(i));
			vou.setStatus("0"); //已发送
			vou.setSetYear(String.valueOf(setYear));
			vou.setVoucherDate(DateHandler.getDateFromNow(0));
			vou.setLastUpdateDate(vou.getVoucherDate());
			vou.setRemark("");
			vouchers.add(vou);
		}
		// No id is set, so every bean inserts a new row; sending the same number again adds a row,
		// which is why reads pick the max id or the newest date.
		return this.batchSaveOrUpdate(vouchers);
	}

	/**
	 * <pre>
	 * 指定电子交易凭证、发送状态，记录至数据库。
	 * 状态取3-已签章。
	 * </pre>
	 * @param vouNos
	 * @param vtCode
	 * @param setYear
	 * @param financeCode
	 * @return
	 * @throws Exception
	 */
	public List saveSignVoucher(List vouNos, String vtCode, int setYear, String financeCode) throws Exception {
		List vouchers = new ArrayList();
		if (vouNos == null || vouNos.isEmpty())
			return vouchers;

		for (int i = 0, n = vouNos.size(); i < n; i++) {
			EBankAsspVoucherBean vou = new EBankAsspVoucherBean();
			// With is_send 0, these rows never match the two find-send queries.
			vou.setIsSend("0"); //不是自己发送
			vou.setIsValid("1");
			vou.setFinanceCode(financeCode);
			vou.setVtCode(vtCode);
			vou.setVoucherNo((String) vouNos.get(i));
			vou.setStatus("3"); //已签章
			vou.setSetYear(String.valueOf(setYear));
			vou.setVoucherDate(DateHandler.getDateFromNow(0));
			vou.setLastUpdateDate(vou.getVoucherDate());
			vou.setRemark("");
			vouchers.add(vou);
		}
		return this.batchSaveOrUpdate(vouchers);
	}

	/**
	 * <pre>
	 * 指定电子交易凭证、发送状态，记录至数据库。
	 * 状态取6-已签回。
	 * </pre>
	 * @param vouNos: 电子交易凭证号清单
	 * @param vtCode: 凭证类型
	 * @param setYear: 会计年度
	 * @param financeCode: 预算管理单位编号
	 * @return
	 * @throws Exception
	 */
	public List saveSignBackVoucher(List vouNos, String vtCode, int setYear, String financeCode) throws Exception {
		List vouchers = new ArrayList();
		if (vouNos == null || vouNos.isEmpty())
			return vouchers;

		for (int i = 0, n = vouNos.size(); i < n; i++) {
			EBankAsspVoucherBean vou = new EBankAsspVoucherBean();
			// Same as saveSignVoucher except for status 6.
			vou.setIsSend("0"); //不是自己发送
			vou.setIsValid("1");
			vou.setFinanceCode(financeCode);
			vou.setVtCode(vtCode);
			vou.setVoucherNo((String) vouNos.get(i));
			vou.setStatus("6"); //已签回
			vou.setSetYear(String.valueOf(setYear));
			vou.setVoucherDate(DateHandler.getDateFromNow(0));
			vou.setLastUpdateDate(vou.getVoucherDate());
			vou.setRemark("");
			vouchers.add(vou);
		}
		return this.batchSaveOrUpdate(vouchers);
	}

	/**
	 * <pre>
	 * 查找编号对应的凭证对象。
	 * 如未找到，返回null对象。</pre>
	 * @param vtCode: 凭证类型
	 * @param voucherNo: 凭证编号
	 * @param setYear: 会计年度
	 * @param financeCode: 预算管理单位编号
	 * @return
	 * @throws Exception
	 */
	public EBankAsspVoucherBean findVoucherByVoucherNo(String vtCode, String voucherNo, int setYear, String financeCode)
			throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append(" select * from ebank_assp_voucher ");
		sql.append(" where vt_code=? and voucher_no=? and set_year=? and finance_code=? and is_valid=1 ");
		// Newest voucher_date comes first, so rs.get(0) is the latest valid row when several
		// match.
		sql.append(" order by voucher_date desc "); //理论上应该不用排序，应该只有一条有效记录
		List rs = eBankBaseDAO.findBySql(sql.toString(),
				new Object[] { vtCode, voucherNo, new Integer(setYear), financeCode }, setYear);
		if (rs == null || rs.isEmpty())
			return null;
		EBankAsspVoucherBean vou = new EBankAsspVoucherBean();
		vou.putAll((Map) rs.get(0));
		return vou;
	}

	/**
	 * <pre>
	 * 根据凭证类型、制单年度、预算管理单位编号、凭证状态，和在最近天数内，查找所有凭证。
	 * 满足条件中，每个凭证编号，取最近一次。
	 * </pre>
	 * @param vtCode
	 * @param status
	 * @param setYear
	 * @param financeCode
	 * @param beforeDays
	 * @return
	 */
	public List findSendVoucherByStatus(String vtCode, String[] status, int setYear, String financeCode,
			String beforeDays) {
		// Returns null, not an empty list, when no statuses are given, and again below when no
		// rows match.
		if (status == null || status.length == 0)
			return null;
		StringBuffer sql = new StringBuffer();
		sql.append(" select a.* from ebank_assp_voucher a ");
		sql.append(" where vt_code=? and set_year=? and finance_code=? and is_send=1 and is_valid=1 ");
		sql.append(" and ").append(WhereObject.inSql("status", Arrays.asList(status)));
		// Keeps a row only if it has the largest id for its voucher_no across the whole table,
		// whatever its type, year, unit or validity. If that newest row fails the outer filters,
		// the number is dropped entirely.
		sql.append(" and exists ( select 1 from (select max(b.id) mx from ebank_assp_voucher b group by b.voucher_no) aa where a.id=aa.mx ) ");
		if (beforeDays != null && !"".equals(beforeDays)) {
			// beforeDays "7" becomes -7, so beginDate is the date seven days ago as yyyy-MM-dd,
			// and rows dated on or after it are kept. A non-numeric value throws
			// NumberFormatException.
			String beginDate = DateHandler.getDateFromNow(Integer.parseInt("-" + beforeDays), "yyyy-MM-dd");
			sql.append(" and a.voucher_date >='").append(beginDate).append("'");
		}
		List rs = eBankBaseDAO.findBySql(sql.toString(), new Object[] { vtCode, new Integer(setYear), financeCode },
				setYear);
		if (rs == null || rs.isEmpty())
			return null;
		List vouchers = new ArrayList();
		for (int i = 0, n = rs.size(); i < n; i++) {
			EBankAsspVoucherBean vou = new EBankAsspVoucherBean();
			vou.putAll((Map) rs.get(i));
			vouchers.add(vou);
		}
		return vouchers;
	}

	/**
	 * 批量作废指定凭证
	 * @param vtCode: 凭证类型
	 * @param voucherNos: 凭证编号清单
	 * @param setYear: 会计年度
	 * @param financeCode: 预算管理单位编号
	 */
	public void cancelVoucherByNos(String vtCode, List voucherNos, int setYear, String financeCode) {
		if (voucherNos == null || voucherNos.isEmpty())
			return;
		StringBuffer sql = new StringBuffer();
		// Marks every row with these numbers invalid, across all sends. The rows stay in the table
		// but drop out of every find query, since each filters on is_valid=1.
		sql.append(" update ebank_assp_voucher set is_valid=0 where vt_code=? and set_year=? and finance_code=? and ");
		sql.append(WhereObject.inSql("voucher_no", voucherNos));
		eBankBaseDAO.executeBySql(sql.toString(), new Object[] { vtCode, new Integer(setYear), financeCode }, setYear);
	}
}
