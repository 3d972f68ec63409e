package gov.df.f_ebank.util.constants;

/**
 * 电子凭证库Web服务的接口方法名
 */
public class ElectronicsConfig {

	/** 将盖章凭证写入凭证库 */
	public static final String METHOD_SAVESTAMPVOUCHER = "saveStampVoucher";

	/** 将签名凭证写入凭证库 */
	public static final String METHOD_SAVESIGNVOUCHER = "saveSignVoucher";

	/** 按凭证号盖章 */
	public static final String METHOD_SIGNSTAMPBYNOS = "signStampByNos";

	/** 按凭证号盖章并发送 */
	public static final String METHOD_SIGNSTAMPBYNOSANDSEND = "signStampByNosAndSend";

	/** 按凭证号签名 */
	public static final String METHOD_SIGNBYNOS = "signByNos";

	/** 按凭证号签名并发送 */
	public static final String METHOD_SIGNPBYNOSANDSEND = "signByNosAndSend";

	/** 作废印章 */
	public static final String METHOD_CANCELSTAMP = "cancelStamp";

	/** 确认凭证签收成功 */
	public static final String METHOD_CONFIRMVOUCHER = "confirmVoucher";

	/** 确认凭证签收失败 */
	public static final String METHOD_CONFIRMVOUCHERFAIL = "confirmVoucherFail";

	/** 作废凭证 */
	public static final String METHOD_DISCARDVOUCHER = "discardVoucher";

	/** 查询已发送凭证的状态 */
	public static final String METHOD_QUERYSENTVOUCHERSTATUS = "querySentVoucherStatus";

	/** 查询印章列表 */
	public static final String METHOD_QUERYSTAMPLIST = "queryStampList";

	/** 查询签章位置 */
	public static final String METHOD_QUERYSTAMPPOSITION = "queryStampPosition";

	/** 查询凭证打印次数 */
	public static final String METHOD_QUERYVOUCHERPRINTCOUNT = "queryVoucherPrintCount";

	/** 查询凭证类型 */
	public static final String METHOD_QUERYVOUCHERTYPE = "queryVoucherType";

	/** 读取凭证 */
	public static final String METHOD_READVOUCHER = "readVoucher";

	/** 再次读取未确认的凭证 */
	public static final String METHOD_READVOUCHERAGAIN = "readVoucherAgain";

	/** 按凭证号读取凭证 */
	public static final String METHOD_READVOUCHERBYNO = "readVoucherByNo";

	/** 退回凭证 */
	public static final String METHOD_RETURNVOUCHER = "returnVoucher";

	/** 写入并发送凭证 */
	public static final String METHOD_SAVEANDSENDVOUCHER = "saveAndSendVoucher";

	/** 发送凭证 */
	public static final String METHOD_SENDVOUCHER = "sendVoucher";

	/** 发送数据 */
	public static final String METHOD_SENDDATA = "sendData";

	/** 拉取数据 */
	public static final String METHOD_REQUESTDATA = "requestData";

	/** 打包获取数据 */
	public static final String METHOD_GETDATA = "getData";

	/** 导出凭证PDF */
	public static final String METHOD_EXPORTPDF = "exportPDF";
}
