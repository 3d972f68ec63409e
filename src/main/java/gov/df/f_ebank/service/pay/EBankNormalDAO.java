/*
 * Runs the SQL reads and writes for the e-bank payment module. It looks up configured accounts,
 * bank code tables and a payee bank number cache, and it updates bill, detail and agent-bill rows
 * as payments change status. Plain lookups, the cache insert and the delete go through generalDAO;
 * statements that take a set year go through eBankBaseDAO, which receives the year parsed to an
 * int, so a non-numeric year throws NumberFormatException before any SQL runs. Several methods
 * splice caller-supplied column names, table names or condition fragments straight into the SQL
 * text, so callers must pass valid SQL pieces. updateClearDate depends on a fixed order: agent
 * bill first, then its details, then each affected voucher bill.
 */
package gov.df.f_ebank.service.pay;

import gov.df.f_ebank.api.common.Query;
import gov.df.f_ebank.bean.domain.EBankPayAgentBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.bean.query.PageListBean;
import gov.df.f_ebank.service.util.EBankBillTypeParam;
import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.bean.rule.FVoucherDTO;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.where.WhereObject;
import gov.df.fap.util.xml.XMLData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose three collaborators are injected into fields; it holds no other state,
 * so its methods only share those DAOs.
 */
@Service
public class EBankNormalDAO {

    /**
     * Injected by the bean name generalDAO; it serves the queries without a year argument, the
     * cache insert and deletePayeeBank.
     */
    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;

    /**
     * Used only by the paged getPayeeBankNoList overload.
     */
    @Autowired
    private Query query;

    /**
     * Takes the set year as an int on every call; used for the bill, detail and agent-bill
     * statements.
     */
    @Autowired
    private EBankBaseDAO eBankBaseDAO;


    /**
     * Returns the first ebank_account row of the given type, with bank_name also exposed as
     * account_bank. With no order by, the database decides which row comes first when several
     * match. An empty result throws a RuntimeException instead of returning null.
     */
    public Map getAccountByBtype(String accountType) throws Exception {
        String query_account = "select ea.bank_name as account_bank,ea.* from ebank_account ea where  ea.account_type = ?";
        List list = generalDAO.findBySql(query_account, new Object[]{accountType});
        if (list.isEmpty()) {
            throw new RuntimeException("根据账户类型查询不到对应的账户，请确认该账户是否在[银行内部账户配置]中正确配置并且已启用！");
        }
        return (Map)list.get(0);
    }

    /**
     * Same lookup with the account type fixed to '41' and narrowed by bank code and finance code;
     * no match throws.
     */
    public Map getAdvanceAccountByBankCode(String bankCode,String financeCode) throws Exception {
        String sql = "select  ea.bank_name as account_bank,ea.* from ebank_account ea where ea.account_type = '41' and ea.bank_code = ? and ea.finance_code = ?";
        List list = generalDAO.findBySql(sql, new Object[]{bankCode,financeCode});
        if (list.isEmpty()) {
            throw new RuntimeException("根据账户类型查询不到对应的垫款账户，请确认该账户是否在[财政账户管理]中正确配置并且已启用！");
        }
        return (Map)list.get(0);
    }

    /**
     * Caller chooses the type and bank code; the first matching row is returned and no match
     * throws.
     */
    public Map getAccountByBtypeAndBankCode(String bType, String bankCode) throws Exception {
        String sql = "select  ea.bank_name as account_bank,ea.* from ebank_account ea " +
                     "where ea.account_type = ? and ea.bank_code = ?";
        List list = generalDAO.findBySql(sql, new Object[]{bType,bankCode});
        if (list.isEmpty()) {
            throw new RuntimeException("根据账户类型查询不到对应的账户，请确认该账户是否在[财政账户管理]中正确配置并且已启用！");
        }
        return (Map)list.get(0);
    }

