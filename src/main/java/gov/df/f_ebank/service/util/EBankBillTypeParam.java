/*
 * Keeps a static registry that maps a voucher type code, such as "5105" or "2301", to one
 * preconfigured instance of this class. Each instance describes how to query that voucher type:
 * its main and detail table names, the fields that relate them, prototype DTO objects, money
 * fields to sum, and flags for month-end balancing and merging. The static initializer builds and
 * registers every entry when the class loads, and getTableParam is the lookup used afterwards.
 * Lookups return the stored instance itself, not a copy, so calling a setter on a returned object
 * changes that entry for every later caller.
 */
package gov.df.f_ebank.service.util;

import gov.df.f_ebank.bean.domain.EBankPayAgentBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayClearBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayDayBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.bean.domain.EBankPlanAgentenBillDTO;
import gov.df.f_ebank.bean.domain.EBankPlanVoucherDTO;
import gov.df.f_ebank.bean.pay.EBankPayBatchBillDTO;
import gov.df.f_ebank.bean.pay.EBankPayBatchDetailDTO;
import gov.df.fap.bean.util.DTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 与付款凭证有关的凭证和单据查询参数
 *
 */
public class EBankBillTypeParam {
    /**
     * Written only by the static block below; after class loading it is only read. The concurrent
     * map lets parallel threads call getTableParam.
     */
    private static final ConcurrentHashMap<String, EBankBillTypeParam> allBillType = new ConcurrentHashMap<String, EBankBillTypeParam>();

    /**
     * Returns the same field as getMonthBalanceCombine. In the static block it is set to true only
     * for codes 5105, 5106 and 5109; every other entry keeps the boolean default of false.
     */
    public boolean isMonthBalanceCombine() {
        return isMonthBalanceCombine;
    }

    public void setMonthBalanceCombine(boolean monthBalanceCombine) {
        isMonthBalanceCombine = monthBalanceCombine;
    }

    /**
     * Same result as isMonthBalanceCombine under a get-style name.
     */
    public boolean getMonthBalanceCombine() {
        return isMonthBalanceCombine;
    }

    /**
     * Returns the shared registered instance for the code. For example, "2301" gives the entry
     * whose main table is EBANK_AGENT_BILL and whose balance type is "5108". An unregistered code
     * throws a RuntimeException instead of returning null. A null code makes ConcurrentHashMap.get
     * throw a NullPointerException before that check runs.
     */
    public static EBankBillTypeParam getTableParam(String billType) {
        EBankBillTypeParam tableParam = allBillType.get(billType);
        if (tableParam == null) {
            throw new RuntimeException("没有配置当前凭证类型的表信息");
        }
        return tableParam;
    }

    /**
     * Name of the bill (header) table. The letter case differs between entries, for example
     * EBANK_PAY_BILL and ebank_acc_bill, and is stored exactly as given.
     */
    private String mainTable;
    //用来存放使用哪个字段进行汇总的列表
    private List sumFileName = new ArrayList();
    /**
     * Name of the detail table whose rows belong to a bill in mainTable through relatedField.
     */
    private String detailTable;

    //dto对象
    private DTO billDtoObject;

    /**
     * A single prototype detail DTO per entry. It is handed out by reference, so all callers share
     * the same object.
     */
    private DTO detailDtoObject;

    //用于关联两个表的实体字段
    private String[] relatedField;
    //特殊字段名
    private String[] specialFields;

    //月底结账月结凭证处理是否合并(5105 5106 5109)
    private boolean isMonthBalanceCombine;

    //结账类型
    private String balanceType;
    //生成的凭证的来源，可以有多个
    private String[] voucherSource;

    /**
     * Null unless set. Entry 2104 lists {"5105"}; entries 2301, 2302, 2205 and 2206 list {"5201",
     * "8202"}. Every listed code is itself a key in the registry, so it can be passed back to
     * getTableParam.
     */
    public String[] getVoucherSource() {
        return voucherSource;
    }

    public void setVoucherSource(String[] voucherSource) {
        this.voucherSource = voucherSource;
    }

    /**
     * Null unless set. Codes 8202, 2204 and 8209 point to "5105", and codes 2301 and 2302 point to
     * "5108". Both values are registered keys.
     */
    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    /**
     * Null for every entry except 5105, 5106 and 5109, which carry {"set_month"}. Callers must
     * handle the null case.
     */
    public String[] getSpecialFields() {
        return specialFields;
    }

