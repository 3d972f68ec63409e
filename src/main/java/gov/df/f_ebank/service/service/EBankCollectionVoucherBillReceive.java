/*
 * Receives a collection voucher bill from the finance side. doCheck requires a four-character
 * set_year. doBusiness maps the bill content onto a bill DTO and one voucher DTO per detail, then
 * saves them together with their workflow through eBankReceiveNormalBO. The user passed to the
 * save is the per-thread copy made by initCurrentUser, so that method must run on the same thread
 * before doBusiness; otherwise the save receives null. Both methods return null on success; on
 * failure they return the reason and also store it in bean.failReason.
 */
package gov.df.f_ebank.service.service;

import gov.df.f_ebank.api.ibs.IEBankReceiveNormalBO;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.service.sign.EBankVoucherSignService;
import gov.df.f_ebank.service.xml.bean.ParseBean;
import gov.df.fap.util.web.CurrentUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 接受财政端托收凭证
 *
 */
@Service(value = "gov.df.f_ebank.service.EBankCollectionVoucherBillReceive")
public class EBankCollectionVoucherBillReceive extends EBankVoucherSignService {
	@Autowired
	private IEBankReceiveNormalBO eBankReceiveNormalBO;
	@Autowired
	private IParamConf paraConfBusiness;
	/**
	 * Each thread sees only the copy it last set; nothing here clears it, so it stays until the
	 * next initCurrentUser on that thread.
	 */
	private final ThreadLocal<CurrentUser> currentUserHolder = new ThreadLocal<CurrentUser>();

	@Override
	public String doBusiness(ParseBean bean) {
		List direct_billdtos = new ArrayList();
		try {
			Map billMap = bean.content;
			EBankPayVoucherBillDTO payVoucherBillDto = new EBankPayVoucherBillDTO();
			// BeanUtils copies each map entry onto the bean property of the same name, so the
			// bill's id, bill_no and vt_code come straight from the received content.
			BeanUtils.copyProperties(payVoucherBillDto, billMap);
			direct_billdtos.add(payVoucherBillDto);

			// If "details" is missing, size() throws a NullPointerException, which the catch turns
			// into the failure reason.
			List details = (List) billMap.get("details");

			List temp = new ArrayList();
			int m = details.size();
			for (int j = 0; j < m; j++) {
				Map detailMap = (Map) details.get(j);
				EBankPayVoucherDTO payVoucherDto = new EBankPayVoucherDTO();
				// Bill-level values are copied first and detail values second, so any key present
				// in both takes the detail's value; details is cleared in between so the voucher
				// does not carry the bill's detail list.
				BeanUtils.copyProperties(payVoucherDto, billMap);
				payVoucherDto.setDetails(null);
				BeanUtils.copyProperties(payVoucherDto, detailMap);
				payVoucherDto.setIs_return("0");
				payVoucherDto.setVoucher_bill_id(payVoucherBillDto.getId());
				payVoucherDto.setVou_bill_id(payVoucherBillDto.getId());
				payVoucherDto.setVoucher_bill_no(payVoucherBillDto.getBill_no());
				// The three values are joined as strings, for example vt_code "V1", id "A1" and
				// finance_code "00" give "V1A100"; a null part becomes the text "null".
				payVoucherDto.setWork_flow_entity_id(payVoucherBillDto.getVt_code() + payVoucherDto.getId() + payVoucherDto.getFinance_code());

				temp.add(payVoucherDto);
			}
			payVoucherBillDto.setBill_status("0");// 单据状态
			payVoucherBillDto.setDetails(temp);
			// 保存单据
			eBankReceiveNormalBO.doBatchInsertPayVoucherBillAndWorkFlow(currentUserHolder.get(), payVoucherBillDto);

		} catch (Exception e) {
			bean.failReason = "保存数据出错，请检查数据的正确性" + e.getMessage();
			log.error(getClass().getName(), "保存数据出错，请检查数据的正确性" + e.getMessage() + ExceptionUtils.getStackTrace(e));
			return bean.failReason;
		}
		return null;
	}

	@Override
	public String doCheck(ParseBean bean) {
		Map bill = null;
		String set_year = null;
		bill = bean.content;
		set_year = (String) bill.get("set_year");
		// Only the length is checked, so any four characters pass. A set_year that is not a String
		// throws ClassCastException, which is not caught here.
		if (set_year == null || "".equals(set_year) || set_year.length() != 4) {
			bean.failReason = "业务年度为空或格式错误！";
			return bean.failReason;
		}

		return null;
	}

	@Override
	protected CurrentUser initCurrentUser(CurrentUser user) {
		// The user is cloned, so the operation name, action type and menu are set only on this
		// service's copy. The caller's user is returned unchanged. The copy is held per thread.
		CurrentUser currentUser = (CurrentUser) user.clone();
		currentUser.setOperationName("接收财政端托收凭证");
		currentUser.setActionType("INPUT");
		// The menu id is looked up from a fixed code through the inherited getMenuIdByCode.
		currentUser.setMenuId(this.getMenuIdByCode("119003006001"));
		currentUserHolder.set(currentUser);
		return user;
	}

}