    /**
     * Like getAdvanceAccountByBankCode, but it filters only by finance code, so any bank's type
     * '41' account can match.
     */
    public Map getAdvanceAccountByFinanceCode(String financeCode) throws Exception {
        String sql = "select  ea.bank_name as account_bank,ea.* from ebank_account ea where ea.account_type = '41' and ea.finance_code = ?";
        List list = generalDAO.findBySql(sql, new Object[]{financeCode});
        if (list.isEmpty()) {
            throw new RuntimeException("根据账户类型查询不到对应的账户，请确认该账户是否在[财政账户管理]中正确配置并且已启用！");
        }
        return (Map)list.get(0);
    }

    /**
     * Always targets ebank_pay_bill, whatever the voucher type; every row with this bill number
     * and finance code gets the new status.
     */
    public void updateBillStatus(String billStatus,String billNO,String financeCode,String setYear) throws Exception{
        String sql = "update ebank_pay_bill set bill_status=? where bill_no=? and finance_code=?";
        eBankBaseDAO.executeBySql(sql, new Object[]{billStatus,billNO,financeCode},Integer.parseInt(setYear));
    }

    /**
     * The table comes from the main table that EBankBillTypeParam gives for vtCode.
     * WhereObject.inSql writes the bill numbers into the SQL text as an in-clause, so only the
     * status and the finance code are bound parameters.
     */
    public void updateBillStatus(String billStatus,List billNO,String financeCode,String setYear,String vtCode) throws Exception{
        EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
        String table = param.getMainTable();
        String sql = "update "+table+" set bill_status=? where finance_code=? and "+WhereObject.inSql("bill_no", billNO);
        eBankBaseDAO.executeBySql(sql, new Object[]{billStatus,financeCode},Integer.parseInt(setYear));
    }

    public void updateOperatorAndDate(String operatorColName,String timeColName,String operationName,
                                      String billNO,String financeCode,String setYear) throws Exception{
        // Both column names are spliced into the SQL. The time value is the current moment
        // formatted as yyyy-MM-dd HH:mm:ss and bound as a string.
        String sql = "update ebank_pay_bill set "+operatorColName+"=? ,"+timeColName+"=? where bill_no=? and finance_code=?";
        eBankBaseDAO.executeBySql(sql, new Object[]{operationName, DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"),
                billNO, financeCode},Integer.parseInt(setYear));
    }

    public void updateAdvanceNoAndName(String advanceNoColName,String advanceNameColName,String advanceNo,
                                       String advanceName,String billNo,String financeCode,String setYear)throws Exception{
        // Both column names come from the caller and are spliced in; the number and name values
        // are bound in placeholder order.
        String sql = "update ebank_pay_bill set "+advanceNoColName+"=? ,"+advanceNameColName+"=? where bill_no=? " +
                "and finance_code=?";
         eBankBaseDAO.executeBySql(sql, new Object[]{advanceNo,advanceName,billNo,financeCode},Integer.parseInt(setYear));
    }

    public List getBankleitzahl(String condition) {
        // A null or empty condition leaves just "where 1=1", which returns every row. Any other
        // fragment is appended as is, so it must begin with a connector such as " and ".
        String addsql = (condition == null || "".equals(condition)) ? "" : condition;
        String sql = "select * from EBANK_BANKLEITZAHL where 1=1 "+ addsql;
        List list = generalDAO.findBySql(sql);
        return list;
    }

    public List getBankProvince(String condition) {
        String addsql = (condition == null || "".equals(condition)) ? "" : condition;
        String sql = "select * from ebank_province where 1=1 "+ addsql;
        List list = generalDAO.findBySql(sql);
        return list;
    }

    public List getBankCity(String condition) {
        String addsql = (condition == null || "".equals(condition)) ? "" : condition;
        String sql = "select * from ebank_city where 1=1 "+ addsql;
        List list = generalDAO.findBySql(sql);
        return list;
    }

    public PageListBean getPayeeBankNoList(String condition, FPaginationDTO page,String orderCondition) {
        String addsql = (condition == null || "".equals(condition)) ? "" : condition;
        // Nothing separates the condition from "order by", so a non-empty condition must end with
        // a space. orderCondition must be non-empty, or the statement ends in a bare "order by".
        String sql = "select * from EBANK_UNITED_BANK where 1=1 " + addsql + "order by " + orderCondition;
        // The same page DTO goes to the query and to the PageListBean, so the bean carries
        // whatever paging data the query leaves in it.
        List list = query.genericQueryByPage(sql, null, 0, XMLData.class, page, true);
        return new PageListBean(page, list);
    }

