/*
 * Maintains voucher types and their stamp positions for one finance code as a two-level tree. Type
 * rows have an empty parent_id, and position rows point at their type's id. The public methods
 * report through a map: "result" is set to success up front and overwritten with "fail" and
 * usually a "reason", while exceptions are logged rather than thrown. fullSynBillTypeAddr is the
 * exception and throws. Sync pulls types from queryVoucherType and positions from
 * queryStampPosition for the session's login year. All new rows are collected in a list and
 * written with one saveBillTypeAddr call.
 */
package gov.df.f_ebank.service.voucherTypeManage;

import gov.df.f_ebank.api.voucherTypeManage.IEBankVoucherTypeManage;
import gov.df.f_ebank.bean.voucherTypeManage.EBankBillTypeAddrDTO;
import gov.df.f_ebank.bean.voucherTypeManage.EBankVoucherTypeDTO;
import gov.df.f_ebank.service.util.CommonUtils;
import gov.df.f_ebank.service.util.EBankAsspServiceUtil;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.log.Log;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 凭证类型及印章位置维护
 */
@Service
public class EBankVoucherTypeManageBO implements
		IEBankVoucherTypeManage {
	@Autowired
	private ILog log;
	@Autowired
	private EBankVoucherTypeManageDAO eBankVoucherTypeManageDAO;
	@Autowired
	private EBankAsspServiceUtil eBankAsspServiceUtil;
	/**
	 * Used as the id for a full sync, whereas an incremental sync uses the billTypeId from the
	 * request.
	 */
	private static final String BILLTYPE_ID="1";
   
	/**
	 * On failure the map has "result" set to fail and no "eleList".
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> findAllBillandPosition(Map<String, Object> mapParams) {
		Map<String,Object> map=new HashMap<String, Object>();
		map.put("result", "success");
		List eleList=new ArrayList();
		try {
			String financeCode=(String)mapParams.get("financeCode");
			eleList=eBankVoucherTypeManageDAO.findAllBillandPosition(financeCode);
			map.put("eleList", eleList);
		} catch (Exception e) {
			map.put("result", "fail");
			log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		return map;
	}

	/*凭证类型未被使用时才允许删除。
	 */
	public Map<String, Object> delElebillInfo(Map<String, Object> mapParams) {
		Map<String,Object> map=new HashMap<String, Object>();
		String chr_id=(String)mapParams.get("chr_id");
		String financeCode=(String)mapParams.get("financeCode");
		map.put("result", "success");
		try {
			// The check returns true when the type is in use. Only a false result goes on to
			// delete; otherwise the map reports failure.
			boolean billInfoDeleteChk=eBankVoucherTypeManageDAO.deleteEbankMsgBillTypeCheck(chr_id, financeCode);
			if(!billInfoDeleteChk){//验证凭证是不是在使用
				eBankVoucherTypeManageDAO.deleteEbankMsgBillType(chr_id,financeCode);
				map.put("reason", "删除成功");
			}else{
				map.put("result", "fail");
				map.put("reason", "删除失败，凭证正在使用不能删除！！！");
			}
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", "删除失败："+e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		return map;
	}

	/**
	 * Runs a full sync when the finance code has no local rows. Otherwise it adds only the types
	 * and positions missing locally, keyed by type code and by position name plus type code.
	 */
	public Map<String, Object> creSynBillAndPosition(HttpServletRequest request,HttpServletResponse response) {
		Map<String, Object> map=new HashMap<String, Object>();
		String billTypeId = request.getParameter("billTypeId");
		String financeCode = request.getParameter("financeCode");
		map.put("result", "success");
		try{
			List<EBankBillTypeAddrDTO> billTypeDTOs=new ArrayList<EBankBillTypeAddrDTO>();
			EBankBillTypeAddrDTO eba=null;
			List localBillTypes=eBankVoucherTypeManageDAO.findAllBillandPosition(financeCode);
			// A first-time sync calls fullSynBillTypeAddr with BILLTYPE_ID, not with the request's
			// billTypeId.
			if(localBillTypes==null||localBillTypes.size()==0){
				this.fullSynBillTypeAddr(BILLTYPE_ID,financeCode);	
			}else{
				try {
					Map billTypes=eBankAsspServiceUtil.queryVoucherType(billTypeId,financeCode,Integer.valueOf(SessionUtil.getLoginYear()));
					if(billTypes==null||billTypes.size()<1){
						throw new Exception("获取凭证类型失败，凭证库没配置凭证类型。");
					}else{
						Iterator ite=billTypes.keySet().iterator();
						while(ite.hasNext()){
							String id = null;
							String key=(String) ite.next();//凭证类型号
							String value=(String)billTypes.get(key);//凭证类型名
							// An existing type keeps its stored chr_id, so new positions are
							// attached under it. An unknown code gets a new id and a new type row.
							List l=eBankVoucherTypeManageDAO.getBillTypeInfoByCode(key,financeCode);
							if(l!=null&&l.size()!=0){
								id=(String)((Map) l.get(0)).get("chr_id");
							}else{
								//创建凭证类型对象
								eba=new EBankBillTypeAddrDTO();
								id=UUIDRandom.generate();
								eba.setChr_id(id);
								eba.setChr_code(CommonUtils.StringForNull(key));
								eba.setChr_name(CommonUtils.StringForNull(value));
								eba.setParent_id("");
								eba.setChr_id1(id);
								eba.setChr_code1(CommonUtils.StringForNull(key));
								eba.setFinance_code(financeCode);
								billTypeDTOs.add(eba);//将凭证类型对象添加进list数组
							}
							//获取印章位置信息
							Object[] stampPoints=null;
							// If the stamp query fails for one type, the error is logged and that
							// type's positions are skipped. A new type row already added to the
							// list is still saved.
							try{
								stampPoints=eBankAsspServiceUtil.queryStampPosition(billTypeId,financeCode,Integer.valueOf(SessionUtil.getLoginYear()),CommonUtils.StringForNull(key));
							}catch(Exception e){  
								Log.error(e.getMessage()+""+ExceptionUtils.getStackTrace(e));
								continue;
							}
							if(stampPoints==null||stampPoints.length==0){
							}else{
								for(int j=0;j<stampPoints.length;j++){
									EBankBillTypeAddrDTO point=new EBankBillTypeAddrDTO();
									String name=(String) stampPoints[j];
									if(name==null) name="";
									// A null name is treated as "". A position is added only if no
									// row with this name exists under this type code and finance
									// code.
									List list=eBankVoucherTypeManageDAO.getBillTypeByNameCode(name,key,financeCode);
									if(list==null||list.size()==0){
									    point.setChr_id(UUIDRandom.generate());
									    // The code is the type code plus a random number from 1000
									    // to 9999. For example, type "5201" with 4821 gives
									    // "52014821".
									    int num=(int)(Math.random()*9000)+1000;
									    point.setChr_code(key+num);
									    point.setChr_name(name);
									    point.setParent_id(id);
									    point.setChr_id1(id);
									    point.setChr_code1(CommonUtils.StringForNull(key));
									    point.setFinance_code(financeCode);
									    billTypeDTOs.add(point);
									}
								}
							}
						}
						// One batch save runs after every type has been processed, so positions
						// found in the loop are saved together with any new type rows.
						eBankVoucherTypeManageDAO.saveBillTypeAddr(billTypeDTOs);
					}
				}catch(Exception e){
					Log.error(e.getMessage()+""+ExceptionUtils.getStackTrace(e));
					// The inner failure is wrapped with a sync prefix. The outer catch then puts
					// that message into "reason".
					throw new Exception("同步异常："+e.getMessage());
				}
			}
		}catch(Exception e){
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		return map;
	}
	
	/**
	 * Unlike the incremental path, it builds a row for every remote type and every position
	 * without checking for existing rows. Position codes are "typeCode_positionName". Failures are
	 * logged and rethrown with a sync prefix instead of being returned in a map.
	 */
	public void fullSynBillTypeAddr(String certID,String financeCode) throws Exception{
		List<EBankBillTypeAddrDTO> billTypeDTOs=new ArrayList<EBankBillTypeAddrDTO>();
		EBankBillTypeAddrDTO eba=null;
		try {
			Map billTypes=eBankAsspServiceUtil.queryVoucherType(certID,financeCode,Integer.valueOf(SessionUtil.getLoginYear()));
			if(billTypes==null||billTypes.size()<1){
				throw new Exception("获取凭证类型失败，凭证库没有要同步的凭证类型。");
			}else{
				Iterator ite=billTypes.keySet().iterator();
				while(ite.hasNext()){
					String id;
					String key=(String) ite.next();//凭证类型号
					String value=(String)billTypes.get(key);//凭证类型名
					//创建凭证类型对象
					eba=new EBankBillTypeAddrDTO();
					id=UUIDRandom.generate();
					eba.setChr_id(id);
					eba.setChr_code(CommonUtils.StringForNull(key));
					eba.setChr_name(CommonUtils.StringForNull(value));
					eba.setParent_id("");
					eba.setChr_id1(id);
					eba.setChr_code1(CommonUtils.StringForNull(key));
					eba.setFinance_code(financeCode);
					billTypeDTOs.add(eba);//将凭证类型对象添加进list数组
					//获取印章位置信息
					Object[] stampPoints=null;
					try{
						stampPoints=eBankAsspServiceUtil.queryStampPosition(certID,financeCode,Integer.valueOf(SessionUtil.getLoginYear()),CommonUtils.StringForNull(key));
					}catch(Exception e){
						Log.error(e.getMessage()+""+ExceptionUtils.getStackTrace(e));
						// Skipping here drops only this type's positions. Its type row was already
						// added to the list above.
						continue;
					}
					if(stampPoints==null||stampPoints.length==0){
					}else{
						int m=stampPoints.length;
						for(int j=0;j<m;j++){
							EBankBillTypeAddrDTO point=new EBankBillTypeAddrDTO();
							point.setChr_id(UUIDRandom.generate());
							point.setChr_code(CommonUtils.StringForNull(key)+"_"+(String) stampPoints[j]);
							point.setChr_name((String) stampPoints[j]);
							point.setParent_id(id);
							point.setChr_id1(id);
							point.setChr_code1(CommonUtils.StringForNull(key));
							point.setFinance_code(financeCode);
							billTypeDTOs.add(point);
						}
					}
				}
				eBankVoucherTypeManageDAO.saveBillTypeAddr(billTypeDTOs);
			}
		}catch(Exception e){
			Log.error(e.getMessage()+""+ExceptionUtils.getStackTrace(e));
			throw new Exception("同步异常："+e.getMessage());
		}
	}

	/**
	 * A blank entry with chr_id "" is put first so the dropdown offers an empty choice. On failure
	 * the map has no "rows".
	 */
	public Map<String, Object> initBillTypeList(String financeCode) {
		Map<String,Object> map=new HashMap<String, Object>();
		map.put("result", "success");
		List dropDownList=new ArrayList();
		Map temp=new HashMap();
		temp.put("chr_id", "");
		temp.put("show_name", "空缺");
		dropDownList.add(temp);
		try {
			dropDownList.addAll(eBankVoucherTypeManageDAO.findAllEbankBillTypeList(financeCode));
			map.put("rows", dropDownList);
		} catch (Exception e) {
			map.put("result", "fail");
			map.put("reason", e.getMessage());
			log.error(this.getClass().getName(), e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> saveOrUpdateElebillInfo(Map<String, Object> mapParams) {
		Map<String,Object> map=new HashMap<String, Object>();
		map.put("result", "success");
		String editType=(String)mapParams.get("editType");
		String billTypeCode=(String)mapParams.get("billTypeCode");
		String billTypeName=(String)mapParams.get("billTypeName");
		String billTypeParentCode=(String)mapParams.get("billTypeParentCode");
		String chrId=(String)mapParams.get("chrId");	
		String financeCode=(String)mapParams.get("financeCode");
		EBankVoucherTypeDTO billTypeInfo=new EBankVoucherTypeDTO();
		billTypeInfo.setChr_code(billTypeCode);
		billTypeInfo.setChr_name(billTypeName);
		billTypeInfo.setFinance_code(financeCode);
		// editType is matched case-insensitively. Values other than ADD and MODIFY change nothing
		// and return success.
		if("ADD".equals(editType.toUpperCase())){
			{
				// An added type gets a fresh generated id and takes billTypeParentCode as its
				// parent_id.
				billTypeInfo.setParent_id(billTypeParentCode);
				billTypeInfo.setChr_id(UUIDRandom.generate());
				try {
					eBankVoucherTypeManageDAO.inserBilltypInfo(billTypeInfo.convertToMap());
				} catch (Exception e) {
					map.put("result", "fail");
					// Database errors are told apart by their message text. Unique-constraint and
					// value-too-large messages, including ORA-12899, get specific reasons, and
					// anything else gets the raw message.
					if(e.getMessage().indexOf("违反唯一约束条件")!=-1){
						map.put("reason", "保存凭证信息失败， 凭证类型编号已经存在！");	
					}
					else if(e.getMessage().indexOf("值太大")!=-1
							||e.getMessage().indexOf("ORA-12899")!=-1){
						map.put("reason", "保存凭证信息失败，存在输入过长的字段，请简化输入内容或联系管理员修改数据库！");
					}
					else{
						map.put("reason", "保存凭证信息失败！"+e.getMessage());
					}
				}
			}
		}
		else if("MODIFY".equals(editType.toUpperCase())){
			// The row to change is the given chrId. The DAO's return value is stored under "res".
			billTypeInfo.setChr_id(chrId);
			int result=0;
			try{
				result=eBankVoucherTypeManageDAO.updateBillTypeByElements(billTypeInfo.convertToMap());	
				map.put("res", result);
			}catch(Exception e){
				map.put("result", "fail");
				if(e.getMessage().indexOf("违反唯一约束条件")!=-1){
					map.put("reason", "修改失败 凭证类型编号已经存在！");	
				}else if(e.getMessage().indexOf("值太大")!=-1
						||e.getMessage().indexOf("ORA-12899")!=-1){
					map.put("reason", "保存凭证信息失败，存在输入过长的字段，请简化输入内容或联系管理员修改数据库！");	
				}
				else{
					map.put("reason", "修改失败！"+e.getMessage());
				}
			}
		}
		return map;
	}
}
