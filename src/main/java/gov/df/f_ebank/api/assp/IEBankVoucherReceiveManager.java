/*
 * Declares storage and status updates for received vouchers, identified either by id or by finance
 * code, year, type code and voucher number. It also declares loading of bills for a user and
 * WhereObject, with a count variant and a paged variant. Only reSignVoucher, updateVoucherStatus
 * and updateErrorMsg declare Exception.
 */
package gov.df.f_ebank.api.assp;

import gov.df.f_ebank.bean.EBankVoucherReceiveDTO;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;
import java.util.List;
import java.util.Map;

public interface IEBankVoucherReceiveManager {

	void saveOrUpdateReceivedVoucher(EBankVoucherReceiveDTO dto);

	void updateReceivedVoucherStatus(String financeCode, int setYear, String vtCode, String voucherNo, String voucherFlag, String status, String remark);

	Map getSqlMap();

	/**
	 * voucher_status is an array, so several statuses can be passed at once. reSignVoucher takes
	 * the same array type.
	 */
	List getUnsignedEpayVouchers(String vtCode, String[] voucher_status, WhereObject conditions, List voucherNos, String financeCode);

	void reSignVoucher(String id, CurrentUser user, String[] voucher_status) throws Exception;

	void updateVoucherStatus(String id, CurrentUser user, String action, int setYear) throws Exception;

	void updateErrorMsg(String id, String errorMsg, int setYear) throws Exception;

	int loadBillCount(final CurrentUser user, final WhereObject where, final String currentState, final Object fappbSetting);

	EBankVoucherReceiveDTO findEpayVouReceiveById(String id, int setYear);

	List loadBill(final CurrentUser user, final WhereObject where);

	/**
	 * Paged overload of loadBill that adds an FPaginationDTO and an Object array named view.
	 */
	List loadBill(final CurrentUser user, final WhereObject where, final FPaginationDTO pageset, final Object[]view);
}
