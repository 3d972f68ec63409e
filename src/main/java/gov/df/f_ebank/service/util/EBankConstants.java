/*
 * Holds shared constants for the e-bank service: configuration property key names, module ids,
 * message type codes, bill and work status codes, and record field names. HOME_PATH is the only
 * field with behaviour: it reads the user.home system property once, when the class is first
 * initialised. The static final String fields are compile-time constants and are copied into the
 * classes that use them. The lower-case fields are plain static variables without final, so any
 * code can reassign them at runtime, and every reader then sees the last value stored.
 */
package gov.df.f_ebank.service.util;

public class EBankConstants {
	/**
	 * 标志位用于区分未开放的功能 int like hard code
	 */
	public static final String EPAY_DETAIL_MSG = "1";
	/**
	 * 金额标识位
	 */
	public static final String EPAY_CODE_COMPARISON = "900";

	/**
	 * 区分省会标识集合
	 */
	public static final String EPAY_MSG_ACCT_PB = "5501";

	/**
	 * Paired with EPAY_MSG_ACCT_PB above; the two codes differ only in the last digit, so they
	 * must be compared as whole strings.
	 */
	public static final String EPAY_MSG_ACCT_CB = "5502";

	/**
	 * xml生成类型 ：单笔退还 =1 2=全部退还
	 */
	public static final String XML_REFUND_TYPE_SINGEL = "1";

	/**
	 * XML_REFUND_TYPE_SINGEL and XML_REFUND_TYPE_ALL hold the same strings, '1' and '2', as
	 * single_refund_type and all_refund_type further down. The later pair is not final, so the two
	 * pairs agree only while those fields keep their initial values.
	 */
	public static final String XML_REFUND_TYPE_ALL = "2";

	/**
	 * The leading slash makes this an absolute classpath resource name when it is passed to
	 * Class.getResource or getResourceAsStream.
	 */
	public static final String URL_FILE = "/evoucher_url.properties";// openEstamp配置文件
	/**
	 * Evaluated once during class initialisation. It is not final, so it is not inlined, and later
	 * changes to the user.home property do not reach it.
	 */
	public static String HOME_PATH = System.getProperties().getProperty(
			"user.home");

	/**
	 * This string and the epay.* and ebank.* strings below are key names, not the settings
	 * themselves. The actual values come from whatever configuration lookup is given these keys.
	 */
	public static final String EPAY_CLIENT_URL_ESTAMP_PARAM = "epay.client.url.estamp";// epay
																					// openEstamp签章地址

	public static final String EPAY_CLIENT_URL_EVOUCHER = "epay.client.url.evoucher";// 凭证附件打印地址
	
	/**
	 * The batch-size keys hold text like every other key here. Any numeric meaning comes from the
	 * code that reads the configured value.
	 */
	public static final String ASSP_STAMP_BATCH_SIZE_PARAM = "epay.assp.batch.stamp";// 批量签章数量

	public static final String ASSP_SIGN_BATCH_SIZE_PARAM = "epay.assp.batch.sign";// 签章数量

	public static final String EPAY_CA_SUBJECT_PARAM = "epay.ca.subject";//  通用服务器用户名称

	public static final String EPAY_JOB_USER_PARAM = "epay.job.user";//  任务用户名称

	public static final String EPAY_OCX_CLASSID_PARAM = "epay.ocx.classid";
	public static final String EPAY_URL_ESTAMP_PARAM = "epay.url.estamp";
	
	// openEstamp调用webservice地址
	public static final String EBANK_URL_WEBSERVICE_PARAM = "ebank.url.webservice";

	public static final String EPAY_STAMP_AUTH_ENABLE = "epay.stamp.auth.enable";

	
	
	
	public static final String EPAY_ASSP_LOG_CLIENT_PARAM = "epay.assp.log.client";// 前置机log4地址

	public static final String EPAY_ASSP_LOG_SERVER_PARAM = "epay.assp.log.server";
	public static final String EPAY_ASSP_QUEUE_MOF = "epay.assp.queue.mof"; //mof 队列
	
	public static final String EPAY_ASSP_QUEUE_PB = "epay.assp.queue.pb"; //pb 队列
	
	public static final String EPAY_ASSP_QUEUE_CB = "epay.assp.queue.cb"; //cb 队列
	
	public static final String EPAY_ASSP_STAMP_ORG = "epay.assp.stamp.org";
	
	public static final String EPAY_INSPECT = "epay.inspect"; //检查模式
	

