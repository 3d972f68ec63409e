package gov.df.f_ebank.util.catche;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 电子支付服务端缓存
 */
public class EBankServerCache {

	/** 配置参数：财政编码#参数编码 -> 参数值 */
	public static final Map EPAY_CONF_PARAM_CACHE = Collections.synchronizedMap(new HashMap());

	/** 报文类型配置：财政编码 -> 报文类型列表 */
	public static final Map MSG_INFO_CACHE = Collections.synchronizedMap(new HashMap());

	/** 自动任务模拟用户：区划#年度#用户编码 -> CurrentUser */
	public static final Map JOB_USER_CACHE = Collections.synchronizedMap(new HashMap());
}
