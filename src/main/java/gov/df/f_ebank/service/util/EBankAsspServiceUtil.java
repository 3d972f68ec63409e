package gov.df.f_ebank.service.util;

import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.service.assp.AsspInterfaceLogBO;
import gov.df.f_ebank.util.common.LogUtil;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.f_ebank.util.constants.ElectronicsConfig;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;

import java.net.ConnectException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** 
 * @describe <p>电子凭证WebService接口调用服务类：</p>
 */
@Component
public class EBankAsspServiceUtil {

	private static Logger log = Logger.getLogger(EBankAsspServiceUtil.class);
	@Autowired
	private IParamConf paramConfBusiness;
	@Autowired
	private SmallTransService transExe;
	@Autowired
	private AsspInterfaceLogBO asspInterface;

	/**
	 * Not read by doInVoke, which uses its own local URL from configuration.
	 */
	private static String serviceUrl;
	
	/**
	 * Cache of the method names to log, filled lazily by isNeedLog. It is shared by all instances
	 * and all regions.
	 */
	private static List LOG_METHOD_SERVER = null;
	
	public static void main(String[] args) {
		System.out.println(System.getProperty("os.name"));
	}

	/**
	 * Returns true only when the "isCallEvoucher" property, after trimming, equals "1".
	 */
	public boolean isNeed(){
		return "1".equals(PropertiesServerUtil.getProperty("isCallEvoucher").trim());
	}
	