	/**
	 * 参数设置 是否可以使用
	 */
	public static final String STATUS_SEND = "1";

	/**
	 * STATUS_SEND and STATUS_UNSEND form the '1' and '0' pair for the usable flag documented
	 * above.
	 */
	public static final String STATUS_UNSEND = "0";

	public static final String SEQ_EPAY_ACCT = "SEQ_EPAY_ACCT";

	/**
	 * 计划 代理银行签署
	 */
	public static final String PLAN_AGENT_BILL_SIGN_MODULE_ID = "118002120";

	/**
	 * Every module id is a nine-digit string. The ids in the signing groups end in 20 (the GL
	 * refund variant ends in 21), while the data-sending ids further down end in 10. Because they
	 * are strings, they must be compared with equals.
	 */
	public static final String PLAN_AGENTEN_BILL_SIGN_MODULE_ID = "118002220";

	public static final String PLAN_CLEAR_BILL_SIGN_MODULE_ID = "118002320";

	/**
	 * 支付 清算支持机构
	 */
	public static final String PAY_CLEAR_BILL_SIGN_MODULE_ID = "118003320";

	public static final String PAY_VOUCHER_BILL_DIRECT_SIGN_MODULE_ID = "118003220";

	public static final String PAY_VOUCHER_BILL_ACCREDIT_SIGN_MODULE_ID = "118004120";

	public static final String PAY_AGENT_BILL_DIRECT_SIGN_MODULE_ID = "118003420";
	public static final String PAY_AGENT_BILL_ACCREDIT_SIGN_MODULE_ID = "118004220";

	public static final String PAY_AGENT_BILL_REFUND_DIRECT_SIGN_MODULE_ID = "118003620";
	public static final String PAY_AGENT_BILL_REFUND_ACCREDIT_SIGN_MODULE_ID = "118004420";

	public static final String PAY_VOUCHER_BILL_REFUND_DIRECT_SIGN_MODULE_ID = "118003720";
	public static final String PAY_VOUCHER_BILL_REFUND_ACCREDIT_SIGN_MODULE_ID = "118004520";

	public static final String PAY_ACC_BILL_SIGN_MODULE_ID = "118003520";
	public static final String PAY_ACC_BILL_REFUND_SIGN_MODULE_ID = "118003820";

	public static final String PAY_DAY_BILL_SIGN_MODULE_ID = "118004320";
	public static final String PAY_DAY_BILL_REFUND_SIGN_MODULE_ID = "118004620";

	/**
	 * 实拨
	 */
	public static final String PAY_VOUCHER_BILL_FACT_SIGN_MODULE_ID = "118005120";
	// GL_ID
	public static final String PAY_VOUCHER_BILL_FACT_RRFUND_SIGN_MODULE_ID_GL = "118005221";
	// 原ID
	public static final String PAY_VOUCHER_BILL_FACT_RRFUND_SIGN_MODULE_ID = "118005220";

	/**
	 * 计划数据传送
	 */
	public static final String PLAN_AGENT_BILL_SEND_MODULE_ID = "118002110";
	public static final String PLAN_CLEAR_BILL_SEND_MODULE_ID = "118002310";

	/**
	 * 支付数据传送
	 */
	public static final String PAY_VOUCHER_BILL_SEND_MODULE_ID = "118003210";
	public static final String PAY_CLEAR_BILL_SEND_MODULE_ID = "118003310";

	/**
	 * 授权支付数据传送模块编号
	 */
	public static final String AUTHORIZE_PAY_VOUCHER_BILL_SEND_MODULE_ID = "118004110";

	/**
	 * 实拨支付数据传送模块编号
	 */
	public static final String FACT_PAY_BILL_SEND_MODULE_ID = "118005110";

	/**
	 * 每日流程状态
	 */
	public static final String FLOW_STATUS_EVER_DO = "008";

	/**
	 * 默认财政机构编码
	 */

	public static final String DEFAULT_FINANCE_ORG_CODE = "000000";

	/**
	 * Eight bill status codes, '0' to '7', one for each state name. They are strings, so equals is
	 * required; == on the int-looking text does not work.
	 */
	public static final String EBANK_PAY_BILLSTATUS_INPUT = "0";
	public static final String EBANK_PAY_BILLSTATUS_ADVANCE = "1";
	public static final String EBANK_PAY_BILLSTATUS_PAY = "2";
	public static final String EBANK_PAY_BILLSTATUS_SEND = "3";
	public static final String EBANK_PAY_BILLSTATUS_CLEAR = "4";
	public static final String EBANK_PAY_BILLSTATUS_BACK = "5";
	public static final String EBANK_PAY_BILLSTATUS_CONFIRM_ADVANCE = "6";
	public static final String EBANK_PAY_BILLSTATUS_CONFIRM_CANCEL_ADVANCE = "7";

