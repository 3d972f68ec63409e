package gov.df.f_ebank.service.util;

/**
 * 电子零余额所有直接支付、授权支付相关的BTYPE的常量。
 */


public class EBankBtypeConstants {

    /**
     * 直接支付支付凭证
     */
    public static final String BTYPE_DIRECT_VOUCHER = "100";
    /**
     * 直接支付支付凭证冲销
     */
    public static final String BTYPE_DIRECT_VOUCHER_REFUND = "101";
    /**
     * 直接支付明细数据（批量）
     */
    public static final String BTYPE_DIRECT_BATCH_DETAIL = "102";
    /**
     * 直接支付明细数据（批量）冲销
     */
    public static final String BTYPE_DIRECT_BATCH_DETAIL_REFUND = "103";

    /**
     * 授权支付支付凭证（分散、财保、购销）
     */
    public static final String BTYPE_ACCREDIT_VOUCHER = "200";
    /**
     * 授权服务支付支付凭证（购销）的冲销
     */
    public static final String BTYPE_ACCREDIT_VOUCHER_REFUND = "201";
    /**
     * 授权支付支付凭证（购销- 负数凭证）
     */
    public static final String BTYPE_ACCREDIT_NEGATIVE_VOUCHER = "202";
    /**
     * ZYCK类型服务请求
     */
    public static final String BTYPE_ACCREDIT_ZYCK = "203";
    /**
     * 授权支付支付凭证（购销- 正负数凭证）
     */
    public static final String BTYPE_ACCREDIT_GWK = "204";
    /**
     * ZYCK冲销凭证
     */
    public static final String BTYPE_ACCREDIT_ZYCK_REFUND = "205";
    /**
     * 购销负数冲销凭证（蓝字）
     */
    public static final String BTYPE_ACCREDIT_GWK_REFUND = "206";

    /**
     * 实拨单据----单位批量明细数据查询
     */
    public static final String BTYPE_REALPAY_BATCH_DETAIL = "300";
    
    /**
     * 实拨--单位批量指定编码冲销
     */
    public static final String BTYPE_REALPAY_BATCH_REFUND = "301";

    /**
     * 机构改革--代发单位批量支付凭证明细数据查询
     */
    public static final String BTYPE_SALARY_DETAIL = "500";

    /**
     * 实拨--直接支付卡号剩余额度
     */
    public static final String BTYPE_PAYCARD_VOUCHER = "600";

    /**
     * 实拨卡号剩余额度--批量支付明细
     */
    public static final String BTYPE_PAYCARD_DETAIL = "601";

    /**
     * 实拨资金--实拨凭证
     */
    public static final String BTYPE_REALPAY_VOUCHER = "700";
    /**
     * 实拨资金--实拨凭证冲销
     */
    public static final String BTYPE_REALPAY_REFUND_VOUCHER = "701";

    /**
     * 资金变动方向--资金增加
     */
    public static final String DC_MONEY_FORWARD = "1";
    /**
     * 资金变动方向--资金减少（冲销凭证都算进去）
     */
    public static final String DC_MONEY_REVERSE = "-1";


}
