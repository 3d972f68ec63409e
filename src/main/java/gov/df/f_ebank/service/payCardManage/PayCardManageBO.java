package gov.df.f_ebank.service.payCardManage;

import gov.df.f_ebank.api.assp.IAsspNormalBO;
import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.api.payCardManage.IpayCardManage;
import gov.df.f_ebank.api.stampConf.IEBankStampConf;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.bean.payCard.EBankPayCardBillDTO;
import gov.df.f_ebank.bean.payCard.EBankPayCardDTO;
import gov.df.f_ebank.service.assp.EBankAsspVoucherBO;
import gov.df.f_ebank.service.util.EBankAsspServiceUtil;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.f_ebank.util.exception.MsgTypeNotFoundException;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.util.FPaginationDTO;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PayCardManageBO implements IpayCardManage{
	
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	
	@Autowired
	private EBankPayCardDAO ebankPayCardDAO;
	
	@Autowired
    private IEBankStampConf ebankStampConf;
	
	@Autowired
	private IEBankMsgConfig eBankMsgConfig;

	@Autowired
    private EBankAsspVoucherBO eBankVoucherBO ;
	
	@Autowired
    private EBankWorkflowBO workflow;
	
	@Autowired
	private IParamConf paramConfBusiness;

	@Autowired
    private SmallTransService transExe;
	
    @Autowired
    @Qualifier("asspNormalBO")
	private IAsspNormalBO asspNormalBO;
    
    @Autowired
    private EBankAsspServiceUtil eBankAsspServiceUtil;

	@Autowired
	public ILog log;
	
	//分页查询
	public Map<String, Object> getPayCardInfo(CurrentUser user, WhereObject condition,
			FPaginationDTO pageSet) {
		Map<String,Object> map = new HashMap<String,Object>();
		int pageIndex = pageSet.getCurrpage();
		int pageRows = pageSet.getPagecount();
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		sql.append(condition.getAlias());
		sql.append(".* ");
		sql.append("  from (select t.*, ");
		sql.append("decode(").append("t.cardtype,'1','个人卡','2','单位卡','未知') as cardtypename, ");
		sql.append("decode(").append("t.cardstatus,'1','正常','2','停用','3','注销','未知') as cardstatusname, ");
		sql.append(" rownum as row_num ");
		// 先排序再按rownum分页
		sql.append("  from (select * from ebank_paycard_info ").append(condition.getAlias()).append(condition.getOrderBy()).append(") t ");
		sql.append(" where 1 = 1 ");
		
		int sffsIndex = condition.getSpecialSql().indexOf("sffs");
		if(sffsIndex!=-1){
			if(sffsIndex-4>0){
				sql.append(" and "+condition.getSpecialSql().substring(0, (sffsIndex-4)));
			}else{
				sql.append(" and "+condition.getSpecialSql());
			}
			String sffs = condition.getSpecialSql().charAt(sffsIndex+8)+"";
			if("1".equals(sffs)){
				sql.append("   and opcountsucess>0 ");
			}else if("2".equals(sffs)){
				sql.append("   and opcountsucess=0 ");
			}
		}else{
			String conditionStr = condition.getSpecialSql();
			if("".equals(conditionStr)){
				sql.append(condition.getSpecialSql());
			}else{
				sql.append(" and "+condition.getSpecialSql());
			}
		}
		sql.append("   and set_year= '");
		sql.append(user.getSetYear());
		sql.append("' ");
		String countSql = sql.toString()+")"+condition.getAlias();
		sql.append("   and rownum <= ");
		sql.append(pageIndex * pageRows);
		sql.append(")");
		sql.append(condition.getAlias());
		sql.append(" where 1 = 1 ");
		if(sffsIndex!=-1){
			String sffs = condition.getSpecialSql().charAt(sffsIndex+8)+"";
			if("1".equals(sffs)){
				sql.append("   and opcountsucess>0 ");
			}
		}
		sql.append("   and row_num  > ");
		sql.append((pageIndex - 1) * pageRows);
		sql.append(condition.getOrderBy());
		List<?> list = generalDAO.findBySql(sql.toString());
		map.put("list", list);
		try {
			String countSQL = this.getCountSQL(countSql);
			List<?> countList = generalDAO.findBySql(countSQL);
			Map countMap = (Map)countList.get(0);
			map.put("count", countMap.get("count"));
		} catch (Exception e) {
			this.log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		return map;
	}
	
	private String getCountSQL(String sql) throws Exception {
		String countsql = " select count(*) count from ( " + sql + " )";
		return countsql;
	}
	
	//保存
	public boolean savePayCard(EBankPayCardDTO dto) throws Exception {
		boolean result = false;
		if (!this.InfoHasExist(dto)) {
			int rowCount = 0;
			StringBuffer sql = new StringBuffer();
			String id = UUIDRandom.generateServer();
			sql.append("insert into EBANK_PAYCARD_INFO ");
			sql.append("  (id, ");
			sql.append("   cardid, ");
			sql.append("   cardcode, ");
			sql.append("   cardholder, ");
			sql.append("   cardholderrank, ");
			sql.append("   cardholderno, ");
			sql.append("   agencyid, ");
			sql.append("   agencycode, ");
			sql.append("   agencyname, ");
			sql.append("   cardno, ");
			sql.append("   creditnum, ");
			sql.append("   mobilenum, ");
			sql.append("   cardmadedate, ");
			sql.append("   cardtype, ");
			sql.append("   cardstatus, ");
			sql.append("   cardbegindate, ");
			sql.append("   cardenddate, ");
			sql.append("   hold1, ");
			sql.append("   hold2, ");
			sql.append("   hold3, ");
			sql.append("   hold4, ");
			sql.append("   remark, ");
			sql.append("   rg_code, ");
			sql.append("   set_year, ");
			sql.append("   budgetlevelcode, ");
			sql.append("   cardbankid, ");
			sql.append("   cardbankcode, ");
			sql.append("   cardbankname, ");
			sql.append("   finance_code, ");
			sql.append("   cardyear)");
			sql.append("values ");
			sql.append("(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? , ?, ? , ?, ?, ?, ?, ?, ?, ?, ?,?) ");
			try {
				rowCount = generalDAO.executeBySql(sql.toString(), new Object[] { id,
						dto.getCardId(), dto.getCardNo(), dto.getCardHolder(), dto.getCardHolderRank(), dto.getCardHolderNo(), dto.getAgencyID(), dto.getAgencyCode(), dto.getAgencyName(), dto.getCardNo(), dto.getCreditNum(), 
						dto.getMobileNum(), dto.getCardMadeDate(), dto.getCardType(), dto.getCardStatus(), dto.getCardBeginDate(), 
						dto.getCardEndDate(), dto.getHold1(), dto.getHold2(), dto.getHold3(), dto.getHold4(), dto.getRemark(), 
						dto.getFinance_code(), dto.getSet_year(), dto.getBudgetlevelcode(), dto.getCardBankID(), dto.getCardBankCode(), 
						dto.getCardBankName(), dto.getFinance_code(), dto.getCardYear()});
				if (rowCount > 0) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception ex) {
				throw new Exception(ex.getMessage());
			}
		} 
		return result;
	}
	
	//删除
	public Map deletePayCard(List cardList) throws Exception{
		Map result = new HashMap();
		String cardIds = "("+" ";
		List<Object> cardIdList = new ArrayList<Object>();
		for(int i=0; i<cardList.size(); i++){
			Map map = (Map)cardList.get(i);
			if(i<cardList.size()-1){
				cardIds = cardIds.concat("?, ");
			}else{
				cardIds = cardIds.concat("? )"); 
			}
			cardIdList.add((String)map.get("cardId"));
		}
		Map card = (Map)cardList.get(0);
		String financeCode = (String)card.get("financeCode");
		String setYear = (String)card.get("setYear");
		
		if(this.checkBeforeDeletePayCardInfo(cardList)){
			StringBuffer sql = new StringBuffer();
			sql.append("delete from ebank_paycard_info t");
			sql.append(" where 1 = 1 ");
			sql.append("   and finance_code=? ");
			sql.append("   and set_year=? ");
			sql.append("  and t.cardid in ");
			sql.append(cardIds);
			List<Object> params = new ArrayList<Object>();
			params.add(financeCode);
			params.add(setYear);
			params.addAll(cardIdList);
			generalDAO.executeBySql(sql.toString(), params.toArray());
			result.put("errorCode", "0");
			result.put("result", "成功");
		}
		return result;
	}
	
	private boolean checkBeforeDeletePayCardInfo(List cardList) throws Exception{
		String cardIds = "("+" ";
		List<Object> cardIdList = new ArrayList<Object>();
		for(int i=0; i<cardList.size(); i++){
			Map map = (Map)cardList.get(i);
			if(i<cardList.size()-1){
				cardIds = cardIds.concat("?, ");
			}else{
				cardIds = cardIds.concat("? )"); 
			}
			cardIdList.add((String)map.get("cardId"));
		}
		Map card = (Map)cardList.get(0);
		String financeCode = (String)card.get("financeCode");
		String setYear = (String)card.get("setYear");
		
        StringBuffer sql = new StringBuffer();
        try{
        	sql.append("select ");
            sql.append("   count(t.cardno) as rowscount ");
            sql.append("  from ebank_paycard_info t ");
            sql.append("  where 1 = 1 ");
            sql.append("  and finance_code=? ");
            sql.append("  and set_year=? ");
            sql.append("  and t.cardstatus in ('1', '2') ");
            sql.append("  and t.opcountsucess > 0 ");
            sql.append("  and t.cardid in ");
            sql.append(cardIds);
            List<Object> params = new ArrayList<Object>();
            params.add(financeCode);
            params.add(setYear);
            params.addAll(cardIdList);
            List<?> list = generalDAO.findBySql(sql.toString(),params.toArray());
            Map<String,String> map = new HashMap<String,String>();
            if(list!=null&&list.size()>0){
            	map = (Map<String,String>)list.get(0);
            	String s = String.valueOf(map.get("rowscount"));
            	int rowscount = Integer.parseInt(s);
            	if(rowscount!=0){
            		return false;
            	}else{
            		return true;
            	}
            }else{
            	return false;
            }
        }catch(Exception ex){
        	this.log.error(this.getClass().getName(),ex.getMessage()+ExceptionUtils.getStackTrace(ex));
        	return false;
        }
	}
	
	private boolean InfoHasExist(EBankPayCardDTO dto) throws Exception {
        boolean isExist = true;
        try {
            String sql = "select count(*) as rowscount from ebank_paycard_info t where t.cardno = ? and t.set_year = ? and t.finance_code  = ?";
            List<?> list = generalDAO.findBySql(sql, new Object[]{dto.getCardNo(),dto.getSet_year(),dto.getFinance_code()});
            Map<String,String> map = new HashMap<String,String>();
            if(list!=null&&list.size()>0){
            	map = (Map<String,String>)list.get(0);
            	String str = String.valueOf(map.get("rowscount"));
            	int rowcount = Integer.parseInt(str);
            	if(rowcount==0){
                    isExist = false;
                }
            }
            return isExist;
        } catch (Exception e) {
            return isExist;
        }
    }
	
	public Map sendCarInfoToCZ(CurrentUser user, List cardIdsAndFinaceCode, String certID, String set_year, String vtCode)
			throws Exception {
        boolean isFlow = false;
        Map returnMap = new HashMap();
        Map failMap = null;
        Map allRgMap = new HashMap();
        //循环处理，按财政区划分组
        Map dataMap = null;
        int n = cardIdsAndFinaceCode.size();
        for (int i=0;i<n;i++) {
        	dataMap = (Map)cardIdsAndFinaceCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
            if(allRgMap.containsKey(financeCode)){
                List datalist  = (List)allRgMap.get(financeCode);
                datalist.add(dataMap.get("cardId"));
            }else{
                List datalist  = new ArrayList();
                datalist.add(dataMap.get("cardId"));
                allRgMap.put(financeCode, datalist);
            }
        }
        Iterator iter = allRgMap.entrySet().iterator();
        // 循环map，分财政区划来进行报文处理
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String financeCode = (String) entry.getKey();
            List cardIds = (List) entry.getValue();
            
            //设置当前财政区划
            user.setRg_code(financeCode);
            
            if(cardIds!=null && cardIds.size()>0){
                // 取得对应设置
                EBankMsgSetDTO conf = this.eBankMsgConfig.getMsgConfig(vtCode,financeCode);
                if(conf == null){
                    throw new MsgTypeNotFoundException(vtCode);
                }
                // 取得接收方的信息
                String des = this.getDes(conf.getReceiver(),financeCode);
                // 取得印章信息
                List stampAndAddrList = this.ebankStampConf.getStampAndAddrByMenuId(user.getMenuId(),financeCode,user.getUserId(),vtCode);
                if(stampAndAddrList.size()==0){
                	throw new RuntimeException("根据用户、菜单找不到对应的印章和签章位置信息");
                }
                String stampInfo = EBankUtil.getFormatStampXml(stampAndAddrList);
                try {
            		returnMap = this.doPayCardInfo(conf,cardIds,user.getUserId(),user,vtCode,stampInfo,des,isFlow);
            		if(failMap == null && !"1".equals(returnMap.get("is_success"))){
            			failMap = returnMap;
            		}
				} catch (Exception e) {
		        	this.log.error(this.getClass().getName(),e.getMessage()+
		        			ExceptionUtils.getStackTrace(e));
		            throw new RuntimeException("发送失败："+e.getMessage());
				}
            }
        }
        return failMap != null ? failMap : returnMap;
	}
	
	public String getDes(String receiver, String financeCode) throws Exception {
		String sql = null;
		if ("1".equals(receiver) || receiver == "1") {
			sql = "select finance_org from ebank_finance_org where chr_code= ?";
		}

		return (String) ((Map) generalDAO.findBySql(sql, new Object[] { financeCode }).get(0))
				.get("finance_org");
	}
	
	public Map doPayCardInfo(EBankMsgSetDTO conf, List cardIds, String userId,
            CurrentUser user,String vtCode,String stampInfo,String des,boolean isFlow){
    Map returnMap = new HashMap();
    List bills = new ArrayList();
    final List cardidsTemp = cardIds;
    String cardChangeTypeTemp = "";
    try {
        conf.getVoucher_table();
        // 根据选中的cardid获取发送的数据 生成凭证单据(主子表)
        try {
            bills = doCreatePayCardVoucherBillsByCardids(cardIds,user,conf);
        } catch (Exception e) {
            this.log.error(this.getClass().getName(),"调用doCreatePayCardVoucherBillsByCardids，根据选中的cardid生成凭证单据(主子表)时，出现异常："+e.getMessage()+ExceptionUtils.getStackTrace(e));
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", "根据选中的cardid生成凭证单据(主子表)时，出现异常："+e.getMessage());
            return returnMap;
        }

        // 生成凭证并签章发送
        try {
            bills = signAndSendAndSaveForServerEBankPayCard(bills,conf,userId,user,vtCode,stampInfo,des,isFlow);
        } catch (Exception e) {
            this.log.error(this.getClass().getName(),"调用signAndSendAndSaveForServerEBankPayCard，生成凭证并签章发送时，出现异常："+e.getMessage()+ExceptionUtils.getStackTrace(e));
            // 根据无状态保存更新计数器失败次数
            try{
                this.ebankPayCardDAO.batchUpdatePayCardInfoOPFailCount(cardidsTemp,cardChangeTypeTemp,user);
            }catch(Exception ex){
                this.log.error(this.getClass().getName(),"更新计数器，调用batchUpdatePayCardInfoOPFailCount时，出现异常："+ex.getMessage()+ExceptionUtils.getStackTrace(e));
            }
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", "生成凭证并签章发送时，出现异常："+e.getMessage());
            return returnMap;
        }
        // 根据无状态保存更新计数器成功次数
        this.ebankPayCardDAO.batchUpdatePayCardInfoOPSucessCount(cardidsTemp,cardChangeTypeTemp,user);
    } catch (Exception e) {
        // 根据无状态保存更新计数器失败次数
        try{
            this.ebankPayCardDAO.batchUpdatePayCardInfoOPFailCount(cardidsTemp,cardChangeTypeTemp,user);
        }catch(Exception ex){
            this.log.error(this.getClass().getName(),"更新计数器，调用batchUpdatePayCardInfoOPFailCount时，出现异常："+ex.getMessage()+ExceptionUtils.getStackTrace(ex));
        }
        this.log.error(this.getClass().getName(),"处理发送公务卡卡信息2221时，出现异常："+e.getMessage()+ExceptionUtils.getStackTrace(e));
        returnMap.put("is_success", "0");
        returnMap.put("error_msg", "处理发送公务卡卡信息2221时，出现异常："+e.getMessage());
        return returnMap;
    }finally{
        // 保存发送记录
        try {
            final List billsTemp = bills;
            transExe.newTransExecute(new SmallTransExecute() {
        public void doExecute() throws Exception {
            PayCardManageBO.this.ebankPayCardDAO.batchSavePayCardInfoBill(billsTemp, user);
        }
    });
        } catch (Exception e) {
            this.log.error(this.getClass().getName(),"保存发送记录，调用batchSavePayCardInfoBill时，出现异常："+e.getMessage()+ExceptionUtils.getStackTrace(e));
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", "保存发送记录时出现异常："+e.getMessage());
            return returnMap;
        }
    }
    this.log.info(this.getClass().getName(),"调用doPayCardInfo，发送公务卡卡信息2221报文并保存发送记录时成功！");

    returnMap.put("is_success", "1");
    return returnMap;
}
	
	private List signAndSendAndSaveForServerEBankPayCard(List bills,
            EBankMsgSetDTO conf, String userId,
            CurrentUser user,String vtCode,String stampInfo,String des,boolean isFlow)
            throws Exception {
        List billsReturn = null;
        if (bills != null && bills.size() > 0) {
            // 工作流处理
            if (isFlow) {
                this.workflow.doWorkFlow(user, "", bills, false, false);
            }
            List voucherNos = EBankUtil.getKeys(bills, "voucherNo");
            try {
                this.eBankVoucherBO.saveSendVoucher(voucherNos, vtCode, user.getSetYear(),user.getRg_code());
            } catch (Exception e) {
                this.log.error(this.getClass().getName(),"调用saveSendVoucher保存发送凭证日志时，出现异常："+e.getMessage()+ExceptionUtils.getStackTrace(e));
            }
            String vouchers = "";
            try {
            	vouchers = asspNormalBO.generalXMLDataBySetManager(vtCode, user.getRg_code(),
            			String.valueOf(user.getSetYear()), new WhereObject(), bills,true);
            } catch (Exception e) {
                this.log.error(this.getClass().getName(),"调用generalXMLDataBySetManager，根据报文配置生成XML报文时，出现异常："+e.getMessage()+ExceptionUtils.getStackTrace(e));
                
                throw new Exception("调用generalXMLDataBySetManager，根据报文配置生成XML报文时，出现异常："+e.getMessage());
            }
            // 签章发送
            if (vouchers!=null && !"".equals(vouchers)) {
                try {
                    if(this.eBankAsspServiceUtil.isNeed()){
                        this.eBankAsspServiceUtil.signStampByNosAndSend(user.getUserId(), user.getRg_code(), user.getSetYear(), vtCode,
                                vouchers.getBytes(), stampInfo,this.paramConfBusiness.getEBankConfParam("ebank_src", "", user.getRg_code()), des);
                    }
                } catch (Exception e) {
                    this.log.error(this.getClass().getName(),"调用凭证库接口失败！凭证信息："+vouchers);
                    this.log.error(this.getClass().getName(),"调用EpayAsspServiceUtil.signStampByNosAndSend时，出现异常："+e.getMessage());
                    throw new RuntimeException("签章发送出现错误！" + e.getMessage() + ExceptionUtils.getFullStackTrace(e));
                }
                billsReturn = bills;
            } else {
                this.log.error(this.getClass().getName(),"生成的XML报文为空！");
                throw new Exception("生成的XML报文为空！");
            }
            this.log.info(this.getClass().getName(),"调用signAndSendAndSaveForServerEBankPayCard成功！");
        } else {
            this.log.error(this.getClass().getName(),"调用signAndSendAndSaveForServerEBankPayCard时，传入数据为空！");
            throw new Exception("传入数据为空，请检查！");
        }
        return billsReturn;
    }
	
	public List signAndSendAndSaveForServerEBankPayCardChange(List bills,String cardChangeType,List cardChangeData,
            EBankMsgSetDTO conf, String certID, CurrentUser user,String vtCode,String stampInfo,String des,boolean isFlow)
            throws Exception {
        List billsReturn = null;
        if (bills != null && bills.size() > 0) {
            // 工作流处理
            if (isFlow) {
                this.workflow.doWorkFlow(user, "", bills, false, false);
            }
            List voucherNos = EBankUtil.getKeys(bills, "voucherNo");
            try {
                this.eBankVoucherBO.saveSendVoucher(voucherNos, vtCode, user.getSetYear(),user.getRg_code());
            } catch (Exception e) {
                this.log.error(this.getClass().getName(),"调用saveSendVoucher保存发送凭证日志时，出现异常："+e.getMessage()+ExceptionUtils.getStackTrace(e));
            }
            String vouchers = "";
            try {
            	vouchers = asspNormalBO.generalXMLDataBySetManager(vtCode, user.getRg_code(),
            			String.valueOf(user.getSetYear()), new WhereObject(), bills,true);
            } catch (Exception e) {
                this.log.error(this.getClass().getName(),"调用generalXMLDataBySetManager，根据报文配置生成XML报文时，出现异常："+e.getMessage()+ExceptionUtils.getStackTrace(e));
                throw new Exception("调用generalXMLDataBySetManager，根据报文配置生成XML报文时，出现异常："+e.getMessage());
            }
         
            // 签章发送
            if(vouchers!=null && !"".equals(vouchers)){
                try {
                    if(this.eBankAsspServiceUtil.isNeed()){
                        this.eBankAsspServiceUtil.signStampByNosAndSend(certID, user.getRg_code(), user.getSetYear(), vtCode,
                                vouchers.getBytes(), stampInfo, this.paramConfBusiness.getEBankConfParam("ebank_src", "", user.getRg_code()), des);
                    }
                } catch (Exception e) {
                    this.log.error(this.getClass().getName(),"调用EpayAsspServiceUtil.signStampByNosAndSend时，出现异常："+e.getMessage()+ExceptionUtils.getStackTrace(e));
                    throw new RuntimeException("签章发送出现错误！" + e.getMessage() + ExceptionUtils.getFullStackTrace(e));
                }
                billsReturn = bills;
            }else{
            	this.log.error(this.getClass().getName(),"生成的XML报文为空！");
            	throw new Exception("生成的XML报文为空！");
            }
        } else {
        	throw new Exception("传入数据为空，请检查！");
        }
        return billsReturn;
    }
	
	private List doCreatePayCardVoucherBillsByCardids(List cardIds,CurrentUser user,EBankMsgSetDTO conf){
         if(cardIds!=null && cardIds.size()!=0 ){
             String financeCode = user.getRg_code();
             String setYear = String.valueOf(user.getSetYear());
             StringBuffer sql = new StringBuffer();
             sql.append("select * from ");
             sql.append("  vw_ebank_paycard_info_detail ");
             sql.append(" where 1=1 ");
             sql.append(" and finance_code=? and set_year=? ");
             sql.append("  and ");
             sql.append(WhereObject.inSql("cardid", cardIds));
             
             List<EBankPayCardDTO> detailList = this.generalDAO.findBeanBySql(sql.toString(),new Object[]{financeCode,setYear},EBankPayCardDTO.class);
             
             String paycard_detail_id = "";
             String paycard_bill_id = "";
              paycard_bill_id = UUIDRandom.generateNumberBySeqServer("seq_paycard_voucher_bill_order");
             List<EBankPayCardBillDTO> listBill = new ArrayList<EBankPayCardBillDTO>();
             List<EBankPayCardDTO> listDetails = new ArrayList<EBankPayCardDTO>();
             //对子表数据再次进行处理，添加主子表数据关联字段
             for(Object o : detailList){
                 EBankPayCardDTO dto = (EBankPayCardDTO)o;
                 dto.setId(dto.getCardId());
                 dto.setCardBillId(paycard_bill_id);
                 dto.setBilltype_code(conf.getChr_code());
                 listDetails.add(dto);
                 if(listDetails.size()>497){
                	 listBill.addAll(this.doCreatePayCardVoucherBillByDetails(cardIds,listDetails,user,conf));
                	 paycard_bill_id = UUIDRandom.generateNumberBySeqServer("seq_paycard_voucher_bill_order");
                	 listDetails = new ArrayList<EBankPayCardDTO>();
                 }
             }
             if(listDetails.size()>0){
            	 listBill.addAll(this.doCreatePayCardVoucherBillByDetails(cardIds,listDetails,user,conf));
             }
             return listBill;
        }
         return null;
     }
	
	private List<EBankPayCardBillDTO> doCreatePayCardVoucherBillByDetails(List cardIds,List<EBankPayCardDTO> detailList,CurrentUser user,EBankMsgSetDTO conf){

		if (detailList != null && detailList.size() != 0) {
			String financeCode = user.getRg_code();
			String setYear = String.valueOf(user.getSetYear());
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");
			sql.append("  vw_ebank_paycard_info_bill ");
			sql.append(" where 1=1 ");
			sql.append("  and finance_code=? and set_year=? ");
			sql.append("  and ");
			sql.append(WhereObject.inSql("cardid", cardIds));
			sql.append("  and rownum = 1");
			List<EBankPayCardBillDTO> billList = this.generalDAO.findBeanBySql(
					sql.toString(), new Object[] { financeCode, setYear },
					EBankPayCardBillDTO.class);
			
			String paycard_detail_id = "";
			String paycard_bill_id = "";
			EBankPayCardDTO detaildto = detailList.get(0);
			paycard_bill_id = detaildto.getCardBillId();
			List<EBankPayCardBillDTO> list = new ArrayList<EBankPayCardBillDTO>();
			SimpleDateFormat formatt= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String vouDate = formatt.format(new Date()); 
			// 对主表数据进行处理，添加主子表数据关联字段
			for (Object o : billList) {
				EBankPayCardBillDTO dto = (EBankPayCardBillDTO) o;
				dto.setId(paycard_bill_id);
				dto.setVoucherNo(paycard_bill_id);
				dto.setBilltype_code(conf.getChr_code());
				dto.setVouDate(vouDate);
				dto.setDetails(detailList);
				list.add(dto);
			}

			return list;
		}

		return null;
	}
	
	//变更公务卡卡信息
	public boolean payCardChange(List dataList, CurrentUser user) throws Exception{

		List cardChangeData = new ArrayList();
		Map mapSelectedData = null;
		
		String cardChangeType = (String)((Map)dataList.get(0)).get("cardChangeType");
		String financeCode = (String)((Map)dataList.get(0)).get("finance_code");
		String newStatus = (String)((Map)dataList.get(0)).get("newStatus"); //新的状态
		String setYear = (String)((Map)dataList.get(0)).get("set_year");
		user.setRg_code(financeCode);
		user.setSetYear(Integer.valueOf(setYear));
        for(int i=0;i<dataList.size();i++){
            mapSelectedData = (Map)dataList.get(i);
        	EBankPayCardDTO eBankPayCardDTO = new  EBankPayCardDTO();
        	eBankPayCardDTO.setCardId(String.valueOf(mapSelectedData.get("cardId")));
            eBankPayCardDTO.setCardChangeType(String.valueOf(mapSelectedData.get("cardChangeType")));
            eBankPayCardDTO.setOldCardStatus(String.valueOf(mapSelectedData.get("cardstatus")));
            eBankPayCardDTO.setCardStatus(newStatus);
            cardChangeData.add(eBankPayCardDTO);
        }
        
        String vtCode = (String)((Map)dataList.get(0)).get("vtCode");
        
        // 取得对应设置
        EBankMsgSetDTO conf = this.eBankMsgConfig.getMsgConfig(vtCode,financeCode);
        if(conf == null){
            throw new MsgTypeNotFoundException(vtCode);
        }
        // 取得接收方的信息
        String des = this.getDes(conf.getReceiver(),financeCode);
        // 取得印章信息
        List stampAndAddrList = this.ebankStampConf.getStampAndAddrByMenuId(user.getMenuId(),financeCode,user.getUserId(),vtCode);
        if(stampAndAddrList.size()==0){
            throw new RuntimeException("根据用户、菜单找不到对应的印章和签章位置信息");
        }
        String stampInfo = EBankUtil.getFormatStampXml(stampAndAddrList);
        
		boolean result = this.doPayCardChange(EBankUtil.getKeys(dataList, "cardId"),cardChangeType,cardChangeData,user.getUserId(),user,conf,vtCode,stampInfo,des,false);
		return result;
	}
	
	//变更公务卡卡信息
	public boolean payCardChange(Map data, CurrentUser user) throws Exception{

		List cardChangeData = new ArrayList();
		List cardIds = new ArrayList();
		cardIds.add(String.valueOf(data.get("cardid")));
		String financeCode = (String)data.get("finance_code");
		String setYear = (String)data.get("set_year");
		user.setRg_code(financeCode);
		user.setSetYear(Integer.valueOf(setYear));
        EBankPayCardDTO eBankPayCardDTO = new  EBankPayCardDTO();
		if("cardNo".equals(data.get("updateType"))){
			eBankPayCardDTO.setCardId(String.valueOf(data.get("cardid")));
			eBankPayCardDTO.setCardChangeType(String.valueOf(data.get("cardChangeType")));
			eBankPayCardDTO.setOldCardNo(String.valueOf(data.get("cardno")));
			eBankPayCardDTO.setCardNo(String.valueOf(data.get("newcardno")));
		}else if("agency".equals(data.get("updateType"))){
			String agencyCode = (String)data.get("agencycode");
			String agencyName = (String)data.get("agencyname");
			String agencyId = this.getAgencyId(agencyCode,agencyName);
			String newAgencyCode = (String)data.get("newAgencyCode");
			String newAgencyName = (String)data.get("newAgencyName");
			String newAgencyId = this.getAgencyId(newAgencyCode,newAgencyName);
			eBankPayCardDTO.setCardId(String.valueOf(data.get("cardid")));
			eBankPayCardDTO.setCardChangeType(String.valueOf(data.get("cardChangeType")));
			eBankPayCardDTO.setOldAgencyID(agencyId);
			eBankPayCardDTO.setOldAgencyCode(agencyCode);
			eBankPayCardDTO.setOldAgencyName(agencyName);
			eBankPayCardDTO.setAgencyID(newAgencyId);
			eBankPayCardDTO.setAgencyCode(newAgencyCode);
			eBankPayCardDTO.setAgencyName(newAgencyName);
		}
		cardChangeData.add(eBankPayCardDTO);
		String vtCode = (String)data.get("vtCode");
        // 取得对应设置
        EBankMsgSetDTO conf = this.eBankMsgConfig.getMsgConfig(vtCode,financeCode);
        if(conf == null){
            throw new MsgTypeNotFoundException(vtCode);
        }
        // 取得接收方的信息
        String des = this.getDes(conf.getReceiver(),financeCode);
        // 取得印章信息
        List stampAndAddrList = this.ebankStampConf.getStampAndAddrByMenuId(user.getMenuId(),financeCode,user.getUserId(),vtCode);
        if(stampAndAddrList.size()==0){
            throw new RuntimeException("根据用户、菜单找不到对应的印章和签章位置信息");
        }
        String stampInfo = EBankUtil.getFormatStampXml(stampAndAddrList);
		boolean result = this.doPayCardChange(cardIds,(String)data.get("cardChangeType"),cardChangeData,user.getUserId(),user,conf,vtCode,stampInfo,des,false);
		return result;
	}
	
	public boolean doPayCardChange(List cardIds,String cardChangeType,List cardChangeData, String userId,
			CurrentUser user, EBankMsgSetDTO conf, String vtCode, String stampInfo, String des, boolean isFlow){
		if(vtCode==null || "".equals(vtCode)){
			vtCode = "2222";
		}
		List bills = new ArrayList();
		final List cardidsTemp = cardIds;
		try {
			conf.getVoucher_table();
			// 根据选中的cardid获取该信息
			try {
				 bills = doCreatePayCardVoucherBillsByCardidsChange(cardIds,cardChangeType,cardChangeData,user,conf);
			} catch (Exception e) {
				this.log.error(this.getClass().getName(),
						"调用doCreatePayCardVoucherBillsByCardidsChange，根据选中的cardid生成凭证单据(主子表)时，出现异常："
								+ e.getMessage()+ExceptionUtils.getStackTrace(e));
				throw new RuntimeException("根据选中的cardid生成凭证单据(主子表)时，出现异常" + e.getMessage()+ExceptionUtils.getStackTrace(e));
			}
			// 生成凭证并签章发送
			try {
				bills = signAndSendAndSaveForServerEBankPayCardChange(bills,cardChangeType,cardChangeData,conf,user.getUserId(),user,vtCode,stampInfo,des,isFlow);
			} catch (Exception e) {
				this.log.error(this.getClass().getName(),
						"调用signAndSendAndSaveForServerEBankPayCardChange，生成凭证并签章发送时，出现异常："
								+ e.getMessage()+ExceptionUtils.getStackTrace(e));
				
				throw new RuntimeException("生成凭证并签章发送时，出现异常" + e.getMessage());
			}
			// 保存变更并更新成功标志数
			try {
        	final List billsTemp = bills;
        	final String cardChangeTypeTemp = cardChangeType;
            transExe.newTransExecute(new SmallTransExecute() {
                public void doExecute() throws Exception {
                	PayCardManageBO.this.ebankPayCardDAO.batchUpdatePayCardInfoChange(billsTemp,cardChangeTypeTemp,user);
                	PayCardManageBO.this.ebankPayCardDAO.batchUpdatePayCardInfoOPChangeSucessCount(cardidsTemp,cardChangeTypeTemp,user);
                }
            });
			} catch (Exception e) {
				this.log.error(this.getClass().getName(),"变更公务卡信息，保存变更到数据库时，出现异常："+e.getMessage()+ExceptionUtils.getStackTrace(e));
				throw new RuntimeException("变更公务卡信息，保存变更到数据库时，出现异常:" + e.getMessage());
			}
		} catch (Exception e) {
			// 变更计数器
			try{
				String cardChangeTypeTemp =cardChangeType;
				this.ebankPayCardDAO.batchUpdatePayCardInfoOPChangeFailCount(cardidsTemp,cardChangeTypeTemp,user);
			}catch(Exception ex){
				this.log.error(this.getClass().getName(),ex.getMessage()+ExceptionUtils.getStackTrace(ex));
			}
			this.log.error(this.getClass().getName(),
					"发送凭证“公务卡变更2222”，后变更公务卡信息时，出现异常："+ e.getMessage()+ExceptionUtils.getStackTrace(e));
			throw new RuntimeException("发送凭证“公务卡变更2222”，后变更公务卡信息时，出现异常:" + e.getMessage());
		} finally {
			// 保存变更记录
			try {
				final List billsTemp = bills;
				String cardChangeTypeTemp = cardChangeType;
				transExe.newTransExecute(new SmallTransExecute() {
					public void doExecute() throws Exception {
						PayCardManageBO.this.ebankPayCardDAO.batchSavePayCardChangeBill(billsTemp,cardChangeTypeTemp,user);
					}
				});
			} catch (Exception e) {
				this.log.error(this.getClass().getName(),"变更公务卡信息后，保存变更记录时，出现异常："+e.getMessage()+ExceptionUtils.getStackTrace(e));
				throw new RuntimeException("变更公务卡信息后，保存变更记录时，出现异常:"+e.getMessage()+ExceptionUtils.getStackTrace(e));
			}
		}

		this.log.info(this.getClass().getName(),"调用doPayCardChange，变更公务卡信息时成功！");

		return true;
	}
	
	private List doCreatePayCardVoucherBillsByCardidsChange(List cardIds,
			String cardChangeType,List cardChangeData, CurrentUser user, EBankMsgSetDTO conf) {
		if (cardIds != null && cardIds.size() != 0) {
			String financeCode = user.getRg_code();
			String setYear = String.valueOf(user.getSetYear());
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ");
			sql.append("  vw_ebank_paycard_info_detail ");
			sql.append(" where 1=1 ");
			sql.append(" and finance_code=? and set_year=? ");
			sql.append("  and ");
			sql.append(WhereObject.inSql("cardid", cardIds));

			List<EBankPayCardDTO> detailList = this.generalDAO.findBeanBySql(
					sql.toString(), new Object[] { financeCode, setYear },
					EBankPayCardDTO.class);

			String paycard_detail_id = "";
			String paycard_bill_id = "";
			paycard_bill_id = UUIDRandom
					.generateNumberBySeqServer("seq_paycard_voucher_bill_order");
			List<EBankPayCardBillDTO> listBill = new ArrayList<EBankPayCardBillDTO>();
			List<EBankPayCardDTO> listDetails = new ArrayList<EBankPayCardDTO>();
			
			// 对子表数据再次进行处理，添加主子表数据关联字段
			for (Object o : detailList) {
				EBankPayCardDTO dto = (EBankPayCardDTO) o;
				dto.setId(dto.getCardId());
				dto.setCardBillId(paycard_bill_id);
				dto.setBilltype_code(conf.getChr_code());
				//补充变更后数据
				if(cardChangeData.size()>0){
					for(int j=0;j<cardChangeData.size();j++){
                    	EBankPayCardDTO payCardDTOChange = (EBankPayCardDTO)cardChangeData.get(j);
                		if(dto.getCardId().equals(payCardDTOChange.getCardId())){
                    		dto.setCardChangeType(payCardDTOChange.getCardChangeType());
                    		SimpleDateFormat formatt= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    		String cardChangeDate = formatt.format(new Date()); 
                    		dto.setCardChangeDate(cardChangeDate);
                    		if(payCardDTOChange.getCardChangeType().equals("1")){
                    			dto.setCardNo(payCardDTOChange.getCardNo());//新卡号
                    			dto.setOldCardNo(payCardDTOChange.getOldCardNo());//旧卡号
                    		}else if(payCardDTOChange.getCardChangeType().equals("2")){
                    			dto.setAgencyID(payCardDTOChange.getAgencyID());//新预算单位
                    			dto.setAgencyCode(payCardDTOChange.getAgencyCode());//新预算单位
                    			dto.setAgencyName(payCardDTOChange.getAgencyName());//新预算单位
                    			dto.setOldAgencyID(payCardDTOChange.getOldAgencyID());//旧预算单位
                    			dto.setOldAgencyCode(payCardDTOChange.getOldAgencyCode());//旧预算单位
                    			dto.setOldAgencyName(payCardDTOChange.getOldAgencyName());//旧预算单位
                    		}else if(payCardDTOChange.getCardChangeType().equals("3")){
                    			dto.setCardStatus(payCardDTOChange.getCardStatus());//新状态
                    			dto.setOldCardStatus(payCardDTOChange.getOldCardStatus());//旧状态
                    		}
                		}
                	}
				}
				listDetails.add(dto);
				if (listDetails.size() > 497) {
					listBill.addAll(this.doCreatePayCardVoucherBillByDetails(
							cardIds, listDetails, user, conf));
					paycard_bill_id = UUIDRandom
							.generateNumberBySeqServer("seq_paycard_voucher_bill_order");
					listDetails = new ArrayList<EBankPayCardDTO>();
				}
			}
			if (listDetails.size() > 0) {
				listBill.addAll(this.doCreatePayCardVoucherBillByDetails(cardIds,
						listDetails, user, conf));
			}
			return listBill;
		}
		return null;
	}

	private String getAgencyId(String agencyCode, String agencyName) {
		String sql = "select chr_id from ma_ele_agency where chr_code = ? and chr_name = ?";
		List list = generalDAO.findBySql(sql, new Object[]{agencyCode, agencyName});
		Map map = (Map)list.get(0);
		return (String)map.get("chr_id");
	}
	//预算单位详细信息
	public Map getAgencyDetail(String agency) throws Exception{
		Map map = new HashMap();
		String sql = "select chr_id, chr_code, chr_name from ma_ele_agency where chr_code ||' ' || chr_name like ?";
		List list = generalDAO.findBySql(sql, new Object[]{agency});
		if(list!=null&& list.size()>0){
			map = (Map)list.get(0);
			return map;
		}else{
            throw new Exception("预算单位不存在，请重新选择预算单位");
		}
	}
	//发卡行
	public Map getcardBankDetail(String cardBank) throws Exception{
		Map map = new HashMap();
		String sql = "select chr_id, chr_code, chr_name from vw_paybankForEBank where chr_code ||' ' || chr_name like ?";
		List list = generalDAO.findBySql(sql, new Object[]{cardBank});
		if(list!=null&&list.size()>0){
			map = (Map)list.get(0);
			return map;
		}else{
            throw new Exception("发卡行不存在，请重新选择发卡行");
		}
	}
	//注销公务卡
	@Override
	public boolean doPayCardCancel(CurrentUser currentUser, List vouchers,
			String cardChangeType) throws Exception {
		List bills = new ArrayList();
		final CurrentUser currentUserTemp = currentUser;
		final String cardChangeTypeTemp = cardChangeType;
		try {
			bills = doCreatePayCardVoucherBillCancel(currentUserTemp,vouchers,cardChangeTypeTemp);
		} catch (Exception ex) {
			this.log.error(this.getClass().getName(),
					"调用doCreatePayCardVoucherBillCancel生成凭证单据(主子表)时，出现异常："
							+ ex.getMessage()+ExceptionUtils.getStackTrace(ex));
			return false;
		}

		// 更新公务卡信息
		try {
			try {
				final List vouchersTemp = bills;
				transExe.newTransExecute(new SmallTransExecute() {
					public void doExecute() throws Exception {
						PayCardManageBO.this.ebankPayCardDAO.batchUpdatePayCardInfoChange(vouchersTemp,cardChangeTypeTemp,currentUserTemp);
					}
				});
			} catch (Exception ex) {
				this.log.error(this.getClass().getName(),
						"注销公务卡信息时，出现异常" + ex.getMessage()+ExceptionUtils.getStackTrace(ex));
				return false;
			}
			this.log.info(this.getClass().getName(), "注销公务卡成功！");
		} catch (Exception ex) {
			this.log.error(this.getClass().getName(),
					"生成注销记录，后注销公务卡信息时，出现异常" + ex.getMessage()+ExceptionUtils.getStackTrace(ex));
			return false;
		} finally {
			// 保存注销记录
			try {
				final List vouchersTemp = bills;
				transExe.newTransExecute(new SmallTransExecute() {
					public void doExecute() throws Exception {
						PayCardManageBO.this.ebankPayCardDAO.batchSavePayCardChangeBill(vouchersTemp,cardChangeTypeTemp,currentUserTemp);
					}
				});
			} catch (Exception ex) {
				this.log.error(this.getClass().getName(),
						"注销公务卡后，调用batchSavePayCardChangeBill保存记录时，出现异常："
								+ ex.getMessage()+ExceptionUtils.getStackTrace(ex));
			}
		}

		this.log.info(this.getClass().getName(), "调用doPayCardCancel，注销公务卡成功！");

		return true;
	}
	
	// 生成注销的凭证
	public List doCreatePayCardVoucherBillCancel(CurrentUser currentUser,
			List vouchers,String cardChangeType) throws Exception {
		try {
			String finance_code = "";
			String set_year = "";
			String cardBillId = "";
			EBankPayCardBillDTO dto = null;
			if (vouchers != null && vouchers.size() > 0) {
				// 对DTO主表对象数据进行设置
				int vouchersSize = vouchers.size();
				for (int i = 0; i < vouchersSize; i++) {
					dto = (EBankPayCardBillDTO) vouchers.get(i);
					finance_code = dto.getFinance_code();
					set_year = dto.getSet_year();
					cardBillId = dto.getId();
					dto.setBilltype_code("5223");

					// 根据cardno获取子表信息
					List listDetails = dto.getDetails();
					int detailsSize = listDetails.size();
					if (listDetails != null && detailsSize > 0) {
						String cardNo = "";
						EBankPayCardDTO detaildtoTemp = new EBankPayCardDTO();
						for (int j = 0; j < detailsSize; j++) {
							EBankPayCardDTO detaildtoForSave = (EBankPayCardDTO) listDetails
									.get(j);
							cardNo = detaildtoForSave.getCardNo(); // 获取卡号
							// 对DTO子表对象数据进行设置
							StringBuffer sql = new StringBuffer();
							sql.append("select * from ");
							sql.append("  vw_ebank_paycard_info_detail ");
							sql.append(" where 1=1 ");
							sql.append("  and finance_code=? and set_year=? ");
							sql.append("  and cardno=? ");
							// 执行SQL
							List<EBankPayCardDTO> detailList = this.generalDAO
									.findBeanBySql(sql.toString(),
											new Object[] { finance_code,
													set_year, cardNo },
											EBankPayCardDTO.class);
							if (detailList == null || detailList.size() <= 0) {
								this.log.error(this.getClass().getName(),
										"注销公务卡时，未找到卡号："
												.concat(cardNo).concat("的信息！"));
								throw new Exception("注销公务卡时，未找到卡号："
										.concat(cardNo).concat("的信息！"));
							}
							detaildtoTemp = (EBankPayCardDTO) detailList
									.get(0);
							detaildtoForSave.setCardBillId(cardBillId);
							detaildtoForSave.setBilltype_code("5223");
							detaildtoForSave.setCardHolderRank(detaildtoTemp
									.getCardHolderRank());// 持卡人级别
							detaildtoForSave.setCardHolderNo(detaildtoTemp
									.getCardHolderNo()); // 持卡人编号
							dto.setCardBankID(detaildtoTemp.getCardBankID());
							if (detaildtoTemp.getCardBeginDate() != null && !"".equals(detaildtoTemp.getCardBeginDate())) {
								dto.setCardYear(detaildtoTemp.getCardBeginDate().substring(0, 4)); 
							}
							detaildtoForSave.setCardBankID(detaildtoTemp.getCardBankID()); // 发卡行id
							detaildtoForSave.setCardBankCode(detaildtoTemp
									.getCardBankCode()); // 发卡行代码
							detaildtoForSave.setCardBankName(detaildtoTemp
									.getCardBankName()); // 发卡行名称
							detaildtoForSave.setAgencyID(detaildtoTemp
									.getAgencyID()); // 预算单位id
							detaildtoForSave.setAgencyCode(detaildtoTemp
									.getAgencyCode()); // 预算单位代码
							detaildtoForSave.setAgencyName(detaildtoTemp
									.getAgencyName()); // 预算单位名称
							detaildtoForSave.setCardId(detaildtoTemp
									.getCardId()); // 卡id
							detaildtoForSave.setCreditNum(detaildtoTemp
									.getCreditNum()); // 信用额度
							detaildtoForSave.setMobileNum(detaildtoTemp
									.getMobileNum()); // 持卡人联系电话
							detaildtoForSave.setCardMadeDate(detaildtoTemp
									.getCardMadeDate()); // 制卡日期
							detaildtoForSave.setCardType(detaildtoTemp
									.getCardType()); // 卡类型
							detaildtoForSave.setCardStatus("3"); // 状态-注销
							detaildtoForSave.setCardBeginDate(detaildtoTemp
									.getCardBeginDate()); // 卡开始日期
							detaildtoForSave.setCardEndDate(detaildtoTemp
									.getCardEndDate()); // 卡截至日期
							detaildtoForSave.setHold1(detaildtoTemp.getHold1()); // 备用字段1
							detaildtoForSave.setHold2(detaildtoTemp.getHold2()); // 备用字段2
							detaildtoForSave.setHold3(detaildtoTemp.getHold3()); // 备用字段3
							detaildtoForSave.setHold4(detaildtoTemp.getHold4()); // 备用字段4
							detaildtoForSave.setCardChangeType(cardChangeType);// 变更类型
							detaildtoForSave.setOldCardId(detaildtoTemp
									.getOldCardId()); // 原卡id
							detaildtoForSave.setOldCardNo(detaildtoTemp
									.getOldCardNo()); // 原卡号
							detaildtoForSave.setOldAgencyID(detaildtoTemp
									.getOldAgencyID()); // 原预算单位id
							detaildtoForSave.setOldAgencyCode(detaildtoTemp
									.getOldAgencyCode()); // 原预算单位代码
							detaildtoForSave.setOldAgencyName(detaildtoTemp
									.getOldAgencyName()); // 原预算单位名称
							detaildtoForSave.setOldCardStatus(detaildtoTemp
									.getOldCardStatus()); // 原卡状态
							detaildtoForSave.setIs_valid(detaildtoTemp
									.getIs_valid()); // 有效标志
							detaildtoForSave.setIs_end(detaildtoTemp
									.getIs_end()); // 截至标志
						}
					}
				}
			}

		} catch (Exception e) {
			this.log.error(this.getClass().getName(),
					"注销公务卡补充缺少的字段信息时异常："+ e.getMessage()+ ExceptionUtils.getStackTrace(e));
			throw new Exception(e.getMessage());
		}
		return vouchers;
	}
}
