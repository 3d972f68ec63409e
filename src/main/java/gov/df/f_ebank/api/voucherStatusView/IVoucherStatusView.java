/*
 * Looks up a voucher's status code by finance code, year, type and number.
 */
package gov.df.f_ebank.api.voucherStatusView;

public interface IVoucherStatusView {

	int getVoucherStatus(String financeCode, String setYear, String voucherType, String voucherNo) throws Exception;
}