	/**
	 * The only int constant in the class. Unlike the status strings above, it is compared
	 * numerically.
	 */
	public static final int EBANK_PAY_PROCESS_END = 1;// 状态 1

	/**
	 * 默认未兑付状态
	 */
	public static String unpaid = "1";

	/**
	 * 支付成功
	 */
	public static String pay_success = "2";

	/**
	 * 支付失败
	 */
	public static String pay_failed = "3";

	/**
	 * 是否退回
	 */
	public static String is_ret = "4";
	/**
	 * 退回类型----还款
	 */
	public static String repayment = "0";
	/**
	 * 退回类型----退款
	 */
	public static String refund = "1";

	/**
	 * 票据类型：清算资金—划出
	 */
	public static String clear_account_type = "21";

	/**
	 * 票据类型：代理银行资金
	 */
	public static String agent_account_type = "31";
	
	/**
	 * This field and the operator and date fields that follow each hold a string equal to the
	 * field's own name. They are key names, not values, and are not final.
	 */
	public static String advance_operator="advance_operator";
	
	public static String advance_date="advance_date";
	
	public static String confirm_advance_operator="confirm_advance_operator";
	
	public static String confirm_advance_date="confirm_advance_date";
	
	public static String cancel_advance_operator="cancel_advance_operator";
	
	public static String cancel_advance_date="cancel_advance_date";
	
	public static String confirm_user="confirm_user";
	
	public static String pay_date="pay_date";

	public static String cancel_check_operator="cancel_check_operator";
	
	public static String cancel_check_date="cancel_check_date";

	/**
	 * cash1 is '1' and cash001 is '001'. A string comparison never treats them as equal, even
	 * though both read as the number one.
	 */
	public static String cash1="1";//现金
	
	public static String cash001="001";//现金转账
	
	public static String plan="5105";//计划
	

	/**
	 * 全额退票
	 */
	public static String all_refund_type = "2";
	/**
	 * 单笔
	 */
	public static String single_refund_type = "1";
	/**
	 * 垫款人
	 */
	public static String advance_no = "advance_no";
	/**
	 * 垫款人名称
	 */
	public static String advance_name = "advance_name";
	/**
	 * 业务类型码-支付授权
	 */
	public static String business_card_code = "2";
	/**
	 * 业务类型码-授权支付
	 */
	public static String business_batch_code = "4";
	/*************************
	 * 获取收款人账户
	 */
	// 支付单新增获取账户0
	public static String menutype_pay_pay_account = "0";

	// 一级指标新增获取账户1
	public static String menutype_clear_pay_account = "1";

	// 一级指标新增获取账户2
	public static String menutype_clear_clear_account = "2";

	// 批量支付获取原收款人信息3
	public static String menutype_batch_old_payee_account = "3";

	// 支付授权获取原收款人信息，包括授权支付4
	public static String menutype_pay_business_card_old_payee_account = "4";

	// 实拨资金支付单新增获取账户5
	public static String menutype_fact_pay_account = "5";

	// 直接支付
	public static String direct_msg_type = "5201";

	// 授权支付
	public static String accredit_msg_type = "8202";

	// 集中收款
	public static String collection_msg_type = "8209";

	// 实拨资金
	public static String fact_msg_type = "5207";

	// 直接支付批量
	public static String direct_batch_msg_type = "5210";

	// 凭证报解申请
	public static String collection_apply_msg_type = "2208";

	// 授权支付批量
	public static String accredit_batch_msg_type = "8207";

	// 支付账户对照变更
	public static String pay_card_change_msg_type = "2222";

	// 已开卡开户
	public static String pay_card_info_msg_type = "2221";
	
	//直接支付入账
	public static String direct_acc_msg_type="2205";
	
	/**
	 * 电子回单状态
	 */
	public static String work_status_unconfirm ="001";
	
	/**
	 * The work status codes defined here are '001', '002' and '004'; no constant holds '003'.
	 */
	public static String work_status_confirm ="002";
	
	public static String work_status_UNAUDIT ="004";

}