    /**
     * Unpaged variant with the same condition rules and no ordering.
     */
    public List getPayeeBankNoList(String condition) {
        String addsql = (condition == null || "".equals(condition)) ? "" : condition;
        String sql = "select * from EBANK_UNITED_BANK where 1=1 "+addsql;
        List list = generalDAO.findBySql(sql);
        return list;
    }

    public void inputBatchDetailPayeeBankNo(String id,String financeCode,String payeeBankNo,String set_year) {
        String sql = "update ebank_pay_batch_detail set payee_bank_no=? where id=? and finance_code = ?";
        // The array order of bank number, id and finance code matches the placeholders; the row is
        // found by detail id, not by bill number.
        eBankBaseDAO.executeBySql(sql,new String[] {payeeBankNo,id,financeCode},Integer.parseInt(set_year));
    }

    public void inputBillPayeeBankNo(String id,String financeCode,String payeeBankNo,String set_year) {
        String sql = "update ebank_pay_bill set payee_bank_no=? where id=? and finance_code = ?";
        // Same as inputBatchDetailPayeeBankNo, but it writes to the bill row.
        eBankBaseDAO.executeBySql(sql,new String[] {payeeBankNo,id,financeCode},Integer.parseInt(set_year));
    }

    /**
     * Inserts only when no cache row has the same bank number and account number. A duplicate pair
     * returns quietly, while the same account with a different bank number adds a second row. The
     * check and the insert are separate statements.
     */
    public void savePayeeBankNoCache(String payeeBankNo,String payeeBankName,String payeeAccountNo) {
        String sql = "select * from EBANK_PAYEE_BANK_NO_CATCH where payee_bank_no=? and  payee_account_no=?";
        List list = generalDAO.findBySql(sql, new String[] {payeeBankNo,payeeAccountNo});
        if(list.size()>0)
            return;
        Map map = new HashMap();
        map.put("payee_bank_no",payeeBankNo);
        map.put("payee_bank_name",payeeBankName);
        map.put("payee_account_no",payeeAccountNo);
        generalDAO.saveDataBySql("EBANK_PAYEE_BANK_NO_CATCH", map);
    }

    /**
     * Returns the payee_bank_no of the first cached row for the account, or "" when nothing
     * matches or the column is null, so callers never get null.
     */
    public String getPayeebankNobyCatch(String payee_account_no){
        String sql = "select * from EBANK_PAYEE_BANK_NO_CATCH where payee_account_no=?";
        List list = generalDAO.findBySql(sql, new Object[]{payee_account_no});
        String payee_bank_no = "";
        if(list.size()>0)
        {
            payee_bank_no = (String)((Map) list.get(0)).get("payee_bank_no");

            if(null==payee_bank_no)
                payee_bank_no = "";
        }
        else
        {
            payee_bank_no = "";
        }
        return payee_bank_no;
    }

    public String getPayeebankNobyBankCatch(String payee_account_bank){
        // Same fallback to "" as getPayeebankNobyCatch, but it looks up by bank name; if several
        // numbers are cached under one name, the first row returned wins.
        String sql = "select * from EBANK_PAYEE_BANK_NO_CATCH where payee_bank_name=?";
        List list = generalDAO.findBySql(sql, new Object[]{payee_account_bank});
        String payee_bank_no = "";
        if(list.size()>0)
        {
            payee_bank_no = (String)((Map) list.get(0)).get("payee_bank_no");

            if(null==payee_bank_no)
                payee_bank_no = "";
        }
        else
        {
            payee_bank_no = "";
        }
        return payee_bank_no;
    }

