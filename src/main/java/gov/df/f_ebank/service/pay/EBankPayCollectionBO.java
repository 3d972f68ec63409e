/*
 * Records and deletes collection-request vouchers. Each change goes through the shared workflow
 * service before the ebank_coll_bill table is touched. On input, the first entry map of the list
 * is filled with a sequence-generated id, audit fields and a rule-based bill number. That map is
 * then copied into a DTO for the workflow and saved as-is. On delete, the stored rows are loaded
 * as DTOs, passed to the workflow, and then removed by finance code and bill number.
 */
package gov.df.f_ebank.service.pay;

import gov.df.f_ebank.api.pay.IEBankPayCollectionBill;
import gov.df.f_ebank.bean.pay.EBankPayCollectionBillDTO;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.fap.api.workflow.IBillTypeServices;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.log.Log;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.web.CurrentUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 说明：托收申请录入与删除
 * 
 */
@Service
public class EBankPayCollectionBO implements IEBankPayCollectionBill {

    @Autowired
    private EBankBaseDAO eBankBaseDAO;
    @Autowired
    private IBillTypeServices billTypeService;
    @Autowired
    private EBankWorkflowBO workflow;
    /**
     * 录入托收申请凭证
     * 
     * @param infoMap
     *            用户界面录入的数据，取第一条
     */
    @Override
    public void inputCollectionBill(List infoMap, String setYear, String vtCode, CurrentUser user)
            throws Exception {
        // Only the first map is used; an empty list throws IndexOutOfBoundsException. The caller's
        // map is changed in place and later saved, so every key put below becomes a column value.
        Map map = (Map) infoMap.get(0);
        user.setActionType("INPUT");
        // -----------begin获取工作流所需信息-----------
        List billList = new ArrayList();
        // The same sequence value serves as both the primary key and vou_bill_id, so the workflow
        // record and the stored row share one id.
        String id = generateCollBillId();
        map.put("id", id);
        map.put("vou_bill_id", id);
        map.put("set_year", setYear);
        map.put("vt_code", vtCode);
        map.put("create_date", DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
        map.put("create_operator", user.getUserName());
        // 根据系统编码规则,生成出凭证号
        String voCode = billTypeService.getBillNo(vtCode, map);
        map.put("bill_no", voCode);
        // Entity id is type code + id + finance code, e.g. type T, id 123, finance code F gives
        // "T123F".
        map.put("work_flow_entity_id", vtCode + id+map.get("finance_code"));
        EBankPayCollectionBillDTO BillDTO = new EBankPayCollectionBillDTO();
        // BeanUtils copies map keys that match DTO properties, so the workflow sees the same
        // values that are saved below.
        BeanUtils.copyProperties(BillDTO, map);
        billList.add(BillDTO);
        // 调用工作流
        workflow.doWorkFlow(user, "托收申请录入", billList);
        // -----------end获取工作流所需信息-----------
        // 保存凭证到数据库
        eBankBaseDAO.saveDataBySql("ebank_coll_bill", map, Integer.parseInt(setYear));
    };

    /**
     * 根据单据编号和财政编码，从数据库删除托收申请凭证
     * 
     * @param billno
     *            单据编号
     */
    @Override
    public void doCollectionBillDelete(String billno, String financeCode, String setYear,
            CurrentUser user) throws Exception {
        // 查出待删除的对象，以便删除时调用工作流的状态处理方法

        user.setActionType("DELETE");
        // Rows are loaded before deletion because the workflow needs the voucher objects to update
        // their state.
        List billList = getCollBill(billno, financeCode, setYear);
        workflow.doWorkFlow(user, "删除托收申请凭证", billList);
        eBankBaseDAO.executeBySql("delete from ebank_coll_bill where finance_code=? and bill_no=?", new String[] {
                financeCode, billno}, Integer
                .parseInt(setYear));
    }

    /*
     * 按单据编号和财政编码查询托收申请凭证
     */
    public List getCollBill(String billno, String financeCode, String setYear) {
        List list = eBankBaseDAO.findBeanBySql(
                "select * from ebank_coll_bill where finance_code=? and bill_no=?",
                new String[] {financeCode,billno}, EBankPayCollectionBillDTO.class, Integer
                        .parseInt(setYear));
        return list;
    }

    /**
     * 为申请编制一个单据维护表主键id
     * */
    public String generateCollBillId() {
        String numID = null;
        try {
            // Turns the checked sequence-service failure into an unchecked exception after logging
            // it.
            numID = UUIDRandom.generateNumberBySeqServer("EBANK_COLL_BILL_ID");// 由序列服务生成
            return numID;
        } catch (Exception e) {
            Log.error(e.getMessage() + ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
