/*
 * Signs, stamps and sends payment vouchers through an integration service, or resends vouchers
 * that are already signed, along several routes between an agent bank, the central bank and the
 * finance side. Each public batch method groups incoming rows by finance_code, or by finance_code
 * plus a bank code joined with '#'. It then runs one worker per group inside
 * transExe.newTransExecute, catching and logging each group's failure and reporting it through
 * is_success and error_msg. Sign workers keep a fixed order: load the message config and stamp
 * positions, write the send date, optionally run workflow, record the send, build the voucher XML,
 * then call the integration service. Resend workers only push bill numbers with a resolved
 * destination org code, and autoSignAndSendFromPBToCZ feeds queried pending bills into the batch
 * sender in chunks.
 */
package gov.df.f_ebank.service.assp;

import gov.df.f_ebank.api.assp.IAsspNormalBO;
import gov.df.f_ebank.api.common.Query;
import gov.df.f_ebank.api.config.financeOrgManage.IEBankFinanceOrgManage;
import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.f_ebank.api.pay.IEBankBatchPay;
import gov.df.f_ebank.api.stampConf.IEBankStampConf;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.bean.payCard.EBankPayCardBillDTO;
import gov.df.f_ebank.bean.query.QueryParameter;
import gov.df.f_ebank.service.pay.EBankNormalDAO;
import gov.df.f_ebank.service.util.EBankAsspServiceUtil;
import gov.df.f_ebank.service.util.EBankBillTypeParam;
import gov.df.f_ebank.service.util.EBankConstants;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.MockCurrentUser;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.f_ebank.service.workflow.EBankWorkflowBO;
import gov.df.f_ebank.util.common.PropertiesServerUtil;
import gov.df.f_ebank.util.exception.MsgTypeNotFoundException;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.trans.SmallTransExecute;
import gov.df.fap.util.trans.SmallTransService;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;
import gov.df.fap.util.xml.XMLData;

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

/**
 * 集成平台凭证签章经常使用业务类
 * 
 * 
 */
@Service
public class AsspNormalBO implements IAsspNormalBO {

    @Autowired
    public ILog log;

    /**
     * Per message type and finance code configuration (bill and voucher tables, views, DTO class
     * names, receiver, field lists); every worker loads it first and stops with
     * MsgTypeNotFoundException when it is absent.
     */
    @Autowired
    private IEBankMsgConfig eBankMsgConfig;

    /**
     * Client for the integration service that performs the sign, stamp, send and resend calls; its
     * isNeed() decides whether the signing call is made at all.
     */
    @Autowired
    private EBankAsspServiceUtil eBankAsspServiceUtil;

    /**
     * Per finance code parameters, read here for ebank_src (used as the sending org code) and
     * epay.vtcodes.readlog.
     */
    @Autowired
    private IParamConf paramConfBusiness;

    /**
     * Year-aware DAO: every query and update here passes the business year as the last argument.
     */
    @Autowired
    private EBankBaseDAO eBankBaseDAO;

    /**
     * Records which bills were sent through saveSendVoucher; the workers call it before building
     * the XML.
     */
    @Autowired
    private EBankAsspVoucherBO eBankVoucherBO;

    @Autowired
    private EBankWorkflowBO workflow;

    /**
     * Looks up the stamp and signature positions for a menu, user, finance code and message type.
     */
    @Autowired
    private IEBankStampConf ebankStampConf;
    // 小事物服务
    @Autowired
    private SmallTransService transExe;
    /**
     * Used for lookups that take no year: org codes in getDes, menu ids, and turning detail beans
     * into client maps.
     */
    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;

    /**
     * Updates bill status for the payment message types and resolves bank org codes from pb_code
     * with bank type '2'.
     */
    @Autowired
    private EBankNormalDAO ebankNormalDao;

    /**
     * Only used to put the finance name into error texts.
     */
    @Autowired
    private IEBankFinanceOrgManage eBankFinanceOrgManage;
    /**
     * Builds the pending-bill SQL for non-batch message types in the automatic sender.
     */
    @Autowired
    private Query query;
    /**
     * Supplies the extra join and filter SQL for batch payment types in the automatic sender.
     */
    @Autowired
    private IEBankBatchPay ebankBatchPay;

