package gov.df.f_ebank.util.constants;

/**
 * 电子支付配置常量
 */
public class EBankConfConstants {

	/** 全部财政机构（总部）编码 */
	public static final String ALL_FINANCE_ORG_CODE = "all";
}
