/*
 * Returns payment voucher bills, given as maps of finance_code and bill_no, grouped by finance
 * code, with each group pushed through the workflow under action type BACK. The main path runs
 * each group inside its own newTransExecute call. It re-keys the group's workflow rows and detail
 * rows with the bill id as a suffix, then marks bills and receive-log rows as returned. It calls
 * eBankAsspServiceUtil.returnVoucher when isNeed() is true, and it records failures per group
 * instead of stopping the batch. findPayVoucherBillWithDetails loads bills plus details for that
 * path, while doProcesssBack only runs the workflow and stops at the first failing group.
 */
package gov.df.f_ebank.service.bs;

import gov.df.f_ebank.api.config.financeOrgManage.IEBankFinanceOrgManage;
import gov.df.f_ebank.api.ibs.IEBankBackNormal;
import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.service.pay.EBankNormalDAO;
import gov.df.f_ebank.service.util.EBankAsspServiceUtil;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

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
 * Registered as the Spring bean eBankBackNormalBO; all collaborators are field-injected, and the
 * methods keep their working data in local variables.
 */
@Service("eBankBackNormalBO")
public class EBankBackNormalBO implements IEBankBackNormal {

    @Autowired
    public ILog log;
    @Autowired
    private EBankAsspServiceUtil eBankAsspServiceUtil;
    @Autowired
    private EBankWorkflowBO workflow;
    @Autowired
    private EBankBaseDAO eBankBaseDAO;
    /**
     * Each finance-code group's work is wrapped in its own newTransExecute call, and the caller
     * catches exceptions per call.
     */
    @Autowired
    private SmallTransService transExe;
    @Autowired
    private IEBankMsgConfig eBankMsgConfig;
    @Autowired
    private EBankNormalDAO ebankNormalDao;
    @Autowired
    private IEBankFinanceOrgManage eBankFinanceOrgManage;
    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;

