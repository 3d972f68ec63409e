/*
 * Moves a batch of e-bank vouchers through the workflow engine according to the operator's action
 * type: NEXT, RECALL, BACK, INPUT, EDIT, HANG, DELETE or DISCARD. The class of the list's first
 * element decides which IWorkFlow method is called and which object-type name is passed with it.
 * Detail DTOs are handed over directly. Any other element is cast to FVoucherDTO and treated as a
 * bill, and the first detail of the first bill selects the name. For INPUT and EDIT, the details
 * of all bills are gathered into one list instead. The two public overloads differ only in the
 * accounting flag, and failures are logged and rethrown as WorkFlowException.
 */
package gov.df.f_ebank.service.workflow;

import gov.df.f_ebank.bean.domain.EBankPayClearVoucherDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.bean.domain.EBankPlanVoucherDTO;
import gov.df.f_ebank.bean.pay.EBankPayBatchBillDTO;
import gov.df.f_ebank.bean.pay.EBankPayCollectionBillDTO;
import gov.df.f_ebank.util.exception.WorkFlowException;
import gov.df.fap.api.log.ILog;
import gov.df.fap.api.workflow.IWorkFlow;
import gov.df.fap.bean.rule.FVoucherDTO;
import gov.df.fap.service.util.log.Log;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.web.CurrentUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("eBankWorkflowBO")
public class EBankWorkflowBO {
    /**
     * Workflow engine that performs every state change; this class only chooses which of its
     * methods to call, with which name and which list.
     */
    @Autowired
    private IWorkFlow workFlow;

    /**
     * Logger used by most error handlers; the HANG branch logs through the static Log class
     * instead.
     */
    @Autowired
    public ILog log;
    
    /**
     * 执行工作流操作（只执行工作流，不执行账务）
     * 
     * @param user
     *            --操作员
     * @param operationRemark
     *            --操作备注
     * @param dataList
     *            --一个工作流实例的集合（可以是单个实例）
     * @return
     */
    public List doWorkFlow(CurrentUser user, String operationRemark, List dataList) {
        // Workflow-only entry: isAccount is false and inspectFlag true, so, for example, NEXT on
        // pay vouchers becomes doBatchDetailProcessNextObj(..., "EBANK_PAY_DETAIL", dataList,
        // false, true).
        return doWorkFlow(user, operationRemark, dataList, false,false,false,true);
    }

    /**
     * 执行工作流和账务操作
     * 
     * @param user
     *            --操作员
     * @param operationRemark
     *            --操作备注
     * @param dataList
     *            --一个工作流实例的集合（可以是单个实例）
     * @param autoCcid
     *            --保留参数，当前未使用
     * @param autoRcid
     *            --保留参数，当前未使用
     * @return
     */
    public List doWorkFlow(CurrentUser user, String operationRemark, List dataList, boolean autoCcid,
            boolean autoRcid) {
        // Same dispatch with isAccount true; autoCcid and autoRcid are forwarded, but the private
        // overload never reads them, and inspectFlag is again fixed to true.
        return doWorkFlow(user, operationRemark, dataList, true,autoCcid,autoRcid,true);
    }

