/*
 * Declares the operations for reading a voucher, confirming it as normal, failed or returned, and
 * fetching returned vouchers. Each is keyed by voucher number, voucher type and set year.
 * doConfirmNormalBillWithThrows puts userId before setYear, unlike its sibling methods, and the
 * fail-bill methods take the voucher flag first.
 */
package gov.df.f_ebank.service.sign;

import gov.df.f_ebank.service.xml.bean.ParseResult;

public interface IAsspVoucherHandler {
	String readVoucher(String voucherNo, String voucherType, int setYear, String operateType, int bdgLevel);
	void doConfirmNormalBill(String voucherNo, String voucherType, int setYear, String userId, String tcbsId) throws Exception;
	void doConfirmNormalBillWithThrows(String voucherNo, String voucherType, String userId, int setYear, String tcbsId, String failReason) throws Exception;
	void doConfirmFailBill(String voucherFlag, String voucherNo, String voucherType, int setYear, String userId, String tcbsId, String failReason) throws Exception;
	void doConfirmFailBillWithoutThrows(String voucherFlag, String voucherNo, String voucherType, int setYear, String userId, String tcbsId, String failReason) throws Exception;
	void doConfirmBackBill(String voucherNo, String voucherType, int setYear, String userId, String tcbsId, String failReason) throws Exception;
	ParseResult getBackVouchers(String VoucherNo, String voucherType, int setYear, String userId, String tcbsId) throws Exception;
}