    /**
     * Each input element must be a Map with finance_code and bill_no keys. The result has
     * is_success "1" when no group failed, otherwise "0" plus error_msg with one line per failed
     * finance code. Group exceptions are logged and recorded, not rethrown, so later groups still
     * run.
     */
    public Map backPayVoucherBillNoDeleteWfAndData(CurrentUser user, String setYear, List billnosAndFinanceCode, final String vtCode, final String message)
            throws Exception {

        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;

        int n = billnosAndFinanceCode.size();
        // Groups bill numbers by finance code, keeping input order within a group:
        // [{F1,B1},{F2,B2},{F1,B3}] gives F1->[B1,B3] and F2->[B2]. Duplicate bill numbers are
        // kept as they are.
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndFinanceCode.get(i);
            String finance_code = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(finance_code)) {
                List datalist = (List) allRgMap.get(finance_code);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(finance_code, datalist);
            }
        }

        // Groups are visited in HashMap iteration order, not in input order.
        Iterator iter = allRgMap.entrySet().iterator();
        // These are copied into final locals because the anonymous SmallTransExecute captures
        // them.
        final CurrentUser user1 = user;
        StringBuffer errorMessage = new StringBuffer();
        String financeName = "";
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billnos = (List) entry.getValue();
            try {
                transExe.newTransExecute(new SmallTransExecute() {
                    @Override
                    public void doExecute() throws Exception {
                        backPayVoucherBillNoDeleteWfAndDataByFinanceCode(user1, financeCode, setYear, billnos, vtCode, message);
                    }
                });
            } catch (Exception ex) {
                // The finance name is looked up only on failure, to label the error line.
                financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
                log.error(this.getClass().getName(), "财政：" + financeCode + "凭证号 " + billnos.toString() + "退回支付凭证出现错误:" + ex.getMessage() + " " + ExceptionUtils.getStackTrace(ex));
                errorMessage.append(financeName + financeCode + "凭证号：" + billnos.toString() + "退回失败，" + ex.getMessage() + "\n\r");
            }
        }
        if (errorMessage.length() > 0) {
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", errorMessage.toString());
        } else {
            returnMap.put("is_success", "1");
        }
        return returnMap;
    }

    /**
     * Returns one finance code's bills as a single unit. Every bill must still have bill_status
     * "0"; otherwise an exception naming the finance code is thrown before any update runs.
     * Returns true on success, and errors are rethrown so the enclosing newTransExecute call sees
     * them.
     */
    public boolean backPayVoucherBillNoDeleteWfAndDataByFinanceCode(CurrentUser user, String financeCode, String setYear, List listBillNos, String vtCode, String message)
            throws Exception {
        List bills = findPayVoucherBillWithDetails(listBillNos, financeCode, setYear);

        try {
            List voucher_bill_ids = new ArrayList();
            List detailIds = new ArrayList();
            EBankPayVoucherBillDTO dto = null;
            int k = bills.size();
            // Holds the same return opinion once per bill, in the array form that returnVoucher
            // takes.
            String[] messages = new String[bills.size()];
            for (int i = 0; i < k; i++) {
                dto = (EBankPayVoucherBillDTO) bills.get(i);
                if (!"0".equals(dto.getBill_status())) {
                    throw new Exception("存在已垫款的数据，不能退回财政，请重新选择" + financeCode + "财政机构下需退回财政的数据！");
                }
                voucher_bill_ids.add(dto.getId());
                // The details' work_flow_entity_id values are the entity ids that the workflow
                // tables hold for this group.
                detailIds.addAll(EBankUtil.getKeys(dto.getDetails(), "work_flow_entity_id"));
                messages[i] = message;
            }
            // The action type must be set before doWorkFlow runs, and a null or empty result
            // aborts the group.
            user.setActionType("BACK");
            List data = workflow.doWorkFlow(user, "", bills, false, false);
            if (data == null || data.size() < 1) {
                throw new Exception("数据走工作流出错！");
            }
            StringBuffer updatesql = new StringBuffer();
            // 更新工作流表中的实体ID
            updatesql.delete(0, updatesql.length());
            updatesql.append(
                    "update sys_wf_current_item s set entity_id = (select work_flow_entity_id||voucher_bill_id from ebank_pay_detail p where p.work_flow_entity_id=s.entity_id)  where set_year = ? and rg_code = ? and ")
                    .append(WhereObject.inSql("entity_id", detailIds));
            // The bind values come from the user's set year and rg_code, while the setYear
            // argument is passed as executeBySql's last parameter.
            eBankBaseDAO.executeBySql(updatesql.toString(),
                    new Object[]{new Integer(user.getSetYear()), user.getRg_code()},
                    Integer.parseInt(setYear));

            updatesql.delete(0, updatesql.length());
            updatesql.append(
                    "update sys_wf_current_tasks s set entity_id = (select work_flow_entity_id||voucher_bill_id from ebank_pay_detail p where p.work_flow_entity_id=s.entity_id)  where set_year = ? and rg_code = ? and ")
                    .append(WhereObject.inSql("entity_id", detailIds));
            eBankBaseDAO.executeBySql(updatesql.toString(),
                    new Object[]{new Integer(user.getSetYear()), user.getRg_code()},
                    Integer.parseInt(setYear));
            updatesql.delete(0, updatesql.length());
            updatesql.append(
                    "update sys_wf_complete_item s set entity_id = (select work_flow_entity_id||voucher_bill_id from ebank_pay_detail p where p.work_flow_entity_id=s.entity_id)  where set_year = ? and rg_code = ? and ")
                    .append(WhereObject.inSql("entity_id", detailIds));
            eBankBaseDAO.executeBySql(updatesql.toString(),
                    new Object[]{new Integer(user.getSetYear()), user.getRg_code()},
                    Integer.parseInt(setYear));
            updatesql.delete(0, updatesql.length());
            updatesql.append(
                    "update sys_wf_complete_tasks s set entity_id = (select work_flow_entity_id||voucher_bill_id from ebank_pay_detail p where p.work_flow_entity_id=s.entity_id)  where set_year = ? and rg_code = ? and ")
                    .append(WhereObject.inSql("entity_id", detailIds));
            eBankBaseDAO.executeBySql(updatesql.toString(),
                    new Object[]{new Integer(user.getSetYear()), user.getRg_code()},
                    Integer.parseInt(setYear));

            // Suffixes the details' keys with their bill id so they match the new workflow entity
            // ids: id D1 becomes D1B9, voucher_no V1 becomes V1THB9, and work_flow_entity_id E1
            // becomes E1B9.
            updatesql.delete(0, updatesql.length());
            updatesql.append(
                    "update ebank_pay_detail set  id = id||voucher_bill_id, voucher_no = voucher_no||'TH'||voucher_bill_id,work_flow_entity_id=work_flow_entity_id||voucher_bill_id where set_year=? and finance_code=? ");
            updatesql.append(" and ").append(WhereObject.inSql("voucher_bill_id", voucher_bill_ids));
            eBankBaseDAO.executeBySql(updatesql.toString(), new Object[]{new Integer(user.getSetYear()), financeCode},
                    Integer.parseInt(setYear));

            // Marks the bills as returned: status "5", the opinion in advince, the current user
            // name, and the current time formatted as yyyy-MM-dd HH:mm:ss. An opinion too long for
            // its column surfaces as ORA-12899 or 值太大 and is handled in the catch.
            eBankBaseDAO.executeBySql(
                    "Update ebank_pay_bill Set bill_status = ?,advince=?,return_operator=?,return_date=? Where finance_code=? And "
                    + WhereObject.inSql("bill_no", listBillNos), new Object[]{"5", message, user.getUserName(),
                                DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"), financeCode},
                    Integer.parseInt(setYear));

            // Receive-log rows are matched on voucher_no against the bill numbers and set to
            // status "3".
            eBankBaseDAO.executeBySql(
                    "Update ebank_voucher_receive_log Set voucher_status = ?  Where finance_code=? And "
                    + WhereObject.inSql("voucher_no", listBillNos), new Object[]{"3", financeCode},
                    Integer.parseInt(setYear));

            // The return notice is sent last, after all table updates, and only when isNeed() is
            // true; an exception from it also fails the group.
            if (this.eBankAsspServiceUtil.isNeed()) {
                this.eBankAsspServiceUtil
                        .returnVoucher(user.getUserId(), financeCode, Integer.parseInt(setYear),
                                vtCode, EBankUtil.getKeyArrayByList(listBillNos), messages);
            }
        } catch (Exception e) {
            log.error(this.getClass().getName(), "凭证确认小事务出现异常" + e.getMessage() + ExceptionUtils.getStackTrace(e));
            // A value-too-large database error is replaced with a message asking for a shorter
            // return opinion. Every other error is rethrown with its message and cause kept.
            if (e.getMessage().indexOf("ORA-12899") != -1 || e.getMessage().indexOf("值太大") != -1) {
                throw new Exception("退回意见过长，请简化输入的内容或联系管理员修改数据库的字段长度！");
            }
            throw new Exception(e.getMessage(), e);
        }
        return true;
    }

    /**
     * Loads the bills for one finance code whose bill_no is in the list, and returns null rather
     * than an empty list when none match. Details are loaded only for bills that have none, with
     * one query per such bill, and vou_bill_id is filled by aliasing voucher_bill_id.
     */
    public List findPayVoucherBillWithDetails(List bill_nos, String finance_code, String setYear) {
        List list = this.eBankBaseDAO
                .findBeanBySql("select a.* from ebank_pay_bill a where 1=1 and a.finance_code=? and "
                        + WhereObject.inSql("bill_no", bill_nos), new Object[]{finance_code}, EBankPayVoucherBillDTO.class,
                Integer.parseInt(setYear));
        if (list == null || list.isEmpty()) {
            return null;
        }
        EBankPayVoucherBillDTO dto = null;
        for (int i = 0, size = list.size(); i < size; i++) {
            dto = (EBankPayVoucherBillDTO) list.get(i);
            if (dto.getDetails() == null || dto.getDetails().size() < 1) {
                dto.setDetails(this.eBankBaseDAO
                        .findBeanBySql(
                                "select a.*,a.voucher_bill_id as vou_bill_id from ebank_pay_detail a where a.voucher_bill_id = ? and a.finance_code=?",
                                new Object[]{dto.getId(), finance_code}, EBankPayVoucherDTO.class, Integer.parseInt(setYear)));
            }
        }
        return list;
    }

    /**
     * Groups bills by finance code the same way, then for each code loads that code's message
     * config and bills through EBankNormalDAO and runs doWorkFlow with the label "通用退回". No status
     * or key updates are made here. There is no per-group try/catch, so the first failing group
     * ends the loop and its exception reaches the caller.
     */
    public void doProcesssBack(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode)
            throws Exception {
        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;

        int n = billnosAndFinanceCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndFinanceCode.get(i);
            String finance_code = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(finance_code)) {
                List datalist = (List) allRgMap.get(finance_code);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(finance_code, datalist);
            }
        }

        Iterator iter = allRgMap.entrySet().iterator();
        StringBuffer errorMessage = new StringBuffer();
        // The action type is set once, before the loop, and applies to every group.
        user.setActionType("BACK");
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billnos = (List) entry.getValue();
            // The message config depends on both vtCode and finance code, so it is fetched inside
            // the loop.
            EBankMsgSetDTO msgSet = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            List bills = ebankNormalDao.findBillWithDetails(billnos, financeCode, setYear, vtCode, msgSet);
            workflow.doWorkFlow(user, "通用退回", bills);
        }
    }
}