    /**
     * Writes the final amount to the bill and adjusts its details by how many there are. The
     * bill's input_money is set to oriPayMoney. Example: one detail and a bill holding 100, called
     * with pay_money 80 and oriPayMoney 100, leaves pay_money 80 and input_money 100 on both rows.
     */
    public void updateRealPayMessage(String bill_id,String pay_money,String set_year,String finance_code,
                                     String payeeAccountNo,String payeeAccountName,String payeeAccountBank,String oriPayMoney)
    {
        String sql = "update ebank_pay_bill set pay_money=?,input_money=?,payee_account_no=?,payee_account_name=?,payee_account_bank=? " +
                " where id=?  and finance_code=?";
        String detialSql = "update ebank_pay_detail set pay_money=?," +
                " input_money=?,payee_account_no=?,payee_account_name=?,payee_account_bank=? " +
                " where id=?  and finance_code=?";
        //如果只有一张凭证，那么也更新pay_money
        List list = getPayDetailByBillId(finance_code,set_year,bill_id);
        String detailMoney = null;
        String voucher_id = null;
        Map map = null;
        // With no details, only the bill update below runs.
        if(list==null||list.size()==0) {

        }
        else if(list.size()==1){
            map =(Map) list.get(0);
            detailMoney = (String) map.get("pay_money");
            voucher_id =(String) map.get("id");
            // The payee fields are read back from the detail row itself, not taken from the
            // arguments, so the detail's payee data stays the same.
            eBankBaseDAO.executeBySql(detialSql, new String[] {pay_money,oriPayMoney,
                    (String)map.get("payee_account_no"),(String)map.get("payee_account_name"),
                    (String)map.get("payee_account_bank"),
                    voucher_id,finance_code},Integer.parseInt(set_year));
        }
        else
        {
            // The payee columns are assigned to themselves and stay unchanged; only input_money is
            // reset to each detail's own pay_money, and pay_money is left alone.
            String detailsql1 = "update ebank_pay_detail set input_money=pay_money," +
                    "payee_account_no=payee_account_no,payee_account_name=payee_account_name," +
                    "payee_account_bank=payee_account_bank " +
                    " where voucher_bill_id=?  and finance_code=?";
            eBankBaseDAO.executeBySql(detailsql1, new String[] {bill_id,finance_code},Integer.parseInt(set_year));
        }
        // Runs last in every branch, with the caller's new payee account data.
        eBankBaseDAO.executeBySql(sql, new String[] {pay_money,oriPayMoney,payeeAccountNo,payeeAccountName,payeeAccountBank,
                bill_id,finance_code},Integer.parseInt(set_year));
    }

    public List getPayDetailByBillId(String finance_code,String set_year,String bill_id)
    {
        // Details are linked to their bill through voucher_bill_id, matched against the bill's id.
        String sql = "select * from ebank_pay_detail where voucher_bill_id=? and finance_code = ? ";
        List list = eBankBaseDAO.findBySql(sql,new String[] {bill_id,finance_code},Integer.parseInt(set_year));
        return list;
    }

    public List getPayDetailByDetailId(String finance_code,String set_year,String detail_id)
    {
        String sql = "select * from ebank_pay_detail where id=? and finance_code = ? ";
        List list = eBankBaseDAO.findBySql(sql,new String[] {detail_id,finance_code},Integer.parseInt(set_year));
        return list;
    }

    /**
     * The tables and DTO class names come from msgSet, and vtCode only supplies the related field
     * used as an alias. Class.forName throws ClassNotFoundException when a configured DTO name is
     * not on the classpath.
     */
    public List findBillWithDetails(List bill_nos,String financeCode,String setYear,String vtCode,EBankMsgSetDTO msgSet) throws Exception {
        EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
        String[] relationFields = param.getRelatedField();
        String mainTable = msgSet.getBill_table();
        String voucherTable = msgSet.getVoucher_table();
        String billDto = msgSet.getBill_dto();
        String voucherDto = msgSet.getVoucher_dto();
        String releationField = msgSet.getReference_id();
        /*第一步获取billList*/
        List list = eBankBaseDAO.findBeanBySql("select a.* from "+mainTable+" a where 1=1 and a.finance_code=? and "+
                WhereObject.inSql("bill_no", bill_nos),new Object[]{financeCode},Class.forName(billDto),Integer.parseInt(setYear));

        /*第二步获取billNo中凭证信息最后放在billDTO中，明细表由报文配置确定*/
        if (list == null || list.isEmpty()) {
            // Returns null, not an empty list, when no bill matches.
            return null;
        }
        FVoucherDTO dto = null;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            // Each bill DTO class must extend FVoucherDTO, or this cast throws ClassCastException.
            dto = (FVoucherDTO)list.get(i);
            // Details are loaded only for bills that do not already carry some. They are matched
            // by the configured reference column against the bill's vou_no, and relationFields[0]
            // is copied into vou_bill_id.
            if(dto.getDetails()==null||dto.getDetails().size()<1)
            {
                //相应使用relationFields
                dto.setDetails(eBankBaseDAO.findBeanBySql("select a.*,a."+relationFields[0]+" as vou_bill_id from "+voucherTable+" a where a."+releationField+" = ? and a.finance_code=?",new Object[]{dto.getVou_no(),financeCode},Class.forName(voucherDto),Integer.parseInt(setYear)));
            }
        }

