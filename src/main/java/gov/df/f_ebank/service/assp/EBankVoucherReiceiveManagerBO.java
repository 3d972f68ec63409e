/*
 * Keeps the EBANK_VOUCHER_RECEIVE_LOG table of vouchers received from the bank, using EBankBaseDAO
 * for every read and write. On receipt, saveOrUpdateReceivedVoucher looks for a valid row with the
 * same finance code, set year, voucher type, number and flag, and either inserts one or bumps its
 * operation count. getUnsignedEpayVouchers selects rows still pending and hands them to
 * EBankVoucherSignBO, and the status methods record the outcome. Manual actions reload a row by
 * id, confirm or reject it through EBankAsspServiceUtil, and then write the action code as the new
 * status. loadBill and loadBillCount serve list views scoped by the user's rg code and set year,
 * using Oracle decode labels and rownum paging.
 */
package gov.df.f_ebank.service.assp;

import gov.df.f_ebank.api.assp.IEBankVoucherReceiveManager;
import gov.df.f_ebank.bean.EBankVoucherReceiveDTO;
import gov.df.f_ebank.service.util.EBankAsspServiceUtil;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EBankVoucherReiceiveManagerBO implements IEBankVoucherReceiveManager {
    @Autowired
	public ILog log;
	@Autowired
	private EBankBaseDAO eBankBaseDAO;

    @Autowired
	private EBankAsspServiceUtil eBankAsspServiceUtil;
    @Autowired
    private EBankVoucherSignBO eBankVoucherSignBO;
    @Autowired
	private EBankAsspVoucherBO voucherManager;
	
	/**
	 * 保存银行返回的凭证信息
	 * @param dto
	 */
	public void saveOrUpdateReceivedVoucher(EBankVoucherReceiveDTO dto) {
		// The existence check counts only rows with IS_VALID=1 and the same five key columns; a
		// match sends the call to the update branch.
		StringBuffer sql = new StringBuffer(" SELECT 1 FROM EBANK_VOUCHER_RECEIVE_LOG t ");
        sql.append(" WHERE t.finance_code=? AND t.SET_YEAR=? AND t.VT_CODE=? AND t.VOUCHER_NO=? AND t.VOUCHER_FLAG=? AND t.IS_VALID=1");

        // Set year is bound as an Integer here and is also passed as the trailing year argument
        // that every DAO call in this class receives.
        List data = eBankBaseDAO.findBySql(sql.toString(),new Object[]{dto.getFinance_code(),new Integer(dto.getSet_year()),dto.getVt_code(),dto.getVoucher_no(),dto.getVoucher_flag()},new Integer(dto.getSet_year()).intValue());
        // Only the update branch uses this timestamp; an insert keeps whatever LAST_OP_DATE the
        // caller put on the DTO.
        String now = DateHandler.getDateFromNow(0);
        if(data == null || data.isEmpty()){
        	// A new row takes its ID from the SEQ_EBANK_VOUCHER_LOG sequence, and that ID is
        	// written back onto the caller's DTO.
        	String id =  UUIDRandom.generateNumberBySeqServer("SEQ_EBANK_VOUCHER_LOG");
            dto.setId(id);
            
            // Resetting the buffer lets it be reused for the next statement instead of appending
            // to the SELECT.
            sql.setLength(0);
            sql.append("insert into ebank_voucher_receive_log (ID, FINANCE_CODE, SET_YEAR, VT_CODE, VOUCHER_NO, VOUCHER_FLAG, ")
                .append(" VOUCHER_STATUS, VOUCHER_DATE, LAST_OP_DATE, OP_COUNT, BACK_REASON, FAIL_REASON, MESSAGE, MESSAGE_HASH, REMARK, IS_VALID)")
                .append(" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

            // All sixteen columns come straight from the DTO, including OP_COUNT and IS_VALID, so
            // the caller decides the starting count and validity.
            eBankBaseDAO.executeBySql(sql.toString(),new Object[]{dto.getId(),dto.getFinance_code(),dto.getSet_year(), dto.getVt_code(), dto.getVoucher_no(),//id,finance_code,set_year,vt_code,voucher_no,
                        dto.getVoucher_flag(), dto.getVoucher_status(), dto.getVoucher_date(), dto.getLast_op_date(), new Integer( dto.getOp_count()),//voucher_flag, voucher_status, voucher_date, last_op_date,op_count
                        dto.getBack_reason(),dto.getFail_reason(), dto.getMessage(), dto.getMessage_hash(), dto.getRemark(), dto.getIs_valid()},new Integer(dto.getSet_year()));//back_reason,fail_reason, message, message_hash, remark, is_valid
        }else{
            sql.setLength(0);
            // A repeat receipt changes only the timestamp and OP_COUNT; the status, message and
            // reasons on the new DTO are not written. For example, a voucher received three times
            // ends with OP_COUNT equal to its inserted count plus two.
            sql.append("UPDATE EBANK_VOUCHER_RECEIVE_LOG t ").append(" SET  t.LAST_OP_DATE=?, t.OP_COUNT=t.OP_COUNT+1")
                .append(" WHERE t.finance_code=? AND t.SET_YEAR=? AND t.VT_CODE=? AND t.VOUCHER_NO=? AND t.VOUCHER_FLAG=? ");

            eBankBaseDAO.executeBySql(sql.toString(),new Object[]{now,dto.getFinance_code(),new Integer(dto.getSet_year()),dto.getVt_code(),dto.getVoucher_no(),dto.getVoucher_flag()},new Integer(dto.getSet_year()));
        }
    }
    
	/**
	 * 根据银行返回的处理结果更新状态
	 * @param financeCode
	 * @param setYear
	 * @param vtCode
	 * @param voucherNo
	 * @param voucherFlag
	 * @param status
	 * @param remark
	 */
	public void updateReceivedVoucherStatus(String financeCode, int setYear, String vtCode, String voucherNo, String voucherFlag, String status, String remark) {
		// Every status change stamps LAST_OP_DATE and adds one to OP_COUNT, matching rows by the
		// same five key columns used on receipt.
		String now = DateHandler.getDateFromNow(0);
        StringBuffer sql = new StringBuffer();

        // The remark argument goes into FAIL_REASON, not REMARK.
        sql.append("UPDATE EBANK_VOUCHER_RECEIVE_LOG t SET t.VOUCHER_STATUS=?, t.FAIL_REASON=?, t.LAST_OP_DATE=?, t.OP_COUNT=t.OP_COUNT+1")
            .append(" WHERE t.finance_code=? AND t.SET_YEAR=? AND t.VT_CODE=? AND t.VOUCHER_NO=? AND t.VOUCHER_FLAG=? ");

        eBankBaseDAO.executeBySql(sql.toString(),new Object[]{status,remark,now,financeCode,new Integer(setYear),vtCode,voucherNo,voucherFlag},new Integer(setYear));
	}

	/**
	 * getSqlMap returns this same map instance, so anything a caller puts into it is shared by
	 * every caller of this service bean.
	 */
	private final Map sqlMap = new HashMap();
	public Map getSqlMap(){
		return sqlMap;
	}

    /**
     * Builds the pending-voucher query from optional filters. Placeholders appear only for vtCode
     * and financeCode, and params is filled in that same order so positions line up. With vtCode
     * 5201, financeCode F1 and no statuses, the SQL ends "and vt_code=? and voucher_status
     * in('0','2') and finance_code=? and rownum<=1000" with params [5201, F1].
     */
    public List getUnsignedEpayVouchers(String vtCode , String[] voucher_status , WhereObject conditions , List voucherNos,String financeCode){
        StringBuffer sql = new StringBuffer("select * from ebank_voucher_receive_log where is_valid=1 ");
        if(vtCode!=null && !"".equals(vtCode)){
            sql.append(" and vt_code=? ");
        }        
        // The condition object contributes raw SQL text: its special SQL followed by its toString
        // output, both placed before the status filter.
        if(conditions!=null){
            sql.append(conditions.getSpecialSql()).append(conditions.toString());
        }
        if (voucher_status!=null &&  voucher_status.length > 0){
            sql.append(" and voucher_status in(");
            for (int i=0;i<voucher_status.length;i++){
                if(i>0){
                    sql.append(",");
                }
                // Status values are inlined as literals with each single quote doubled, so a value
                // like a'b becomes 'a''b'.
                sql.append("'").append(voucher_status[i] == null ? null : voucher_status[i].replace("'", "''")).append("'");
            }
            sql.append(") ");
        }else{
        	// With no status list, the default is statuses 0 and 2, which the list views label
        	// unprocessed and sign-in failed, so failed vouchers are picked up again.
        	sql.append(" and voucher_status in('0','2') ");
        }
        if(voucherNos!=null &&voucherNos.size()>0 ){
            sql.append(" and  ").append(WhereObject.inSql("voucher_no", voucherNos));
        }
        // Only null skips this filter; an empty string still adds the placeholder and binds the
        // empty string.
        if(financeCode!=null){
            sql.append(" and  finance_code=?");
        }
        // Oracle rownum caps a single call at 1000 rows with no ordering, so a larger backlog
        // takes repeated calls.
        sql.append(" and rownum<=1000");
        // 防止数据量太过庞大
        List params = new ArrayList();
        if(vtCode!=null && !"".equals(vtCode)){
            params.add(vtCode);
        }
        if(financeCode!=null){
            params.add(financeCode);
        }
        List list = null;
        if(!params.isEmpty()){
            // The query year comes from the session login year, not from any voucher; a
            // non-numeric login year makes parseInt throw.
            list = eBankBaseDAO.findBySql(sql.toString(),params.toArray(),Integer.parseInt(SessionUtil.getLoginYear()));
        }else{
            list = eBankBaseDAO.findBySql(sql.toString(),Integer.parseInt(SessionUtil.getLoginYear()));
        }
        List result = new ArrayList();
        for(int i=0;i<list.size();i++){
            Map rs = (Map)list.get(i);
            EBankVoucherReceiveDTO dto = new EBankVoucherReceiveDTO();
            dto.setId((String)rs.get("id"));
            // set_year is read from the row map as a String and converted to int.
            dto.setSet_year(new Integer((String)rs.get("set_year")).intValue());
            dto.setVt_code((String)rs.get("vt_code"));
            dto.setVoucher_no((String)rs.get("voucher_no"));
            dto.setVoucher_flag((String)rs.get("voucher_flag"));
            dto.setVoucher_status((String)rs.get("voucher_status"));
            dto.setVoucher_date((String)rs.get("voucher_date"));
            dto.setLast_op_date((String)rs.get("last_op_date"));
            dto.setBack_reason((String)rs.get("back_reason"));
            dto.setFail_reason((String)rs.get("fail_reason"));
            dto.setMessage_hash((String)rs.get("message_hash"));
            dto.setRemark((String)rs.get("remark"));
            dto.setIs_valid((String)rs.get("is_valid"));
            dto.setFinance_code((String)rs.get("finance_code"));
            
            //如果message为空
            if(rs.get("message") == null){
                // A null message stays null on the DTO; any other value is cast to String.
                dto.setMessage(null);
            }else{
                dto.setMessage((String)rs.get("message"));
            }
            result.add(dto);
        }

        return result;
    }


    /**
     * 手工补充处理
     * 
     * @param id
     * @param user
     * @param voucher_status
     */
    public void  reSignVoucher(String id,CurrentUser user,String[] voucher_status) throws Exception{
    	// Fetches the row by id, using the given or default status filter, and runs each match
    	// through the signing flow; a row whose status is outside the filter is skipped without
    	// error.
    	WhereObject where = new WhereObject();
    	try{
    		where.setSpecialSql(" and id='" + (id == null ? null : id.replace("'", "''")) + "' ");
    		// Passing null for vtCode, voucherNos and financeCode leaves only the id and status
    		// filters, so the id alone selects the row across finance codes.
    		List vouchers = getUnsignedEpayVouchers(null,voucher_status,where,null,null);
    		for (int i = 0,size = vouchers.size(); i < size; i++) {
    			EBankVoucherReceiveDTO voucher = (EBankVoucherReceiveDTO)vouchers.get(i);
    			eBankVoucherSignBO.process(voucher);
    		}
    		
    	}catch(Exception e){
    		// Failures are logged with the id and rethrown as a plain Exception carrying only the
    		// message.
    		log.error(this.getClass().getName(), "id为"+id+"的数据签收失败，"+e.getMessage());
    		throw new Exception(e.getMessage());
    	}
    }
    
    /**
     * 按操作类型确认凭证并更新凭证记录状态
     * 
     * @param id
     * @param user
     * @param action
     * @param setYear
     */
    public void updateVoucherStatus(String id,CurrentUser user,String action , int setYear) throws Exception {
        // Reloads the row by id, calls the bank-side confirm for action 1 or the reject for action
        // 2, and only if that succeeds writes action as the new VOUCHER_STATUS and the label as
        // REMARK.
        String now = DateHandler.getDateFromNow(0);
        StringBuffer sql = new StringBuffer();
        
        String actionname = null;
        EBankVoucherReceiveDTO dto = findEpayVouReceiveById(id,setYear);
        String[] voucherNos  = { dto.getVoucher_no() };
        // The reject message sent for action 2 is the row's stored FAIL_REASON, not new input.
        String [] msgs = { dto.getFail_reason() };
        
        try{
            // For action values other than 1 and 2 neither branch runs, so the update below still
            // sets VOUCHER_STATUS to that value with a null REMARK.
            if(action.equals("1")){
                actionname = "签收成功";
                eBankAsspServiceUtil.confirmVoucher(user.getUserId(), dto.getFinance_code(), dto.getSet_year(), dto.getVt_code(), voucherNos);
               //更新凭证审核记录为签收.
                voucherManager.saveSignVoucher(Arrays.asList(voucherNos), dto.getVt_code(), dto.getSet_year(),dto.getFinance_code()); 
                log.info(this.getClass().getName()," 电子凭证签收成功操作成功："+Arrays.toString(voucherNos));
            }
            if(action.equals("2")){
                actionname = "签收失败";
                eBankAsspServiceUtil.confirmVoucherFail(user.getUserId(), dto.getFinance_code(), dto.getSet_year(), dto.getVt_code(),voucherNos, msgs);
                log.info(this.getClass().getName(), " 电子凭证签收失败操作成功："+Arrays.toString(voucherNos));
            }
        }catch(Exception e){
            // Any confirm failure is logged and rethrown unchecked, which skips the status update
            // below.
            log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e.getMessage());
        }
        sql.append("UPDATE EBANK_VOUCHER_RECEIVE_LOG t SET t.VOUCHER_STATUS=?, t.REMARK=?, t.LAST_OP_DATE=?, t.OP_COUNT=t.OP_COUNT+1")
            .append(" WHERE 1=1 ")
            .append(" AND t.ID=? ");
        // setYear here is the method argument, not the year stored on the row.
        eBankBaseDAO.executeBySql(sql.toString(),new Object[]{ action,actionname,now,id},setYear);
    }
    
    /**
     * 直接从数据库保存错误信息
     * 
     * @param id
     * @param errorMsg
     * @param setYear
     */
    public void updateErrorMsg(String id, String errorMsg,int setYear) throws Exception{
        // Writes only FAIL_REASON for one id; status, timestamp and OP_COUNT are left unchanged.
        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE EBANK_VOUCHER_RECEIVE_LOG t SET t.FAIL_REASON=? ")
            .append(" WHERE 1=1 ")
            .append(" AND t.ID=? ");
        try{
            eBankBaseDAO.executeBySql(sql.toString(),new Object[]{errorMsg,id},setYear);
        }catch(Exception e){
            log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e.getMessage());
        }
    }
    

    /**
     *计算电子凭证接收记录数
     * @param user
     * @param where
     * @param currentState
     * @param fappbSetting
     * @return
     */
    public int loadBillCount(final CurrentUser user, final WhereObject where,
            final String currentState, final Object fappbSetting) {
        // Counts by loading every matching row and taking the list size. The alias from the where
        // object goes right after the table name, and its special SQL is appended after the fixed
        // filters.
        StringBuffer sql = new StringBuffer();
        sql.append(" SELECT * FROM EBANK_VOUCHER_RECEIVE_LOG ")
            .append(where.getAlias())
            .append(" WHERE 1 = 1 and is_valid = 1 and finance_code = ? and set_year = ?  ")
            .append(where.getSpecialSql());
        // The literal text "and display.vt_code = '0000'" is stripped from the final SQL, so that
        // exact condition never filters. The rg code is bound as finance_code and the set year as
        // a String.
        return eBankBaseDAO.findBySql(sql.toString().replaceAll("and display.vt_code = '0000'", " "), new Object[]{user.getRg_code(),String.valueOf(user.getSetYear())}, user.getSetYear()).size();
    }
    
    /**
     * 根据id查询凭证接收记录明细
     * @param id
     * @param setYear
     * @return
     */
    public EBankVoucherReceiveDTO findEpayVouReceiveById(String id,int setYear){
        // Returns a new DTO even when no row matches, so callers get empty fields rather than
        // null; with several rows the last copy wins. MESSAGE is not selected, so the returned DTO
        // never carries it.
        EBankVoucherReceiveDTO dto = new EBankVoucherReceiveDTO();
        StringBuffer sql = new StringBuffer(" SELECT  ID,");
        sql.append("finance_code, SET_YEAR, VT_CODE,  VOUCHER_NO, VOUCHER_FLAG, VOUCHER_STATUS, VOUCHER_DATE, LAST_OP_DATE,")
           .append(" OP_COUNT, BACK_REASON, FAIL_REASON, REMARK")
           .append(" FROM EBANK_VOUCHER_RECEIVE_LOG WHERE ID = ? ");

        List dtolist = eBankBaseDAO.findBySql(sql.toString(),new Object[]{id},setYear);
        int j = dtolist.size();
        for (int i = 0; i < j; i++) {
            Map billmap = (Map)dtolist.get(i);
            try {
                // BeanUtils copies each map entry onto the DTO property of the same name,
                // converting types where it can; copy errors are only logged, and the partly
                // filled DTO is still returned.
                BeanUtils.copyProperties(dto,billmap );
            } catch (IllegalAccessException e) {
                log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
            } catch (InvocationTargetException e) {
                log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
            }
        }
        return dto;
    }

    /**
     * 加载所有的凭证接收记录
     */
    public List loadBill(final CurrentUser user, final WhereObject where) {
        
        // Loads every valid row for the user's rg code and set year, with no paging or extra
        // conditions.
        StringBuffer sql = new StringBuffer();
        //取EBankVoucherReceiveDTO中定义的属性值
        sql.append(" SELECT ID,");
        sql.append("       finance_code,");
        sql.append("       SET_YEAR,");
        sql.append("       VT_CODE,");
        sql.append("       VOUCHER_NO, ");
        //==开始转义标志
        sql.append(" decode(voucher_flag,'1','正常接收单','2','退回单') VOUCHER_FLAG, ");
        // decode turns flag and status codes into display labels; a code not listed, such as the
        // status 4 written on a parse failure, becomes null.
        sql.append(" decode(voucher_status,'0','未处理','1','签收成功','2','签收失败','3','已退回') VOUCHER_STATUS, ");
        // 终止
        sql.append(" VOUCHER_DATE,");
        sql.append("       LAST_OP_DATE,");
        sql.append("       OP_COUNT,");
        sql.append("       BACK_REASON,");
        sql.append("       FAIL_REASON, ");
        sql.append(" MESSAGE, MESSAGE_HASH,  REMARK, IS_VALID ");
        sql.append(" FROM EBANK_VOUCHER_RECEIVE_LOG WHERE is_valid = 1 and finance_code = ? and set_year = ? ");
        return eBankBaseDAO.findBySql(sql.toString(), new Object[]{user.getRg_code(),String.valueOf(user.getSetYear())}, user.getSetYear());
        
    }

    /**
     * 加载所有凭证(分页后)
     * 
     * @param user
     * @param where
     * @param pageset
     * @param view
     * @return List
     */
    public List loadBill(final CurrentUser user, final WhereObject where, final FPaginationDTO pageset,final Object[]view) {
        // Oracle rownum paging with a 1-based page index: the inner query keeps rows up to
        // pageIndex*pageRows and numbers them, and the outer query keeps num above
        // (pageIndex-1)*pageRows. Page 3 with 20 rows gives inner rownum <= 60 and outer num > 40,
        // which returns rows 41 to 60.
        int pageIndex = pageset.getCurrpage();
        int pageRows = pageset.getPagecount();
        
        StringBuffer sql = new StringBuffer();
        //--签收取EBankVoucherReceiveDTO中定义的属性值
        sql.append(" select id,");
        sql.append("       finance_code,");
        sql.append("       set_year,");
        sql.append("      vt_code,");
        sql.append("   voucher_no, ");
        //==开始转义标志
        sql.append(" decode(voucher_flag,'1','正常接收单','2','退回单') voucher_flag, ");
        sql.append(" decode(voucher_status,'0','未处理','1','签收成功','2','签收失败','3','已退回') voucher_status, ");
        // 终止
        sql.append(" voucher_date,");
        sql.append("       last_op_date,");
        sql.append("       op_count,");
        sql.append("       back_reason,");
        sql.append("       fail_reason, ");
        sql.append(" message, message_hash,  remark, is_valid ");
        sql.append(" from  ( ");
        // The inner query refers to display.set_year and display.finance_code, so where.getAlias()
        // has to supply the alias display.
        sql.append("select display.*,rownum num  from ebank_voucher_receive_log ").append(where.getAlias()).append(" where rownum <= ");
        // The set year is inlined as a number, while finance_code stays bound to the user's rg
        // code.
        sql.append(pageIndex * pageRows).append(" and display.set_year= ").append(user.getSetYear()).append("  and display.finance_code= ? ")
            .append(where.getSpecialSql()).append(") t ").append(" where t.num  > ").append((pageIndex - 1) * pageRows);
        // Rows come back in whatever order rownum assigns, since no ORDER BY is applied.
        return eBankBaseDAO.findBySql(sql.toString().replaceAll("and display.vt_code = '0000'", " "), new Object[]{user.getRg_code()}, user.getSetYear());
    }
}
