/*
 * Receives electronic bank vouchers (authorised-quota notices, payment vouchers, card repayment
 * batches, transfer vouchers and clearing-quota notices) and stores them. Each receive method runs
 * the voucher through the workflow twice, the second time with action type NEXT. It then
 * batch-saves the bill header and its detail rows into their tables, and for some types builds
 * balances from the details. fillDto, fill and autoSaveElement form a chain that reads element
 * code/name pairs off each bean. The chain inserts or renames matching base-data rows and writes
 * the resulting ids back onto the bean. insertValue, updateEleValue, findEleValueByCode and
 * getTable resolve the element's table through sys_element.
 */
package gov.df.f_ebank.service.bs;

import gov.df.f_ebank.api.ibs.IEBankReceiveNormalBO;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.bean.domain.EBankPayAgentBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayClearBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO;
import gov.df.f_ebank.bean.domain.EBankPlanAgentBillDTO;
import gov.df.f_ebank.bean.pay.EBankPayBatchBillDTO;
import gov.df.f_ebank.service.common.balance.EBankBalanceBO;
import gov.df.f_ebank.service.pay.EBankNormalDAO;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.dictionary.dto.FElementDTO;
import gov.df.fap.service.util.gl.core.CommonUtil;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;
import gov.df.fap.util.xml.XMLData;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EBankReceiveNormalBO implements IEBankReceiveNormalBO {
	 @Autowired
	    private EBankBaseDAO ebankBaseDAO;

	    @Autowired
	    private EBankWorkflowBO eBankWorkflowBO;

	    @Autowired
	    private EBankBalanceBO eBankBalanceBO;
	    
	    @Autowired
	    public ILog log;
	    
	    @Autowired
	    private IParamConf paramConf;
	    
	    @Autowired
	    private EBankNormalDAO ebankNormalDao;
	    
	    /**
	     * Used to run element maintenance for plan-agent and pay-voucher receipts outside the main
	     * flow, so its failures can be logged without stopping the receipt.
	     */
	    @Autowired
	    private SmallTransService smallTransService; 

	@Override
	public void doBatchInsertPlanAgentBillAndWorkFlow(CurrentUser user, EBankPlanAgentBillDTO dto) {
		final EBankPlanAgentBillDTO planAgentBillDto = dto;
        final List list = planAgentBillDto.getDetails();
        // The first pass uses whatever action type the caller set; the user object is left with
        // action type NEXT after this method, which the caller will see.
        eBankWorkflowBO.doWorkFlow(user, "授权额度通知单接收", list);
        user.setActionType("NEXT");
        eBankWorkflowBO.doWorkFlow(user, "授权额度通知单接收", list);
        List billList = new ArrayList();
        // Accounting date is today's date from the system clock, formatted as eight digits
        // year-month-day; only this voucher type sets it.
        planAgentBillDto.setXacct_date(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        planAgentBillDto.setVoucher_receive_date(DateHandler.getLastVerTime());
        billList.add(planAgentBillDto);
        ebankBaseDAO.batchSaveDataBySql("ebank_plan_agent_bill", billList, user.getSetYear());
        ebankBaseDAO.batchSaveDataBySql("ebank_plan_voucher", list, user.getSetYear());
        // 新事务 凭证要素检查或者入库
        try {
            // Runs after both saves, so element ids that fillDto sets on the header and details
            // land only on the in-memory objects, which createBalance then receives through list;
            // any error is only logged and the receipt continues.
            smallTransService.newTransExecute(new SmallTransExecute() {
                @Override
				public void doExecute() throws Exception {				
					fillDto(planAgentBillDto,planAgentBillDto.getFinance_code());	
				}                		
            });
        } catch (Exception e1) {
        	 log.error(this.getClass().getName(),e1.getMessage()+ExceptionUtils.getFullStackTrace(e1));
        }
        try {
        	// Unlike element maintenance, a balance failure is rethrown as a RuntimeException
        	// carrying the full stack trace, so the receipt as a whole fails.
        	eBankBalanceBO.createBalance(list, "5105", user.getSetYear());
        }catch(Exception e) {
        	 log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getFullStackTrace(e));
			throw new RuntimeException(e.getMessage()+ExceptionUtils.getFullStackTrace(e));
		}
		
		
	}
	
	@Override
	public void doBatchInsertPayVoucherBillAndWorkFlow(CurrentUser user, EBankPayVoucherBillDTO dto) {
		final EBankPayVoucherBillDTO payVoucherBillDto = dto;
		final List list = payVoucherBillDto.getDetails();
        // Workflow is driven by the detail rows, not the header, for this voucher type.
        this.eBankWorkflowBO.doWorkFlow(user, "支付凭证接收", list);
        user.setActionType("NEXT");
        this.eBankWorkflowBO.doWorkFlow(user, "支付凭证接收", list);
        List billList = new ArrayList();
        payVoucherBillDto.setVoucher_receive_date(DateHandler.getLastVerTime());
        billList.add(payVoucherBillDto);
        // 新事务 凭证要素检查或者入库
        try {
            // Runs before the saves below, so element ids filled onto the header and details are
            // part of the rows written; an error here is logged and saving still proceeds.
            smallTransService.newTransExecute(new SmallTransExecute() {
                @Override
				public void doExecute() throws Exception {				
					fillDto(payVoucherBillDto,payVoucherBillDto.getFinance_code());	
				}                		
            });
        } catch (Exception e1) {
        	 log.error(this.getClass().getName(),e1.getMessage()+ExceptionUtils.getFullStackTrace(e1));
        }
        ebankBaseDAO.batchSaveDataBySql("ebank_pay_bill", billList, user.getSetYear());
        ebankBaseDAO.batchSaveDataBySql("ebank_pay_detail", list, user.getSetYear());
        // Must follow the header save, because it re-reads the stored row by id and takes the
        // first result; its boolean result is not used here.
        checkPayeeBankNo(payVoucherBillDto, String.valueOf(user.getSetYear()));
		
	}
	
	@Override
	public void doBatchInsertPayBatchBillAndWorkFlow(CurrentUser user, EBankPayBatchBillDTO dto) {
		final EBankPayBatchBillDTO payBatchBillDto = dto;
		final List list = payBatchBillDto.getDetails();
         List billList = new ArrayList();     
         payBatchBillDto.setVoucher_receive_date(DateHandler.getLastVerTime());
         billList.add(payBatchBillDto);
         
         // For card repayment batches the workflow runs on the header list, and no element
         // maintenance or balance creation is done.
         this.eBankWorkflowBO.doWorkFlow(user, "公务卡还款接收", billList);
         user.setActionType("NEXT");
         this.eBankWorkflowBO.doWorkFlow(user, "公务卡还款接收", billList);
         this.ebankBaseDAO.batchSaveDataBySql("ebank_pay_batch_bill", billList, user.getSetYear());
         this.ebankBaseDAO.batchSaveDataBySql("ebank_pay_batch_detail", list, user.getSetYear());
		
	}
	
	
	@Override
	public void doBatchInsertPayBatchBillAndWorkFlow(CurrentUser user, EBankPayAgentBillDTO dto) {
		  final EBankPayAgentBillDTO payAgentBillDto = dto;
          final  List list = payAgentBillDto.getDetails();     
          // Transfer vouchers get workflow and saving only; details go to the same
          // ebank_pay_detail table as payment vouchers.
          this.eBankWorkflowBO.doWorkFlow(user, "划款凭证接收", list);
          user.setActionType("NEXT");
          this.eBankWorkflowBO.doWorkFlow(user, "划款凭证接收", list);
          List billList = new ArrayList();
          payAgentBillDto.setVoucher_receive_date(DateHandler.getLastVerTime());
          billList.add(payAgentBillDto);
          this.ebankBaseDAO.batchSaveDataBySql("ebank_agent_bill", billList, user.getSetYear());
          this.ebankBaseDAO.batchSaveDataBySql("ebank_pay_detail", list, user.getSetYear());
	}
	
	// 检查收款单位的账号
    public boolean checkPayeeBankNo(EBankPayVoucherBillDTO pvb, String set_year) {
        String payeeBankName = pvb.getPayee_account_bank();
        // The configured local bank name for this finance code, with the given default when none
        // is configured.
        String localBankName = paramConf.getEBankConfParam("local_bank_name", "示例银行", pvb.getFinance_code());
        // indexOf tests whether the local bank name appears inside the payee bank name, so a
        // local branch matches too; an absent payee bank name is treated as not local.
        if (payeeBankName != null && payeeBankName.indexOf(localBankName) > -1) {
            String payee_bank_no = "";
            String sql = "select payee_bank_no from ebank_pay_bill where id=? and finance_code = ?";
            List list = ebankBaseDAO.findBySql(sql, new Object[]{pvb.getId(), pvb.getFinance_code()}, Integer.parseInt(set_year));
            payee_bank_no = (String)((Map)list.get(0)).get("payee_bank_no");
            // Lookup happens only for an empty stored number and a non-empty payee bank name; a
            // null stored value skips the lookup and returns true.
            if (("".equals(payee_bank_no))&&(!"".equals(pvb.getPayee_account_bank()))) {
                payee_bank_no = ebankNormalDao.getPayeebankNobyBankCatch(pvb.getPayee_account_bank());
                if ("".equals(payee_bank_no)) {
                    return false;
                } else {
                	 String sqlUpdate = "update ebank_pay_bill set payee_bank_no =? where id=?  and finance_code = ?";
                     // The update is keyed on both id and finance_code, matching the select above.
                     ebankBaseDAO.executeBySql(sqlUpdate, new String[]{payee_bank_no,pvb.getId(), pvb.getFinance_code()}, Integer.parseInt(set_year));
                     return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }
	/**
	 * Applies element maintenance to the bean itself and then to every item of its details list.
	 * Because fill only ever returns true, the result is true unless something throws; any
	 * exception is logged and replaced by a generic checked Exception.
	 */
	public boolean fillDto(Object dto,String finance_code ) throws Exception {
		boolean result = true;
		Map map = new HashMap();
		try {	
			if (!fill(dto, map, finance_code)) {
				result = false;
			}
			// Reflection means any bean with a public no-argument getDetails works; a bean without
			// it ends in the generic exception below.
			Method method = dto.getClass().getMethod("getDetails", null);
			List detailList = (List) method.invoke(dto, null);
			if (detailList == null) {
				return result;
			}
			int size = detailList.size();
			for (int i = 0; i < size; i++) {
				Object voucher = detailList.get(i);

				if (!fill(voucher, map, finance_code)) {
					result = false;
				}
			}
		} catch (Exception e) {
			log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));
			throw new Exception("凭证要素检查或者入库出现错误!");
		}
		return result;
	}
	/**
	 * Describes the bean as a property map, then for each auto-save element code configured for
	 * the finance code that also exists in sys_element, writes the id, code and name back onto the
	 * bean. For element PB the properties set are pb_id, pb_code and pb_name.
	 */
	private boolean fill(Object dto, Map map, String finance_code) throws Exception   {
		boolean bool = true;
		Map desmap = BeanUtils.describe(dto);
		Set set = desmap.keySet();
		set.toArray();
		//自动维护要素
		
		String[] eles = EBankUtil.getSignAutoSaveEles(finance_code);
		if (eles != null && eles.length > 0) {
			int n = eles.length;
			for (int i = 0; i < n; i++) {
				// Blank entries in the configured list are skipped rather than looked up.
				if (StringUtils.isEmpty(eles[i])) {
					continue;
				}
				if (isElement(eles[i])) {
					Map newEle = autoSaveElement(desmap, eles[i], finance_code);
					// An empty map means the bean had no code for this element, so its properties
					// are left untouched.
					if (!newEle.isEmpty()) {
						BeanUtils.setProperty(dto, eles[i].toLowerCase() + "_id", newEle.get("chr_id"));
					    BeanUtils.setProperty(dto, eles[i].toLowerCase() + "_code", newEle.get("chr_code"));
					    BeanUtils.setProperty(dto, eles[i].toLowerCase() + "_name", newEle.get("chr_name"));
					}
				}
				
			}
		}
		return bool;

	}
	public boolean isElement(String element) throws Exception {
		// The input is upper-cased in SQL, so element codes match regardless of case.
		String sql = "select 1 from sys_element where old_ele_code = upper(?)";
		if (ebankBaseDAO.findBySql(sql, new Object[] { element }, 0).size() > 0)
			return true;
		return false;
	}
	
	/* 自动维护基础数据 */
	protected Map autoSaveElement(Map desmap, String eleName,String finance_code) throws Exception   {
		Map map = new HashMap();
		eleName = eleName.toLowerCase();
		String codeValue = (String) desmap.get(eleName + "_code");
		String nameValue = (String) (desmap.get(eleName + "_name"));
		if (!StringUtils.isEmpty(codeValue)) {
			FElementDTO dto = findEleValueByCode(eleName, codeValue,finance_code);
			
			if (dto == null) {
				log.info(this.getClass().getName(),"电子凭证签收自维护基础数据："+eleName);
				XMLData fieldInfo = new XMLData();
				fieldInfo.put("chr_code", codeValue);
				// 无名称时以编号做名称
				if (desmap.get(eleName + "_name") != null) {
					fieldInfo.put("chr_name", nameValue);
				} else {
					fieldInfo.put("chr_name", codeValue+"[系统自维护]");
				}
				
				fieldInfo.put("enabled", "1");
				//当银行或科目自维护的时候，还要设置agentflag
				if("PB".equalsIgnoreCase(eleName)||"CB".equalsIgnoreCase(eleName)){
					// PB rows get agentflag 1 and CB rows agentflag 0; other elements carry no
					// agentflag.
					fieldInfo.put("agentflag", "PB".equalsIgnoreCase(eleName)?"1":"0");
				}
				// The year comes from the bean's own set_year property, not from the user.
				String setYear = (String)desmap.get("set_year");
				Map newEle = insertValue(eleName, fieldInfo, finance_code,setYear);
				log.info(this.getClass().getName(),"成功自维护基础数据："+eleName+"["+fieldInfo+"]");
				return newEle;
			}else {
				if (!StringUtils.isEmpty(nameValue) && !dto.getChr_name().equals(nameValue)) {
					dto.setChr_name(nameValue);
					// disp_code and the removal of total_count only affect the in-memory DTO;
					// updateEleValue writes just the name and audit columns.
					dto.put("disp_code", codeValue);
					dto.remove("total_count");
					updateEleValue(eleName, dto.getChr_id(), dto, finance_code);
				}
				map.put("chr_id", dto.getChr_id());
				map.put("chr_code", codeValue);
				map.put("chr_name", dto.getChr_name());

			}
		}
		
		return map;
	}

	/**
	 * Inserts one enabled, non-deleted leaf row with a fresh UUID as chr_id and disp_code equal to
	 * chr_code. Returns id, code, name and level only when the insert reports at least one
	 * affected row, otherwise null.
	 */
	public Map insertValue(String eleName, Map fieldInfo, String finance_code, String setYear) throws Exception {
		Map data = null;
		String table = getTable(eleName);
		if (table == null || "".equals(table)) {
			throw new RuntimeException("根据要素简称" + eleName + "无法获取对应表");
		}
		WfUserContext.getCurrentUser();	
		String chr_id = CommonUtil.generateUuid(0);
		StringBuffer sql = new StringBuffer();
		String chr_code = (String) fieldInfo.get("chr_code");
		String chr_name = (String) fieldInfo.get("chr_name");
		String enabled = (String) fieldInfo.get("enabled");
		String parent_id = (String) fieldInfo.get("parent_id");
		String level_num;
		// With no parent the row is a top-level item at level 1; autoSaveElement never supplies
		// parent_id, so its inserts are always level 1.
		if (parent_id == null || "".equals(parent_id)) {
			level_num = "1";
		} else {
			level_num = fieldInfo.get("level_num") + "";
		}
		int is_leaf = 1;
		int count = 0;
		//银行要素写入ma_ele_bank，并带上各标志位
		if ("PB".equalsIgnoreCase(eleName)) {
			// Bank elements go to ma_ele_bank whatever sys_element says, with agentflag 1 and the
			// clearing, income and salary flags 0.
			table="ma_ele_bank";
			sql.append("insert into ").append(table)
			.append(" (set_year,chr_id,chr_code,disp_code,chr_name,level_num,is_leaf,enabled,create_date,create_user,is_deleted,parent_id,agentflag,clearflag,incomeflag,salaryflag,finance_code,rg_code) ")
			.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			count = ebankBaseDAO.executeBySql(sql.toString(),
					new Object[] { setYear, chr_id, chr_code, chr_code,chr_name, level_num, is_leaf, enabled,
							DateHandler.getDateFromNow(0), "自动补录", "0",parent_id,"1","0","0","0",finance_code,"000000" }, 0);
			sql.delete(0, sql.length());
		} else {
			sql.append("insert into ").append(table).append(" (set_year,chr_id,chr_code,disp_code,chr_name,level_num,is_leaf,enabled,create_date,create_user,is_deleted,parent_id,finance_code,rg_code,latest_op_date) ")
			.append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			count = ebankBaseDAO.executeBySql(sql.toString(), new Object[] { setYear, chr_id, chr_code, chr_code,chr_name, level_num, is_leaf, enabled, DateHandler.getDateFromNow(0), "自动补录", "0",parent_id,finance_code,"000000",DateHandler.getDateFromNow(0) },
					0);
			sql.delete(0, sql.length());
		}

		if (count > 0) {
			data = new HashMap();
			data.put("chr_id", chr_id);
			data.put("chr_code", chr_code);
			data.put("chr_name", chr_name);
			data.put("level_num", level_num);
		}
		return data;
	}
	
	/**
	 * Renames an element row and stamps the operation and version columns with the current time;
	 * the row is matched by chr_id and finance_code.
	 */
	public void updateEleValue(String eleName, String chr_id, FElementDTO dto, String finance_code)  {
		String table = getTable(eleName);
		if (table == null || "".equals(table)) {
			throw new RuntimeException("根据要素简称" + eleName + "无法获取对应表");
		}
		// getTable still runs first for PB, so a PB entry must exist in sys_element even though
		// ma_ele_bank is used.
		if ("PB".equalsIgnoreCase(eleName)) {
			table = "ma_ele_bank";
		}
		String sql = "update " + table
				+ " set chr_name = ?, LATEST_OP_DATE = ?, LAST_VER = ?, LATEST_OP_USER = ? where chr_id = ? and finance_code = ?";
		ebankBaseDAO.executeBySql(sql, new Object[] { dto.getChr_name(), DateHandler.getDateFromNow(0),DateHandler.getDateFromNow(0),"119002", chr_id,finance_code }, 0);
	}
	
	/**
	 * Returns the first row matching code and finance code as an FElementDTO, or null when there
	 * is none.
	 */
	public FElementDTO findEleValueByCode(String eleName, String codeValue, String finance_code) throws Exception {
		String table = getTable(eleName);
		if (table == null || "".equals(table)) {
			throw new RuntimeException("根据要素简称" + eleName + "无法获取对应表");
		}
		FElementDTO felementdto = new FElementDTO();
		List list = null;
		String sql = "select * from " + table + " where chr_code = ? and finance_code = ? ";
		try {
			list = ebankBaseDAO.findBySql(sql, new Object[] { codeValue, finance_code }, 0);
		} catch (Exception e) {
			// A failed query is logged and treated like no match, so autoSaveElement would go on
			// to insert.
			log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getStackTrace(e));
		}
		if (list == null || list.size() == 0) {
			return null;
		}
		felementdto.putAll((Map) list.get(0));
		return felementdto;
	}
	/**
	 * Reads ele_source for the element code. It expects at least one sys_element row; within fill
	 * that is ensured because isElement was checked first.
	 */
	private String getTable(String eleCode) {
		String table = "";
		List tableList = ebankBaseDAO.findBySql("select ele_source from sys_element where old_ele_code=upper(?)",
				new Object[] { eleCode }, 0);
		table = (String) ((Map) tableList.get(0)).get("ele_source");
		return table;
	}
	
	//电子凭证签收时，清算额度通知单
	@Override
	public void doBatchInsertPlanClearBillAndWorkFlow(CurrentUser user,
			EBankPayClearBillDTO dto, String vt_code) throws Exception {
		final EBankPayClearBillDTO planClearBillDto = dto;
		final  List list = planClearBillDto.getDetails();
		// Clearing-quota notices save first and then run element maintenance inside the same try,
		// so a failure in either fillDto or createBalance is rethrown and stops the receipt.
		this.eBankWorkflowBO.doWorkFlow(user, "清算额度通知单签收接收", list);
		user.setActionType("NEXT");
        this.eBankWorkflowBO.doWorkFlow(user, "清算额度通知单签收接收", list);
        List billList = new ArrayList();
        billList.add(planClearBillDto);
        this.ebankBaseDAO.batchSaveDataBySql("ebank_clear_bill", billList, user.getSetYear());
        this.ebankBaseDAO.batchSaveDataBySql("ebank_clear_detail", list, user.getSetYear());
        try {
        	fillDto(planClearBillDto,planClearBillDto.getFinance_code());
        	// Unlike plan-agent receipt, the voucher type code for the balance comes from the
        	// caller.
        	this.eBankBalanceBO.createBalance(list, vt_code, user.getSetYear()); // 电子签收生成余额
        }catch(Exception e){
        	log.error(this.getClass().getName(),e.getMessage()+ExceptionUtils.getFullStackTrace(e));
			throw new RuntimeException(e.getMessage()+ExceptionUtils.getFullStackTrace(e));
        }
	}

	/**
	 * Pure delegation to the DAO; no workflow or saving is involved.
	 */
	@Override
	public Map getAccountByAccountType(String accountType, String finance_code) {
		return ebankNormalDao.getAccountByAccountType(accountType, finance_code);
	}

}
