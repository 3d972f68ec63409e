/*
 * Reads and updates batch-payment detail rows and their parent batch bills, keyed by finance code,
 * bill number or id, with the year choosing the data source. Status changes copy the planned payee
 * and amount fields into the x-prefixed result columns, with a shared timestamp from DateHandler.
 * Queries over many ids are built with inClause, which adds placeholders and fills the bind list
 * in the same order. Confirming a bill recomputes its actual paid amount from refunded and failed
 * details. That happens only when no detail row matches the caller's extra condition.
 */
package gov.df.f_ebank.service.pay.batchPay;

import gov.df.f_ebank.bean.pay.EBankPayBatchBillDTO;
import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class EBankBatchPayDAO {
    @Autowired
    private EBankBaseDAO eBankBaseDAO;
    /**
     * Returns details still open for payment (status '1' or '3') with a readable status label. It
     * returns null rather than an empty list, so callers must check for null.
     */
    public List getPayBusinessCardDetailUnpay(String bill_no,String set_year,String finance_code) throws Exception{
        String sql = "select t.*,(case when bill_status = '1' then '未支付' when bill_status = '2' then '支付成功' when bill_status = '3' then '支付失败' else '退款' end) status from ebank_pay_batch_detail t where bill_no=?  and finance_code=? and bill_status in('1','3')";
        List list = eBankBaseDAO.findBySql(sql, new String[]{bill_no,finance_code}, Integer.parseInt(set_year));
        if(list != null && list.size()>0){
            return list;
        }else{
            return null;
        }
    }

    public List getBatchPayDetailUnpayById(String finance_code,String set_year,List billIds) {
        List params = new ArrayList();
        params.add(finance_code);
        // finance_code is added to params first because its placeholder comes before the IN
        // clause; inClause then appends the ids. An empty id list yields "1=0" and so null.
        String sql = "select * from ebank_pay_batch_detail t where finance_code=? and bill_status='1' and "+inClause("id", billIds, params);
        List list = eBankBaseDAO.findBySql(sql, params.toArray(), Integer.parseInt(set_year));
        if(list != null && list.size()>0){
            return list;
        }else{
            return null;
        }
    }
    public void updatePayBatchDetail(String id,String status,String setYear,String financeCode) throws Exception{
        String date = DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss");
        // The bind order is status, date, agent business number "0", id, finance code, matching
        // the placeholders. The paid amount is copied from pay_money.
        String sql = "update ebank_pay_batch_detail t set t.bill_status=?, t.xpay_date=?,t.xagent_business_no=?,t.xpay_money=t.pay_money,t.xpayee_account_no=t.payee_account_no,t.xpayee_account_name=t.payee_account_name,t.xpayee_account_bank_name=t.payee_account_bank where id=?and finance_code=?";
        eBankBaseDAO.executeBySql(sql, new String[]{status,date,"0",id,financeCode}, Integer.parseInt(setYear));
    }
    public void updateDetailStatusAndMessage(String id,String status,String setYear,String financeCode,String message) {
        String date = DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss");
        // Like updatePayBatchDetail, but it also stores a message and sets the paid amount to
        // "0.00" instead of copying pay_money.
        String sql = "update ebank_pay_batch_detail t set t.bill_status=?,message = ?, t.xpay_date=?,t.xagent_business_no=?,t.xpay_money=?,t.xpayee_account_no=t.payee_account_no,t.xpayee_account_name=t.payee_account_name,t.xpayee_account_bank_name=t.payee_account_bank where id=?and finance_code=?";
        eBankBaseDAO.executeBySql(sql, new String[]{status,message,date,"0","0.00",id,financeCode}, Integer.parseInt(setYear));
    }

    public Map getBankAccount(String account_type,String bank_code) throws Exception{
        Map m = null;
        // With no bank code, the first account of the type is taken. Otherwise bank_code is used
        // as a LIKE prefix. If no row matches, get(0) throws IndexOutOfBoundsException.
        if(bank_code==null){
            String detailsql = "select account_name,account_no,bank_code ,bank_name from ebank_account   where account_type = ?";
            m = (Map) eBankBaseDAO.findBySql(detailsql, new Object[]{account_type}, 0).get(0);
        }else{
            // 银行编码前缀作为绑定参数传入
            String detailsql = "select account_name,account_no,bank_code ,bank_name from ebank_account  where account_type = ?  and bank_code like ?";
            m = (Map) eBankBaseDAO.findBySql(detailsql, new Object[]{account_type, bank_code+"%"}, 0).get(0);
        }
        return m;
    }

    public String getUserCode(CurrentUser user) throws Exception{
        String sql = "select user_code from sys_user where user_id=? and set_year=? and rg_code=?";
        List l = eBankBaseDAO.findBySql(sql, new Object[]{user.getUserId(),String.valueOf(user.getSetYear()),user.getRg_code()}, 0);
        // Returns null when the user has no row for that year and region.
        if(l.size()==0){
            return null;
        }else{
            Map m = (Map) l.get(0);
            return (String) m.get("user_code");
        }
    }

    public void doPayBusinessCardStatusSuccess(String isPay,List ids,String setYear,String xagentBusinessNo) throws Exception{
        String date = DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss");
        StringBuffer detailsql = new StringBuffer();
        StringBuffer detailsqlCount = new StringBuffer();
        // Repayment moves unpaid or failed details to success and copies pay_money. Refund moves
        // them to the returned status with amount "0.00". Any other value moves only unpaid
        // details to success. In each branch the fixed parameters come before the ids that
        // inClause appends.
        if(EBankConstants.repayment.equals(isPay)){
            List params = new ArrayList(Arrays.asList(new Object[]{EBankConstants.pay_success,date,xagentBusinessNo,EBankConstants.unpaid,EBankConstants.pay_failed}));
            detailsql.append("update EBANK_PAY_BATCH_DETAIL t set bill_status=?, xpay_money=pay_money,xpay_date=?,xagent_business_no=?,xpayee_account_no=payee_account_no,xpayee_account_name=payee_account_name,xpayee_account_bank_name=payee_account_bank  where 1=1 and bill_status in (?,?) and  ").append(inClause("id", ids, params));
            eBankBaseDAO.executeBySql(detailsql.toString(), params.toArray(), Integer.parseInt(setYear));
        }else if(EBankConstants.refund.equals(isPay)){
            List params = new ArrayList(Arrays.asList(new Object[]{EBankConstants.is_ret,date,xagentBusinessNo,EBankConstants.unpaid,EBankConstants.pay_failed}));
            detailsql.append("update EBANK_PAY_BATCH_DETAIL t set bill_status=?, xpay_money='0.00',xpay_date=?,xagent_business_no=?,xpayee_account_no=payee_account_no,xpayee_account_name=payee_account_name,xpayee_account_bank_name=payee_account_bank   where 1=1 and bill_status in (?,?) and ").append(inClause("id", ids, params));
            eBankBaseDAO.executeBySql(detailsql.toString(), params.toArray(), Integer.parseInt(setYear));
        }else{
            List params = new ArrayList(Arrays.asList(new Object[]{EBankConstants.pay_success,date,xagentBusinessNo,EBankConstants.unpaid}));
            detailsql.append("update EBANK_PAY_BATCH_DETAIL t set bill_status=?, xpay_money=pay_money,xpay_date=?,xagent_business_no=?,xpayee_account_no=payee_account_no,xpayee_account_name=payee_account_name,xpayee_account_bank_name=payee_account_bank  where 1=1 and bill_status =? and  ").append(inClause("id", ids, params));
            eBankBaseDAO.executeBySql(detailsql.toString(), params.toArray(), Integer.parseInt(setYear));
        }
    }

    /**
     * Splits the ids into groups of 1000, joined by OR inside one outer parenthesis. For example,
     * 2500 ids give "(id in (1000 ?) or id in (1000 ?) or id in (500 ?))". A null or empty list
     * returns "1=0", which matches nothing and adds no parameters.
     */
    private static String inClause(String column, List values, List params) {
        if (values == null || values.isEmpty()) {
            return "1=0";
        }
        StringBuffer sb = new StringBuffer("(");
        for (int i = 0; i < values.size(); i++) {
            if (i % 1000 == 0) {
                if (i > 0) {
                    sb.append(") or ");
                }
                sb.append(column).append(" in (");
            } else {
                sb.append(",");
            }
            sb.append("?");
            params.add(values.get(i));
        }
        // One ")" closes the last group and the other closes the outer "(" opened at the start.
        sb.append("))");
        return sb.toString();
    }

    public List doPayBusineesCardBillConfrim(String bill_no,String set_year,String finance_code,CurrentUser user,WhereObject where) throws Exception {
        // The caller's special SQL is appended as-is. If any detail row matches it, confirmation
        // is skipped and null is returned.
        String detailStatusSql = "select 1 from ebank_pay_batch_detail where bill_no=?  and set_year=? and finance_code=? and " + where.getSpecialSql();
        List detailStatusbill = eBankBaseDAO.findBySql(detailStatusSql.toString(), new String[]{bill_no,set_year,finance_code}, Integer.parseInt(set_year));
        Map detailParam = new HashMap();
        List dataList = null;
        if(detailStatusbill==null || detailStatusbill.size()<1){
            // Sums refunded and failed detail amounts; nvl gives '0.00' when none exist.
            String detailMoneySql = "select nvl(sum(pay_money),'0.00') as sum_money from ebank_pay_batch_detail  where bill_no=?  and set_year=? and finance_code=? and bill_status in(?,?)";
            List detailMoneyList = eBankBaseDAO.findBySql(detailMoneySql.toString(), new String[]{bill_no,set_year,finance_code,EBankConstants.is_ret,EBankConstants.pay_failed}, Integer.parseInt(set_year));
            String backMoney = (String)((Map)detailMoneyList.get(0)).get("sum_money");
            // The actual amount is pay_money minus the returned sum, formatted to two decimals.
            // For example, 1000.00 - 150.00 gives '850.00'.
            String updatePayDateSql = "update ebank_pay_batch_bill set operator=?, xpay_date=?,xpay_money= to_char(pay_money-'"+backMoney+"','FM9999999999990.00') where 1=1 and bill_no=? and finance_code=?";
            String date = DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss");
            eBankBaseDAO.executeBySql(updatePayDateSql, new String[]{user.getUserName(),date,bill_no,finance_code}, Integer.parseInt(set_year));
            // id is also selected as vou_bill_id so the DTOs carry the key the workflow uses.
            String billsql = "select t.*,t.id as vou_bill_id from ebank_pay_batch_bill t where bill_no = ? and set_year=? and finance_code=?";
            dataList = eBankBaseDAO.findBeanBySql(billsql, new String[]{bill_no,set_year,finance_code},EBankPayBatchBillDTO.class, Integer.parseInt(set_year));
        }
        return dataList;
    }

    public void updateBatchBillStatus(String billStatus,String billNO,String financeCode,String setYear) throws Exception{
        String sql = "update ebank_pay_batch_bill set bill_status=? where finance_code=? and bill_no=?";
        eBankBaseDAO.executeBySql(sql, new Object[]{billStatus,financeCode,billNO},Integer.parseInt(setYear));
    }
}