    public void setSpecialFields(String[] specialFields) {
        this.specialFields = specialFields;
    }

    /**
     * A single prototype bill DTO per entry, returned by reference and not copied.
     */
    public DTO getBillDtoObject() {
        return billDtoObject;
    }

    public void setBillDtoObject(DTO billDtoObject) {
        this.billDtoObject = billDtoObject;
    }

    public DTO getDetailDtoObject() {
        return detailDtoObject;
    }

    public void setDetailDtoObject(DTO detailDtoObject) {
        this.detailDtoObject = detailDtoObject;
    }

    //【重要】 1为合并 0为不合并（当前月和历史合并发生时，不用根据额度来源判断）
    /***
     * 现在是使用此字段来进行合并或者不合并
     * 为1是合并 为0是不合并
     */
    public int getUniteBillFlag() {
        // The field starts at 1, meaning merge. Of all registered entries, only 2205 sets it to 0.
        return uniteBillFlag;
    }

    public void setUniteBillFlag(int uniteBillFlag) {
        this.uniteBillFlag = uniteBillFlag;
    }

    private int uniteBillFlag = 1;

    /**
     * Holds distinct field names added through addUpdateFields.
     */
    private List updateFields = new ArrayList();

    static {
        EBankBillTypeParam tableParam = new EBankBillTypeParam();
        //入账处理
        tableParam = new EBankBillTypeParam();
        // Configuration for code 5105. The first object created above is replaced by this new
        // instance before anything uses it, so each code gets its own separate object.
        tableParam.setMainTable("EBANK_PLAN_AGENT_BILL");
        tableParam.setDetailTable("EBANK_PLAN_VOUCHER");
        // The pair holds the ID column first and the number column second, and links detail rows
        // to their bill.
        tableParam.setRelatedField(new String[]{"AGENT_BILL_ID", "AGENT_BILL_NO"});
        tableParam.setBillDtoObject(new EBankPlanAgentenBillDTO());
        tableParam.setDetailDtoObject(new EBankPlanVoucherDTO());
        tableParam.addSumFileName("plan_money", "plan_money");
        tableParam.setSpecialFields(new String[]{"set_month"});
        //该凭证类型合并 @里面关联月底结账（凭证构造）
        tableParam.setMonthBalanceCombine(true);
        // Registers the entry under its code. A later put with the same key would replace this
        // entry.
        allBillType.put("5105", tableParam);
        //月初全补
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_PAY_BILL");
        tableParam.setDetailTable("EBANK_PAY_DETAIL");
        tableParam.setRelatedField(new String[]{"VOUCHER_BILL_ID", "VOUCHER_BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayVoucherBillDTO());
        tableParam.setDetailDtoObject(new EBankPayVoucherDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        allBillType.put("5201", tableParam);
        //月初残补
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_PAY_BILL");
        tableParam.setDetailTable("EBANK_PAY_DETAIL");
        tableParam.setRelatedField(new String[]{"VOUCHER_BILL_ID", "VOUCHER_BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayVoucherBillDTO());
        tableParam.setDetailDtoObject(new EBankPayVoucherDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        // Same tables and DTOs as 5201 but a separate instance, differing only in its link to
        // balance type 5105.
        tableParam.setBalanceType("5105");
        allBillType.put("8202", tableParam);
        //清理
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_CLEAR_BILL");
        tableParam.setDetailTable("EBANK_CLEAR_DETAIL");
        tableParam.setRelatedField(new String[]{"CLEAR_BILL_ID", "CLEAR_BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayClearBillDTO());
        tableParam.setDetailDtoObject(new EBankPlanVoucherDTO());
        tableParam.addSumFileName("plan_money", "plan_money");
        tableParam.setSpecialFields(new String[]{"set_month"});
        //该凭证类型合并 @里面关联月底结账（凭证构造）
        tableParam.setMonthBalanceCombine(true);
        // Codes 5106, 5109 and 5108 all read EBANK_CLEAR_BILL and EBANK_CLEAR_DETAIL with
        // plan_money. Only 5106 and 5109 also add set_month and month-balance merging.
        allBillType.put("5106", tableParam);
        //5109
        //清理冻结额度注销
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_CLEAR_BILL");
        tableParam.setDetailTable("EBANK_CLEAR_DETAIL");
        tableParam.setRelatedField(new String[]{"CLEAR_BILL_ID", "CLEAR_BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayClearBillDTO());
        tableParam.setDetailDtoObject(new EBankPlanVoucherDTO());
        tableParam.addSumFileName("plan_money", "plan_money");
        //该特殊字段用来保存是否是跟月结合在一起 的,现在用来当是跨年度（年底结账）时候的当月下达生成的额度，是否关联月底结账
        tableParam.setSpecialFields(new String[]{"set_month"});
        //该凭证类型合并 @里面关联月底结账（凭证构造）
        tableParam.setMonthBalanceCombine(true);
        allBillType.put("5109", tableParam);

        //5108
        //年底结余清理
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_CLEAR_BILL");
        tableParam.setDetailTable("EBANK_CLEAR_DETAIL");
        tableParam.setRelatedField(new String[]{"CLEAR_BILL_ID", "CLEAR_BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayClearBillDTO());
        tableParam.setDetailDtoObject(new EBankPlanVoucherDTO());
        tableParam.addSumFileName("plan_money", "plan_money");
        allBillType.put("5108", tableParam);

        //入账划付
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_PLAN_AGENTEN_BILL");
        tableParam.setDetailTable("EBANK_PLAN_VOUCHER");
        tableParam.setRelatedField(new String[]{"AGENTEN_BILL_ID", "AGENTEN_BILL_NO"});
        // Marks 5105 as the source of the vouchers this type generates.
        tableParam.setVoucherSource(new String[]{"5105"});
        tableParam.setBillDtoObject(new EBankPlanAgentenBillDTO());
        tableParam.setDetailDtoObject(new EBankPlanVoucherDTO());
        tableParam.addSumFileName("plan_money", "plan_money");
        allBillType.put("2104", tableParam);
        //直接支付结果反馈
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_PAY_BILL");
        tableParam.setDetailTable("ebank_pay_detail");
        tableParam.setRelatedField(new String[]{"VOUCHER_BILL_ID", "VOUCHER_BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayVoucherBillDTO());
        tableParam.setDetailDtoObject(new EBankPayVoucherDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        allBillType.put("2203", tableParam);
        //直接支付结果反馈--购销（同一张凭证，根据是否是配额分成两条处理）
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_PAY_BILL");
        tableParam.setDetailTable("ebank_pay_detail");
        tableParam.setRelatedField(new String[]{"VOUCHER_BILL_ID", "VOUCHER_BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayVoucherBillDTO());
        tableParam.setDetailDtoObject(new EBankPayVoucherDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        tableParam.setBalanceType("5105");
        // Same setup as 2203 plus balance type 5105.
        allBillType.put("2204", tableParam);
        //额度支付结果反馈
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_AGENT_BILL");
        tableParam.setDetailTable("ebank_pay_detail");
        tableParam.setRelatedField(new String[]{"AGENT_BILL_ID", "AGENT_BILL_NO"});
        tableParam.setVoucherSource(new String[]{"5201", "8202"});
        tableParam.setBillDtoObject(new EBankPayAgentBillDTO());
        tableParam.setDetailDtoObject(new EBankPayVoucherDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        tableParam.setBalanceType("5108");
        // Entries 2301 and 2302 hold identical settings but are distinct objects, so changing one
        // leaves the other unchanged.
        allBillType.put("2301", tableParam);

        //额度支付结果反馈
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_AGENT_BILL");
        tableParam.setDetailTable("ebank_pay_detail");
        tableParam.setRelatedField(new String[]{"AGENT_BILL_ID", "AGENT_BILL_NO"});
        tableParam.setVoucherSource(new String[]{"5201", "8202"});
        tableParam.setBillDtoObject(new EBankPayAgentBillDTO());
        tableParam.setDetailDtoObject(new EBankPayVoucherDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        tableParam.setBalanceType("5108");
        allBillType.put("2302", tableParam);

        //日清日结（月结）
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("ebank_acc_bill");
        tableParam.setDetailTable("ebank_pay_detail");
        tableParam.setRelatedField(new String[]{"ACC_BILL_ID", "ACC_BILL_NO"});
        tableParam.setVoucherSource(new String[]{"5201", "8202"});
        tableParam.setBillDtoObject(new EBankPayDayBillDTO());
        tableParam.setDetailDtoObject(new EBankPayVoucherDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        // The only entry that switches merging off (0). It also uses EBankPayDayBillDTO, the same
        // bill DTO as 2206, although its main table is different.
        tableParam.setUniteBillFlag(0);
        allBillType.put("2205", tableParam);
        //日清日结
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("ebank_day_bill");
        tableParam.setDetailTable("ebank_pay_detail");
        tableParam.setRelatedField(new String[]{"DAY_BILL_ID", "DAY_BILL_NO"});
        tableParam.setVoucherSource(new String[]{"5201", "8202"});
        tableParam.setBillDtoObject(new EBankPayDayBillDTO());
        tableParam.setDetailDtoObject(new EBankPayVoucherDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        allBillType.put("2206", tableParam);
        //批量直接支付复核下达
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("ebank_pay_batch_bill");
        tableParam.setDetailTable("ebank_pay_batch_detail");
        // Only one relating column here, unlike the two-element pairs elsewhere, so code that
        // reads relatedField must not assume a second element.
        tableParam.setRelatedField(new String[]{"BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayBatchBillDTO());
        tableParam.setDetailDtoObject(new EBankPayBatchDetailDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        allBillType.put("8207", tableParam);
        //全局效率申请--计划额度增加
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_PAY_BILL");
        tableParam.setDetailTable("EBANK_PAY_DETAIL");
        tableParam.setRelatedField(new String[]{"VOUCHER_BILL_ID", "VOUCHER_BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayVoucherBillDTO());
        tableParam.setDetailDtoObject(new EBankPayVoucherDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        allBillType.put("5207", tableParam);
        //全局效率申请--计划额度减少
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_PAY_BILL");
        tableParam.setDetailTable("ebank_pay_detail");
        tableParam.setRelatedField(new String[]{"VOUCHER_BILL_ID", "VOUCHER_BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayVoucherBillDTO());
        tableParam.setDetailDtoObject(new EBankPayVoucherDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        allBillType.put("3208", tableParam);
        //全局效率申请--额度支出（只用在结账中）
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("EBANK_PAY_BILL");
        tableParam.setDetailTable("EBANK_PAY_DETAIL");
        tableParam.setRelatedField(new String[]{"VOUCHER_BILL_ID", "VOUCHER_BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayVoucherBillDTO());
        tableParam.setDetailDtoObject(new EBankPayVoucherDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        tableParam.setBalanceType("5105");
        // Same tables as 5207 and 3208, but linked to balance type 5105 for month-end processing.
        allBillType.put("8209", tableParam);

        //全局效率申请--批量支付下达额度到账状态反馈
        tableParam = new EBankBillTypeParam();
        tableParam.setMainTable("ebank_pay_batch_bill");
        tableParam.setDetailTable("ebank_pay_batch_detail");
        tableParam.setRelatedField(new String[]{"BILL_NO"});
        tableParam.setBillDtoObject(new EBankPayBatchBillDTO());
        tableParam.setDetailDtoObject(new EBankPayBatchDetailDTO());
        tableParam.addSumFileName("pay_money", "pay_money");
        // The last registration. It repeats the batch tables and DTOs of 8207 under a separate
        // code.
        allBillType.put("5210", tableParam);
    }

    public String getMainTable() {
        return mainTable;
    }

    public void setMainTable(String mainTable) {
        this.mainTable = mainTable;
    }

    public String getDetailTable() {
        return detailTable;
    }

    public void setDetailTable(String detailTable) {
        this.detailTable = detailTable;
    }

    /**
     * Returns the stored array itself, so changing its elements changes the shared entry.
     */
    public String[] getRelatedField() {
        return relatedField;
    }

    public void setRelatedField(String[] relatedField) {
        this.relatedField = relatedField;
    }

    /**
     * Appends one two-element Object[] of {detail field, bill field} to the list. Every registered
     * entry adds one such pair with the same name on both sides, for example {"pay_money",
     * "pay_money"}. Duplicate pairs are not filtered out.
     */
    public void addSumFileName(String deltailFieldName, String billFieldName) {
        sumFileName.add(new Object[]{deltailFieldName, billFieldName});
    }

    /**
     * Returns the live list of Object[] pairs. Each element must be cast back to Object[], where
     * index 0 is the detail field and index 1 is the bill field.
     */
    public List getSumFileName() {
        return sumFileName;
    }

    /**
     * Skips a name already present, judged by equals on a linear scan, so each name appears at
     * most once. Adding "pay_money" twice keeps a single entry. A null name is stored once as
     * well.
     */
    public void addUpdateFields(String fieldName) {
        if (!updateFields.contains(fieldName))
            updateFields.add(fieldName);
    }
}
