/*
 * Creates and cancels bills from detail rows, one finance region at a time. Each public entry
 * point groups its input maps by finance_code, then runs each group in its own call to the
 * transaction service. A failed group is logged and its message appended, and the loop goes on
 * with the other groups. Creation reads a group's detail rows, hands them to the common bill
 * creator, reads the rows again as DTOs and sends them on in the workflow with action NEXT.
 * Cancellation reads the rows, recalls their workflow, clears the two relation columns and deletes
 * the main-table rows; every entry point returns is_success "1" or "0", plus error_msg.
 */
package gov.df.f_ebank.service.common.billhandle;

import gov.df.f_ebank.api.billhandle.IEBankBillHandle;
import gov.df.f_ebank.api.config.financeOrgManage.IEBankFinanceOrgManage;
import gov.df.f_ebank.service.common.createBill.EBankCommonCreateBillBO;
import gov.df.f_ebank.service.util.EBankBillTypeParam;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.where.WhereObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EBankBillHandleBO implements IEBankBillHandle {
    @Autowired
    private EBankBaseDAO eBankBaseDAO;

    @Autowired
    private EBankCommonCreateBillBO ebankCommonCreateBillBO;

    /**
     * Runs each finance group's work through newTransExecute, so every group gets its own
     * execution and its own catch.
     */
    @Autowired
    private SmallTransService transExe;
    @Autowired
    private EBankWorkflowBO eBankWorkflowBO;
    @Autowired
    private ILog log;
    @Autowired
    private  IEBankFinanceOrgManage eBankFinanceOrgManage;

    /**
     * Expects each input map to carry finance_code and voucher_no; vtCode selects the bill-type
     * tables and setYear must parse as an int, since every query passes it through
     * Integer.parseInt.
     */
    @SuppressWarnings("unchecked")
    public Map doCreateBill(List billnosAndFinanceCode, final String setYear, final String vtCode) {
        Map returnMap = new HashMap();
        // Maps finance_code to its list of voucher numbers. For example, inputs (A,V1), (A,V2),
        // (B,V3) become A=[V1,V2] and B=[V3], so the work below runs twice. Duplicate voucher
        // numbers are kept as given.
        Map allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndFinanceCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndFinanceCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(financeCode)) {
                List datalist = (List) allRgMap.get(financeCode);
                datalist.add(dataMap.get("voucher_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("voucher_no"));
                allRgMap.put(financeCode, datalist);
            }
        }

        Iterator iter = allRgMap.entrySet().iterator();
        // Collects one line per failed group; an empty buffer at the end is the only condition
        // that reports success.
        StringBuffer errorMessage = new StringBuffer();
        String financeName = "";
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billnos = (List) entry.getValue(); // 生成单据
            try {
            // A group that throws is handled in the catch below, and the loop then moves on to the
            // next group, so other groups still run.
            transExe.newTransExecute(new SmallTransExecute() {
                public void doExecute() throws Exception {
                    List detailList = getDetailList(billnos, setYear, vtCode, financeCode);
                    // The action type is set on a clone, so the object returned by getCurrentUser
                    // is not changed.
                    CurrentUser user = (CurrentUser)WfUserContext.getCurrentUser().clone();
                    user.setActionType("NEXT");
                    ebankCommonCreateBillBO.doCreatebillByDtoList(detailList, vtCode, false);
                    // The DTOs are read after creation, in the same execution, so they reflect the
                    // detail rows as they stand once the bills are made.
                    List dtoList = getDetailDtoList(billnos, setYear, vtCode, financeCode);
                    eBankWorkflowBO.doWorkFlow(user, user.getMenuName(), dtoList);
                }

            });

            } catch (Exception ex) {
                // The region name is only for the message. If the lookup itself fails, that error
                // is just logged, and the bill failure is still recorded below.
                try {
                    financeName=eBankFinanceOrgManage.queryFinanceName(financeCode);
                } catch (Exception e) {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                }
                log.error(this.getClass().getName(), "区划：" + financeCode + " 生成失败" + ex.getMessage() + " "
                        + ExceptionUtils.getStackTrace(ex));
                // Each failed group adds its name, code and exception message to the text that
                // goes back as error_msg.
                errorMessage.append(financeName +financeCode + ex.getMessage() + "。\n\r");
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
     * Works like doCreateBill, but groups by bill_no. Detail rows are looked up through oriCode's
     * tables, while the bills are created under vtCode.
     */
    @SuppressWarnings({ "unchecked", "serial" })
    public Map doCreateBillByBillNos(List billnosAndFinanceCode, final String setYear, final String vtCode,
            final String oriCode) {
        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndFinanceCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndFinanceCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(financeCode)) {
                List datalist = (List) allRgMap.get(financeCode);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(financeCode, datalist);
            }
        }

        Iterator iter = allRgMap.entrySet().iterator();
        StringBuffer errorMessage = new StringBuffer();
        String financeName = "";
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billnos = (List) entry.getValue(); // 生成单据
            try {
                transExe.newTransExecute(new SmallTransExecute() {
                    public void doExecute() throws Exception {
                        // With oriCode as the type, rows are matched on the second related field
                        // of that type, and its first sum field comes back aliased as money.
                        List detailList = getDetailListByBillNos(billnos, setYear, oriCode, financeCode);

                        // 根据收支金额划分为支出和退款单
                        List payList = new ArrayList();
                        List refundList = new ArrayList();
                        int size = detailList.size();
                        for (int m = 0; m < size; m++) {
                            Map detailMap = (Map) detailList.get(m);
                            String money = (String) detailMap.get("money");
                            // Zero counts as pay: "0.00" goes to payList and "-5.00" goes to
                            // refundList. A money value that is null or not numeric throws here
                            // and fails the whole group.
                            if (new BigDecimal(money).compareTo(new BigDecimal("0.00")) >= 0) {// 金额大于等于0
                                payList.add(detailMap);
                            } else {
                                refundList.add(detailMap);
                            }
                        }

                        CurrentUser user = (CurrentUser) WfUserContext.getCurrentUser().clone();
                        user.setActionType("NEXT");
                        // Pay rows and refund rows go to the creator in separate calls, both under
                        // the same vtCode. A call is skipped when its list is empty.
                        if (payList.size() > 0) {
                            // 生成支出单
                            ebankCommonCreateBillBO.doCreatebillByDtoList(payList, vtCode, false);
                        }
                        if (refundList.size() > 0) {
                            // 生成退款单
                            ebankCommonCreateBillBO.doCreatebillByDtoList(refundList, vtCode, false);
                        }
                        // The arguments are swapped on purpose: oriCode fills the method's vtCode
                        // parameter, so it picks the table and the filter column, and vtCode fills
                        // ori_code, so it supplies the column read as vou_bill_id.
                        List dtoList = getDetailDtoListByBillNosForReccel(billnos, setYear, oriCode, financeCode,
                                vtCode);
                        eBankWorkflowBO.doWorkFlow(user, user.getMenuName(), dtoList);
                    }
                });

            } catch (Exception ex) {
                try {
                    financeName=eBankFinanceOrgManage.queryFinanceName(financeCode);
                } catch (Exception e) {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                }
                log.error(this.getClass().getName(), "区划：" + financeCode + "生成失败" + ex.getMessage() + " "
                        + ExceptionUtils.getStackTrace(ex));
                errorMessage.append(financeName +financeCode + ex.getMessage() + "。\n\r");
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
     * 按凭证号获取明细数据列表
     */
    @SuppressWarnings("unchecked")
    private List getDetailList(List bills, String setYear, String vtCode, String finance_code) {
        // The detail table is chosen by vtCode, and rows are matched on voucher_no within the
        // given finance region.
        EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
        String detailTable = param.getDetailTable();
        param.getRelatedField();
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append(detailTable).append(" where finance_code = ? and ").append(
                WhereObject.inSql("voucher_no", bills));
        // The single placeholder takes finance_code. The voucher list is written into the SQL text
        // through WhereObject.inSql.
        List returnList = eBankBaseDAO.findBySql(sql.toString(), new String[] { finance_code }, Integer
                .parseInt(setYear));
        return returnList;
    }

    /**
     * 按凭证号获取明细数据DTO列表
     */
    @SuppressWarnings("unchecked")
    private List getDetailDtoList(List bills, String setYear, String vtCode, String finance_code) {
        EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
        String detailTable = param.getDetailTable();
        String[] relationFields = param.getRelatedField();
        StringBuffer sql = new StringBuffer();
        // Same rows as getDetailList, but the first related field is also read as vou_bill_id, and
        // each row is mapped to the class of the bill type's detail DTO.
        sql.append("select t.*,t.").append(relationFields[0]).append(" as vou_bill_id ").append(" from ").append(
                detailTable).append(" t where finance_code = ? and ").append(WhereObject.inSql("voucher_no", bills));
        List returnList = eBankBaseDAO.findBeanBySql(sql.toString(), new String[] { finance_code }, param
                .getDetailDtoObject().getClass(), Integer.parseInt(setYear));
        return returnList;
    }

    /**
     * 获取账务单据列表
     *
     * @param bills
     * @param setYear
     * @param vtCode
     * @param finance_code
     * @return
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private List getDetailListByBillNos(List bills, String setYear, String vtCode, String finance_code) {
        EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
        String detailTable = param.getDetailTable();
        String[] relationFields = param.getRelatedField();
        // Only the first sum-field entry is used, and its first element names the column read as
        // money. An empty sum-field list throws IndexOutOfBoundsException here.
        List sumField = param.getSumFileName();
        Object[] sum = (Object[]) (Object[]) sumField.get(0);
        String field = (String) sum[0];
        StringBuffer sql = new StringBuffer();
        // Bill numbers are matched against relationFields[1] of the detail table, not against a
        // bill_no column.
        sql.append("select t.*, t.").append(field).append(" as money from ").append(detailTable).append(
                " t where finance_code = ? and ").append(WhereObject.inSql(relationFields[1], bills));
        List returnList = eBankBaseDAO.findBySql(sql.toString(), new String[] { finance_code }, Integer
                .parseInt(setYear));
        return returnList;
    }

    /**
     * 获取账务单据DTO列表
     *
     * @param bills
     * @param setYear
     * @param vtCode
     * @param finance_code
     * @return
     */
    @SuppressWarnings("unchecked")
    private List getDetailDtoListByBillNos(List bills, String setYear, String vtCode, String finance_code) {
        EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
        String detailTable = param.getDetailTable();
        String[] relationFields = param.getRelatedField();
        StringBuffer sql = new StringBuffer();
        sql.append("select t.*,t.").append(relationFields[0]).append(" as vou_bill_id ").append(" from ").append(
                detailTable).append(" t where finance_code = ? and ").append(
                WhereObject.inSql(relationFields[1], bills));
        List returnList = eBankBaseDAO.findBeanBySql(sql.toString(), new String[] { finance_code }, param
                .getDetailDtoObject().getClass(), Integer.parseInt(setYear));
        return returnList;
    }

    /**
     * 获取账务单据DTO列表，vou_bill_id 取自 ori_code 对应类型的关联字段
     */
    @SuppressWarnings("unchecked")
    private List getDetailDtoListByBillNosForReccel(List bills, String setYear, String vtCode, String finance_code,
           String ori_code) {
       EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
       String detailTable = param.getDetailTable();
       String[] relationFields = param.getRelatedField();
       
      EBankBillTypeParam param1 = EBankBillTypeParam.getTableParam(ori_code);
      String[] orirelationFields = param1.getRelatedField();
      
       StringBuffer sql = new StringBuffer();
       sql.append("select t.*,t.").append(orirelationFields[0]).append(" as vou_bill_id ").append(" from ").append(
               detailTable).append(" t where finance_code = ? and ").append(
               WhereObject.inSql(relationFields[1], bills));
      List returnList = eBankBaseDAO.findBeanBySql(sql.toString(), new String[] { finance_code }, param
                .getDetailDtoObject().getClass(), Integer.parseInt(setYear));
       return returnList;
    }
    /**
    * 撤销生成单据
    *
    * @param billnosAndRgCode 传入的VO信息
    *
    * @return
    */
    @SuppressWarnings("unchecked")
    public Map cancelCreateBill(List billnosAndRgCode, final String setYear, final String vtCode,
           final String ori_code) {
        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndRgCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndRgCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(financeCode)) {
                List datalist = (List) allRgMap.get(financeCode);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(financeCode, datalist);
            }
        }

        Iterator iter = allRgMap.entrySet().iterator();
        StringBuffer errorMessage = new StringBuffer();
        String financeName = "";
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billnos = (List) entry.getValue(); // 撤销生成单据
            try {
                // Each group's cancellation runs as one unit. If any of its steps throws, the
                // group is reported as failed and the loop goes on.
                transExe.newTransExecute(new SmallTransExecute() {
                    public void doExecute() throws Exception {
                        doCancelCreateBillByfinanceCode(billnos, setYear, vtCode, financeCode, ori_code);
                    }
                });
            } catch (Exception ex) {
                try {
                    financeName=eBankFinanceOrgManage.queryFinanceName(financeCode);
                } catch (Exception e) {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                }
                log.error(this.getClass().getName(), "区划："+financeName+ financeCode + "撤销生成失败" + ex.getMessage() + " "
                        + ExceptionUtils.getStackTrace(ex));
                errorMessage.append(financeName +financeCode + "撤销生成失败 ！\n\r");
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
     * The order of steps matters. Both reads filter on relationFields[1], which this method then
     * sets to null, so the rows are read first; after the update they would no longer match.
     */
    public void doCancelCreateBillByfinanceCode(List billnos, String setYear, String vtCode, String financeCode,
            String ori_code) {

        EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
        String detailTable = param.getDetailTable();
        String mainTable = param.getMainTable();
        String[] relationFields = param.getRelatedField();

        // 查询单据的明细数据
        List detailList = this.getDetailListByBillNos(billnos, setYear, vtCode, financeCode);

        // A null or empty ori_code falls back to vtCode, so vou_bill_id is then read from vtCode's
        // own first related field.
        if (ori_code == null || "".equals(ori_code)) {
            ori_code = vtCode;
        }

        // 查询单据的明细数据的Dto
        List detailDtoList = this.getDetailDtoListByBillNosForReccel(billnos, setYear, vtCode, financeCode, ori_code);

        Map detailMap = null;
        int n = detailList.size();
        // 设置明细中的主单据与明细单据关联字段为空
        for (int i = 0; i < n; i++) {
            detailMap = (Map) detailList.get(i);
            detailMap.put(relationFields[0], null);
            detailMap.put(relationFields[1], null);
        }

        // 收回该笔记录的工作流
        CurrentUser user = (CurrentUser) WfUserContext.getCurrentUser().clone();
        // The recall uses the DTOs read before clearing, so they still carry the vou_bill_id
        // values of the bills being undone.
        user.setActionType("RECALL");
        eBankWorkflowBO.doWorkFlow(user, user.getMenuName(), detailDtoList);

        // 更新明细表中的关联字段
        eBankBaseDAO.batchUpdateDataBySql(detailTable, relationFields, detailList, new String[] { "id", "finance_code" },
                Integer.parseInt(setYear));

        // 删除主单据中的数据
        StringBuffer mainSql = new StringBuffer();
        // Removes the main-table rows for these bill numbers in this region, after their detail
        // rows have been unlinked.
        mainSql.append("delete from ").append(mainTable).append(" where finance_code =? and ").append(
                WhereObject.inSql("bill_no", billnos));
        eBankBaseDAO.executeBySql(mainSql.toString(), new String[] { financeCode }, Integer.parseInt(setYear));

    }

}