    /**
     * 执行工作流和账务操作
     * 
     * @param user
     *            --操作员
     * @param operationRemark
     *            --操作备注
     * @param dataList
     *            --一个工作流实例的集合（可以是单个实例）
     * @param isAccount
     *            --执行工作流和账务
     * @param autoCcid
     *            --保留参数，当前未使用
     * @param autoRcid
     *            --保留参数，当前未使用
     * @return
     */
    private List doWorkFlow(CurrentUser user, String operationRemark, List dataList, boolean isAccount, boolean autoCcid, boolean autoRcid, boolean inspectFlag) {

        // null is also returned when the action type matches none of the branches below.
        List returnList = null;
        // A null or empty list returns before user is read, so no engine call is made.
        if (dataList == null || dataList.size() < 1) {
            return returnList;
        }
        // One date string is computed once and shared by whichever engine call this batch reaches.
        String now = DateHandler.getDateFromNow(0);
        // The outer try covers everything, including the RECALL and BACK branches, which have no
        // handler of their own, and a NullPointerException from a null user or action type.
        try {
            // Action types are compared case-sensitively with equals, so only exact upper-case
            // values select a branch.
            if (user.getActionType().equals("NEXT")) {// 下一步
                try {
                    // Only the first element's class is checked, so the list is expected to hold a
                    // single DTO type; these five classes are processed as detail rows.
                    if (dataList.get(0) instanceof EBankPlanVoucherDTO||dataList.get(0) instanceof EBankPayVoucherDTO||dataList.get(0) instanceof EBankPayBatchBillDTO
                            ||dataList.get(0) instanceof EBankPayClearVoucherDTO||dataList.get(0) instanceof EBankPayCollectionBillDTO) {
                        if(dataList.get(0) instanceof EBankPlanVoucherDTO){
                            // Detail names for NEXT: plan voucher gives EBANK_PLAN_VOUCHER, batch
                            // bill EBANK_PAY_BATCH_BILL, clear voucher EBANK_CLEAR_DETAIL, and
                            // collection bill EBANK_COLL_BILL.
                            returnList = workFlow.doBatchDetailProcessNextObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PLAN_VOUCHER", dataList, isAccount, inspectFlag);
                        }else if(dataList.get(0) instanceof EBankPayBatchBillDTO){
                            returnList = workFlow.doBatchDetailProcessNextObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_BATCH_BILL", dataList, isAccount, inspectFlag);
                        }else if(dataList.get(0) instanceof EBankPayClearVoucherDTO){
                            returnList = workFlow.doBatchDetailProcessNextObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_CLEAR_DETAIL", dataList, isAccount, inspectFlag);
                        }else if(dataList.get(0) instanceof EBankPayCollectionBillDTO){
                            returnList = workFlow.doBatchDetailProcessNextObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_COLL_BILL", dataList, isAccount, inspectFlag);
                        }else{
                            // Of the five classes, only EBankPayVoucherDTO is left by the time
                            // this else is reached, so pay vouchers are sent as EBANK_PAY_DETAIL.
                            returnList = workFlow.doBatchDetailProcessNextObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_DETAIL", dataList, isAccount, inspectFlag);
                        }
                    } else {
                        // Bill path: the first detail of the first bill picks the name for the
                        // whole list, and the bills themselves are passed on. A bill with no
                        // details makes get(0) throw, which the catch below wraps.
                        FVoucherDTO fDTO = (FVoucherDTO) ((FVoucherDTO) dataList.get(0)).getDetails().get(0);
                        if ((Object) fDTO instanceof EBankPlanVoucherDTO) {
                            returnList = workFlow.doBatchBillProcessNextObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PLAN_VOUCHER", dataList, isAccount, inspectFlag);
                        } else {
                            // Any first detail that is not a plan voucher leads to
                            // EBANK_PAY_DETAIL.
                            returnList = workFlow.doBatchBillProcessNextObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_DETAIL", dataList, isAccount, inspectFlag);
                        }
                    }
                } catch (Exception e) {
                    // The message and full stack trace are written to the log before wrapping, so
                    // the trace is recorded even though callers only see WorkFlowException.
                    log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
                    throw new WorkFlowException(e.getMessage(), e);
                }

            } else if (user.getActionType().equals("RECALL")) {
                // RECALL treats only plan vouchers, pay vouchers and batch bills as detail rows;
                // any other first element takes the bill path below and is cast to FVoucherDTO.
                if (dataList.get(0) instanceof EBankPlanVoucherDTO||dataList.get(0) instanceof EBankPayVoucherDTO||dataList.get(0) instanceof EBankPayBatchBillDTO) {
                    if(dataList.get(0) instanceof EBankPlanVoucherDTO){
                        // The recall methods take no accounting argument, so isAccount has no
                        // effect on this branch.
                        returnList = workFlow.doBatchDetailProcessRecallObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PLAN_VOUCHER", dataList, inspectFlag);
                    }else if(dataList.get(0) instanceof EBankPayBatchBillDTO){
                        returnList = workFlow.doBatchDetailProcessNextObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PAY_BATCH_BILL", dataList, isAccount, inspectFlag);
                    }else{
                        // Only pay vouchers reach this else, and they are recalled as
                        // EBANK_PAY_DETAIL.
                        returnList = workFlow.doBatchDetailProcessRecallObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PAY_DETAIL", dataList, inspectFlag);
                    }
                } else {
                    // As with NEXT, the first bill's first detail picks plan or pay, and the bill
                    // list, not its details, goes to the engine.
                    FVoucherDTO fDTO = (FVoucherDTO) ((FVoucherDTO) dataList.get(0)).getDetails().get(0);
                    if ((Object) fDTO instanceof EBankPlanVoucherDTO) {
                        returnList = workFlow.doBatchBillProcessRecallObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PLAN_VOUCHER", dataList, inspectFlag);
                    } else {
                        returnList = workFlow.doBatchBillProcessRecallObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PAY_DETAIL", dataList, inspectFlag);
                    }
                }
            } else if (user.getActionType().equals("BACK")) {
                // BACK uses the same three-class test as RECALL, but its engine calls do receive
                // isAccount.
                if (dataList.get(0) instanceof EBankPlanVoucherDTO||dataList.get(0) instanceof EBankPayVoucherDTO||dataList.get(0) instanceof EBankPayBatchBillDTO) {
                    if(dataList.get(0) instanceof EBankPlanVoucherDTO){
                        // Plan vouchers are sent back as EBANK_PLAN_VOUCHER.
                        returnList = workFlow.doBatchDetailProcessBackObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PLAN_VOUCHER", dataList, isAccount, inspectFlag);
                    }else if(dataList.get(0) instanceof EBankPayBatchBillDTO){
                        returnList = workFlow.doBatchDetailProcessNextObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PAY_BATCH_BILL", dataList, isAccount, inspectFlag);
                    }else{
                        // Only pay vouchers reach this else and are sent back as EBANK_PAY_DETAIL.
                        returnList = workFlow.doBatchDetailProcessBackObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PAY_DETAIL", dataList, isAccount, inspectFlag);
                    }
                } else {
                    // The bill path for BACK mirrors NEXT: a plan-voucher first detail selects
                    // EBANK_PLAN_VOUCHER, and anything else selects EBANK_PAY_DETAIL.
                    FVoucherDTO fDTO = (FVoucherDTO) ((FVoucherDTO) dataList.get(0)).getDetails().get(0);
                    if ((Object) fDTO instanceof EBankPlanVoucherDTO) {
                        returnList = workFlow.doBatchBillProcessBackObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PLAN_VOUCHER", dataList, isAccount, inspectFlag);
                    } else {
                        returnList = workFlow.doBatchBillProcessBackObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PAY_DETAIL", dataList, isAccount, inspectFlag);
                    }
                }
            } else if (user.getActionType().equals("INPUT")) {// 录入
                try {
                    // INPUT tests the same five detail classes as NEXT, starting with pay vouchers
                    // instead of plan vouchers.
                    if (dataList.get(0) instanceof EBankPayVoucherDTO||dataList.get(0) instanceof EBankPlanVoucherDTO||dataList.get(0) instanceof EBankPayBatchBillDTO
                            ||dataList.get(0) instanceof EBankPayClearVoucherDTO||dataList.get(0) instanceof EBankPayCollectionBillDTO) {
                        if(dataList.get(0) instanceof EBankPayVoucherDTO){
                            // Input names: pay voucher gives EBANK_PAY_DETAIL, batch bill
                            // EBANK_PAY_BATCH_BILL, clear voucher EBANK_CLEAR_DETAIL, and
                            // collection bill EBANK_COLL_BILL.
                            returnList = workFlow.doBatchDetailProcessInputObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_DETAIL", dataList, isAccount, inspectFlag);
                        }else if(dataList.get(0) instanceof EBankPayBatchBillDTO){
                            returnList = workFlow.doBatchDetailProcessInputObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_BATCH_BILL", dataList, isAccount, inspectFlag);
                        }else if(dataList.get(0)instanceof EBankPayClearVoucherDTO){
                            returnList = workFlow.doBatchDetailProcessInputObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_CLEAR_DETAIL", dataList, isAccount, inspectFlag);
                        }else if(dataList.get(0) instanceof EBankPayCollectionBillDTO){
                            returnList = workFlow.doBatchDetailProcessInputObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_COLL_BILL", dataList, isAccount, inspectFlag);
                        }else{
                            // Only plan vouchers are left for this else, so INPUT sends them as
                            // EBANK_PLAN_VOUCHER.
                            returnList = workFlow.doBatchDetailProcessInputObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PLAN_VOUCHER", dataList, isAccount, inspectFlag);
                        }
                    } else {
                        // Unlike NEXT, RECALL and BACK, INPUT hands the engine detail rows rather
                        // than bills. The details of every bill are joined in list order, e.g. two
                        // bills with 3 and 2 details give one list of 5 rows.
                        List details = new ArrayList();
                        for (int i = 0; i < dataList.size(); i++) {
                            details.addAll(((FVoucherDTO) dataList.get(i)).getDetails());
                        }
                        // The first joined detail names the whole list; if no bill has any
                        // details, details is empty and get(0) throws, which is caught below.
                        if (details.get(0) instanceof EBankPayVoucherDTO) {
                            returnList = workFlow.doBatchDetailProcessInputObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_DETAIL", details, isAccount, inspectFlag);
                        } else {
                            // Every first detail other than a pay voucher is input as
                            // EBANK_PLAN_VOUCHER.
                            returnList = workFlow.doBatchDetailProcessInputObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PLAN_VOUCHER", details, isAccount, inspectFlag);
                        }
                    }
                } catch (Exception e) {
                    log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
                    throw new WorkFlowException(e.getMessage(), e);
                }
            } else if (user.getActionType().equals("EDIT")) {// 修改
                try {
                    // EDIT recognises the same three detail classes as RECALL; any other element
                    // is flattened into details as in INPUT.
                    if (dataList.get(0) instanceof EBankPayVoucherDTO||dataList.get(0) instanceof EBankPlanVoucherDTO||dataList.get(0) instanceof EBankPayBatchBillDTO) {
                        if(dataList.get(0) instanceof EBankPayVoucherDTO){
                            // The accounting argument here is the literal true rather than
                            // isAccount, so it is true even when called through the workflow-only
                            // overload.
                            returnList = workFlow.doBatchDetailProcessEditObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_DETAIL", dataList, true, inspectFlag);
                        }else if(dataList.get(0) instanceof EBankPayBatchBillDTO){
                            returnList = workFlow.doBatchDetailProcessNextObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_BATCH_BILL", dataList, isAccount, inspectFlag);
                        }else{
                            // Only plan vouchers reach this else and are edited as
                            // EBANK_PLAN_VOUCHER, again with accounting set to true.
                            returnList = workFlow.doBatchDetailProcessEditObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PLAN_VOUCHER", dataList, true, inspectFlag);
                        }
                    } else {
                        // Same flattening as INPUT: every bill's details are joined, and the
                        // joined list goes to doBatchDetailProcessEditObj.
                        List details = new ArrayList();
                        for (int i = 0; i < dataList.size(); i++) {
                            details.addAll(((FVoucherDTO) dataList.get(i)).getDetails());
                        }
                        // The class of the first joined detail selects EBANK_PAY_DETAIL or, for
                        // anything else, EBANK_PLAN_VOUCHER.
                        if (details.get(0) instanceof EBankPayVoucherDTO) {
                            returnList = workFlow.doBatchDetailProcessEditObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_DETAIL", details, true, inspectFlag);
                        } else {
                            returnList = workFlow.doBatchDetailProcessEditObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PLAN_VOUCHER", details, true, inspectFlag);
                        }
                    }
                } catch (Exception e) {
                    log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
                    throw new WorkFlowException(e.getMessage(), e);
                }
            } else if (user.getActionType().equals("HANG")) { 
            	try {
            		// HANG has just two cases: pay vouchers go as EBANK_PAY_DETAIL, and every
            		// other element, bills included, goes as EBANK_PLAN_VOUCHER. Neither isAccount
            		// nor inspectFlag is passed.
            		if (dataList.get(0) instanceof EBankPayVoucherDTO) {
                        returnList = workFlow.doBatchDetailProcessHangObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PAY_DETAIL", dataList);
                    } else {
                        returnList = workFlow.doBatchDetailProcessHangObj(user.getMenuId(), user.getRoleId(),
                                user.getActionType(), user.getOperationName(), now, operationRemark,
                                "EBANK_PLAN_VOUCHER", dataList);
                    }
				} catch (Exception e) {
					// Only the message is logged here, without a stack trace, before wrapping.
					Log.error(e.getMessage());
					throw new WorkFlowException(e.getMessage(), e);
				}
            } else if (user.getActionType().equals("DELETE")
                    || user.getActionType().equals("DISCARD")) {// 删除或作废
                // DELETE and DISCARD share this branch; the action type string itself is passed to
                // the engine as the third argument.
                try {
                    // The same five detail classes as NEXT and INPUT are treated as detail rows.
                    if (dataList.get(0) instanceof EBankPayVoucherDTO||dataList.get(0) instanceof EBankPlanVoucherDTO||dataList.get(0) instanceof EBankPayBatchBillDTO
                            ||dataList.get(0) instanceof EBankPayClearVoucherDTO||dataList.get(0) instanceof EBankPayCollectionBillDTO) {
                        if(dataList.get(0) instanceof EBankPayVoucherDTO){
                            // Delete names: pay voucher gives EBANK_PAY_DETAIL, batch bill
                            // EBANK_PAY_BATCH_BILL, collection bill EBANK_COLL_BILL, and clear
                            // voucher EBANK_CLEAR_DETAIL.
                            returnList = workFlow.doBatchDetailProcessDelOrDiscardObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_DETAIL", dataList, isAccount, inspectFlag);
                        }else if(dataList.get(0) instanceof EBankPayBatchBillDTO){
                            returnList = workFlow.doBatchDetailProcessDelOrDiscardObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_BATCH_BILL", dataList, isAccount, inspectFlag);
                        }else if(dataList.get(0) instanceof EBankPayCollectionBillDTO){
                            returnList = workFlow.doBatchDetailProcessDelOrDiscardObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_COLL_BILL", dataList, isAccount, inspectFlag);
                        }else if(dataList.get(0) instanceof EBankPayClearVoucherDTO){
                            returnList = workFlow.doBatchDetailProcessDelOrDiscardObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_CLEAR_DETAIL", dataList, isAccount, inspectFlag);
                        }else{
                            // Only plan vouchers are left for this else, so they are deleted or
                            // discarded as EBANK_PLAN_VOUCHER.
                            returnList = workFlow.doBatchDetailProcessDelOrDiscardObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PLAN_VOUCHER", dataList, isAccount, inspectFlag);
                        }
                    } else {
                        // Anything outside the detail list for delete takes this bill path and is
                        // cast to FVoucherDTO.
                        FVoucherDTO fDTO = (FVoucherDTO) ((FVoucherDTO) dataList.get(0)).getDetails().get(0);
                        // A plan-voucher first detail selects EBANK_PLAN_VOUCHER; every other
                        // detail class selects EBANK_PAY_DETAIL, and the bill list is passed as a
                        // whole.
                        if ((Object) fDTO instanceof EBankPlanVoucherDTO ) {
                            returnList = workFlow.doBatchBillProcessDelOrDiscardObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PLAN_VOUCHER", dataList, isAccount, inspectFlag);
                        } else {
                            returnList = workFlow.doBatchBillProcessDelOrDiscardObj(user.getMenuId(), user.getRoleId(),
                                    user.getActionType(), user.getOperationName(), now, operationRemark,
                                    "EBANK_PAY_DETAIL", dataList, isAccount, inspectFlag);
                        }
                    }
                } catch (Exception e) {
                    log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
                    throw new WorkFlowException(e.getMessage(), e);
                }
            }
            // Reached after every branch, including an unmatched action type, where the value is
            // still null.
            return returnList;
        } catch (Exception e) {
            // This also catches the WorkFlowException thrown by the inner handlers, so those are
            // logged once more and wrapped again before leaving the method.
            log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
            throw new WorkFlowException(e.getMessage(), e);
        }
    }

}