        return list;
    }

    public List getAgentAndClearAccount() {
        // Joins each account to its relation rows on chr_id = relation_account_id, with no filter.
        // The deposit bank columns are aliased to bank_code and bank_name, and an account with
        // several relations appears once per relation.
        String sql = "select a.account_no,a.account_name, a.deposit_bank_code as bank_code,a.deposit_bank_name as " +
                " bank_name,a.account_relation_ele,a.account_type,b.balance_account_id,b.balance_account_no" +
                " from ebank_account a,ebank_account_relation b where a.chr_id=b.relation_account_id";
        List list = generalDAO.findBySql(sql);
        return list;
    }

    public List getTreAndFinanceMessage(String financeCode) {
        // Returns the treasury number and the treasury org number, aliased finance_org_no, for the
        // finance org whose chr_code matches.
        String sql = "select t.tre_no,t.tre_org_no as finance_org_no from ebank_finance_org t where t.chr_code=?";
        List list = generalDAO.findBySql(sql, new String[]{financeCode});
        return list;

    }

    /**
     * agentBusinessNo picks one of two paths. Empty means the cancel-check fields get the current
     * time and the user, and the user column is blanked; non-empty clears the cancel-check fields
     * and records the user. A null agentBusinessNo or pk_name throws NullPointerException.
     */
    public void updatePayBill(String billStatus, String billNo,String financeCode,String agentBusinessNo,
                              String userName,String setYear,String dateColName,String userColName,EBankPayVoucherBillDTO pvb,
                              String pay_money) {

        String name = userName;
        StringBuffer sql = new StringBuffer();
        sql.append("update ebank_pay_bill set bill_status=?,agent_business_no=?,");

        sql.append("xpay_money=?,xpayee_account_no=?,xpayee_account_name=?,xpayee_account_bank=?,");

        String pkName = pvb.getPk_name();
        // When the pk_name contains "实拨", is_end becomes '0' on this path and '1' on the other.
        if(agentBusinessNo.equals("")){
            if(pkName.indexOf("实拨")!=-1){
                 sql.append("is_end='0', ");
            }
            // These values go into the SQL text as literals, not placeholders. Single quotes in
            // the user name are doubled so that the literal stays closed.
            sql.append(EBankConstants.cancel_check_date).append("='").append(DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"))
            .append("',").append(EBankConstants.cancel_check_operator).append("='").append(String.valueOf(userName).replace("'", "''")).append("',");
            // Empties the value bound to userColName below, so on this path the user goes only
            // into the cancel-check operator column.
            name = "";
        }else{
            if(pkName.indexOf("实拨")!=-1){
                sql.append("is_end='1', ");
            }
            sql.append(EBankConstants.cancel_check_date).append("='").append("")
                    .append("',").append(EBankConstants.cancel_check_operator).append("='").append("").append("',");
        }
        // The date column receives pvb's pay_date, not the current time.
        sql.append(dateColName).append("=?,").append(userColName).append("=? where finance_code=? and bill_no=?");

        // The ten values follow the placeholder order: status, business number, four x-fields,
        // date, user, finance code, bill number.
        eBankBaseDAO.executeBySql(sql.toString(), new String[]{billStatus,agentBusinessNo,
                pay_money,pvb.getPayee_account_no(),pvb.getPayee_account_name(),pvb.getPayee_account_bank(),
                pvb.getPay_date(),name,
                financeCode,billNo},Integer.parseInt(setYear));
    }

    public void updatePayDetail(String pay_money,EBankPayVoucherDTO pvb,String billNo,String financeCode,String setYear) {
        // Updates every detail whose voucher_bill_no equals billNo, all with the same amount and
        // payee data.
        String sql = "update ebank_pay_detail set xpay_money=?,xpayee_account_no=?,xpayee_account_name=?,xpayee_account_bank=?,pay_date=? where finance_code=? and voucher_bill_no=?";
        eBankBaseDAO.executeBySql(sql, new String[]{pay_money,
                        pvb.getPayee_account_no(),pvb.getPayee_account_name(),pvb.getPayee_account_bank(),pvb.getPay_date(),
                        financeCode,billNo},Integer.parseInt(setYear));
    }

    /**
     * Unlike the other overload, it updates one detail, chosen by pvb's id, and also stores
     * agentBusinessNo. The is_end rule matches updatePayBill, but it checks pk_name first.
     */
    public void updatePayDetail(String pay_money,EBankPayVoucherDTO pvb,String billNo,String financeCode,String setYear,String agentBusinessNo) {
        StringBuffer sql = new StringBuffer();
        sql.append("update ebank_pay_detail set xpay_money=?,xpayee_account_no=?,agent_business_no=?,");
        sql.append("xpayee_account_name=?,xpayee_account_bank=?,pay_date=?");
        String pkName = pvb.getPk_name();
        if(pkName.indexOf("实拨")!=-1){
            if(agentBusinessNo.equals("")){
                sql.append(",is_end='0' ");
            }else{
                sql.append(",is_end='1' ");
            }
        }
        sql.append(" where finance_code=? and id=?");
          eBankBaseDAO.executeBySql(sql.toString(), new String[]{pay_money,
                  pvb.getPayee_account_no(),agentBusinessNo,
                  pvb.getPayee_account_name(),pvb.getPayee_account_bank(),pvb.getPay_date(),
                  financeCode,pvb.getId()},Integer.parseInt(setYear));
    }
    /**
     * Returns the first matching agent bill, or null when none is found.
     */
    public EBankPayAgentBillDTO getPayAgentBillByBillNo(String billNo,String financeCode,int setYear){
        String sql = "select * from ebank_agent_bill where bill_no = ? and finance_code = ?";
        List oriList = eBankBaseDAO.findBeanBySql(sql, new Object[]{billNo,financeCode}, EBankPayAgentBillDTO.class, setYear);
        if(oriList.size()>0){
            EBankPayAgentBillDTO dto = (EBankPayAgentBillDTO)oriList.get(0);
            return dto;
        }else
        {
            return null;
        }
    }

    public List getData(String table_name,WhereObject where,String sql,int setYear) throws Exception{
        // Despite its name, it returns a count: a list holding one map under the key num. The
        // alias from the WhereObject sits after the table name, and sql plus its special SQL
        // follow "where 1 =1".
        String querySql = "select count(1) as num from "+table_name+" "+where.getAlias()+" where 1 =1 "+sql+where.getSpecialSql();
        return eBankBaseDAO.findBySql(querySql,setYear);
    }

    public void updateClearDate(String clearDate,String bill_no,String setYear,String financeCode){
        String[] params = new String[] {clearDate,bill_no,financeCode};
        // The same three values bind both statements in order: date, bill number, finance code.
        // The agent bill's xpay_money is also set to its pay_money.
        eBankBaseDAO.executeBySql(" update ebank_agent_bill set clear_date=?,xpay_money=pay_money where bill_no=?  and finance_code=?",params,Integer.parseInt(setYear));
        eBankBaseDAO.executeBySql(" update ebank_pay_detail set clear_date=? where " +
                "agent_bill_id in  (select id from ebank_agent_bill where bill_no = ?  and finance_code=?) ",params,Integer.parseInt(setYear));

        // Collects each voucher bill that has at least one detail under this agent bill, once
        // apiece.
        String sql = "select distinct voucher_bill_id,voucher_bill_no from ebank_pay_detail where agent_bill_id in (select id from ebank_agent_bill where bill_no = ?  and finance_code=?)";

        String billSql = "select 1 from ebank_pay_detail where voucher_bill_id=? and clear_date is null  and finance_code=?";
        List l = eBankBaseDAO.findBySql(sql,new Object[]{bill_no,financeCode},Integer.parseInt(setYear));
        String updateSql = "update ebank_pay_bill set clear_date=? ,bill_status=? where id=? and  finance_code=?";
        for(Object o:l){
            Map m = (Map)o;
            List l1 = eBankBaseDAO.findBySql(billSql,new Object[]{(String)m.get("voucher_bill_id"),financeCode},Integer.parseInt(setYear));
            // A voucher bill gets its clear date and status "4" only when none of its details
            // still has a null clear_date. Example: a bill with three details, two under this
            // agent bill and one uncleared under another, stays open.
            if(l1.size()==0){
                eBankBaseDAO.executeBySql(updateSql,new Object[]{clearDate,"4",(String)m.get("voucher_bill_id"),financeCode},Integer.parseInt(setYear));
            }
        }
    }

    public List findPayDetailDataByAgentBillNO(String bill_no,String setYear,String financeCode) {
        //agent_bill_id 以别名 vou_bill_id 返回
        return eBankBaseDAO.findBeanBySql(" select t.*,t.agent_bill_id as vou_bill_id  from ebank_pay_detail t where t.agent_bill_id in  " +
                "(select id from ebank_agent_bill where bill_no = ? and finance_code =?) and finance_code =? ",new String[]{bill_no,financeCode,financeCode}, EBankPayVoucherDTO.class,Integer.parseInt(setYear));
    }

    public void updatePayDate(String payDate,String billNo,String financeCode,String setYear,String date)throws Exception{
        // payDate is a column name spliced into the SQL; the value written is the date argument.
        String sql = "update ebank_pay_bill set "+payDate+"=? where bill_no=? and finance_code=?";
        eBankBaseDAO.executeBySql(sql, new Object[]{date,billNo,financeCode},Integer.parseInt(setYear));
    }

    public String getBankCode(String bankName,String bankType) {
        String sql = "select chr_code from ebank_bank_org where chr_name=? and banktype=?";
        // With no match, get(0) on the empty list throws IndexOutOfBoundsException; if several
        // rows match, the first one wins.
        return (String)((Map)generalDAO.findBySql(sql,new String[]{bankName,bankType}).get(0)).get("chr_code");
    }

    /**
     * Throws one message when no bank org row exists, and another when the row exists but org_code
     * is null or empty.
     */
    public String getBankOrgCode(String bankCode,String bankType) {
        String sql = "select org_code from ebank_bank_org where chr_code=? and banktype=?";
        List l = generalDAO.findBySql(sql,new String[]{bankCode,bankType});
        if(l.size()==0)
            throw new RuntimeException("没有维护bank_code 的为"+bankCode+"开户行编码，机构码");
        String orgCode = (String)((Map)l.get(0)).get("org_code");
        if(orgCode==null || "".equals(orgCode))
            throw new RuntimeException("没有维护bank_code 的为"+bankCode+"机构码");
        return orgCode;
    }

    public void deletePayeeBank(String unitedBankNo) throws Exception{
        String sql = "delete from ebank_united_bank where united_bank_no= ?";
        // Deletes every row with this united bank number.
        generalDAO.executeBySql(sql, new Object[]{unitedBankNo});
    }

    /**
     * Unlike getAccountByBtype, it also filters by finance code and does not add the account_bank
     * alias; no match still throws.
     */
    public Map getAccountByAccountType(String accountType, String financeCode) {
        String query_account = "select ea.* from ebank_account ea where  ea.account_type = ? and ea.finance_code=?";
        List list = generalDAO.findBySql(query_account, new Object[]{accountType, financeCode});
        if (list.isEmpty()) {
            throw new RuntimeException("根据账户类型查询不到对应的账户，请确认该账户是否在[银行内部账户配置]中正确配置并且已启用！");
        }
        return (Map)list.get(0);
    }

}
