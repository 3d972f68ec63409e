/*
 * Reports one voucher's status as an int. The voucher number is wrapped in a one-element array for
 * the batch status query. The method then reads the first element of the array stored under that
 * number and returns -1 when no entry exists.
 */
package gov.df.f_ebank.service.voucherStatusView;

import gov.df.f_ebank.api.voucherStatusView.IVoucherStatusView;
import gov.df.f_ebank.service.util.EBankAsspServiceUtil;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VoucherStatusViewBO implements IVoucherStatusView{

	@Autowired
	private EBankAsspServiceUtil eBankAsspServiceUtil;
	
	@Override
	public int getVoucherStatus(String financeCode,String setYear,String voucherType,String voucherNo) throws Exception{
    	String[] svoucherNo = new String[1];
    	Map result = null;
    	String state = "-1";
    	try{
    		svoucherNo[0] = voucherNo;
    		result = eBankAsspServiceUtil.batchQueryAllVoucherStatus("1", financeCode, Integer.parseInt(setYear), voucherType, svoucherNo);
    		// The result map is keyed by voucher number. Each value is an array whose first
    		// element is the status as a numeric string.
    		Object[] sts = (Object[])result.get(voucherNo);
    		if(sts==null){
    			return -1;
    		}
    		state = (String) sts[0];
    	}catch(Exception e){
    		// The exception is rethrown with only its message, so the original type and stack
    		// trace are dropped.
    		throw new Exception(e.getMessage());
    	}
    	return Integer.parseInt(state);
    }
	
	public static void main(String[] args) {
		
		String voucherNo = "12";
		String[] svoucherNo = new String[1];
		svoucherNo[0] = voucherNo;
	}
}