    /**
     * 发送给财政，从代理行
     * 
     */
    public Map signAndSaveAndSendFromPBToCZ(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode, boolean isFlow) throws Exception {
        Map returnMap = new HashMap();
        // 按财政分组的凭证号
        Map<String, List> allRgMap = new HashMap();
        Map dataMap = null;
        // Groups bill_no values by finance_code, keeping input order inside a group: rows
        // (F1,A),(F2,B),(F1,C) give F1→[A,C] and F2→[B]. A row without finance_code is grouped
        // under the null key.
        int n = billnosAndRgCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndRgCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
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
        StringBuffer errorMessage = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String financeCode = (String) entry.getKey();
            final List billnos = (List) entry.getValue();
            try {
                // Each finance group is signed and sent by its own newTransExecute call; an
                // exception from one group is caught below and the loop goes on with the remaining
                // groups.
                transExe.newTransExecute(new SmallTransExecute() {
                    public void doExecute() throws Exception {
                        signAndSaveAndSendFromPBToCZByFinanceCode(user, billnos, certID, financeCode, set_year, vtCode, isFlow);
                    }
                });
            } catch (Exception ex) {
                // 7.返回签章发送失败的信息,用于前台提示信息
                String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
                // The full stack trace goes to the log, while the user-facing text below keeps
                // only the exception message.
                log.error(this.getClass().getName(), "财政：" + financeName + financeCode + " 凭证号 ：" + billnos.toString() + "签章发送失败。原因:" + ex.getMessage() + " " + ExceptionUtils.getStackTrace(ex));
                // Each failed group adds one entry ending in "\n\r", so error_msg lists every
                // failed group with its bill numbers.
                errorMessage.append(financeName + financeCode + "凭证号：" + billnos.toString() + "签章发送失败。原因：" + ex.getMessage() + "\n\r");
                continue;
            }

        }
        // is_success is "0" when at least one group failed, even if others succeeded, and "1" only
        // when no group threw. An empty input list yields "1".
        if (errorMessage.length() > 0) {
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", errorMessage.toString());
        } else {
            returnMap.put("is_success", "1");
        }
        return returnMap;
    }

    /**
     * 发送给财政，从代理行,外界调用发送凭证
     * 
     */
    public void signAndSaveAndSendFromPBToCZByFinanceCode(CurrentUser user, List billnos, String certID, String financeCode, String set_year, String vtCode, boolean isFlow) throws Exception {
        // A null or empty bill list is rejected with a checked Exception before any configuration
        // is read.
        if (billnos != null && billnos.size() > 0) {

            EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            if (conf == null) {
                throw new MsgTypeNotFoundException(vtCode);
            }
            // 电子认证服务参数
            String des = getDes(conf.getReceiver(), financeCode, null);

            // Stamp positions depend on the user's menu, the user id, the finance code and the
            // message type; an empty result stops the send before anything is written.
            List stampAndAddrList = ebankStampConf.getStampAndAddrByMenuId(user.getMenuId(), financeCode, user.getUserId(), vtCode);
            if (stampAndAddrList.size() == 0) {
                throw new RuntimeException("根据用户、菜单找不到对应的印章和签章位置信息！");
            }
            String stampInfo = EBankUtil.getFormatStampXml(stampAndAddrList);
            Class voucherClass = null;
            // A missing or unloadable voucher DTO class is tolerated: voucherClass stays null and
            // is passed as the bean type to loadVoucherByBillids.
            try {
                voucherClass = Class.forName(conf.getVoucher_dto());
            } catch (Exception e) {
                voucherClass = null;
            }

            // send_date and send_operator are written before the inner try, so this update lies
            // outside the block that logs and rewraps errors.
            setStampAndSendDate(conf.getBill_table(), financeCode, billnos, set_year, user.getUserName());
            // Only these six payment message types have their bill status set to "3" before the
            // details are loaded; other types keep their status.
            if (EBankConstants.direct_msg_type.equals(vtCode) || EBankConstants.accredit_msg_type.equals(vtCode) || EBankConstants.collection_msg_type.equals(vtCode)
                    || EBankConstants.fact_msg_type.equals(vtCode) || EBankConstants.accredit_batch_msg_type.equals(vtCode) || EBankConstants.direct_batch_msg_type.equals(vtCode)) {
                ebankNormalDao.updateBillStatus("3", billnos, financeCode, set_year, vtCode);
            }
            List details;
            // Batch payment and collection-apply types read bill rows through the bill view using
            // the bill DTO class; Class.forName here is not guarded, so an unknown class name
            // throws. All other types read voucher rows.
            if (EBankConstants.accredit_batch_msg_type.equals(vtCode) || EBankConstants.collection_apply_msg_type.equals(vtCode) || EBankConstants.direct_batch_msg_type.equals(vtCode)) {
                details = loadBillByBillids(billnos, conf.getReference_id(), conf.getBillView(), Class.forName(conf.getBill_dto()), financeCode, Integer.parseInt(set_year), vtCode);
            } else {
                details = loadVoucherByBillids(billnos, conf.getReference_id(), conf.getVoucherView(), voucherClass, financeCode, Integer.parseInt(set_year), vtCode);
            }

            // Any failure in workflow, send recording, XML building or signing is logged with its
            // stack trace. It is rethrown as a RuntimeException that carries only the message,
            // which the batch method then reports for this group.
            try {
                // 执行工作流
                if (isFlow) {
                    // The workflow receives the loaded detail beans and an empty string as its
                    // second argument.
                    workflow.doWorkFlow(user, "", details);
                }
                // 保存发送信息记录
                eBankVoucherBO.saveSendVoucher(billnos, vtCode, Integer.parseInt(set_year), financeCode);

                // The XML is built for exactly these bill numbers, with isElec true and a fresh
                // WhereObject whose alias becomes the bill alias in loadExportBills.
                String vouchers = generalXMLDataBySetManager(vtCode, financeCode, set_year, new WhereObject(), billnos, true);
                // 调用集成平台，进行印章、签章、发送操作
                if (eBankAsspServiceUtil.isNeed()) {
                    // The XML text is turned into bytes with the platform default charset.
                    // ebank_src for this finance code is passed as the source org and des as the
                    // destination org.
                    eBankAsspServiceUtil.signStampByNosAndSend(certID, financeCode, Integer.parseInt(set_year), vtCode, vouchers.getBytes(), stampInfo,
                            paramConfBusiness.getEBankConfParam("ebank_src", "", financeCode), des);

                }
            } catch (Exception e) {
                log.error(this.getClass().getName(), "签章发送出现错误！" + e.getMessage() + ExceptionUtils.getStackTrace(e));
                throw new RuntimeException(e.getMessage());
            }

        } else {
            throw new Exception("传入数据为空，请检查！");
        }
    }

    /**
     * 获取发送目标机构代码：接收方为财政时取财政机构码，否则取对应银行的机构码
     * 
     * @param receiver
     * @param financeCode
     * @param bankName
     * @return
     * @throws Exception
     */
    public String getDes(String receiver, String financeCode, String bankName) throws Exception {
        // 添加电子认证内容
        String sql = null;
        String[] params = null;
        // Receiver "1" looks up the finance org code by financeCode. Any other value, including
        // null, looks up the org_code of a bank with banktype '2' whose name equals bankName.
        if ("1".equals(receiver) || receiver == "1") {
            sql = "select finance_org as org_code from ebank_finance_org where chr_code= ?";
            params = new String[]{ financeCode };
        } else {
            sql = "select org_code from ebank_bank_org where chr_name= ? and banktype='2'";
            params = new String[]{ bankName };
        }
        // Only the first row's org_code is returned; no rows at all raises a RuntimeException
        // asking for the org code to be maintained.
        List l = generalDAO.findBySql(sql, params);
        if (l.size() == 0) {
            throw new RuntimeException("没有维护对应开户行或相应财政机构的机构码请联系管理员");
        }
        return (String) ((Map) l.get(0)).get("org_code");
    }

    /**
     * 关联查询凭证信息
     * 
     * @param ids
     * @param billIdField
     * @param detailName
     * @param obj
     * @param financeCode
     * @param set_year
     * @return
     */
    public List loadVoucherByBillids(List ids, String billIdField, String detailName, Class obj, String financeCode, int set_year, String vtCode) {
        // The bill-id restriction is built as an IN condition on billIdField with an empty alias
        // and appended after the bound finance_code filter.
        WhereObject where = new WhereObject();
        where.in(billIdField, ids);
        where.setAlias("");
        // The first related field of this message type's table parameters is selected again under
        // the name vou_bill_id, next to all columns of the view.
        EBankBillTypeParam param = EBankBillTypeParam.getTableParam(vtCode);
        String[] relationFields = param.getRelatedField();
        // Rows are mapped onto the class obj for the given year. financeCode is the only bound
        // parameter; the view name and the IN list are inlined into the SQL text.
        return eBankBaseDAO.findBeanBySql("select t.*,t." + relationFields[0] + " as vou_bill_id from " + detailName + " t where 1=1 and finance_code = ? "
                + where.toString(), new String[]{ financeCode }, obj, set_year);
    }

    /**
     * 关联查询单据信息
     * 
     * @param ids
     * @param billIdField
     * @param detailName
     * @param obj
     * @param financeCode
     * @param set_year
     * @return
     */
    public List loadBillByBillids(List ids, String billIdField, String detailName, Class obj, String financeCode, int set_year, String vtCode) {
        WhereObject where = new WhereObject();
        where.in(billIdField, ids);
        where.setAlias("");
        // Same query as loadVoucherByBillids, except that the view's own id column is exposed as
        // vou_bill_id and vtCode is not used.
        return eBankBaseDAO.findBeanBySql("select t.*,t.id as vou_bill_id from " + detailName + " t where 1=1 and finance_code = ? " + where.toString(), new String[]{ financeCode }, obj, set_year);
    }

    /**
     * 将传入List中的每个对象转化为xml格式
     * 
     * @param list
     * @return
     */
    public List transDTOtoXMLData(List list) throws Exception {
        ArrayList resultList = new ArrayList();
        HashMap[] maps = null;
        // Null or empty input returns an empty list, so callers always get a non-null result.
        if (list == null || list.size() <= 0) {
            return resultList;
        } else {
            maps = new HashMap[list.size()];
            new EBankPayCardBillDTO();
            List listdetails = new ArrayList();
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                List details = new ArrayList();
                listdetails = new ArrayList();
                // 获取表体信息
                if (obj instanceof EBankPayCardBillDTO) {
                    details = ((EBankPayCardBillDTO) obj).getDetails();
                    if (details != null && details.size() > 0) {
                        listdetails = generalDAO.getClientMap(details);
                    }
                }
                // BeanUtils.describe gives every readable property as a string, including the
                // "class" entry, which is removed after the loop.
                maps[i] = (HashMap) BeanUtils.describe(obj);
                XMLData xmldata = new XMLData();
                try {
                    java.util.Iterator iterator = maps[i].keySet().iterator();
                    String s;
                    Object value;
                    // The put in the for-update runs after each body, storing every key
                    // lower-cased. For example, property payAmount is stored as payamount with its
                    // string value, while a details key in any case stores the detail map list
                    // instead.
                    for (; iterator.hasNext(); xmldata.put(s.toLowerCase(), value)) {
                        s = (String) iterator.next();
                        // 获取表体信息
                        if (!"details".equals(s.toLowerCase())) {
                            value = (String) maps[i].get(s);
                        } else {
                            value = listdetails;
                        }
                        s = s.toLowerCase();

                    }
                    xmldata.remove("class");
                } catch (Exception exception) {
                    log.error(this.getClass().getName(), exception.getMessage() + ExceptionUtils.getStackTrace(exception));
                    // The error is logged and rethrown, so one bad element aborts the whole
                    // conversion.
                    throw exception;
                }
                resultList.add(xmldata);
            }
        }
        return resultList;
    }

    /**
     * 从各具体业务界面生成凭证xml
     * 
     * @param code
     * @param financeCode
     * @param set_year
     * @return
     */
    public String generalXMLDataBySetManagerFromReadLog(String code, String financeCode, String set_year, WhereObject condition, List includedBillId, boolean isElec) {
        // Unlike generalXMLDataBySetManager, this always loads bills with details through
        // loadExportBills and hands the whole config to the read-log XML builder; isElec is not
        // used.
        EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(code, financeCode);
        if (conf == null) {
            throw new MsgTypeNotFoundException(code);
        }
        List exportList = new ArrayList();
        exportList = loadExportBills(financeCode, set_year, conf, condition, includedBillId, true);
        conf.getBillFieldList();
        conf.getVoucherFieldList();
        return EBankUtil.generalXMLBySetReadLog(conf, exportList, financeCode);
    }

    /**
     * 从各具体业务界面生成凭证xml
     * 
     * @param code
     * @param financeCode
     * @param set_year
     * @return
     */
    @Override
    public String generalXMLDataBySetManager(String code, String financeCode, String set_year, WhereObject condition, List includedBillId, boolean isElec) {
        // 调用参数
        EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(code, financeCode);
        if (conf == null) {
            throw new MsgTypeNotFoundException(code);
        }

        List exportList = new ArrayList();
        // For the two pay card message types, the elements of includedBillId are treated as beans
        // and converted directly. A conversion error is only logged, which leaves exportList as
        // the empty list created above.
        if (code == EBankConstants.pay_card_change_msg_type || EBankConstants.pay_card_change_msg_type.equals(code) || code == EBankConstants.pay_card_info_msg_type
                || EBankConstants.pay_card_info_msg_type.equals(code)) {
            // 单据表内数据
            try {
                exportList = transDTOtoXMLData(includedBillId);
            } catch (Exception e) {
                log.error(this.getClass().getName(), "调用transDTOtoXMLData时，出现异常：" + e.getMessage() + ExceptionUtils.getStackTrace(e));
            }
        } else {
            exportList = loadExportBills(financeCode, set_year, conf, condition, includedBillId, true);
        }
        List billField = conf.getBillFieldList();
        List voucherField = conf.getVoucherFieldList();
        // Lower-cased copies of the configured bill and voucher field names are passed to the XML
        // builders along with the original field lists.
        String[] lowerBillFieldNames = EBankUtil.converLowerFieldNames(billField);
        String[] lowerVoucherFieldNames = EBankUtil.converLowerFieldNames(voucherField);
        if (code == EBankConstants.pay_card_change_msg_type || EBankConstants.pay_card_change_msg_type.equals(code) || code == EBankConstants.pay_card_info_msg_type
                || EBankConstants.pay_card_info_msg_type.equals(code)) {
            // isElec chooses the electronic builder, which receives financeCode, or the MQ
            // builder, which on this pay card path receives set_year in that argument position.
            if (isElec) {
                return EBankUtil.generalXMLBySet(exportList, billField, voucherField, financeCode, lowerBillFieldNames, lowerVoucherFieldNames, code, eBankMsgConfig);
            } else {
                return EBankUtil.generalXMLBySetForMQ(exportList, billField, voucherField, set_year, lowerBillFieldNames, lowerVoucherFieldNames, code, eBankMsgConfig);
            }

        } else {
            if (isElec) {
                // Only for direct_acc_msg_type: each bill whose pay_money is below zero has its
                // detail ids replaced by voucher_bill_id, but only when the server property
                // msg2205Id is "0". For example, "-12.50" with msg2205Id "0" rewrites every detail
                // id, and "12.50" leaves them as they are.
                if (EBankConstants.direct_acc_msg_type.equals(code)) {
                    for (int i = 0; i < exportList.size(); i++) {
                        Map map = (Map) exportList.get(i);
                        // pay_money must be a numeric string, because new BigDecimal throws on
                        // null or on text that is not a number. Each such bill must also carry a
                        // details list.
                        BigDecimal pay_money = new BigDecimal((String) map.get("pay_money"));
                        if (pay_money.compareTo(new BigDecimal("0.00")) == -1) {
                            String msgId = PropertiesServerUtil.getProperty("msg2205Id", "msg2205Id");
                            if ("0".equals(msgId)) {
                                List clearData = (List) map.get("details");
                                for (int j = 0; j < clearData.size(); j++) {
                                    Map detail = (Map) clearData.get(j);
                                    detail.put("id", detail.get("voucher_bill_id"));
                                }
                            }
                        }
                    }
                }
                //判断待发送的数据是否包含日结读数据，如果包含，重组数据
                if (containVtCode(code, financeCode)) {
                    return EBankUtil.generalXMLBySetReadLog(conf, exportList, financeCode);
                } else {
                    return EBankUtil.generalXMLBySet(exportList, billField, voucherField, financeCode, lowerBillFieldNames, lowerVoucherFieldNames, code, eBankMsgConfig);
                }
            } else {
                // The non-electronic path always uses the MQ builder and, here, passes
                // financeCode.
                return EBankUtil.generalXMLBySetForMQ(exportList, billField, voucherField, financeCode, lowerBillFieldNames, lowerVoucherFieldNames, code, eBankMsgConfig);
            }
        }
    }

    /**
     * 待发送的vtcode 是否包含在日结读参数中
     */
    private boolean containVtCode(String vtCode, String financeCode) {
        String value = paramConfBusiness.getEBankConfParam("epay.vtcodes.readlog", "", financeCode);
        // An empty parameter means no message type uses the read-log format.
        if ("".equals(value)) {
            return false;
        } else {
            // Exact match after splitting on commas, with no trimming: "A,B" contains "B", but "A,
            // B" yields " B", which does not match "B".
            return Arrays.asList(value.split(",")).contains(vtCode);
        }
    }

    /**
     * 从各具体业务界面装载业务数据
     * 
     * @param financeCode
     * @param set_year
     * @param config
     * @param condition
     * @param includedBillId
     * @param includeDetail
     * @return
     */
    private List loadExportBills(String financeCode, String set_year, EBankMsgSetDTO config, WhereObject condition, List includedBillId, boolean includeDetail) {

        // sql is declared outside the try so that the catch block can log the statement that
        // failed.
        StringBuffer sql = new StringBuffer();
        try {

            String billViewName = config.getBill_table();
            String detailViewName = config.getVoucher_table();

            String refrenceField = config.getReference_id();
            String tableSql = config.getBill_table_sql();
            String voucherSql = config.getVoucher_table_sql();
            // 表头视图别名
            String billAlias = condition.getAlias();
            String detailAlias = "detail";
            if (condition.getDetailAlias() != null && !"".equals(condition.getDetailAlias())) {
                detailAlias = condition.getDetailAlias();
            }

            // 装载表头数据
            if (tableSql != null && !"".equals(tableSql)) {
                billViewName = " ( " + tableSql + " ) ";
            }
            // The set_year filter is inlined from the session's login year, while the DAO call
            // below uses the set_year argument. financeCode is the only bound value.
            sql.append("select * from ").append(billViewName).append(" ").append(billAlias).append(" where 1=1 and ").append(billAlias).append(".finance_code = ?").append(
                    " and set_year=").append(SessionUtil.getLoginYear());

            // With an empty id list the bill query is not restricted by id and returns every bill
            // matching finance code and year.
            if (includedBillId.size() > 0) {
                sql.append(" and ").append(WhereObject.inSql(config.getBill_id(), includedBillId));
            }
            // Integer.parseInt throws on a non-numeric set_year; the catch below wraps that like
            // any other load failure.
            List bills = eBankBaseDAO.findBySql(sql.toString(), new String[]{ financeCode }, Integer.parseInt(set_year));

            // 装载表体数据
            List detailFields = config.getVoucherFieldList();
            // Details are loaded only when the config defines voucher fields. Otherwise the bills
            // are returned without any detail attached.
            if (detailFields != null && !detailFields.isEmpty()) {
                if (voucherSql != null && !"".equals(voucherSql)) {
                    detailViewName = " ( " + voucherSql + " ) ";
                }
                // The detail query always restricts the reference field to includedBillId, using
                // the fixed alias d rather than the detailAlias computed above.
                List vouchers = eBankBaseDAO.findBySql("select * from " + detailViewName + " d where 1=1 and finance_code = ? and " + WhereObject.inSql(refrenceField,
                        includedBillId), new String[]{ financeCode }, Integer.parseInt(set_year));
                // The bills list, the details, the reference field and the bill id field go to
                // EBankUtil.returnBillWithDetail, and the same bills list object is returned.
                EBankUtil.returnBillWithDetail(bills, vouchers, refrenceField, config.getBill_id());
            }
            return bills;
        } catch (Exception e) {
            log.error(this.getClass().getName(), "读取发送数据错误，sql语句为：" + sql.toString() + ExceptionUtils.getStackTrace(e));
            // Every failure, including SQL errors and year parsing, is rethrown as a
            // RuntimeException with the original as its cause.
            throw new RuntimeException("读取发送数据失败。", e);
        }
    }

    /**
     * 给财政（代理行）重新发送已签章成功的凭证
     * 
     */
    public Map reSendNoticeBySendVoucherForPBToCZ(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode) throws Exception {
        Map returnMap = new HashMap();
        // 按财政分组的凭证号
        Map<String, List> allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndRgCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndRgCode.get(i);
            // Rows are grouped by finance_code only, in the same way as the sign-and-send batch
            // method.
            String financeCode = (String) dataMap.get("finance_code");
            String key = financeCode;
            if (allRgMap.containsKey(key)) {
                List datalist = (List) allRgMap.get(key);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(key, datalist);
            }

        }
        Iterator iter = allRgMap.entrySet().iterator();
        StringBuffer errorMessage = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String) entry.getKey();
            final String financeCode = key;
            final List billnos = (List) entry.getValue();
            try {
                // Each finance group is resent in its own newTransExecute call with a null cbName;
                // the worker always sends to the finance org.
                transExe.newTransExecute(new SmallTransExecute() {
                    public void doExecute() throws Exception {
                        reSendNoticeBySendVoucherByfinanceCode(billnos, user, vtCode, financeCode, certID, set_year, null);
                    }
                });
            } catch (Exception ex) {
                // 7.返回签章发送失败的信息,用于前台提示信息
                String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
                log.error(this.getClass().getName(), "财政：" + financeName + financeCode + " 凭证号 ：" + billnos.toString() + " 重新签章发送失败。原因：" + ex.getMessage() + " "
                        + ExceptionUtils.getStackTrace(ex));
                errorMessage.append(financeName + financeCode + "凭证号：" + billnos.toString() + "重新签章发送失败。原因：" + ex.getMessage() + "\n\r");
                continue;

            }
        }
        // Same result contract as the other batch methods: "0" with error_msg if any group threw,
        // otherwise "1".
        if (errorMessage.length() > 0) {
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", errorMessage.toString());
        } else {
            returnMap.put("is_success", "1");
        }
        return returnMap;
    }

    /**
     * 给财政（代理行）重新发送已签章成功的凭证
     * 
     */
    public void reSendNoticeBySendVoucherByfinanceCode(List billnos, CurrentUser user, String vtCode, String financeCode, String certID, String set_year, String cbName) throws Exception {
        if (billnos != null && billnos.size() > 0) {

            // The configuration is only checked for existence; none of its fields are used on the
            // resend path.
            EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            if (conf == null) {
                throw new MsgTypeNotFoundException(vtCode);
            }
            // 电子认证服务参数
            String des = getDes("1", financeCode, null);

            // Bill numbers are copied into an array in list order. Each element must be a String,
            // otherwise the cast throws ClassCastException.
            String[] tempBillNos = new String[billnos.size()];
            int i = 0;
            for (Iterator billNoItr = billnos.iterator(); billNoItr.hasNext();) {
                tempBillNos[i] = (String) billNoItr.next();
                i++;

            }
            // 调用集成平台发送凭证
            eBankAsspServiceUtil.sendVoucher(certID, financeCode, paramConfBusiness.getEBankConfParam("ebank_src", "", financeCode), des, Integer.parseInt(set_year),
                    vtCode, tempBillNos);

        } else {
            throw new Exception("传入数据为空，请检查！");
        }
    }

    /**
     * 更新凭证的发送日期和发送人
     * 
     * @param tableName
     * @param financeCode
     * @param billNos
     * @param setYear
     * @param operator
     */
    private void setStampAndSendDate(String tableName, String financeCode, List billNos, String setYear, String operator) {
        // Sets send_date to the current time formatted as yyyy-MM-dd HH:mm:ss and send_operator to
        // the user name for the listed bill_no values of this finance code. The table name and the
        // IN list are inlined, and the rest is bound.
        StringBuffer sql = new StringBuffer();
        sql.append("update ").append(tableName).append(" set send_date =?, send_operator=?").append(
                " where finance_code=? and ").append(WhereObject.inSql("bill_no", billNos));
        eBankBaseDAO.executeBySql(sql.toString(), new String[]{ DateHandler.getDateFromNow(0, "yyyy-MM-dd HH:mm:ss"), operator, financeCode }, Integer.parseInt(setYear));
    }

    /**
     * 发送给人行，从代理行
     * 
     */
    public Map signAndSaveAndSendFromPBToCB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode, boolean isFlow) throws Exception {
        Map returnMap = new HashMap();
        // 按财政和清算银行分组的凭证号
        Map<String, List> allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndRgCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndRgCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
            String cbName = (String) dataMap.get("clear_account_bank");
            // The key joins finance_code and clear_account_bank with '#', for example F1 and BankX
            // give "F1#BankX", and it is split back below. A missing bank name becomes the text
            // "null" and is passed on as that text.
            String key = financeCode + "#" + cbName;
            if (allRgMap.containsKey(key)) {
                List datalist = (List) allRgMap.get(key);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(key, datalist);
            }

        }

        Iterator iter = allRgMap.entrySet().iterator();
        StringBuffer errorMessage = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String) entry.getKey();
            // The split assumes neither part contains '#'; an extra '#' in the finance code would
            // shift the bank name into a third piece.
            final String financeCode = key.split("#")[0];
            final String cbName = key.split("#")[1];
            final List billnos = (List) entry.getValue();
            try {
                transExe.newTransExecute(new SmallTransExecute() {
                    public void doExecute() throws Exception {
                        // The clearing bank name from the key is passed as cbName and later used
                        // to resolve the destination org code.
                        signAndSaveAndSendFromPBToCBByFinanceCode(user, billnos, certID, financeCode, set_year, vtCode, cbName, isFlow);
                    }
                });
            } catch (Exception ex) {
                // 7.返回签章发送失败的信息,用于前台提示信息
                String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
                log.error(this.getClass().getName(), "财政：" + financeName + financeCode + " 凭证号 ：" + billnos.toString() + " 签章发送失败。原因：" + ex.getMessage() + " " + ExceptionUtils.getStackTrace(ex));
                errorMessage.append(financeName + financeCode + "凭证号：" + billnos.toString() + "签章发送失败。原因：" + ex.getMessage() + "\n\r");
                continue;

            }

        }
        if (errorMessage.length() > 0) {
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", errorMessage.toString());
        } else {
            returnMap.put("is_success", "1");
        }
        return returnMap;
    }

    /**
     * 发送给人行，从代理行,外界调用发送凭证
     * 
     */
    public void signAndSaveAndSendFromPBToCBByFinanceCode(CurrentUser user, List billnos, String certID, String financeCode, String set_year, String vtCode, String cbName, boolean isFlow)
            throws Exception {
        // Rejects a null or empty list before any lookup, like the finance-route worker.
        if (billnos != null && billnos.size() > 0) {

            EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            if (conf == null) {
                throw new MsgTypeNotFoundException(vtCode);
            }
            List stampAndAddrList = ebankStampConf.getStampAndAddrByMenuId(user.getMenuId(), financeCode, user.getUserId(), vtCode);
            if (stampAndAddrList.size() == 0) {
                throw new RuntimeException("根据用户、菜单找不到对应的印章和签章位置信息");
            }
            String stampInfo = EBankUtil.getFormatStampXml(stampAndAddrList);
            Class voucherClass = null;
            try {
                voucherClass = Class.forName(conf.getVoucher_dto());
            } catch (Exception e) {
                voucherClass = null;
            }

            // On the central-bank route the bill status is never updated, and details are always
            // read through the voucher view.
            setStampAndSendDate(conf.getBill_table(), financeCode, billnos, set_year, user.getUserName());

            List details = loadVoucherByBillids(billnos, conf.getReference_id(), conf.getVoucherView(), voucherClass, financeCode, Integer.parseInt(set_year), vtCode);
            // 电子认证服务参数
            String des = getDes(conf.getReceiver(), financeCode, cbName);

            try {
                // 执行工作流
                if (isFlow) {
                    workflow.doWorkFlow(user, "", details);
                }
                // 保存发送信息记录
                eBankVoucherBO.saveSendVoucher(billnos, vtCode, Integer.parseInt(set_year), financeCode);

                String vouchers = generalXMLDataBySetManager(vtCode, financeCode, set_year, new WhereObject(), billnos, true);

                // 调用集成平台，进行印章、签章、发送操作
                if (eBankAsspServiceUtil.isNeed()) {
                    eBankAsspServiceUtil.signStampByNosAndSend(certID, financeCode, Integer.parseInt(set_year), vtCode, vouchers.getBytes(), stampInfo,
                            paramConfBusiness.getEBankConfParam("ebank_src", "", financeCode), des);
                }
            } catch (Exception e) {
                log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                // The rethrown message is prefixed with the signing-error text, unlike the other
                // workers, which pass the bare message.
                throw new RuntimeException("签章发送出现错误！" + e.getMessage());
            }

        } else {
            throw new Exception("传入数据为空，请检查！");
        }
    }

    /**
     * 给人行重新发送已签章成功的凭证
     * 
     */
    public Map reSendNoticeBySendVoucherForPBToCB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode) throws Exception {
        Map returnMap = new HashMap();
        // 按财政和清算银行分组的凭证号
        Map<String, List> allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndRgCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndRgCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
            String cbName = (String) dataMap.get("clear_account_bank");
            // Grouping by finance code and clearing bank, the same as in
            // signAndSaveAndSendFromPBToCB, so each bank receives its own resend call.
            String key = financeCode + "#" + cbName;
            if (allRgMap.containsKey(key)) {
                List datalist = (List) allRgMap.get(key);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(key, datalist);
            }

        }
        Iterator iter = allRgMap.entrySet().iterator();
        StringBuffer errorMessage = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String) entry.getKey();
            final String financeCode = key.split("#")[0];
            final String cbName = key.split("#")[1];
            final List billnos = (List) entry.getValue();
            try {
                transExe.newTransExecute(new SmallTransExecute() {
                    public void doExecute() throws Exception {
                        // Each finance and clearing-bank group is resent in its own
                        // newTransExecute call.
                        reSendNoticeBySendVoucherByfinanceCodeAndCBname(billnos, user, vtCode, financeCode, certID, set_year, cbName);
                    }
                });
            } catch (Exception ex) {
                // 7.返回签章发送失败的信息,用于前台提示信息
                String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
                log.error(this.getClass().getName(), "财政：" + financeName + financeCode + " 凭证号 ：" + billnos.toString() + " 重新签章发送失败。原因：" + ex.getMessage() + " " + ExceptionUtils.getStackTrace(ex));
                errorMessage.append(financeName + financeCode + "凭证号：" + billnos.toString() + "重新签章发送失败.原因：" + ex.getMessage() + "\n\r");
                continue;

            }
        }
        if (errorMessage.length() > 0) {
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", errorMessage.toString());
        } else {
            returnMap.put("is_success", "1");
        }
        return returnMap;
    }

    /**
     * 给人行重新发送已签章成功的凭证
     * 
     */
    public void reSendNoticeBySendVoucherByfinanceCodeAndCBname(List billnos, CurrentUser user, String vtCode, String financeCode, String certID, String set_year, String cbName) throws Exception {
        if (billnos != null && billnos.size() > 0) {
            // 报文类型配置
            EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            if (conf == null) {
                throw new MsgTypeNotFoundException(vtCode);
            }
            // 电子认证服务参数
            String des = getDes("0", financeCode, cbName);

            // The list is copied into a String array in order for the integration call; non-String
            // elements throw ClassCastException.
            String[] tempBillNos = new String[billnos.size()];
            int i = 0;
            for (Iterator billNoItr = billnos.iterator(); billNoItr.hasNext();) {
                tempBillNos[i] = (String) billNoItr.next();
                i++;

            }
            // 调用集成平台发送凭证
            eBankAsspServiceUtil.sendVoucher(certID, financeCode, paramConfBusiness.getEBankConfParam("ebank_src", "", financeCode), des, Integer.parseInt(set_year),
                    vtCode, tempBillNos);
        } else {
            throw new Exception("传入数据为空，请检查！");
        }
    }

    /**
     * 给代理行重新发送已签章成功的凭证（人行发起）
     * 
     */
    public Map reSendNoticeBySendVoucherForCBToPB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode) throws Exception {
        Map returnMap = new HashMap();
        // 按财政和代理行分组的凭证号
        Map<String, List> allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndRgCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndRgCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
            String pbCode = (String) dataMap.get("pb_code");
            // Here the second key part is pb_code rather than the clearing bank, so vouchers are
            // grouped per finance code and agent bank.
            String key = financeCode + "#" + pbCode;
            if (allRgMap.containsKey(key)) {
                List datalist = (List) allRgMap.get(key);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(key, datalist);
            }

        }
        Iterator iter = allRgMap.entrySet().iterator();
        StringBuffer errorMessage = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String) entry.getKey();
            final String financeCode = key.split("#")[0];
            final String pbCode = key.split("#")[1];
            final List billnos = (List) entry.getValue();
            try {
                // 电子认证服务参数
                String orgCode = ebankNormalDao.getBankOrgCode(pbCode, "2");
                transExe.newTransExecute(new SmallTransExecute() {
                    public void doExecute() throws Exception {
                        // The resolved org code is passed in the des position, and the worker uses
                        // it directly as the destination.
                        reSendNoticeBySendVoucherByCBToPBByFinanceCode(billnos, user, vtCode, financeCode, certID, set_year, orgCode);
                    }
                });
            } catch (Exception ex) {
                // 7.返回签章发送失败的信息,用于前台提示信息
                String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
                log.error(this.getClass().getName(), "财政：" + financeName + financeCode + " 凭证号 ：" + billnos.toString() + " 重新签章发送失败。原因：" + ex.getMessage() + " " + ExceptionUtils.getStackTrace(ex));
                errorMessage.append(financeName + financeCode + "凭证号：" + billnos.toString() + "重新签章发送失败.原因：" + ex.getMessage() + "\n\r");
                continue;

            }
        }
        if (errorMessage.length() > 0) {
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", errorMessage.toString());
        } else {
            returnMap.put("is_success", "1");
        }
        return returnMap;
    }

    /**
     * 给代理行重新发送已签章成功的凭证（人行发起）
     * 
     */
    public void reSendNoticeBySendVoucherByCBToPBByFinanceCode(List billnos, CurrentUser user, String vtCode, String financeCode, String certID, String set_year, String des) throws Exception {
        // No getDes call here: des arrives as the agent bank org code that the caller resolved.
        if (billnos != null && billnos.size() > 0) {
            // 报文类型配置
            EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            if (conf == null) {
                throw new MsgTypeNotFoundException(vtCode);
            }

            // The list is copied into a String array for the integration call; the user argument
            // is not used.
            String[] tempBillNos = new String[billnos.size()];
            int i = 0;
            for (Iterator billNoItr = billnos.iterator(); billNoItr.hasNext();) {
                tempBillNos[i] = (String) billNoItr.next();
                i++;

            }
            // 调用集成平台发送凭证
            eBankAsspServiceUtil.sendVoucher(certID, financeCode, paramConfBusiness.getEBankConfParam("ebank_src", "", financeCode), des, Integer.parseInt(set_year),
                    vtCode, tempBillNos);
        } else {
            throw new Exception("传入数据为空，请检查！");
        }
    }

    /**
     * 签章保存（不发送），从代理行
     * 
     */
    public Map signAndSaveFromPBToCB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode, boolean isFlow) throws Exception {
        Map returnMap = new HashMap();
        // 按财政分组的凭证号
        Map<String, List> allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndRgCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndRgCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
            // The key is the finance code alone, so the '#' split below returns the whole key as
            // financeCode.
            String key = financeCode;
            if (allRgMap.containsKey(key)) {
                List datalist = (List) allRgMap.get(key);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(key, datalist);
            }

        }

        Iterator iter = allRgMap.entrySet().iterator();
        StringBuffer errorMessage = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String) entry.getKey();
            final String financeCode = key.split("#")[0];
            final List billnos = (List) entry.getValue();
            try {
                transExe.newTransExecute(new SmallTransExecute() {
                    public void doExecute() throws Exception {
                        // Each finance group is signed and saved in its own newTransExecute call,
                        // with no destination code.
                        signAndSaveByFinanceCode(user, billnos, certID, financeCode, set_year, vtCode, isFlow);

                    }
                });
            } catch (Exception ex) {
                // 7.返回签章失败的信息,用于前台提示信息
                String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
                log.error(this.getClass().getName(), "财政：" + financeName + financeCode + " 凭证号 :" + billnos.toString() + " 签章失败。原因:" + ex.getMessage() + " " + ExceptionUtils.getStackTrace(ex));
                errorMessage.append(financeName + financeCode + "凭证号：" + billnos.toString() + " 签章失败。原因：" + ex.getMessage() + "\n\r");
                continue;

            }
        }
        if (errorMessage.length() > 0) {
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", errorMessage.toString());
        } else {
            returnMap.put("is_success", "1");
        }
        return returnMap;
    }

    /**
     * 从代理行,外界调用签章保存
     * 
     */
    public void signAndSaveByFinanceCode(CurrentUser user, List billnos, String certID, String financeCode, String set_year, String vtCode, boolean isFlow) throws Exception {
        // Rejects a null or empty list before reading configuration.
        if (billnos != null && billnos.size() > 0) {

            EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            if (conf == null) {
                throw new MsgTypeNotFoundException(vtCode);
            }

            List stampAndAddrList = ebankStampConf.getStampAndAddrByMenuId(user.getMenuId(), financeCode, user.getUserId(), vtCode);
            if (stampAndAddrList.size() == 0) {
                throw new RuntimeException("根据用户、菜单找不到对应的印章和签章位置信息");
            }
            String stampInfo = EBankUtil.getFormatStampXml(stampAndAddrList);
            Class voucherClass = null;
            try {
                voucherClass = Class.forName(conf.getVoucher_dto());
            } catch (Exception e) {
                voucherClass = null;
            }

            // Unlike the send workers, neither the send date nor the bill status is written on
            // this path; only the details are loaded for the workflow.
            List details = loadVoucherByBillids(billnos, conf.getReference_id(), conf.getVoucherView(), voucherClass, financeCode, Integer.parseInt(set_year), vtCode);

            try {
                // 执行工作流
                if (isFlow) {
                    workflow.doWorkFlow(user, "", details);
                }
                // 保存发送信息记录
                eBankVoucherBO.saveSendVoucher(billnos, vtCode, Integer.parseInt(set_year), financeCode);

                String vouchers = generalXMLDataBySetManager(vtCode, financeCode, set_year, new WhereObject(), billnos, true);
                // 调用集成平台，进行印章、签章操作
                if (eBankAsspServiceUtil.isNeed()) {
                    // signStampByNos signs and stamps only, so no source or destination org code
                    // is needed.
                    eBankAsspServiceUtil.signStampByNos(certID, financeCode, Integer.parseInt(set_year), vtCode, vouchers.getBytes(), stampInfo);
                }
            } catch (Exception e) {
                log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                throw new RuntimeException(e.getMessage());
            }

        } else {
            throw new Exception("传入数据为空，请检查！");
        }
    }

    /**
     * 从人行签章发送给代理行
     * 
     * @param user
     * @param billnosAndRgCode
     * @param vtCode
     * @return
     * @throws Exception
     */
    public Map sendSignFromCBToPB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode, boolean isFlow) throws Exception {
        Map returnMap = new HashMap();
        // 按财政和代理行分组的凭证号
        Map<String, List> allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndRgCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndRgCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
            String pbCode = (String) dataMap.get("pb_code");
            // The key joins finance_code and pb_code with '#', so each agent bank of each finance
            // code gets its own batch.
            String key = financeCode + "#" + pbCode;
            if (allRgMap.containsKey(key)) {
                List datalist = (List) allRgMap.get(key);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(key, datalist);
            }

        }

        Iterator iter = allRgMap.entrySet().iterator();
        StringBuffer errorMessage = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String) entry.getKey();
            final String financeCode = key.split("#")[0];
            final String pbCode = key.split("#")[1];
            final List billnos = (List) entry.getValue();
            // The org code is resolved outside the try. An exception from this lookup leaves the
            // method at once and skips the remaining groups and the result map.
            final String orgCode = ebankNormalDao.getBankOrgCode(pbCode, "2");

            try {
                transExe.newTransExecute(new SmallTransExecute() {
                    public void doExecute() throws Exception {
                        // The agent bank's org code is passed as des, the destination of the
                        // signed vouchers.
                        sendFromCBToPBByFinanceCode(user, billnos, certID, financeCode, set_year, vtCode, orgCode, isFlow);

                    }
                });
            } catch (Exception ex) {
                // 7.返回发送失败的信息,用于前台提示信息
                String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
                log.error(this.getClass().getName(), "财政：" + financeName + financeCode + " 凭证号 :" + billnos.toString() + " 发送失败。原因:" + ex.getMessage() + " " + ExceptionUtils.getStackTrace(ex));
                errorMessage.append(financeName + financeCode + "凭证号：" + billnos.toString() + " 发送失败。原因：" + ex.getMessage() + "\n\r");
                continue;

            }
        }
        if (errorMessage.length() > 0) {
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", errorMessage.toString());
        } else {
            returnMap.put("is_success", "1");
        }
        return returnMap;
    }

    /**
     * 
     * @param user
     * @param billnos
     * @param certID
     * @param financeCode
     * @param set_year
     * @param vtCode
     * @param des
     * @param isFlow
     * @throws Exception
     */
    public void sendFromCBToPBByFinanceCode(CurrentUser user, List billnos, String certID, String financeCode, String set_year, String vtCode, String des, boolean isFlow) throws Exception {
        // Unlike the other workers, this one does not reject a null or empty bill list itself
        // before doing its work.
        EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
        if (conf == null) {
            throw new MsgTypeNotFoundException(vtCode);
        }
        // 获取印章
        List stampAndAddrList = ebankStampConf.getStampAndAddrByMenuId(user.getMenuId(), financeCode, user.getUserId(), vtCode);
        if (stampAndAddrList.size() == 0) {
            throw new RuntimeException("根据用户、菜单找不到对应的印章和签章位置信息");
        }
        String stampInfo = EBankUtil.getFormatStampXml(stampAndAddrList);
        Class voucherClass;
        try {
            voucherClass = Class.forName(conf.getVoucher_dto());
        } catch (Exception e) {
            voucherClass = null;
        }

        // The send date and operator are written before the workflow runs, outside the try that
        // rewraps errors.
        setStampAndSendDate(conf.getBill_table(), financeCode, billnos, set_year, user.getUserName());
        List details = loadVoucherByBillids(billnos, conf.getReference_id(), conf.getVoucherView(), voucherClass, financeCode, Integer.parseInt(set_year), vtCode);
        try {
            // 执行工作流
            if (isFlow) {
                workflow.doWorkFlow(user, "", details);
            }
            // 保存发送信息记录
            eBankVoucherBO.saveSendVoucher(billnos, vtCode, Integer.parseInt(set_year), financeCode);
            // 调用集成平台，进行印章、签章、发送操作
            String pb_src = paramConfBusiness.getEBankConfParam("ebank_src", "", financeCode);
            // This route always builds the XML with the read-log builder, whatever the
            // epay.vtcodes.readlog parameter says.
            String vouchers = generalXMLDataBySetManagerFromReadLog(vtCode, financeCode, set_year, new WhereObject(), billnos, true);
            if (eBankAsspServiceUtil.isNeed()) {
                eBankAsspServiceUtil.signStampByNosAndSend(certID, financeCode, Integer.parseInt(set_year), vtCode, vouchers.getBytes(), stampInfo, pb_src, des);
            }
        } catch (Exception e) {
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * 发送给财政，人行作为财政上账行时，从代理行
     * 
     * @param user
     * @param billnosAndRgCode
     * @param certID
     * @param set_year
     * @param vtCode
     * @param des
     * @param isFlow
     * @return
     * @throws Exception
     */
    public Map signAndSaveAndSendFromPBToCZAsCB(final CurrentUser user, List billnosAndRgCode, final String certID, final String set_year, final String vtCode, final String des, boolean isFlow)
            throws Exception {
        // des is supplied by the caller and the same destination is used for every group.
        Map returnMap = new HashMap();
        // 按财政和代理行分组的凭证号
        Map<String, List> allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndRgCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndRgCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
            String pbCode = (String) dataMap.get("pb_code");
            // Grouping by finance code and agent bank, because the worker compares each agent
            // bank's org code with ebank_src.
            String key = financeCode + "#" + pbCode;
            if (allRgMap.containsKey(key)) {
                List datalist = (List) allRgMap.get(key);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(key, datalist);
            }

        }

        Iterator iter = allRgMap.entrySet().iterator();
        StringBuffer errorMessage = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String) entry.getKey();
            final String financeCode = key.split("#")[0];
            final String pbCode = key.split("#")[1];
            final List billnos = (List) entry.getValue();
            try {
                transExe.newTransExecute(new SmallTransExecute() {
                    public void doExecute() throws Exception {
                        // pbCode from the key is passed on so the worker can decide between
                        // re-signing and forwarding.
                        signAndSaveAndSendFromPBToCZAsCBByFinanceCode(user, billnos, certID, financeCode, set_year, vtCode, des, pbCode, isFlow);

                    }
                });
            } catch (Exception ex) {
                // 7.返回签章发送失败的信息,用于前台提示信息
                String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
                log.error(this.getClass().getName(), "财政：" + financeName + financeCode + " 凭证号 :" + billnos.toString() + "签章发送失败。原因:" + ex.getMessage() + " " + ExceptionUtils.getStackTrace(ex));
                errorMessage.append(financeName + financeCode + "凭证号：" + billnos.toString() + " 签章发送失败。原因：" + ex.getMessage() + "\n\r");
                continue;

            }
        }
        if (errorMessage.length() > 0) {
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", errorMessage.toString());
        } else {
            returnMap.put("is_success", "1");
        }
        return returnMap;

    }

    /**
     * 发送给财政，当人行作为财政上账行时，从代理行 外界调用签章发送
     * 
     * @param user
     * @param billnos
     * @param certID
     * @param financeCode
     * @param set_year
     * @param vtCode
     * @param des
     * @param pbCode
     * @param isFlow
     * @throws Exception
     */
    public void signAndSaveAndSendFromPBToCZAsCBByFinanceCode(CurrentUser user, List billnos, String certID, String financeCode, String set_year, String vtCode, String des, String pbCode,
            boolean isFlow) throws Exception {
        // Rejects a null or empty list before any lookup.
        if (billnos != null && billnos.size() > 0) {

            EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            if (conf == null) {
                throw new MsgTypeNotFoundException(vtCode);
            }

            List stampAndAddrList = ebankStampConf.getStampAndAddrByMenuId(user.getMenuId(), financeCode, user.getUserId(), vtCode);
            if (stampAndAddrList.size() == 0) {
                throw new RuntimeException("根据用户、菜单找不到对应的印章和签章位置信息");
            }
            String stampInfo = EBankUtil.getFormatStampXml(stampAndAddrList);
            Class voucherClass = null;
            try {
                voucherClass = Class.forName(conf.getVoucher_dto());
            } catch (Exception e) {
                voucherClass = null;
            }

            // The send date is written for every bill, including those that are later only
            // forwarded.
            setStampAndSendDate(conf.getBill_table(), financeCode, billnos, set_year, user.getUserName());
            List details = loadVoucherByBillids(billnos, conf.getReference_id(), conf.getVoucherView(), voucherClass, financeCode, Integer.parseInt(set_year), vtCode);

            try {
                // 执行工作流
                if (isFlow) {
                    workflow.doWorkFlow(user, "", details);
                }
                // 保存发送信息记录
                eBankVoucherBO.saveSendVoucher(billnos, vtCode, Integer.parseInt(set_year), financeCode);
                String pb_src = paramConfBusiness.getEBankConfParam("ebank_src", "", financeCode);
                // Message types 5106 and 5108 are always rebuilt with the read-log builder and
                // then signed and sent with this user's stamps.
                if ("5106".equals(vtCode) || "5108".equals(vtCode)) {
                    String vouchers = generalXMLDataBySetManagerFromReadLog(vtCode, financeCode, set_year, new WhereObject(), billnos, true);
                    // 调用集成平台，进行印章、签章、发送操作
                    if (eBankAsspServiceUtil.isNeed()) {
                        eBankAsspServiceUtil.signStampByNosAndSend(certID, financeCode, Integer.parseInt(set_year), vtCode, vouchers.getBytes(), stampInfo, pb_src, des);
                    }
                } else {
                    // For other types, the agent bank's org code (banktype '2') is compared with
                    // ebank_src. If they are equal, the XML is built, signed and sent; otherwise
                    // the vouchers are forwarded with their existing signatures. The org code must
                    // not be null, since equals is called on it.
                    String orgCode = ebankNormalDao.getBankOrgCode(pbCode, "2");
                    if (orgCode.equals(pb_src)) {
                        String vouchers = generalXMLDataBySetManager(vtCode, financeCode, set_year, new WhereObject(), billnos, true);
                        // 调用集成平台，进行印章、签章、发送操作
                        if (eBankAsspServiceUtil.isNeed()) {
                            eBankAsspServiceUtil.signStampByNosAndSend(certID, financeCode, Integer.parseInt(set_year), vtCode, vouchers.getBytes(), stampInfo, pb_src, des);
                        }
                    } else {
                        // 直接转发给人行机构。，签章信息不发生改变
                        String[] bill_nos = new String[billnos.size()];
                        // The bill numbers are copied into a String array for forwarding; no new
                        // stamp information is attached.
                        billnos.toArray(bill_nos);
                        eBankAsspServiceUtil.sendVoucherFullSigns(certID, financeCode, pb_src, des, Integer.parseInt(set_year), vtCode, bill_nos);
                    }
                }
            } catch (Exception e) {
                log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                throw new RuntimeException(e.getMessage());
            }

        } else {
            throw new Exception("传入数据为空，请检查！");
        }

    }

    /**
     * 人行给财政重新发送已签章成功的凭证
     * 
     * @param billnosAndFinanceCode
     * @param certID
     * @param set_year
     * @param vtCode
     * @return
     */
    public Map<String, Object> reSendNoticeBySendVoucherForCBToCZ(final CurrentUser user, List billnosAndFinanceCode, final String certID, final String set_year, final String vtCode)
            throws Exception {
        Map returnMap = new HashMap();
        // 按财政和代理行分组的凭证号
        Map<String, List> allRgMap = new HashMap();
        Map dataMap = null;
        int n = billnosAndFinanceCode.size();
        for (int i = 0; i < n; i++) {
            dataMap = (Map) billnosAndFinanceCode.get(i);
            String financeCode = (String) dataMap.get("finance_code");
            String pbCode = (String) dataMap.get("pb_code");
            // Grouping by finance code and agent bank, so each group can choose between
            // sendVoucher and forwarding.
            String key = financeCode + "#" + pbCode;
            if (allRgMap.containsKey(key)) {
                List datalist = (List) allRgMap.get(key);
                datalist.add(dataMap.get("bill_no"));
            } else {
                List datalist = new ArrayList();
                datalist.add(dataMap.get("bill_no"));
                allRgMap.put(key, datalist);
            }

        }
        Iterator iter = allRgMap.entrySet().iterator();
        StringBuffer errorMessage = new StringBuffer();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String) entry.getKey();
            final String financeCode = key.split("#")[0];
            final String pbCode = key.split("#")[1];
            final List billnos = (List) entry.getValue();
            try {
                transExe.newTransExecute(new SmallTransExecute() {
                    public void doExecute() throws Exception {
                        // The agent bank code goes to the worker, which compares its org code with
                        // ebank_src.
                        reSendNoticeBySendVoucherByCBToCZByFinanceCode(billnos, user, vtCode, financeCode, certID, set_year, pbCode);
                    }
                });
            } catch (Exception ex) {
                // 7.返回签章发送失败的信息,用于前台提示信息
                String financeName = eBankFinanceOrgManage.queryFinanceName(financeCode);
                log.error(this.getClass().getName(), "财政：" + financeName + financeCode + " 凭证号 ：" + billnos.toString() + " 重新签章发送失败。原因：" + ex.getMessage() + " " + ExceptionUtils.getStackTrace(ex));
                errorMessage.append(financeName + financeCode + "凭证号：" + billnos.toString() + "重新签章发送失败.原因：" + ex.getMessage() + "\n\r");
                continue;

            }
        }
        if (errorMessage.length() > 0) {
            returnMap.put("is_success", "0");
            returnMap.put("error_msg", errorMessage.toString());
        } else {
            returnMap.put("is_success", "1");
        }
        return returnMap;
    }

    /**
     * 人行给财政重新发送已签章成功的凭证
     * 
     * @param billnos
     * @param user
     * @param vtCode
     * @param financeCode
     * @param certID
     * @param set_year
     * @param pbCode
     */
    public void reSendNoticeBySendVoucherByCBToCZByFinanceCode(List billnos, CurrentUser user, String vtCode, String financeCode, String certID, String set_year, String pbCode) throws Exception {
        if (billnos != null && billnos.size() > 0) {
            // 报文类型配置
            EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
            if (conf == null) {
                throw new MsgTypeNotFoundException(vtCode);
            }
            // 电子认证服务参数
            String des = getDes("1", financeCode, null);
            // 批量发送的凭证数组
            String[] tempBillNos = new String[billnos.size()];
            int i = 0;
            for (Iterator billNoItr = billnos.iterator(); billNoItr.hasNext();) {
                tempBillNos[i] = (String) billNoItr.next();
                i++;
            }
            // 调用集成平台发送凭证
            String pb_src = paramConfBusiness.getEBankConfParam("ebank_src", "", financeCode);
            String orgCode = ebankNormalDao.getBankOrgCode(pbCode, "2");
            // When the agent bank's org code equals ebank_src, a plain send is used; otherwise the
            // vouchers are forwarded with the signatures they already carry. orgCode must be
            // non-null.
            if (orgCode.equals(pb_src)) {
                eBankAsspServiceUtil.sendVoucher(certID, financeCode, paramConfBusiness.getEBankConfParam("ebank_src", "", financeCode), des, Integer.parseInt(set_year),
                        vtCode, tempBillNos);
            } else {
                eBankAsspServiceUtil.sendVoucherFullSigns(certID, financeCode, pb_src, des, Integer.parseInt(set_year), vtCode, tempBillNos);
            }
        } else {
            throw new Exception("传入数据为空，请检查！");
        }
    }

    /**
     * 自动签章发送凭证
     * 
     * @param vtCode
     *            报文类型代码
     * @param setYear
     *            业务年度
     * @param financeCode
     * @param menuCode
     * @param maxNum
     *            每批最大发送数据量
     * @return
     * @throws Exception
     */
    @Override
    public boolean autoSignAndSendFromPBToCZ(String vtCode, String setYear, String financeCode, String menuCode, int maxNum) throws Exception {

        // A mock user is built from the year and the session's region code, then cloned before the
        // menu, state and action are set on the copy.
        CurrentUser user = new MockCurrentUser(setYear, SessionUtil.getRgCode(), "");
        user = (CurrentUser) user.clone();
        // Menu codes that cannot be resolved are used as they are, as returned by getMenuIdByCode.
        user.setMenuId(getMenuIdByCode(menuCode));
        user.setCurrentState("001");
        user.setActionType("NEXT");
        List list;
        // A configuration must exist for vtCode and financeCode, because its getters are used
        // without a null check below.
        EBankMsgSetDTO conf = eBankMsgConfig.getMsgConfig(vtCode, financeCode);
        QueryParameter param = new QueryParameter();
        // These expressions evaluate to false for the detail query and true for the workflow link,
        // so only bill headers tied to the workflow are queried.
        param.setDetailQuery(new Boolean(true).toString().equalsIgnoreCase("false"));
        param.setUser(user);
        param.setWorkFlowRelated(new Boolean(true).toString().equalsIgnoreCase("true"));
        param.setQueryTable(conf.getBill_table());
        param.setDetailTable(conf.getVoucher_table());
        param.setRelationBillId(conf.getReference_id());
        param.setId(conf.getBill_id());
        param.setSetYear(setYear);
        param.setFinanceCode(financeCode);
        param.setCondition(new WhereObject());
        StringBuffer sql = new StringBuffer();
        // 批量支付需要单独处理
        if (EBankConstants.direct_batch_msg_type.equals(vtCode) || EBankConstants.accredit_batch_msg_type.equals(vtCode)) {
            WhereObject where = new WhereObject();
            where.setAlias("a");
            ebankBatchPay.figureLoadSql(user, where, user.getCurrentState());
            sql.append("select a.* from ebank_pay_batch_bill a").append(where.getRelatingAlias()).append(" where a.finance_code = '").append(financeCode).append("' and a.set_year = '")
                    .append(setYear).append("' ").append(where.getSpecialSql());
        } else {
            // All other types take their SQL from the shared query builder, using the parameters
            // above and the current state.
            sql = query.getQueryStringBufferSql(param, new String[0], user.getCurrentState());
        }

        list = eBankBaseDAO.findBySql(sql.toString(), Integer.parseInt(setYear));
        int num = list.size();
        // No rows returns false. Up to maxNum rows are sent in one call. More rows are split into
        // ceil(num/maxNum) chunks, for example 250 rows with maxNum 100 give n=3: [0,100),
        // [100,200) and [200,250). maxNum must be positive, because with 0 the modulo below throws
        // ArithmeticException.
        if (num > 0 && num <= maxNum) {

            // The mock user's id is passed as certID, and workflow is always run for the queried
            // rows.
            signAndSaveAndSendFromPBToCZ(user, list, user.getUserId(), setYear, vtCode, true);

        } else if (num > maxNum) {

            int n = 0;
            if (num % maxNum == 0) {
                n = (num / maxNum);
            } else {
                n = (num / maxNum) + 1;
            }
            for (int i = 0; i < n; i++) {
                List batch = new ArrayList();
                if (i == n - 1) {
                    // The last chunk takes everything left over, so its size is num minus maxNum
                    // times (n-1).
                    batch = list.subList(maxNum * i, list.size());
                } else {
                    batch = list.subList(maxNum * i, maxNum * (i + 1));
                }
                // Each chunk's result map is not inspected, so true means rows were found and
                // processed, not that every group was sent.
                signAndSaveAndSendFromPBToCZ(user, batch, user.getUserId(), setYear, vtCode, true);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 根据节点代码查找节点ID，获取不到则直接代码返回
     * 
     * @param menuCode
     * @return
     */
    public String getMenuIdByCode(String menuCode) {
        // Falls back to the code itself when no sys_menu row matches, so callers can pass either
        // an id or a code.
        String menuId = menuCode;
        String sql = "select menu_id from sys_menu where menu_code = ?";
        List list = generalDAO.findBySql(sql, new String[]{ menuCode });
        if (list != null && list.size() > 0) {
            Map map = (Map) list.get(0);
            menuId = (String) map.get("menu_id");
        }
        return menuId;
    }

}
