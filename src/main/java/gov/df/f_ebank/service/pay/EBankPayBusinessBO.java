/*
 * Runs the e-bank pay-bill business over rows of ebank_pay_bill and ebank_pay_detail: advancing
 * and cancelling advances, paying, cancelling refunds, workflow audit, recall and void, entering
 * core serial numbers, and building an export text. The batch entry points group the incoming id
 * or bill_no maps by finance_code and run each group through transExe as a SmallTransExecute
 * callback. Each group calls a per-finance-code method, which reloads the bills with their details
 * and handles each bill in its own nested callback. Per-bill outcomes travel as
 * EBankServerToClientDTO rows, built either from the core system's account list or from a caught
 * exception. Those rows are counted into a text summary appended to a StringBuffer returned under
 * "result". Trades sent to the core system are assembled from a bill, the teller's branch, and the
 * accounts chosen by btype and dc.
 */
package gov.df.f_ebank.service.pay;

import gov.df.f_ebank.api.config.financeOrgManage.IEBankFinanceOrgManage;
import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.api.pay.IEBankPayBusiness;
import gov.df.f_ebank.bankcore.api.bean.EBankCoreReturnBean;
import gov.df.f_ebank.bankcore.api.dto.EBankCoreAccountDTO;
import gov.df.f_ebank.bankcore.api.dto.EBankProductToCoreDTO;
import gov.df.f_ebank.bankcore.api.ibs.IEBankCoreBusiness;
import gov.df.f_ebank.bean.domain.EBankPayVoucherBillDTO;
import gov.df.f_ebank.bean.domain.EBankPayVoucherDTO;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.bean.pay.EBankServerToClientDTO;
import gov.df.f_ebank.service.common.balance.EBankBalanceBO;
import gov.df.f_ebank.service.util.EBankAsspServiceUtil;
import gov.df.f_ebank.service.util.EBankBillTypeParam;
import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.f_ebank.util.exception.BaseException;
import gov.df.fap.api.log.ILog;
import gov.df.fap.bean.rule.FVoucherDTO;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;
import gov.df.fap.util.xml.XMLData;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankPayBusinessBO implements IEBankPayBusiness {
    /**
     * Receives both failures and the per-finance-code summaries; the summaries are also written
     * through error(), whether or not any bill failed.
     */
    @Autowired
    public ILog                      log;
    @Autowired
    private EBankBaseDAO             eBankBaseDAO;
    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO               generalDAO;
    /**
     * Every group and every bill is wrapped as a SmallTransExecute callback and handed to this
     * service; exceptions escaping a callback reach the surrounding catch blocks of this class.
     */
    @Autowired
    private SmallTransService        transExe;
    /**
     * Workflow steps are driven either by the current user's operation name on a bill's details,
     * or by a fixed node name on whole bills.
     */
    @Autowired
    private EBankWorkflowBO          workflow;
    /**
     * Shared by most flows for single-column bill updates (status, operator, dates, advance
     * account), real-pay data, account lookups by branch or account type, and loading bills with
     * details through configured tables.
     */
    @Autowired
    private EBankNormalDAO           ebankNormalDao;
    @Autowired
    private EBankAsspServiceUtil     eBankAsspServiceUtil;
    /**
     * Only remote side of the trades: advance, cancel-advance and pay trades return an
     * EBankCoreReturnBean whose success flag and account list drive the result rows.
     */
    @Autowired
    @Qualifier("eBankCoreBusinessBO")
    private IEBankCoreBusiness       eBankCoreBusinessBO;
    /**
     * Called only when is_deductBalance is "1" and the btype or vtCode matches the case checked at
     * each call site.
     */
    @Autowired
    private EBankBalanceBO           eBankBalanceBO;
    /**
     * Supplies the per-finance-code settings is_deductBalance (default "0") and local_bank_name.
     */
    @Autowired
    private IParamConf               paramConf;
    /**
     * Gives, per vtCode and finance code, the bill and detail table names used by the delete flow
     * and passed to findBillWithDetails.
     */
    @Autowired
    private IEBankMsgConfig          eBankMsgConfig;
    /**
     * Looked up only to put the finance name at the head of each summary line.
     */
    @Autowired
    private IEBankFinanceOrgManage   eBankFinanceOrgManage;

    /**
     * 将异常转换为失败结果，204类型按明细逐条返回，其余按单据返回
     */
    private List parseExceptionResult(Exception e, EBankPayVoucherBillDTO pvb, String btype) {
        // With three details, a "204" bill yields three failure rows carrying the detail voucher
        // numbers, fund type and paying bank, so callers' counts then count details, not bills.
        // Every row carries the exception message as its error text.
        List returnList = new ArrayList();
        if ("204".equals(btype)) {
            for (int i = 0, j = pvb.getDetails().size(); i < j; i++) {
                EBankPayVoucherDTO pv = (EBankPayVoucherDTO) pvb.getDetails().get(i);
                EBankServerToClientDTO estc = new EBankServerToClientDTO();
                estc.setIs_success("false");
                estc.setError_msg(e.getMessage());
                estc.setFundTypeName(pv.getMk_name());
                estc.setPayBankName(pv.getPb_name());
                estc.setVoucher_no(pv.getVoucher_no());
                returnList.add(estc);
            }
        } else {
            EBankServerToClientDTO estc = new EBankServerToClientDTO();
            estc.setIs_success("false");
            estc.setError_msg(e.getMessage());
            estc.setVoucher_no(pvb.getBill_no());
            estc.setFundTypeName(pvb.getMk_name());
            estc.setPayBankName(pvb.getPb_name());
            returnList.add(estc);
        }
        return returnList;
    }

    @Override
    public Map doCommonAdvance(final CurrentUser user, List billIdsAndFinanceCode, final String setYear, final String btype, final String dc, final Map payeeMessage) throws Exception {
        // The returned map's only entry, "result", holds the StringBuffer of summaries, one block
        // per finance code that completed; a group whose callback threw is logged and leaves no
        // text.
        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;
        int n = billIdsAndFinanceCode.size();
        // Groups ids by finance_code, keeping input order inside each group. Example: entries
        // (A,1), (B,2), (A,3) give A→[1,3] and B→[2]. Since allRgMap is a HashMap, the order of
        // groups, and so of summary blocks, need not follow the input.
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billIdsAndFinanceCode.get(i);
            final String financeCode = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(financeCode)) {
                List datalist = (List) allRgMap.get(financeCode);
                datalist.add(dataMap.get("id"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("id"));
                allRgMap.put(financeCode, datalist);
            }
        }
        Iterator iter = allRgMap.entrySet().iterator();
        //错误提示信息
        final StringBuffer errMsg_advance = new StringBuffer();
        // Each finance code is handled in its own callback; the catch below logs and moves on, so
        // one failing group does not stop the others.
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billIds = (List) entry.getValue();
            try {
            	transExe.newTransExecute(new SmallTransExecute() {
            		public void doExecute() throws Exception {
            			List list = doCommonAdvanceByFinanceCode(user, financeCode, setYear, billIds, btype, dc, payeeMessage);
            			int totalCot = list.size();
            			int successCot = 0;
            			String errMsg = "";
            			String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
            			for (int i = 0; i < totalCot; i++) {
            				EBankServerToClientDTO estcd = (EBankServerToClientDTO) list.get(i);
            				// Boolean.valueOf is true only for the text "true" in any letter case;
            				// "1", "false" or null count as failures here.
            				if (Boolean.valueOf(estcd.getIs_success())) {
            					successCot++;
            				} else {
            					// A failure row with an empty error text gets the short message;
            					// otherwise its text is appended after the voucher number.
            					if (estcd.getError_msg().equals("")) {
            						errMsg += "凭证号：" + estcd.getVoucher_no() + "操作失败。\n";
            					} else {
            						errMsg += "凭证号：" + estcd.getVoucher_no() + "操作失败，" + estcd.getError_msg() + "\n";
            					}
            				}
            			}
            			// Example: 5 rows with 3 successes give "申请5笔，成功3笔，失败2笔！" after the
            			// finance name and code, followed by one line per failed voucher. For
            			// btype "204", exception rows are per detail, so totals can exceed the
            			// number of bills.
            			String alertMsg = financeName + financeCode + "申请" + totalCot + "笔，成功" + successCot + "笔，" + "失败" + (totalCot - successCot) + "笔！\n";
            			log.error(this.getClass().getName(), alertMsg + errMsg);
            			errMsg_advance.append(alertMsg + errMsg);
            		}
            	});
            } catch (Exception ex) {
                log.error(this.getClass().getName(), ex.getMessage() + ExceptionUtils.getFullStackTrace(ex));
            }
        }
        // The shared StringBuffer itself is stored under "result", not a String copy of it.
        returnMap.put("result", errMsg_advance);
        return returnMap;
    }

    @Override
    public List doCommonAdvanceByFinanceCode(CurrentUser user, String financeCode, String setYear, List billIdList, final String btype, final String dc, final Map payeeMessage) throws Exception {
        // Collects rows from every bill, whether from the core reply, the early success of "204"
        // fund bills, or an exception; the caller counts them.
        final List result = new ArrayList();
        //封装数据
        List dtoList = reloadPayVoucherBillByIds(financeCode, Integer.parseInt(setYear), billIdList);
        for (int i = 0, j = dtoList.size(); i < j; i++) {
            final EBankPayVoucherBillDTO pvb = (EBankPayVoucherBillDTO) dtoList.get(i); 
            // The user code set here is what generateAdvanceProductToCoreByPayVoucherBill uses as
            // teller number and to look up the teller's sys_user row.
            pvb.setUser_code(user.getUserCode());
            try {
            	// A separate callback per bill: an exception from any step below is caught, logged
            	// and turned into failure rows, and the loop goes on with the next bill.
            	transExe.newTransExecute(new SmallTransExecute() {
            		public void doExecute() throws Exception {

            			//更新实际支付信息
            			if (payeeMessage == null || payeeMessage.isEmpty()) {
            				//未传入收款信息时使用单据原有数据
            				ebankNormalDao.updateRealPayMessage(pvb.getId(), pvb.getPay_money_str(), setYear, financeCode, pvb.getPayee_account_no(), pvb.getPayee_account_name(), pvb.getPayee_account_bank(), pvb.getPay_money_str());
            			} else {
            				// Uses the caller's new money and payee account fields when
            				// payeeMessage has entries; in both branches the last argument is the
            				// bill's own pay_money_str, whatever new money is passed.
            				ebankNormalDao.updateRealPayMessage(pvb.getId(), (String) payeeMessage.get("newPayMoney"), setYear, financeCode, (String) payeeMessage.get("payeeAccountNo"),
            						(String) payeeMessage.get("payeeAccountName"), (String) payeeMessage.get("payeeAccountBank"), pvb.getPay_money_str());
            			}

            			//提交所有分录的入账规则
            			workflow.doWorkFlow(user, user.getOperationName(), pvb.getDetails(), false, false);
            			// For btype "204" bills whose mk_code starts with "8", processing stops
            			// after the real-pay update and workflow. A success row keyed by bill_no
            			// is added, and no core trade, status change or advance-account update
            			// happens.
            			if ("204".equals(btype) && pvb.getMk_code().startsWith("8")) {
                            EBankServerToClientDTO sTcDto = new EBankServerToClientDTO();
                            sTcDto.setVoucher_no(pvb.getBill_no());//单据标识
                            sTcDto.setIs_success("true");
                            result.add(sTcDto);
                            return;
                        }
            			// Built before the status and account updates. An unknown btype or dc, a
            			// teller whose belong_type is not "119", a missing account or a zero
            			// amount therefore ends the callback before the bill is marked confirmed.
            			EBankProductToCoreDTO eptc = generateAdvanceProductToCoreByPayVoucherBill(pvb, btype, dc, setYear);
            			//划款单确认，更新为已确认
            			ebankNormalDao.updateBillStatus("1", pvb.getBill_no(), financeCode, setYear);
            			//更新操作人员和操作时间
            			ebankNormalDao.updateOperatorAndDate(EBankConstants.advance_operator, EBankConstants.advance_date, user.getUserName(), pvb.getBill_no(), financeCode, setYear);
            			//更新拨款账号和户名
            			ebankNormalDao.updateAdvanceNoAndName(EBankConstants.advance_no, EBankConstants.advance_name, eptc.getPay_account_no(), eptc.getPay_account_name(), pvb.getBill_no(), financeCode, setYear);

            			// The pay account resolved for the core trade is copied onto every detail
            			// and saved in one batch keyed by id and finance_code, so the details and
            			// the bill record the same advance account.
            			List details = pvb.getDetails();
            			//批量更新子表
            			for (int k = 0; k < details.size(); k++) {
            				EBankPayVoucherDTO epv = (EBankPayVoucherDTO) details.get(k);
            				epv.setAdvance_no(eptc.getPay_account_no());
            				epv.setAdvance_name(eptc.getPay_account_name());
            			}
            			eBankBaseDAO.batchUpdateDataBySql("ebank_pay_detail", new String[] { "advance_no", "advance_name" }, details, new String[] { "id", "finance_code" }, Integer.parseInt(setYear));

            			//调用核心拨款交易
            			EBankCoreReturnBean ecrb = eBankCoreBusinessBO.doAdvanceTrade(eptc);
            			if (!ecrb.isSuccess()) {
            				throw new Exception(ecrb.getFailReason());
            			}
            			//实拨单据更新是否结束标识
            			if ("300".equals(btype) && pvb.getMk_code().startsWith("2")) {
            				// Runs only after a successful core trade, and only for btype "300"
            				// with mk_code starting "2"; the cancel-advance flow sets the same
            				// flag back to 0.
            				updateIsEndForRealPayByBillNo(pvb.getBill_no(), financeCode, setYear, 1);
            			}
            			
            			// Rows come from the core reply's account list, so one bill can add
            			// several rows, or none if that list is empty.
            			result.addAll(dealCoreReturnBean(ecrb));
            		}
            	});
            } catch (Exception e) {
                // The caught exception's message becomes the error text of every failure row built
                // for this bill.
                log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
                List list = parseExceptionResult(e, pvb, btype);
                result.addAll(list);
            }
        }
        return result;
    }

    /**
     * Loads the bills with their details and insists that each requested id comes back. Example:
     * ids [7, 7] select one bill through the IN clause, so 2 ≠ 1 and the method throws. An id of
     * another finance code or a missing bill fails the same way. A null or empty list throws
     * before any query.
     */
    private List reloadPayVoucherBillByIds(String financeCode, int setYear, List ids) throws Exception {
        if (ids == null || ids.size() == 0) {
            throw new Exception("传入的数据集错误！");
        }
        List dtoList = loadVoucherBillDtoList(financeCode, setYear, ids);
        //判断当前单据状态
        if (dtoList == null || ids.size() != dtoList.size()) {
            throw new Exception("当前数据跟库中数据不一致，请刷新后重试");
        }
        return dtoList;
    }

    /**
     * Returns the bills of one finance code with their details attached, or null when no bill
     * matched; one extra query is issued per bill to read its detail rows.
     */
    public List loadVoucherBillDtoList(String financeCode, int setYear, List ids) {
        WhereObject whereobject = new WhereObject();
        // The IN condition on ID is rendered by the WhereObject's string form and appended after
        // the finance_code parameter; the empty alias leaves the column unqualified.
        whereobject.in("ID", ids);
        whereobject.setAlias("");
        String sql1 = "select * from ebank_pay_bill  where finance_code = ?" + whereobject;
        List list1 = xml2Dto(eBankBaseDAO.findBySql(sql1, new Object[] { financeCode }, setYear), new EBankPayVoucherBillDTO(), false);
        if (list1 == null || list1.isEmpty()) {
            return null;
        }
        for (int i = 0; i < list1.size(); i++) {
            EBankPayVoucherBillDTO voucherbilldto = (EBankPayVoucherBillDTO) list1.get(i);
            // Details are matched on voucher_bill_id and finance code, and voucher_bill_id is also
            // exposed under the name vou_bill_id.
            String s = "select a.*, a.voucher_bill_id as vou_bill_id from ebank_pay_detail a where a.voucher_bill_id = ? and a.finance_code=?";
            List list2 = eBankBaseDAO.findBySql(s, new Object[] { voucherbilldto.getId(), financeCode }, setYear);
            List list3 = xml2Dto(list2, new EBankPayVoucherDTO(), false);
            voucherbilldto.setDetails(list3);
        }

        return list1;
    }

    /**
     * Builds one new object of target's class per source row through its no-argument constructor
     * and copies same-named properties into it, so target serves only as a class template. An
     * empty list gives an empty result. Any failure, including a null list, ends in a
     * BaseException.
     */
    public static List xml2Dto(List list, Object target, boolean flag) {
        ArrayList result = new ArrayList();
        Class sourceClass = null;
        try {
            for (int i = 0; i < list.size(); i++) {
                Object source = list.get(i);
                if (sourceClass == null) {
                    sourceClass = source.getClass();
                }
                // Requires the target class to have an accessible no-argument constructor;
                // otherwise the instantiation exceptions below are wrapped.
                Object copy = target.getClass().newInstance();
                copyProperties(copy, source);
                result.add(copy);
            }
        } catch (InstantiationException instEx) {
            throw new BaseException(instEx);
        } catch (IllegalAccessException illegalEx) {
            throw new BaseException(illegalEx);
        } catch (Exception ex) {
            throw new BaseException(ex);
        }
        return result;
    }

    /**
     * Argument order matches BeanUtils.copyProperties(destination, origin); reflection failures
     * are rethrown as BaseException holding the underlying cause.
     */
    public static void copyProperties(Object target, Object source) {
        try {
            BeanUtils.copyProperties(target, source);
        } catch (IllegalAccessException illegalEx) {
            throw new BaseException(illegalEx.getCause());
        } catch (InvocationTargetException invocationEx) {
            throw new BaseException(invocationEx.getCause());
        }
    }

    /**
     * 根据单据生成拨款类交易提交核心的数据
     * @param pvb
     * @return
     * @throws Exception
     */
    private EBankProductToCoreDTO generateAdvanceProductToCoreByPayVoucherBill(EBankPayVoucherBillDTO pvb, String btype, String dc,String setYear) throws Exception {
        // Assembles an advance-type core trade from four sources: teller and branch from the
        // logged-in user, payer and payee accounts chosen by btype and dc, the amount and bill
        // identity, and the business type of the first detail. Every validation failure throws,
        // and the final catch rethrows unchanged.
        EBankProductToCoreDTO productToCoreDto = null;
        try {
            productToCoreDto = new EBankProductToCoreDTO();
            Map payAccountMap = new HashMap();
            Map payeeAccountMap = new HashMap();
            BigDecimal payMoney = pvb.getPay_money();
            // Takes the absolute amount: -100.00 becomes 100.00, 100.00 stays, and 0 is negated to
            // 0, which the later check rejects.
            if(payMoney.compareTo(new BigDecimal(0))!=1){
                payMoney = payMoney.negate();
            }
            String financeCode = pvb.getFinance_code();
            productToCoreDto.setTran_teller_no(pvb.getUser_code());
            // Reads the teller's owning type and organisation; if no sys_user row matches, get(0)
            // throws and the bill fails.
            String branchSql = "select belong_type, belong_org from sys_user where user_code = '" + pvb.getUser_code() + "'";
            Map map = (Map) generalDAO.findBySql(branchSql).get(0);
            //获取对应的登陆人所在机构的账务机构
            String belongType = (String) map.get("belong_type");
            String belongOrg = (String) map.get("belong_org");
            // Only belong_type "119" is accepted as a teller.
            if (!"119".equals(belongType)) {
                throw new RuntimeException("柜员不合法！");
            }
            // When no ebank_bank_org row matches belong_org, branch_id stays unset, and the
            // account lookups below receive that unset value.
            String branchQuery = "SELECT chr_code FROM ebank_bank_org WHERE chr_id = '" + belongOrg + "'";
            if ((generalDAO.findBySql(branchQuery)).size() > 0) {
                Map branchMap = (Map) generalDAO.findBySql(branchQuery).get(0);
                productToCoreDto.setBranch_id((String) branchMap.get("chr_code"));
            }
            //根据流向查找对应的手工户
            if (btype.equals("200") || btype.equals("100")|| btype.equals("204") ) {
                //预拨款
                if("1".equals(dc)){
                    // dc "1" pays from the advance account found for the branch and finance code
                    // into the bill's own pay account; the dc "-1" branch below swaps the two
                    // sides.
                    payAccountMap =ebankNormalDao.getAdvanceAccountByBankCode(productToCoreDto.getBranch_id(),pvb.getFinance_code());
                    payeeAccountMap.put("account_no", pvb.getPay_account_no());
                    payeeAccountMap.put("account_name", pvb.getPay_account_name());
                    payeeAccountMap.put("account_bank", pvb.getPay_account_bank());
                }else if("-1".equals(dc)){
                    //回款
                    payAccountMap.put("account_no", pvb.getPay_account_no());
                    payAccountMap.put("account_name", pvb.getPay_account_name());
                    payAccountMap.put("account_bank", pvb.getPay_account_bank());                   
                    // Return flow: the bill's pay account sends money back to the advance account
                    // of the branch and finance code.
                    payeeAccountMap =ebankNormalDao.getAdvanceAccountByBankCode(productToCoreDto.getBranch_id(),pvb.getFinance_code());
                }else{
                    throw new RuntimeException("未定义的交易资金流向"+dc);
                }
            } else if (btype.equals("201") || btype.equals("202")) {
                //补拨款 和实拨
                if("1".equals(dc)){
                    // Btype "201" looks up account type "11" for the branch and "202" looks up
                    // "12"; the payee is the advance account recorded on the bill, with the bill's
                    // pb_name as bank.
                    String account_type = "";
                    if(btype.equals("201")){
                        account_type = "11";
                    }else{
                        account_type = "12";
                    }
                    payAccountMap = ebankNormalDao.getAccountByBtypeAndBankCode(account_type, productToCoreDto.getBranch_id());
                    payeeAccountMap.put("account_no", pvb.getAdvance_no());
                    payeeAccountMap.put("account_name", pvb.getAdvance_name());
                    payeeAccountMap.put("account_bank", pvb.getPb_name());                  
                }else{
                    throw new RuntimeException("未定义的交易资金流向"+dc);
                }
            } else if (btype.equals("300")) {
                //划款
                if("1".equals(dc)){
                    // For btype "300" with dc "1", the payee fields are copied from the looked-up
                    // "22" account, so payer and payee are the same account.
                    payAccountMap = ebankNormalDao.getAccountByBtypeAndBankCode("22", productToCoreDto.getBranch_id());
                    payeeAccountMap.put("account_no", payAccountMap.get("account_no"));
                    payeeAccountMap.put("account_name", payAccountMap.get("account_name"));
                    payeeAccountMap.put("account_bank", payAccountMap.get("account_bank"));
                }else if("-1".equals(dc)){
                    // dc "-1" reverses "300": the bill's payee account pays into the branch's "22"
                    // account.
                    payeeAccountMap = ebankNormalDao.getAccountByBtypeAndBankCode("22", productToCoreDto.getBranch_id());
                    payAccountMap.put("account_no", pvb.getPayee_account_no());
                    payAccountMap.put("account_name", pvb.getPayee_account_name());
                    payAccountMap.put("account_bank", pvb.getPayee_account_bank());                   
                }else{
                    throw new RuntimeException("未定义的交易资金流向"+dc);
                }
            }
            //待领经费冲转银行存款
            else if (btype.equals("301")) {
            	//只允许资金支出
                if("1".equals(dc)){
                	
                    // Btype "301" allows only dc "1" and puts the branch's "22" account on both
                    // sides.
                    payeeAccountMap = ebankNormalDao.getAccountByBtypeAndBankCode("22", productToCoreDto.getBranch_id());
                    payAccountMap.put("account_no", payeeAccountMap.get("account_no"));
                    payAccountMap.put("account_name", payeeAccountMap.get("account_name"));
                    payAccountMap.put("account_bank", payeeAccountMap.get("account_bank"));                  
                }else{
                    throw new RuntimeException("未定义的交易资金流向"+dc);
                }
            }else {
                //未定义的交易类型
                throw new RuntimeException("未定义的交易凭证类型" + btype);
            }
            // An account lookup that comes back empty, for example when the branch has no matching
            // account, stops the trade here.
            if (payAccountMap.isEmpty()) {
                throw new RuntimeException(btype+"交易未查找到付款人");
            }
            if (payeeAccountMap.isEmpty()) {
                throw new RuntimeException(btype+"交易未查找到收款人");
            }
          //如果付款金额小于等于0，则抛出异常
            if(payMoney.compareTo(new BigDecimal(0))!=1){
                // After the absolute value taken at the start, only a zero amount can reach this
                // throw.
                throw new RuntimeException(btype+"交易"+dc+"流程流向，提交核心时金额不允许小于或等于0");
            }
            productToCoreDto.setVoucher_no(pvb.getBill_no());
            // tran_amt and pay_money both carry the absolute amount as BigDecimal text, e.g.
            // "100.00".
            productToCoreDto.setTran_amt(payMoney + "");
            productToCoreDto.setPay_account_no((String) payAccountMap.get("account_no"));
            productToCoreDto.setPay_account_name((String) payAccountMap.get("account_name"));
            productToCoreDto.setPay_account_bank((String) payAccountMap.get("account_bank"));
            productToCoreDto.setPayee_account_no((String) payeeAccountMap.get("account_no"));
            productToCoreDto.setPayee_account_name((String) payeeAccountMap.get("account_name"));
            productToCoreDto.setPayee_account_bank((String) payeeAccountMap.get("account_bank"));
            productToCoreDto.setFinance_code(pvb.getFinance_code());
            productToCoreDto.setSet_year(pvb.getSet_year() + "");
            //根据凭证号查询出业务类型
            String voucherNo = ((EBankPayVoucherDTO) pvb.getDetails().get(0)).getVoucher_no();//获取明细表数据
            // The business type is read from ebank_pay_detail by the first detail's voucher
            // number, so a bill without details throws on get(0). If the matched row holds nulls,
            // String.valueOf turns them into the text "null". No matching row leaves both fields
            // unset.
            String sql = "select business_type_code,business_type_name from ebank_pay_detail t where t.voucher_no='"+voucherNo+"'" ;
            if((eBankBaseDAO.findBySql(sql,Integer.parseInt(setYear))).size()>0){
                XMLData xmlData = (XMLData)(eBankBaseDAO.findBySql(sql,Integer.parseInt(setYear))).get(0);
                String businessTypeCode = String.valueOf((Object) xmlData.get("business_type_code"));
                String businessTypeName = String.valueOf((Object) xmlData.get("business_type_name"));
                productToCoreDto.setBusiness_type_code(businessTypeCode);
                productToCoreDto.setBusiness_type_name(businessTypeName);
            }
            productToCoreDto.setBtype(btype);
            productToCoreDto.setPk_code(pvb.getPk_code());
            productToCoreDto.setMk_code(pvb.getMk_code());
            productToCoreDto.setPay_money(payMoney + "");
        } catch (Exception e) {
            // Rethrows as is, so callers see the original exception type and message.
            throw e;
        }
        return productToCoreDto;
    }
    /**
     * 更新是否结束标识
     * @param bill_no
     * @param financeCode
     * @param setYear
     * @param isEnd
     */
    private void updateIsEndForRealPayByBillNo(String bill_no,String financeCode, String setYear,int isEnd) {
    	// Sets is_end on the details of every bill carrying this bill_no, limited to the given
    	// finance code and set_year. setYear is bound as text in the SQL and parsed to int for the
    	// DAO's year argument. The advance flow passes 1 and the cancel flow passes 0.
    	StringBuffer updatesql = new StringBuffer();
    	updatesql.append("update ebank_pay_detail set is_end = ? where voucher_bill_id in (select id from ebank_pay_bill where bill_no = ? ) and finance_code = ? and set_year = ? ");
    	eBankBaseDAO.executeBySql(updatesql.toString(), new Object[]{isEnd,bill_no,financeCode,setYear}, Integer.parseInt(setYear));
	}
    
    /**
     * Maps each core account entry to a result row with its voucher number, success flag and error
     * message. The flag is passed on exactly as the core returned it, so the callers'
     * Boolean.valueOf check needs the text "true".
     */
    private List dealCoreReturnBean(EBankCoreReturnBean coreReturnDto) {
        List listAccount = coreReturnDto.getListAccount();
        List listResult = new ArrayList();
        EBankServerToClientDTO sTcDto = null;
        for (int i = 0, k = listAccount.size(); i < k; i++) {
            EBankCoreAccountDTO accountDto = (EBankCoreAccountDTO) listAccount.get(i);
            sTcDto = new EBankServerToClientDTO();
            sTcDto.setVoucher_no(accountDto.getVoucher_no());//单据标识
            sTcDto.setIs_success(accountDto.getIs_success());
            sTcDto.setError_msg(accountDto.getError_msg());

            listResult.add(sTcDto);
        }
        return listResult;
    }

    @Override
    public Map doCommonCancelAdvance(final CurrentUser user, final String setYear, List billIdsAndFinanceCode, final String btype, final String dc, final String isReturn, final String vtCode,final boolean isDiscard) throws Exception {
        // Same grouping and summary as doCommonAdvance, except that a group whose callback throws
        // is logged and rethrown as a RuntimeException with only the message. Later groups are
        // then not processed, and the caller gets no summary.
        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;
        int n = billIdsAndFinanceCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billIdsAndFinanceCode.get(i);
            final String financeCode = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(financeCode)) {
                List datalist = (List) allRgMap.get(financeCode);
                datalist.add(dataMap.get("id"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("id"));
                allRgMap.put(financeCode, datalist);
            }
        }
        Iterator iter = allRgMap.entrySet().iterator();
        //错误提示信息
        final StringBuffer errMsg_advance = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billIds = (List) entry.getValue();
            try {
            	transExe.newTransExecute(new SmallTransExecute() {
            		public void doExecute() throws Exception {
            			List list = doCommonCancelAdvanceByFinanceCode(user, financeCode, setYear, billIds, btype, dc, isReturn, vtCode,isDiscard);
            			int totalCot = list.size();
            			int successCot = 0;
            			String errMsg = "";
            			String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
            			for (int i = 0; i < totalCot; i++) {
            				EBankServerToClientDTO estcd = (EBankServerToClientDTO) list.get(i);
            				if (Boolean.valueOf(estcd.getIs_success())) {
            					successCot++;
            				} else {
            					// Each failed row is listed with its error text appended, even
            					// when that text is empty.
            					errMsg += "凭证号：" + estcd.getVoucher_no() + "操作失败，" + estcd.getError_msg() + "\n";
            				}
            			}
            			String alertMsg = financeName + financeCode + "申请" + totalCot + "笔，成功" + successCot + "笔，" + "失败" + (totalCot - successCot) + "笔！\n";
            			log.error(this.getClass().getName(), alertMsg + errMsg);
            			errMsg_advance.append(alertMsg + errMsg);
            		}
            	});
            } catch (Exception ex) {
                log.error(this.getClass().getName(), ex.getMessage() + ExceptionUtils.getFullStackTrace(ex));
                throw new RuntimeException(ex.getMessage());
            }
        }
        returnMap.put("result", errMsg_advance);
        return returnMap;
    }

    @Override
    public List doCommonCancelAdvanceByFinanceCode(final CurrentUser user, final String financeCode, final String setYear, List billids, final String btype, final String dc, final String isReturn, final String vtCode,final boolean isDiscard) throws Exception {
        // Cancels advance trades bill by bill; a failure in one bill's callback is caught and
        // turned into failure rows through parseExceptionResult, as in the advance flow.
        final List result = new ArrayList();
        //封装数据
        List dtoList = reloadPayVoucherBillByIds(financeCode, Integer.parseInt(setYear), billids);
        for (int i = 0, j = dtoList.size(); i < j; i++) {
            final EBankPayVoucherBillDTO pvb = (EBankPayVoucherBillDTO) dtoList.get(i);
            pvb.setUser_code(user.getUserCode());
            try {
            	transExe.newTransExecute(new SmallTransExecute() {
            		public void doExecute() throws Exception {
            			//更新流程
            			if(isDiscard){
                            // The workflow step runs only when isDiscard is true.
                            workflow.doWorkFlow(user, user.getOperationName(), pvb.getDetails(), false, false);
            			}
            			// The cancel trade is built from the same btype and dc rules as the
            			// advance, then tagged with vtCode before going to the core cancel trade.
            			EBankProductToCoreDTO eptc = generateAdvanceProductToCoreByPayVoucherBill(pvb, btype, dc, setYear);
            			eptc.setVt_code(vtCode);//设置凭证类型
            			EBankCoreReturnBean ecrb = eBankCoreBusinessBO.doCancelAdvanceTrade(eptc);
            			if (!ecrb.isSuccess()) {
            				throw new Exception(ecrb.getFailReason());
            			}

            			// The core rows are added to the result before the return and status
            			// updates below run.
            			result.addAll(dealCoreReturnBean(ecrb));

            			// isReturn "1" sends the bill back through the assp service, with an empty
            			// string as the reason.
            			if ("1".equals(isReturn)) {
            				//退回凭证
            				eBankAsspServiceUtil.returnVoucher(user.getUserId(), financeCode,Integer.parseInt(setYear), vtCode, new String[] { pvb.getBill_no() }, new String[] { "" });
            			}
            			// For vtCode "2203" or "2204", the bill gets status "2" and a fresh
            			// pay_date; other vtCodes return the bill to status "0" and record the
            			// cancel operator and time.
            			if("2203".equals(vtCode) || "2204".equals(vtCode)) {
            				//划款单撤销，单据状态置为2并更新支付日期
        	        		ebankNormalDao.updateBillStatus("2", pvb.getBill_no(), financeCode, setYear);
        	        		ebankNormalDao.updatePayDate(EBankConstants.pay_date, pvb.getBill_no(), financeCode, setYear, DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"));
        	        		List details = pvb.getDetails();
        	        		for (int k = 0; k < details.size(); k++) {
        	        			EBankPayVoucherDTO epv = (EBankPayVoucherDTO) details.get(k);
        	        			// Each detail reads the clock separately, so detail pay dates can
        	        			// differ by a second from the bill's and from each other.
        	        			epv.setPay_date(DateHandler.getDateFromNow(0,"yyyy-MM-dd HH:mm:ss"));
        	        		}
        	        		eBankBaseDAO.batchUpdateDataBySql("ebank_pay_detail", new String[] { "pay_date" }, details, new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
        				}else{
            			ebankNormalDao.updateBillStatus("0", pvb.getBill_no(), financeCode, setYear);
            			//更新操作人员和操作时间
            			ebankNormalDao.updateOperatorAndDate(EBankConstants.cancel_advance_operator, EBankConstants.cancel_advance_date, user.getUserName(), pvb.getBill_no(), financeCode, setYear);
        				}
            			//实拨单据恢复是否结束标识
            			if("300".equals(btype) && pvb.getMk_code().startsWith("2")){
            				// Resets is_end to 0 for the same btype "300" and mk_code "2…" case
            				// that the advance flow set to 1.
            				updateIsEndForRealPayByBillNo(pvb.getBill_no(),financeCode,setYear,0);
            			}
            		}
            	});
            } catch (Exception e) {
                log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
                List list = parseExceptionResult(e, pvb, btype);
                result.addAll(list);
            }
        }
        return result;
    }

    @Override
    public Map doCommonPay(final CurrentUser user, List billIdsAndFinanceCode, final String setYear, final String btype, final boolean isFlow) throws Exception {
        // Same grouping, per-group callback and summary as doCommonAdvance, worded "支付失败"; a group
        // that throws is logged and skipped.
        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;
        int n = billIdsAndFinanceCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billIdsAndFinanceCode.get(i);
            final String financeCode = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(financeCode)) {
                List datalist = (List) allRgMap.get(financeCode);
                datalist.add(dataMap.get("id"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("id"));
                allRgMap.put(financeCode, datalist);
            }
        }
        Iterator iter = allRgMap.entrySet().iterator();
        //错误提示信息
        final StringBuffer errMsg_pay = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billIds = (List) entry.getValue();
            try {
            	transExe.newTransExecute(new SmallTransExecute() {
            		public void doExecute() throws Exception {
            			List list = doCommonPayByFinanceCode(user, billIds, btype, financeCode, setYear, isFlow);
            			int totalCot = list.size();
            			int successCot = 0;
            			String errMsg = "";
            			for (int i = 0; i < totalCot; i++) {
            				EBankServerToClientDTO estcd = (EBankServerToClientDTO) list.get(i);
            				if (Boolean.valueOf(estcd.getIs_success())) {
            					successCot++;
            				} else {
            					if (estcd.getError_msg().equals("")) {
            						errMsg += "凭证号：" + estcd.getVoucher_no() + "支付失败。\n";
            					} else {
            						errMsg += "凭证号：" + estcd.getVoucher_no() + "支付失败，" + estcd.getError_msg() + "\n";
            					}
            				}
            			}
            			// The finance name is read after counting, so a failure here discards the
            			// group's summary after all its bills were already handled.
            			String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
            			String alertMsg = financeName + financeCode + "申请" + totalCot + "笔，成功" + successCot + "笔，" + "失败" + (totalCot - successCot) + "笔！\n";
            			log.error(this.getClass().getName(), alertMsg + errMsg);
            			errMsg_pay.append(alertMsg + errMsg);
            		}
            	});
            } catch (Exception ex) {
                log.error(this.getClass().getName(), ex.getMessage() + ExceptionUtils.getFullStackTrace(ex));
            }
        }
        returnMap.put("result", errMsg_pay);
        return returnMap;
    }

    @Override
    public List doCommonPayByFinanceCode(final CurrentUser user, List ids, final String btype, final String financeCode, final String set_year, final boolean isFlow) throws Exception {
        // Pays the bills of one finance code; rows come from the core reply for bills sent to the
        // core, and from exceptions for failed bills.
        final List result = new ArrayList();
        final List returnList = new ArrayList();
        List dtoList = reloadPayVoucherBillByIds(financeCode, Integer.parseInt(set_year), ids);
        //是否扣减额度
        final String isDeduct = paramConf.getEBankConfParam("is_deductBalance", "0",financeCode);
        for (int i = 0, j = dtoList.size(); i < j; i++) {
            final EBankPayVoucherBillDTO pvb = (EBankPayVoucherBillDTO) dtoList.get(i); 
            pvb.setUser_code(user.getUserCode());
            
            try {
            	transExe.newTransExecute(new SmallTransExecute() {
            		public void doExecute() throws Exception {
            			//检验单据数据是否填写收款行行号
            			if(!checkPayeeBankNo(financeCode,pvb,set_year)){
            				throw new RuntimeException("请补录收款行行号");
            			}
            			//提交所有分录的入账规则
            			if (isFlow) {
            				// The details go through the workflow only when isFlow is true.
            				workflow.doWorkFlow(user, user.getOperationName(), pvb.getDetails(), false, false);
            			}
            			//修改单据状态
            			pvb.setPay_date(DateHandler.getDateFromNow(0));
            			pvb.setBill_status("2");
            			pvb.setConfirm_user(user.getUserName());
            			pvb.setXpay_money(pvb.getPay_money_str());
            			pvb.setXpayee_account_no(pvb.getPayee_account_no());
            			pvb.setXpayee_account_name(pvb.getPayee_account_name());
            			pvb.setXpayee_account_bank(pvb.getPayee_account_bank());
            			// For btype "700", is_end is set to 1 on the bill and, inside the loop, on
            			// each detail.
            			if("700".equals(btype)){
            				pvb.setIs_end(1);
            			}
            			List detailMapList = new ArrayList();
            			for (int k = 0, l = pvb.getDetails().size(); k < l; k++) {
            				EBankPayVoucherDTO detailDTO = (EBankPayVoucherDTO) pvb.getDetails().get(k);
            				detailDTO.setPay_date(DateHandler.getDateFromNow(0));
            				detailDTO.setXpay_money(detailDTO.getPay_money_str());
            				detailDTO.setXpayee_account_no(detailDTO.getPayee_account_no());
            				detailDTO.setXpayee_account_name(detailDTO.getPayee_account_name());
            				detailDTO.setXpayee_account_bank(detailDTO.getPayee_account_bank());
            				// The XMLData snapshot is taken before is_end is set on the detail;
            				// the snapshot list feeds only the balance deduction.
            				detailMapList.add(detailDTO.toXMLData());

            				//实拨结束，是否结束字段参与支付
            				if("700".equals(btype)){
            					detailDTO.setIs_end(1);
            				}
            			}
            			// Writes is_end together with the other columns for every btype, using
            			// whatever value each detail holds.
            			eBankBaseDAO.batchUpdateDataBySql("ebank_pay_detail", new String[] { "pay_date","xpay_money", "xpayee_account_no", "xpayee_account_name", "xpayee_account_bank", "is_end" }, pvb.getDetails(),
            					new String[] { "id", "finance_code" }, Integer.parseInt(set_year));

            			//扣减额度
            			if ("1".equals(isDeduct) && "200".equals(btype)) {
            				eBankBalanceBO.deductBalanceByRgCode(detailMapList, financeCode, "8202", Integer.parseInt(set_year));
            			}
            			eBankBaseDAO.batchUpdateDataBySql("ebank_pay_bill", new String[] { "pay_date", "bill_status", "confirm_user", "xpay_money", "xpayee_account_no", "xpayee_account_name", "xpayee_account_bank", "is_end" },
            					Arrays.asList(new EBankPayVoucherBillDTO[] { pvb }), new String[] { "id", "finance_code" }, Integer.parseInt(set_year));
            			
            			//实拨或非现金的单据调用核心支付
            			String pmName = pvb.getPm_name();
            			String pkName = pvb.getPk_name();
            			// The core is called when pk_name contains "实拨" or pm_name lacks "现金". A
            			// cash bill that is not 实拨 keeps its local updates but adds no row, so it
            			// counts in neither the total nor the successes of the summary.
            			if(pkName.indexOf("实拨")!=-1 || pmName.indexOf("现金")==-1){
            				EBankProductToCoreDTO eptc = generatePayProductToCoreByPayVoucherBill(pvb, btype);
            				EBankCoreReturnBean ecrb = eBankCoreBusinessBO.doPayTrade(eptc);
            				// On success, agent_business_no is written on the bill and on the
            				// details matched by voucher_bill_no, using the bill number and
            				// finance code carried by the core DTO.
            				if (ecrb.isSuccess()) {
            					//回写交易流水号
            					eBankBaseDAO.executeBySql("update ebank_pay_bill set agent_business_no=? where bill_no=? and finance_code=?",
            							new String[] { "123456789" ,eptc.getVoucher_no(), eptc.getFinance_code() }, Integer.parseInt(eptc.getSet_year()));
            					eBankBaseDAO.executeBySql("update ebank_pay_detail set agent_business_no=? where voucher_bill_no=? and finance_code=?",
            							new String[] {  "123456789" ,eptc.getVoucher_no(), eptc.getFinance_code() }, Integer.parseInt(eptc.getSet_year()));
            				} else {
            					// A failed core reply becomes an exception, which the catch turns
            					// into failure rows for this bill.
            					throw new Exception(ecrb.getFailReason());
            				}
            				result.addAll(dealCoreReturnBean(ecrb));
            			}
            		}
            	});
            } catch (Exception e) {
                log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
                List list = parseExceptionResult(e, pvb, btype);
                result.addAll(list);
            }
        }
        result.addAll(returnList);
        return result;
    }

    /**
     * 检验收款人行行号是否存在，收款行非本行时补录收款行行号
     * @param financeCode
     * @param pvbDto
     * @param set_year
     * @return
     */
    private boolean checkPayeeBankNo(String financeCode, EBankPayVoucherBillDTO pvbDto, String set_year) {
        // Returns true at once when the payee bank name contains the configured local bank name;
        // e.g. payee bank "North Branch of X" with local name "X" needs no bank number.
        String payeeBankName = pvbDto.getPayee_account_bank();
        String localBankName = paramConf.getEBankConfParam("local_bank_name", "示例银行",financeCode);
        if(payeeBankName == null || payeeBankName.indexOf(localBankName) == -1){
            String payee_bank_no = "";
            String sql = "select payee_bank_no from ebank_pay_bill where id=? and finance_code = ?";
            List list = eBankBaseDAO.findBySql(sql, new Object[]{pvbDto.getId(),financeCode}, Integer.parseInt(set_year));
            // Reads the bill's stored payee bank number; get(0) throws if the bill row is not
            // found.
            payee_bank_no = (String) ((Map)list.get(0)).get("payee_bank_no");
            if(payee_bank_no == null || "".equals(payee_bank_no)){
                // A blank stored number is looked up by the payee account number. Only an empty
                // string from that lookup makes the method return false; any other value is saved
                // on the bill row and on the DTO.
                payee_bank_no =ebankNormalDao.getPayeebankNobyCatch(pvbDto.getPayee_account_no());
                if("".equals(payee_bank_no)){
                    
                    return false;
                }
                //单据补录行号
                String sqlUpdate ="update ebank_pay_bill set payee_bank_no =? where id=?  and finance_code = ?";
                eBankBaseDAO.executeBySql(sqlUpdate, new String[]{payee_bank_no,pvbDto.getId(),financeCode}, Integer.parseInt(set_year));
                pvbDto.setPayee_bank_no(payee_bank_no);
                return true;
            }else{
                // A stored number is copied to the DTO so the pay-trade builder can send it to the
                // core as payee_bank_no.
                pvbDto.setPayee_bank_no(payee_bank_no);
                return true;
            }
        }
        return true;
    }

    /**
     * Assembles a pay trade: the same teller and branch checks as the advance builder, accounts
     * chosen by btype, then one core account row per detail. Any failure is logged and rethrown as
     * a RuntimeException carrying only the message.
     */
    private EBankProductToCoreDTO generatePayProductToCoreByPayVoucherBill(EBankPayVoucherBillDTO pvb, String btype) {
        EBankProductToCoreDTO productToCoreDto = null;
        try {
            productToCoreDto = new EBankProductToCoreDTO();
            Map payAccountMap = new HashMap();
            Map payeeAccountMap = new HashMap();
            // Unlike the advance builder, the amount is not made positive here; only btype "201"
            // changes its sign.
            BigDecimal payMoney = pvb.getPay_money();
            String financeCode = pvb.getFinance_code();
            productToCoreDto.setTran_teller_no(pvb.getUser_code());
            String branchSql = "select belong_type, belong_org from sys_user where user_code = '" + pvb.getUser_code() + "'";
            Map map = (Map) generalDAO.findBySql(branchSql).get(0);
            //获取对应的登陆人所在机构的账务机构
            String belongType = (String) map.get("belong_type");
            String belongOrg = (String) map.get("belong_org");
            if (!"119".equals(belongType)) {
                throw new RuntimeException("柜员不合法！");
            }
            String branchQuery = "SELECT chr_code FROM ebank_bank_org WHERE chr_id = '" + belongOrg + "'";
            if ((generalDAO.findBySql(branchQuery)).size() > 0) {
                Map branchMap = (Map) generalDAO.findBySql(branchQuery).get(0);
                productToCoreDto.setBranch_id((String) branchMap.get("chr_code"));
            }
            if ("102".equals(btype)) {
                // Btypes "102" and "300" pay from the account of type "32" or "35" to the bill's
                // payee; "204" and "201" pay from the bill's pay account to the account of type
                // "37" or "33".
                payAccountMap = ebankNormalDao.getAccountByBtype("32");
                payeeAccountMap.put("account_no", pvb.getPayee_account_no());
                payeeAccountMap.put("account_name", pvb.getPayee_account_name());
                payeeAccountMap.put("account_bank", pvb.getPayee_account_bank());
            } else if ("300".equals(btype)) {
                payAccountMap = ebankNormalDao.getAccountByBtype("35");
                payeeAccountMap.put("account_no", pvb.getPayee_account_no());
                payeeAccountMap.put("account_name", pvb.getPayee_account_name());
                payeeAccountMap.put("account_bank", pvb.getPayee_account_bank());
            } else if ("204".equals(btype)) {
                payAccountMap.put("account_no", pvb.getPay_account_no());
                payAccountMap.put("account_name", pvb.getPay_account_name());
                payAccountMap.put("account_bank", pvb.getPay_account_bank());
                payeeAccountMap = ebankNormalDao.getAccountByBtype("37");
            }else if ("201".equals(btype)) {
                payAccountMap.put("account_no", pvb.getPay_account_no());
                payAccountMap.put("account_name", pvb.getPay_account_name());
                payAccountMap.put("account_bank", pvb.getPay_account_bank());
                payeeAccountMap = ebankNormalDao.getAccountByBtype("33");
                // For "201" the sign flips: pay_money 100.00 is sent as tran_amt and pay_money
                // "-100.00".
                payMoney = payMoney.negate();
            }  else if ("200".equals(btype)   || "203".equals(btype) || "100".equals(btype) || "700".equals(btype)) {
                 // Btypes "200", "203", "100" and "700" take both sides from the bill. Any btype
                 // not listed leaves both maps empty and fails at the payer check below.
                 payAccountMap.put("account_no", pvb.getPay_account_no());
                 payAccountMap.put("account_name", pvb.getPay_account_name());
                 payAccountMap.put("account_bank", pvb.getPay_account_bank());
                payeeAccountMap.put("account_no", pvb.getPayee_account_no());
                payeeAccountMap.put("account_name", pvb.getPayee_account_name());
                payeeAccountMap.put("account_bank", pvb.getPayee_account_bank());
            }
            if (payAccountMap.isEmpty()) {
                throw new RuntimeException("支付出现异常：找不到付款人！");
            }
            if (payeeAccountMap.isEmpty()) {
                throw new RuntimeException("支付出现异常：找不到收款人！");
            }
            productToCoreDto.setVoucher_no(pvb.getBill_no());
            productToCoreDto.setTran_amt(payMoney + "");
            // Concatenation with "" turns a missing account field into the text "null" rather than
            // null.
            productToCoreDto.setPay_account_no("" + payAccountMap.get("account_no"));
            productToCoreDto.setPay_account_name("" + payAccountMap.get("account_name"));
            productToCoreDto.setPay_account_bank("" + payAccountMap.get("account_bank"));
            productToCoreDto.setPayee_account_no("" + payeeAccountMap.get("account_no"));
            productToCoreDto.setPayee_account_name("" + payeeAccountMap.get("account_name"));
            productToCoreDto.setPayee_account_bank("" + payeeAccountMap.get("account_bank"));
            productToCoreDto.setFinance_code(pvb.getFinance_code());
            productToCoreDto.setSet_year(pvb.getSet_year() + "");
            productToCoreDto.setCheck_no(pvb.getCheck_no());

            productToCoreDto.setPay_money(payMoney + "");
            // Every detail row reuses the bill-level payer while keeping its own payee, amount and
            // check number.
            productToCoreDto.setDetailAccountList(setDetailAccountListByPayVoucherList(pvb.getDetails(), payAccountMap, btype));
            productToCoreDto.setBtype(btype);
            productToCoreDto.setPayee_bank_no(pvb.getPayee_bank_no());
            productToCoreDto.setRemark(pvb.getRemark());
        } catch (Exception e) {
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e.getMessage());
        }
        return productToCoreDto;
    }

    /**
     * Builds one EBankCoreAccountDTO per detail. Payer fields come from payAccountMap through
     * String.valueOf, so a missing key gives "null"; payee, amount and check number come from the
     * detail.
     */
    private List setDetailAccountListByPayVoucherList(List details, Map payAccountMap, String btype) {
        List list = new ArrayList();
        EBankCoreAccountDTO accountDto = null;
        for (int i = 0, size = details.size(); i < size; i++) {
            EBankPayVoucherDTO voucherDto = (EBankPayVoucherDTO) details.get(i);
            accountDto = new EBankCoreAccountDTO();
            accountDto.setVoucher_no(voucherDto.getVoucher_no());
            accountDto.setPay_account_no(String.valueOf(payAccountMap.get("account_no")));
            accountDto.setPay_account_name(String.valueOf(payAccountMap.get("account_name")));
            accountDto.setPay_account_bank(String.valueOf(payAccountMap.get("account_bank")));
            accountDto.setPayee_account_no(voucherDto.getPayee_account_no());
            accountDto.setPayee_account_name(voucherDto.getPayee_account_name());
            accountDto.setPayee_account_bank(voucherDto.getPayee_account_bank());
            accountDto.setPay_money(voucherDto.getPay_money_str());
            accountDto.setCheck_no(voucherDto.getCheck_no());
            list.add(accountDto);
        }
        return list;
    }

    /**
     * @param user 登陆用户
     * @param setYear 账务年度
     * @param billnosAndFinanceCode 某年单据对象集合--单据号，账务机构
     * @param vtCode 凭证类型
     * @throws Exception
     */
    @Override
    public void doCommonDelete(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode) throws Exception {
        // Groups bill_no values, not ids, by finance code; the bills are then loaded through the
        // tables configured for vtCode and that finance code.
        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndFinanceCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndFinanceCode.get(i);
            final String financeCode = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(financeCode)) {
                List datalist = (List) allRgMap.get(financeCode);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(financeCode, datalist);
            }
        }
        Iterator iter = allRgMap.entrySet().iterator();
        final StringBuffer errMsg_next = new StringBuffer();
        // The DELETE action type is set on the caller's user object once, before any group is
        // handled.
        user.setActionType("DELETE");
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billnos = (List) entry.getValue();
            // No try block wraps a group here, so a failure in one finance code stops the
            // remaining groups and reaches the caller.
            EBankMsgSetDTO msgSet = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            List bills = ebankNormalDao.findBillWithDetails(billnos, financeCode, setYear, vtCode, msgSet);
            List detailList = new ArrayList();
            //isValid设置为0
            for (int i = 0; i < bills.size(); i++) {
                FVoucherDTO dto = (FVoucherDTO) bills.get(i);
                // Bills and their details are marked is_valid 0 in memory, then written to the
                // configured bill and detail tables, keyed by id and finance_code, before the void
                // workflow node runs.
                dto.setIs_valid(0);
                for (int j = 0; j < dto.getDetails().size(); j++) {
                    FVoucherDTO payvoucherdto = (FVoucherDTO) dto.getDetails().get(j);
                    payvoucherdto.setIs_valid(0);
                }
                detailList.addAll(dto.getDetails());
            }
            //根据配置取得单据表子表名
            eBankBaseDAO.batchUpdateDataBySql(msgSet.getBill_table(), new String[] { "is_valid" }, bills, new String[] { "id", "finance_code" }, Integer.parseInt(setYear));
            eBankBaseDAO.batchUpdateDataBySql(msgSet.getVoucher_table(), new String[] { "is_valid" }, detailList, new String[] { "id", "finance_code" }, Integer.parseInt(setYear));

            //走作废节点
            workflow.doWorkFlow(user, "通用作废", bills);
        }
    }

    /**
     * @param user 登陆用户
     * @param setYear 账务年度
     * @param billnosAndFinanceCode 某年单据对象集合--单据号，账务机构
     * @param vtCode 凭证类型
     * @throws Exception
     * @comment 通用审核，走通用审核节点
     */
    @Override
    public void doCommonNext(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode) throws Exception {
        // Loads each finance code's bills through the vtCode's configured tables and passes them
        // to the workflow node "通用审核" with action type NEXT. With no per-group catch, the first
        // failure ends the call.
        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndFinanceCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndFinanceCode.get(i);
            final String financeCode = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(financeCode)) {
                List datalist = (List) allRgMap.get(financeCode);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(financeCode, datalist);
            }
        }
        Iterator iter = allRgMap.entrySet().iterator();
        final StringBuffer errMsg_next = new StringBuffer();
        user.setActionType("NEXT");
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billnos = (List) entry.getValue();
            EBankMsgSetDTO msgSet = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            List bills = ebankNormalDao.findBillWithDetails(billnos, financeCode, setYear, vtCode, msgSet);
            List list = new ArrayList();
            workflow.doWorkFlow(user, "通用审核", bills);
        }
    }

    /**
     * @param user 登陆用户
     * @param setYear 账务年度
     * @param billnosAndFinanceCode 某年单据对象集合--单据号，账务机构
     * @param vtCode 凭证类型
     * @throws Exception
     * @comment 通用撤销审核，走通用撤销审核节点
     */
    @Override
    public void doCommonRecall(CurrentUser user, String setYear, List billnosAndFinanceCode, String vtCode) throws Exception {
        // Same loading as doCommonNext, but the node is "通用撤销审核" with action type RECALL.
        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndFinanceCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndFinanceCode.get(i);
            final String financeCode = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(financeCode)) {
                List datalist = (List) allRgMap.get(financeCode);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(financeCode, datalist);
            }
        }
        Iterator iter = allRgMap.entrySet().iterator();
        final StringBuffer errMsg_next = new StringBuffer();
        user.setActionType("RECALL");
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billnos = (List) entry.getValue();
            EBankMsgSetDTO msgSet = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            List bills = ebankNormalDao.findBillWithDetails(billnos, financeCode, setYear, vtCode, msgSet);
            List list = new ArrayList();
            workflow.doWorkFlow(user, "通用撤销审核", bills);
        }
    }

    /**
     * 补录核心流水号并审核
     * @param agentBusinessNo
     * @param billNo
     * @param financeCode
     */
    @Override
    public void doAgentBusinessNoNext(String agentBusinessNo, String billNo, String financeCode, CurrentUser user, String setYear, String vtCode) throws Exception {
        // Handles one bill in order. Today's date goes to the bill and to every detail, the serial
        // number is written with each detail's pay money, and the bill is set to status "2". The
        // workflow node "通用审核" then runs with action type NEXT.
        List billnos = new ArrayList();
        billnos.add(billNo);
        user.setActionType("NEXT");
        EBankMsgSetDTO msgSet = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
        List<EBankPayVoucherBillDTO> bills = (List)ebankNormalDao.findBillWithDetails(billnos, financeCode, setYear, vtCode, msgSet);
        // get(0) throws if no bill is returned for the bill number.
        EBankPayVoucherBillDTO pvb = bills.get(0);
        pvb.setPay_date(DateHandler.getDateFromNow(0));
        for (int k = 0, l = pvb.getDetails().size(); k < l; k++) {
            EBankPayVoucherDTO detailDTO = (EBankPayVoucherDTO) pvb.getDetails().get(k);
            detailDTO.setPay_date(pvb.getPay_date());
            ebankNormalDao.updatePayDetail(detailDTO.getPay_money_str(), detailDTO, billNo, financeCode, setYear, agentBusinessNo);
        }
        ebankNormalDao.updatePayBill("2", billNo, financeCode, agentBusinessNo, user.getUserName(), setYear,
        		EBankConstants.pay_date, EBankConstants.confirm_user, pvb, pvb.getPay_money_str());
        workflow.doWorkFlow(user,"通用审核",bills);
        // The deduction reads the details back from the vtCode's detail table after the updates.
        // It runs only for vtCode "8202" with is_deductBalance "1".
        String isDeduct = paramConf.getEBankConfParam("is_deductBalance", "0",financeCode);
        if ("1".equals(isDeduct) && "8202".equals(vtCode)) {
            List detailList = getDetailListByBillNos(billnos, setYear, vtCode, financeCode);
            eBankBalanceBO.deductBalanceByRgCode(detailList, financeCode, "8202", Integer.parseInt(setYear));
        }
    }

    /**
     * @param bills 单据号集合
     * @param setYear 账务年度
     * @param vtCode 凭证类型
     * @return
     * 根据配置返回明细集合
     */
    private List getDetailListByBillNos(List bills, String setYear, String vtCode, String finance_code) {
        // Builds the detail query from the vtCode's table parameters: the first related field is
        // exposed as vou_bill_id, and rows are filtered by finance code and by voucher_bill_no in
        // the given bill numbers. The rows come back as Map records, which the recall flow edits
        // in place.
        EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
        String detailTable = param.getDetailTable();
        String[] relationFields = param.getRelatedField();
        StringBuffer sql = new StringBuffer();
        sql.append("select t.*,t.").append(relationFields[0]).append(" as vou_bill_id ").append(" from ");
        sql.append(detailTable).append(" t where finance_code = ? and ").append(WhereObject.inSql("voucher_bill_no", bills));
        return eBankBaseDAO.findBySql(sql.toString(), new String[] { finance_code }, Integer.parseInt(setYear));
    }

    @Override
    public void doAgentBusinessNoRecall(String billNo, String financeCode, CurrentUser user, String setYear, String vtCode) throws Exception {
        // Reverses doAgentBusinessNoNext for one bill. Pay date and payee fields are blanked on
        // the bill and on each detail, and the serial number and money are written as empty. The
        // bill is set to status "6" before the workflow node "通用审核" runs with action type RECALL.
        List billnos = new ArrayList();
        billnos.add(billNo);
        user.setActionType("RECALL");
        EBankMsgSetDTO msgSet = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
        List bills = ebankNormalDao.findBillWithDetails(billnos, financeCode, setYear, vtCode, msgSet);
        EBankPayVoucherBillDTO pvb = (EBankPayVoucherBillDTO) bills.get(0);
        pvb.setPayee_account_bank("");
        pvb.setPayee_account_no("");
        pvb.setPayee_account_name("");
        pvb.setPay_date("");
        for (int k = 0, l = pvb.getDetails().size(); k < l; k++) {
            EBankPayVoucherDTO detailDTO = (EBankPayVoucherDTO) pvb.getDetails().get(k);
            detailDTO.setPay_date("");
            detailDTO.setPayee_account_bank("");
            detailDTO.setPayee_account_no("");
            detailDTO.setPayee_account_name("");
            ebankNormalDao.updatePayDetail("", detailDTO, billNo, financeCode, setYear, "");
        }
        ebankNormalDao.updatePayBill("6", billNo, financeCode, "", user.getUserName(), setYear,
        		EBankConstants.pay_date, EBankConstants.confirm_user, pvb, "");
        workflow.doWorkFlow(user, "通用审核", bills);
        String isDeduct = paramConf.getEBankConfParam("is_deductBalance", "0",financeCode);
        if ("1".equals(isDeduct) && "8202".equals(vtCode)) {
            List detailList = getDetailListByBillNos(billnos, setYear, vtCode, financeCode);
            //金额取反后回冲额度
            for (int i = 0, n = detailList.size(); i < n; i++) {
                // Each detail amount is negated so that the same deduction method gives the
                // balance back: "150.00" becomes "-150.00".
                Map map = (Map) detailList.get(i);
                String payMoney = (String) map.get("pay_money");
                map.put("pay_money", new BigDecimal(payMoney).negate().toString());
            }
            eBankBalanceBO.deductBalanceByRgCode(detailList, financeCode, "8202", Integer.parseInt(setYear));
        }
    }

    /**
     * @param id 单据ID
     * @param financeCode 账务机构 
     * @param setYear 账务年度
     * @return 返回fileName_导出文件名，message_导出信息
     */
    @Override
    public Map getBusinessCardPayExportMessage(String id, String financeCode, int setYear) {
        // Builds the text of a card-pay export for one bill and returns it together with its file
        // name; nothing is written to disk here.
        Map retrunMap = new HashMap();
        List ids = new ArrayList();
        ids.add(id);
        List dataList = loadVoucherBillDtoList(financeCode, setYear, ids);
        EBankPayVoucherBillDTO billDto = (EBankPayVoucherBillDTO) dataList.get(0);
        // Example: bill "B01" with en_code "101" gives "B01_002-602002-101-0_", then today's date
        // as yyyyMMdd, then ".txt".
        String fileName = billDto.getBill_no()+"_002-602002-"+billDto.getEn_code()+"-0_"+DateHandler.getDateFromNow(0,"yyyyMMdd")+".txt";
        List detail = billDto.getDetails();
        StringBuffer str = new StringBuffer();
        //第一行为单号，支付总笔数，金额
        str.append(billDto.getBill_no()).append(" ").append(detail.size()).append(" ").append(billDto.getPay_money_str()).append("\r\n");
        // Lines end with CRLF. After a header such as "B01 2 300.00", a bill with two details adds
        // two lines shaped like "d1 B01 acc1 name1 0 100.00".
        for (int i = 0, n = detail.size(); i < n; i++) {
            EBankPayVoucherDTO dto = (EBankPayVoucherDTO) detail.get(i);
            //明细ID 单号 收款账号 收款户名 0 金额
            str.append(dto.getId()).append(" ").append(billDto.getBill_no()).append(" ")
            	.append(dto.getPayee_account_no()).append(" ").append(dto.getPayee_account_name()).append(" ")
            	.append("0").append(" ").append(dto.getPay_money_str()).append("\r\n");
        }
        retrunMap.put("fileName", fileName);
        retrunMap.put("message", str.toString());
        return retrunMap;
    }

    /**
     * 撤销退款
     * @param user 登陆用户
     * @param setYear 账务年度
     * @param billIdsAndFinanceCode  单据ID-账务机构集合
     * @param btype 交易类型
     * @param dc 资金流向
     * @param vtCode 单据类型
     * @param isDiscard 是否走流程
     */
    @Override
    public Map doCancelRefund(CurrentUser user, String setYear, List billIdsAndFinanceCode, String btype, String dc, String isReturn, String vtCode, boolean isDiscard) throws Exception {
        // Same grouping and summary shape as doCommonAdvance, with "撤销" in the summary; a group
        // that throws is logged and skipped.
        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;
        int n = billIdsAndFinanceCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billIdsAndFinanceCode.get(i);
            final String financeCode = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(financeCode)) {
                List datalist = (List) allRgMap.get(financeCode);
                datalist.add(dataMap.get("id"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("id"));
                allRgMap.put(financeCode, datalist);
            }
        }
        Iterator iter = allRgMap.entrySet().iterator();
        //错误提示信息
        final StringBuffer errMsg_cancel = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billIds = (List) entry.getValue();
            try {
            	transExe.newTransExecute(new SmallTransExecute() {
            		public void doExecute() throws Exception {
            			List list = doCancelRefundByFinanceCode(user, financeCode, setYear, billIds, btype, dc, isReturn, vtCode, isDiscard);
            			int totalCot = list.size();
            			int successCot = 0;
            			String errMsg = "";
            			String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
            			for (int i = 0; i < totalCot; i++) {
            				EBankServerToClientDTO estcd = (EBankServerToClientDTO) list.get(i);
            				if (Boolean.valueOf(estcd.getIs_success())) {
            					successCot++;
            				} else {
            					errMsg += "凭证号：" + estcd.getVoucher_no() + "操作失败，" + estcd.getError_msg() + "\n";
            				}
            			}
            			String alertMsg = financeName + financeCode + "撤销" + totalCot + "笔，成功" + successCot + "笔，" + "失败" + (totalCot - successCot) + "笔！\n";
            			log.error(this.getClass().getName(), alertMsg + errMsg);
            			errMsg_cancel.append(alertMsg + errMsg);
            		}
            	});
            } catch (Exception ex) {
                log.error(this.getClass().getName(), ex.getMessage() + ExceptionUtils.getFullStackTrace(ex));
            }
        }
        returnMap.put("result", errMsg_cancel);
        return returnMap;
    }

    /**
     * 按账务机构撤销退款
     * @param user 登陆用户
     * @param financeCode 账务机构
     * @param setYear 账务年度
     * @param billIdList  单据ID集合
     * @param btype 交易类型
     * @param dc 资金流向
     * @param vtCode 单据类型
     * @param isDiscard 是否走流程
     */
    @Override
    public List doCancelRefundByFinanceCode(CurrentUser user, final String financeCode, final String setYear, List billIdList, String btype, String dc, String isReturn, String vtCode,final boolean isDiscard) throws Exception {
        // Cancels refunds locally only: no core trade is sent, and a successful bill gives one row
        // keyed by its bill number.
        final List result = new ArrayList();
        //封装数据
        List dtoList = reloadPayVoucherBillByIds(financeCode, Integer.parseInt(setYear), billIdList);
        for (int i = 0, j = dtoList.size(); i < j; i++) {
            final EBankPayVoucherBillDTO pvb = (EBankPayVoucherBillDTO) dtoList.get(i);
            pvb.setUser_code(user.getUserCode());
            //单据已撤销退款时直接返回失败信息
            if ("0".equals(pvb.getBill_status())) {
                // A bill already in status "0" gets a failure row with the message "已经撤销退款！" and
                // is not touched; this check runs outside any callback.
                List msgResult = new ArrayList();
                EBankServerToClientDTO estcd = new EBankServerToClientDTO();
                estcd.setVoucher_no(pvb.getBill_no());
                estcd.setIs_success("false");
                estcd.setError_msg("已经撤销退款！");
                msgResult.add(estcd);
                result.addAll(msgResult);
            } else {
                try {
                	transExe.newTransExecute(new SmallTransExecute() {
                		public void doExecute() throws Exception {
                			// The workflow runs only when isDiscard is true. The bill is then set
                			// to status "0", and pay_date is cleared on the bill and on every
                			// detail.
                			if(isDiscard){
                                workflow.doWorkFlow(user, user.getOperationName(), pvb.getDetails(), false, false);
                			}
                			//更新单据状态为撤销退款
                			ebankNormalDao.updateBillStatus("0", pvb.getBill_no(), financeCode, setYear);
                			//清空支付日期
                			ebankNormalDao.updatePayDate(EBankConstants.pay_date, pvb.getBill_no(), financeCode, setYear, "");
                			List details = pvb.getDetails();
                			//明细清空支付日期
                			for (int k = 0; k < details.size(); k++) {
                				EBankPayVoucherDTO epv = (EBankPayVoucherDTO) details.get(k);
                				epv.setPay_date("");
                			}
                			eBankBaseDAO.batchUpdateDataBySql("ebank_pay_detail", new String[] { "pay_date" }, details, new String[] { "id", "finance_code" }, Integer.parseInt(setYear));

                			// The success row is added inside the callback after all updates, so a
                			// bill that throws earlier gets only the failure rows from
                			// parseExceptionResult.
                			EBankServerToClientDTO estcd = new EBankServerToClientDTO();
                			estcd.setVoucher_no(pvb.getBill_no());
                			estcd.setIs_success("true");
                			result.add(estcd);
                		}
                	});
                } catch (Exception e) {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
                    List list = parseExceptionResult(e, pvb, btype);
                    result.addAll(list);
                }
            }
        }
        return result;
    }

    /**
     * 发送指纹比对并返回结果状态
     */
    @Override
    public Map sendFingerMatchAndGetStatus(String psTZ, CurrentUser user, String staff_num) throws Exception {
        // Turns the core reply into flag "1" on success, or flag "0" with the failure reason under
        // "result".
        Map<String, Object> result = new HashMap();
        EBankCoreReturnBean returnBean = eBankCoreBusinessBO.sendFingerMatchAndGetStatus(psTZ, user, staff_num);
        if(returnBean.isSuccess()){
            result.put("flag", "1");
        }else{
            result.put("flag", "0");
            result.put("result", returnBean.getFailReason());
        }
        return result;

    }

    /**
     * 批量补录交易流水号
     * @param agentBusinessNo 核心流水号
     * @param billIdsAndFinanceCode  单据ID-账务机构集合
     * @param user 登陆用户
     * @param setYear 账务年度
     * @param vtCode 单据类型
     */
    public Map doBatchAgentBusinessNoNext(final String agentBusinessNo, List billIdsAndFinanceCode, CurrentUser user, final String setYear, final String vtCode) throws Exception {
        // Grouping and per-group callbacks as in doCommonAdvance, except that success is the text
        // "1" and failures are listed only by bill number.
        Map returnMap = new HashMap();
        Map allRgMap = new HashMap();
        Map dataMap = null;
        int n = billIdsAndFinanceCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billIdsAndFinanceCode.get(i);
            final String financeCode = (String) dataMap.get("finance_code");
            if (allRgMap.containsKey(financeCode)) {
                List datalist = (List) allRgMap.get(financeCode);
                datalist.add(dataMap.get("id"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("id"));
                allRgMap.put(financeCode, datalist);
            }
        }
        Iterator iter = allRgMap.entrySet().iterator();
        //错误提示信息
        final StringBuffer errMsg_cancel = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billIds = (List) entry.getValue();
            try {
            	transExe.newTransExecute(new SmallTransExecute() {
            		public void doExecute() throws Exception {
            			List list = doBatchAgentBusinessNoNextByFinanceCode(user, billIds, financeCode, setYear, agentBusinessNo, vtCode);
            			int totalCot = list.size();
            			int successCot = 0;
            			String errMsg = "";
            			for (int i = 0; i < totalCot; i++) {
            				EBankServerToClientDTO estcd = (EBankServerToClientDTO) list.get(i);
            				if (estcd.getIs_success().equals("1")) {
            					successCot++;
            				} else {
            					// Example: failed bills B1 and B2 give "单号：B1,B2,补录交易流水号失败。" after
            					// the counts line.
            					errMsg += estcd.getVoucher_no() + ",";
            				}
            			}
            			String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
            			String alertMsg = financeName + financeCode + "申请" + totalCot + "笔，成功" + successCot + "笔，" + "失败" + (totalCot - successCot) + "笔！\n";
            			if (!errMsg.equals("")) {
            				errMsg = "单号：" + errMsg + "补录交易流水号失败。";
            			}
            			log.error(this.getClass().getName(), alertMsg + errMsg);
            			errMsg_cancel.append(alertMsg + errMsg);
            		}
            	});
            } catch (Exception ex) {
                log.error(this.getClass().getName(), ex.getMessage() + ExceptionUtils.getFullStackTrace(ex));
            }
        }
        returnMap.put("result", errMsg_cancel);
        return returnMap;
    }

    /**
     * 按账务机构批量补录交易流水号
     * @return 单号及是否成功
     */
    @Override
    public List doBatchAgentBusinessNoNextByFinanceCode(CurrentUser user, final List ids, final String financeCode, final String set_year, final String agentBusinessNo, final String vtCode) throws Exception {
        //返回结果--单号+是否成功
        final List result = new ArrayList();
        final List returnList = new ArrayList();
        List dtoList = reloadPayVoucherBillByIds(financeCode, Integer.parseInt(set_year), ids);
        for (int i = 0, j = dtoList.size(); i < j; i++) {
            final EBankPayVoucherBillDTO pvb = (EBankPayVoucherBillDTO) dtoList.get(i);
            // One row per bill, keyed by bill number; it starts as "1" and is changed to "0" only
            // when the bill's callback throws.
            EBankServerToClientDTO estcd = new EBankServerToClientDTO();
            //默认为1，成功
            estcd.setIs_success("1");
            estcd.setVoucher_no(pvb.getBill_no());
            try {
            	transExe.newTransExecute(new SmallTransExecute() {
            		public void doExecute() throws Exception {
            			// The workflow runs for every bill before the fields are set. Fields match
            			// doCommonPayByFinanceCode plus agent_business_no, and no core trade is
            			// sent.
            			workflow.doWorkFlow(user, user.getOperationName(), pvb.getDetails(), false, false);
            			pvb.setPay_date(DateHandler.getDateFromNow(0));
            			pvb.setBill_status("2");
            			pvb.setConfirm_user(user.getUserName());
            			pvb.setXpay_money(pvb.getPay_money_str());
            			pvb.setXpayee_account_no(pvb.getPayee_account_no());
            			pvb.setXpayee_account_name(pvb.getPayee_account_name());
            			pvb.setXpayee_account_bank(pvb.getPayee_account_bank());
            			//补录交易流水号
            			pvb.setAgent_business_no(agentBusinessNo);
            			List detailMapList = new ArrayList();
            			for (int k = 0, l = pvb.getDetails().size(); k < l; k++) {
            				EBankPayVoucherDTO detailDTO = (EBankPayVoucherDTO) pvb.getDetails().get(k);
            				detailDTO.setPay_date(DateHandler.getDateFromNow(0));
            				detailDTO.setXpay_money(detailDTO.getPay_money_str());
            				detailDTO.setXpayee_account_no(detailDTO.getPayee_account_no());
            				detailDTO.setXpayee_account_name(detailDTO.getPayee_account_name());
            				detailDTO.setXpayee_account_bank(detailDTO.getPayee_account_bank());
            				//补录交易流水号
            				detailDTO.setAgent_business_no(agentBusinessNo);
            				detailMapList.add(detailDTO.toXMLData());
            			}
            			//是否扣减额度
            			String isDeduct = paramConf.getEBankConfParam("is_deductBalance", "0",financeCode);
            			if ("1".equals(isDeduct)&& "8202".equals(vtCode)) {
            				eBankBalanceBO.deductBalanceByRgCode(detailMapList, financeCode, "8202", Integer.parseInt(set_year));
            			}
            			// Details are written before the bill, both keyed by id and finance_code.
            			eBankBaseDAO.batchUpdateDataBySql("ebank_pay_detail", new String[] { "pay_date", "xpay_money", "xpayee_account_no", "xpayee_account_name", "xpayee_account_bank", "agent_business_no" },
            					pvb.getDetails(), new String[] { "id", "finance_code" }, Integer.parseInt(set_year));
            			eBankBaseDAO.batchUpdateDataBySql("ebank_pay_bill", new String[] { "pay_date", "bill_status", "confirm_user", "xpay_money", "xpayee_account_no", "xpayee_account_name", "xpayee_account_bank", "agent_business_no" },
            					Arrays.asList(new EBankPayVoucherBillDTO[] { pvb }), new String[] { "id", "finance_code" }, Integer.parseInt(set_year));
            		}
            	});
            } catch (Exception e) {
    				log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
    				// The exception text goes only to the log; the row itself carries just "0".
    				estcd.setIs_success("0");
            }
            result.add(estcd);
        }
        return result;
    }
}