	/**
	 * <p>将会计凭证写入凭证库</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherxmls
	 * @return
	 * @throws Exception
	 */
	public Map saveStampVoucher(String ucode, String fincode, int setyear,String vouchercode, byte[] voucherxmls) throws Exception {
		// A null or empty map is treated as a failed write and turned into an exception. The
		// message points to the store URL as the likely cause.
		Map result = (Map) doInVoke(ElectronicsConfig.METHOD_SAVESTAMPVOUCHER, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, voucherxmls }, ucode,vouchercode,setyear,fincode);
		if (result == null || result.size() == 0) {
			throw new Exception("电子凭证写入凭证库失败，请检查凭证库URL是否正确！");
		}
		return result;
	}

	/**
	 * <p>单位经办人用电子印章盖章</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param signinfos
	 * @param stampinfo
	 * @return
	 * @throws Exception
	 */
	public Map signStampByNos(String ucode, String fincode, int setyear,String vouchercode, byte[] signinfos, String stampinfo) throws Exception {
		// The result is returned as is, with no empty check, unlike saveStampVoucher.
		return (Map) doInVoke(ElectronicsConfig.METHOD_SIGNSTAMPBYNOS, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, signinfos, stampinfo }, ucode,vouchercode,setyear,fincode);
	}

	/**
	 * <p>单位经办人用电子印章盖章发送</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param signinfos
	 * @param sealinfo
	 * @param srcOrgCode
	 * @param destOrgCode
	 * @return
	 * @throws Exception
	 */
	public Map signStampByNosAndSend(String ucode, String fincode, int setyear,String vouchercode, byte[] signinfos, String sealinfo,String srcOrgCode,String destOrgCode) throws Exception {
		Map result = (Map) doInVoke(ElectronicsConfig.METHOD_SIGNSTAMPBYNOSANDSEND, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, signinfos, sealinfo,srcOrgCode,destOrgCode }, ucode,vouchercode,setyear,fincode);
		return result;
	}

	/**
	 * <p>领导用电子证书签名</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param signinfos
	 * @param sealinfo
	 * @return
	 * @throws Exception
	 */
	public Map signByNos(String ucode, String fincode, int setyear,String vouchercode, byte[] signinfos, String sealinfo) throws Exception {
		Map result = (Map) doInVoke(ElectronicsConfig.METHOD_SIGNBYNOS, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, signinfos,sealinfo }, ucode,vouchercode,setyear,fincode);
		return result;
	}

	/**
	 * <p>领导用电子证书盖章发送</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param signinfos
	 * @param sealinfo
	 * @param srcOrgCode
	 * @param destOrgCode
	 * @return
	 * @throws Exception
	 */
	public Map signByNosAndSend(String ucode, String fincode, int setyear, String vouchercode, byte[] signinfos, String sealinfo,String srcOrgCode,String destOrgCode) throws Exception {
		Map result = (Map) doInVoke(ElectronicsConfig.METHOD_SIGNPBYNOSANDSEND, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, signinfos, sealinfo,srcOrgCode,destOrgCode }, ucode,vouchercode,setyear,fincode);
		return result;
	}

	/**
	 * <p>作废电子印章</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param vouchernos
	 * @throws Exception
	 */
	public void cancelStamp(String ucode, String fincode, int setyear,String vouchercode, String[] vouchernos) throws Exception {
		doInVoke(ElectronicsConfig.METHOD_CANCELSTAMP, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, vouchernos }, ucode,vouchercode,setyear,fincode);
	}

	/**
	 * <p>确认凭证成功</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherno
	 * @throws Exception
	 */
	public void confirmVoucher(String ucode, String fincode, int setyear,String vouchercode, Object[] voucherno) throws Exception {
		doInVoke(ElectronicsConfig.METHOD_CONFIRMVOUCHER, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, voucherno }, ucode,vouchercode,setyear,fincode);
	}

	/**
	 * <p>确认凭证失败</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherno
	 * @param status
	 * @throws Exception
	 */
	public void confirmVoucherFail(String ucode, String fincode, int setyear,String vouchercode, String[] voucherno, String[] status) throws Exception {
		doInVoke(ElectronicsConfig.METHOD_CONFIRMVOUCHERFAIL, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, voucherno, status }, ucode,vouchercode,setyear,fincode);
	}

	/**
	 * <p>作废电子凭证</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherno
	 * @throws Exception
	 */
	public void discardVoucher(String ucode, String fincode, int setyear,String vouchercode, Object[] voucherno) throws Exception {
		doInVoke(ElectronicsConfig.METHOD_DISCARDVOUCHER, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, voucherno }, ucode,vouchercode,setyear,fincode);
	}

	/**
	 * <p>查看凭证的发送状态</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherno
	 * @return
	 * @throws Exception
	 */
	public int querySentVoucherStatus(String ucode, String fincode,int setyear,String vouchercode, String voucherno) throws Exception {
		// The result is unboxed to int, so a null reply from the service raises a
		// NullPointerException here instead of returning a value.
		return (Integer) (doInVoke(ElectronicsConfig.METHOD_QUERYSENTVOUCHERSTATUS, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, voucherno }, ucode,vouchercode,setyear,fincode));
	}

	/**
	 * <p>批量查看发送状态</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherno
	 * @return
	 * @throws Exception
	 */
	public Map batchQuerySentVoucherStatus(String ucode, String fincode,int setyear,String vouchercode, String[] voucherno) throws Exception {
		// The operation name is written as a literal here, not taken from ElectronicsConfig, so it
		// must match the remote name exactly.
		return (Map) (doInVoke("batchQuerySentVoucherStatus", new Object[] { ucode, fincode, new Integer(setyear),vouchercode, voucherno }, ucode,vouchercode,setyear,fincode));
	}



	/**
	 * <p>查询电子印章</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @return
	 * @throws Exception
	 */
	public Object[] queryStampInfo(String ucode, String fincode, int setyear, String vouchercode) throws Exception {
		// An empty string is logged as the voucher type for this call, not the vouchercode
		// argument.
		return (Object[]) (Object[]) doInVoke(ElectronicsConfig.METHOD_QUERYSTAMPLIST, new Object[] { ucode, fincode, new Integer(setyear), vouchercode }, ucode, "", setyear,fincode);
	}

	/**
	 * <p>查询电子印章位置</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @return
	 * @throws Exception
	 */
	public Object[] queryStampPosition(String ucode, String fincode,int setyear, String vouchercode) throws Exception {
		return (Object[]) (Object[]) doInVoke(ElectronicsConfig.METHOD_QUERYSTAMPPOSITION, new Object[] { ucode, fincode, new Integer(setyear), vouchercode }, ucode, vouchercode, setyear,fincode);
	}




	/**
	 * <p>查询指定凭证的打印次数</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherno
	 * @return
	 * @throws Exception
	 */
	public int queryVoucherPrintCount(String ucode, String fincode,int setyear,String vouchercode, String voucherno) throws Exception {
		// The result is unboxed to int in the same way, so a null reply fails here.
		return (Integer) (doInVoke(ElectronicsConfig.METHOD_QUERYVOUCHERPRINTCOUNT, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, voucherno }, ucode,vouchercode,setyear,fincode));
	}

	/**
	 * <p>查询凭证类型</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @return
	 * @throws Exception
	 */
	public Map queryVoucherType(String ucode,String fincode,int setyear) throws Exception {
		// There is no voucher type for this call, so null is passed as the logged vtCode.
		return (Map) doInVoke(ElectronicsConfig.METHOD_QUERYVOUCHERTYPE, new Object[] { ucode,fincode,new Integer(setyear) }, ucode,null,setyear,fincode);
	}

	/**
	 * <p>再次读取发送失败的凭证</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherNum
	 * @return
	 * @throws Exception
	 */
	public byte[] readVoucherAgain(String ucode, String fincode, int setyear, String vouchercode,int voucherNum) throws Exception {
		return (byte[]) (doInVoke(ElectronicsConfig.METHOD_READVOUCHERAGAIN, new Object[] { ucode,fincode,new Integer(setyear),vouchercode, new Integer(voucherNum) }, ucode,vouchercode,setyear,fincode));
	}

	/**
	 * <p>读取凭证</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherNum
	 * @return
	 * @throws Exception
	 */
	public byte[] readVoucher(String ucode, String fincode, int setyear, String vouchercode,int voucherNum) throws Exception {
		return (byte[]) (doInVoke(ElectronicsConfig.METHOD_READVOUCHER, new Object[] { ucode,fincode,new Integer(setyear),vouchercode, new Integer(voucherNum) }, ucode,vouchercode,setyear,fincode));
	}

	/**
	 * <p>根据凭证编号读取凭证</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherno
	 * @return
	 * @throws Exception
	 */
	public byte[] readVoucherByNo(String ucode, String fincode, int setyear,String vouchercode, String[] voucherno) throws Exception {
		return (byte[]) (doInVoke(ElectronicsConfig.METHOD_READVOUCHERBYNO, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, voucherno }, ucode,vouchercode,setyear,fincode));
	}

	/**
	 * <p>退回会计凭证</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherno
	 * @param errmsg
	 * @throws Exception
	 */
	public void returnVoucher(String ucode, String fincode, int setyear,String vouchercode, String[] voucherno, String[] errmsg) throws Exception {
		doInVoke(ElectronicsConfig.METHOD_RETURNVOUCHER, new Object[] { ucode, fincode, new Integer(setyear),vouchercode, voucherno, errmsg }, ucode,vouchercode,setyear,fincode);
	}

	/**
	 * <p>发送会计凭证</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherno
	 * @param sendcode
	 * @param receivecode
	 * @return
	 * @throws Exception
	 */
	public Map saveAndSendVoucher(String ucode, String fincode, int setyear, String vouchercode, byte[] voucherno, String sendcode,String receivecode) throws Exception {
		return (Map) doInVoke(ElectronicsConfig.METHOD_SAVEANDSENDVOUCHER, new Object[] { ucode, fincode, new Integer(setyear), vouchercode,voucherno, sendcode, receivecode }, ucode,vouchercode,setyear,fincode);
	}



	/**
	 * <p>将会计凭证写入凭证库</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherxmls
	 * @return
	 * @throws Exception
	 */
	public Map saveSignVoucher(String ucode, String fincode, int setyear,String vouchercode, byte[] voucherxmls) throws Exception {
		// Same rule as saveStampVoucher: a null or empty map throws.
		Map result = (Map) doInVoke(ElectronicsConfig.METHOD_SAVESIGNVOUCHER, new Object[] { ucode, fincode, new Integer(setyear), vouchercode,voucherxmls }, ucode,vouchercode,setyear,fincode);
		if (result == null || result.size() == 0) {
			throw new Exception("电子凭证写入凭证库失败，请检查凭证库URL是否正确！");
		}
		return result;
	}

	/**
	 * <p>发送会计凭证</p>
	 * @param ucode
	 * @param fincode
	 * @param sendcode
	 * @param receivecode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherno
	 * @throws Exception
	 */
	public void sendVoucher(String ucode, String fincode, String sendcode,String receivecode, int setyear, String vouchercode,String[] voucherno) throws Exception {
		// Here the remote parameter order places sendcode and receivecode before setyear, unlike
		// most other calls in this class.
		doInVoke(ElectronicsConfig.METHOD_SENDVOUCHER, new Object[] { ucode, fincode, sendcode, receivecode, new Integer(setyear),vouchercode, voucherno }, ucode,vouchercode,setyear,fincode);
	}

	/**
	 * <p>将会计凭证写入凭证库</p>
	 * @param ucode
	 * @param fincode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherxmls
	 * @param sendcode
	 * @param receivecode
	 * @return
	 * @throws Exception
	 */
	public Map writeVoucher(String ucode, String fincode, int setyear, String vouchercode, byte[] voucherxmls,String sendcode,String receivecode) throws Exception {
		// The operation name is a literal string that must match the remote method name exactly.
		return (Map) (doInVoke("writeVoucher", new Object[] { ucode, fincode, new Integer(setyear),vouchercode, voucherxmls, sendcode, receivecode},ucode,vouchercode,setyear,fincode));
	}


	/**
	 * <p>发送会计凭证</p>
	 * @param ucode
	 * @param fincode
	 * @param sendcode
	 * @param receivecode
	 * @param setyear
	 * @param vouchercode
	 * @param voucherno
	 * @throws Exception
	 */
	public void sendVoucherFullSigns(String ucode, String fincode, String sendcode, String receivecode,int setyear, String vouchercode, String[] voucherno) throws Exception {
		// The operation name is a literal string, and the parameter order matches sendVoucher.
		doInVoke("sendVoucherFullSigns", new Object[] { ucode, fincode, sendcode, receivecode, new Integer(setyear),vouchercode, voucherno }, ucode,vouchercode,setyear,fincode);
	}
	
	/**
	 * 调用凭证库接口
	 * @param methodName
	 * @param params
	 * @param certId
	 * @param vtCode
	 * @param setYear
	 * @param financeCode
	 * @return
	 * @throws Exception
	 */

	private Object doInVoke(String methodName, Object[] params,final String certId,final String vtCode,final int setYear,String financeCode) throws Exception {
		long beforeTime = 0;
		long endTime = 0;
		Object res = null;
		String errorMsg = null;
		
		// This local variable shadows the static serviceUrl field. The field is never read or
		// written here.
		String serviceUrl=paramConfBusiness.getEBankConfParam("ebank.url.webservice", null, financeCode);
		
		if(serviceUrl==null||"".equals(serviceUrl)){
			throw new RuntimeException("用户参数 电子凭证库服务地址配置错误，请检查配置！");
		}
		try {
			beforeTime = System.currentTimeMillis();
			Service service = new Service();
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(serviceUrl);
			call.setOperationName(methodName);
			res = call.invoke(params);
		} catch (Exception e) {
			errorMsg = e.getMessage();
			if (errorMsg != null && (  
					errorMsg.indexOf("java.net.ConnectException") != -1 || errorMsg.indexOf("java.net.SocketException") != -1
				)) {
				throw new ConnectException("连接凭证库失败，请检查确认凭证库地址配置正确或凭证库服务已开启。");
			}
			throw new RuntimeException("调用凭证库接口错误：" + errorMsg);
		}finally{
			endTime = System.currentTimeMillis();
			if (isNeedLog(methodName, financeCode)) {
				try {
					// Elapsed wall-clock time in milliseconds. For example, a call started at 1000
					// and finished at 1250 is logged with 250.
					final long processTime = endTime - beforeTime;
					final String inParams = LogUtil.createInterfaceLogParams(params);
					final String outParams = LogUtil.createInterfaceLogParams(res);
					final String errorInfo = errorMsg;
					transExe.newTransExecute(new SmallTransExecute() {
						public void doExecute() throws Exception {
							asspInterface.saveInterfaceLog(
									certId, setYear, financeCode, vtCode,
									methodName, "", "", inParams, outParams,
									errorInfo, processTime, 0);
						}
					});
				} catch (Exception ex) {
					log.error("调用凭证库日志记录异常：" + ex.getMessage() + " "
							+ ExceptionUtils.getStackTrace(ex));
				}
			}
		}
		return res;
	}






	/**
	 * Decides whether a call to the given method is written to the interface log. The method list
	 * is read once from "epay.assp.log.server" using the region of the first call that finds it
	 * non-empty. It is then kept in a static field and reused for every region and every instance.
	 * If the parameter is empty or blank, nothing is cached and it is read again on the next call.
	 * Entries are split on commas only, with no trimming, so "a, b" matches "a" and " b" but not
	 * "b".
	 */
	private boolean isNeedLog(String method,String rgCode) {
		if (LOG_METHOD_SERVER == null) {
			String methods=paramConfBusiness.getEBankConfParam("epay.assp.log.server", null, rgCode);
			if (methods == null || methods.trim().length() == 0) {
				return false;
			}
			LOG_METHOD_SERVER = Arrays.asList(methods.split(","));
		}
		return LOG_METHOD_SERVER.contains(method);
	}


	/**
	 * beginNo is passed into the setYear slot of the log, and rgCode selects the service URL. The
	 * primitive beginNo is autoboxed to Integer in the params array.
	 */
	public void sendData(String certID, String rgCode,String destRgCode, String sourceCode, 
			int beginNo,String vtCode,byte[] data) throws Exception{
		doInVoke(ElectronicsConfig.METHOD_SENDDATA, new Object[] { certID, rgCode,destRgCode,sourceCode,beginNo,data,}, certID,vtCode,beginNo,rgCode);
	}

	/**
	 * <p>查询所有状态的电子凭证</p>
	 * @param certID
	 * @param rgCode
	 * @param beginNo
	 * @param vtCode
	 * @param vNos
	 * @return
	 * @throws Exception
	 */
	public Map batchQueryAllVoucherStatus(String certID, String rgCode,int beginNo,String vtCode,String[] vNos) throws Exception {
		// beginNo is logged in the setYear slot, and rgCode selects the service URL.
		return (Map) (doInVoke("batchQueryAllVoucherStatus", new Object[] { certID, rgCode, new Integer(beginNo),vtCode, vNos }, certID,vtCode,beginNo,rgCode));
	}

	/**
	 * <p>根据印章编号作废印章</p>
	 * @param certID
	 * @param rgCode
	 * @param beginNo
	 * @param vtCode
	 * @param vNos
	 * @param stampId
	 * @throws Exception
	 */
	public void cancelStampWithPosition(String certID, String rgCode,int beginNo,String vtCode,String vNos,String stampId) throws Exception {
		// vNos is a single string here, not an array, and stampId is passed last.
		doInVoke("cancelStampWithPosition", new Object[] { certID, rgCode, new Integer(beginNo),vtCode, vNos,stampId }, certID,vtCode,beginNo,rgCode);
	}

	/**
	 * <p>Web接口拉取凭证文件数据(二进制)</p>
	 * @param certID
	 * @param sourceCode
	 * @param destCode
	 * @param destRgCode
	 * @param vtCode
	 * @param beginNo
	 * @param data
	 * @throws Exception
	 */
	public byte[] requestData(String certID, String sourceCode,String destCode,String destRgCode,
			String vtCode,int beginNo,byte[] data) throws Exception{
		// sourceCode is passed as the finance code, so it both selects the service URL and is
		// recorded in the log. destRgCode is sent to the service but not used to choose the URL.
		return (byte[]) doInVoke(ElectronicsConfig.METHOD_REQUESTDATA, new Object[] { 
				certID, sourceCode, destCode, destRgCode, new Integer(beginNo), data,
			}, certID,vtCode,beginNo,sourceCode);
	}

	/**
	 * <p>打包获取状态成功的单据</p>
	 * @param certId
	 * @param beginNo
	 * @param rgCode
	 * @param vtCode
	 * @return
	 * @throws Exception
	 */
	public byte[] getData(String certId,int beginNo,String rgCode,String vtCode) throws Exception{
		// Only certId, beginNo and rgCode are sent to the service. vtCode is used solely for the
		// log row.
		return (byte[]) doInVoke(ElectronicsConfig.METHOD_GETDATA, new Object[] { certId,beginNo,rgCode}, certId,vtCode,beginNo,rgCode);
	}
	
	/**
	 * The int arguments are autoboxed into the params array. beginNo is logged in the setYear
	 * slot.
	 */
	public byte[] exportPDF(String certId,String rgCode,int beginNo,String vtCode,int reportNo,String vNo) throws Exception{
		return (byte[]) doInVoke(ElectronicsConfig.METHOD_EXPORTPDF, new Object[] { certId,rgCode,beginNo,vtCode,reportNo,vNo}, certId,vtCode,beginNo,rgCode);
	}
}
