/*
 * Runs a scripted workflow exercise on a background thread. It builds one hand-filled user context
 * and five pay vouchers, saves them in one batch, then sends the same voucher list through
 * EBankWorkflowBO.doWorkFlow five times. The single CurrentUser instance is changed between calls,
 * so each call sees the action type and menu id left by the setters before it. The order matters:
 * vouchers are saved before the first workflow call, and the menu id advances one step per later
 * call.
 */
package gov.df.f_ebank.service.workflow;

import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.service.common.balance.EBankBalanceBO;
import gov.df.f_ebank.service.common.createBill.EBankCommonCreateBillBO;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.util.web.CurrentUser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class doWorkFlowTestBO {
	
	@Autowired
	private EBankWorkflowBO ebankWorkFlow;
	
	@Autowired
	private EBankBalanceBO eBankBalanceBO;
	
	@Autowired
	private EBankCommonCreateBillBO eBankCommonCreateBillBO;
	
	@Autowired
	private EBankBaseDAO eBankBaseDAO;
	
	@Autowired
	private IParamConf paramConfBO;
	
	@Autowired
	private ILog log;
	
	/**
	 * Returns at once; the work runs on a new thread, so an exception thrown inside run never
	 * reaches the caller of this method.
	 */
	public void workFlowBOtest(){
		new testThread().start();
	}
	
	/**
	 * Inner (non-static) class, so run can use the enclosing bean's injected DAO and workflow
	 * fields.
	 */
	class testThread extends Thread{
		public void run() {
			// Every doWorkFlow call below reads this one object, so region 3700 and year 2017 hold
			// for all five calls while action type and menu id change between them.
			CurrentUser user = new CurrentUser();
			user.setActionType("INPUT");
			user.setRg_code("3700");
			user.setSetYear(2017);
			
			//录入测试
			user.setMenuId("119003001001");
			user.setUserId("9061");
			user.setUserCode("119002");
			user.setRoleId("86BA1F8A97F78709454CA7BE32ECAB46");
			
			// The five vouchers share amount, cb code, account, finance code and year and differ
			// only in id and voucher number, which are equal within each voucher.
			List dataList = new ArrayList();
			EBankPayVoucherDTO dto = new EBankPayVoucherDTO(); 
			dto.setId("520100004");
			dto.setPay_money(new BigDecimal("999.01"));
			dto.setVoucher_no("520100004");
			dto.setCb_code("1244");
			dto.setPay_account_no("6225865367432322357");
			dto.setPay_account_name("中国");
			dto.setFinance_code("110000");
			dto.setSet_year(2017);
			dataList.add(dto);
			
			EBankPayVoucherDTO dto1 = new EBankPayVoucherDTO(); 
			dto1.setId("520100005");
			dto1.setPay_money(new BigDecimal("999.01"));
			dto1.setVoucher_no("520100005");
			dto1.setCb_code("1244");
			dto1.setPay_account_no("6225865367432322357");
			dto1.setPay_account_name("中国");
			dto1.setFinance_code("110000");
			dto1.setSet_year(2017);
			dataList.add(dto1);
			
			EBankPayVoucherDTO dto2 = new EBankPayVoucherDTO(); 
			dto2.setId("520100006");
			dto2.setPay_money(new BigDecimal("999.01"));
			dto2.setVoucher_no("520100006");
			dto2.setCb_code("1244");
			dto2.setPay_account_no("6225865367432322357");
			dto2.setPay_account_name("中国");
			dto2.setFinance_code("110000");
			dto2.setSet_year(2017);
			dataList.add(dto2);
			
			
			EBankPayVoucherDTO dto3 = new EBankPayVoucherDTO(); 
			dto3.setId("520100001");
			dto3.setPay_money(new BigDecimal("999.01"));
			dto3.setVoucher_no("520100001");
			dto3.setCb_code("1244");
			dto3.setPay_account_no("6225865367432322357");
			dto3.setPay_account_name("中国");
			dto3.setFinance_code("110000");
			dto3.setSet_year(2017);
			dataList.add(dto3);
			
			EBankPayVoucherDTO dto4 = new EBankPayVoucherDTO(); 
			dto4.setId("520100002");
			dto4.setPay_money(new BigDecimal("999.01"));
			dto4.setVoucher_no("520100002");
			dto4.setCb_code("1244");
			dto4.setPay_account_no("6225865367432322357");
			dto4.setPay_account_name("中国");
			dto4.setFinance_code("110000");
			dto4.setSet_year(2017);
			dataList.add(dto4);
			// Year 2017 is passed here as well as set on each DTO, and the save runs before any
			// workflow call.
			eBankBaseDAO.batchSaveDataBySql("ebank_pay_detail", dataList, 2017);
			ebankWorkFlow.doWorkFlow(user, "test", dataList);
			// Call sequence traced: 1 INPUT with menu ending 001, 2 NEXT with 001, 3 NEXT with
			// 002, 4 NEXT with 003, 5 NEXT with 004.
			user.setActionType("NEXT");
			ebankWorkFlow.doWorkFlow(user, "test", dataList);
			user.setActionType("NEXT");
			user.setMenuId("119003001002");
			ebankWorkFlow.doWorkFlow(user, "test", dataList);
			user.setMenuId("119003001003");
			ebankWorkFlow.doWorkFlow(user, "test", dataList);
			user.setMenuId("119003001004");
			ebankWorkFlow.doWorkFlow(user, "test", dataList);
		}
	}
}
