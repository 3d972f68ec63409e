/*
 * Keeps e-bank message interface settings, with message types in ebank_msg_type and their bill and
 * detail field rules in ebank_msg_field, and serves them per finance code from
 * EBankServerCache.MSG_INFO_CACHE. loadAllMsgType fills that cache, and isCodeExist, getMsgConfig,
 * deleteInterfaceConfig and saveInfo all read through it. A save deletes any type with the same
 * code, inserts fresh rows under a new id, then refresh reloads the cache from the database.
 * checkMsgContent validates incoming bill and detail maps against the field rules. Two export
 * paths load bills with their details from the configured views and build XML, one with
 * writeObject and the other through asspVoucherXmlBuilder.
 */
package gov.df.f_ebank.service.config.msgConfig;

import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.f_ebank.bean.msgConfig.ComparisonObj;
import gov.df.f_ebank.bean.msgConfig.EBankMsgFieldDTO;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.xml.bean.BuildBean;
import gov.df.f_ebank.service.xml.builder.IAsspVoucherXmlBuilder;
import gov.df.f_ebank.util.catche.EBankServerCache;
import gov.df.f_ebank.util.exception.BaseException;
import gov.df.f_ebank.util.exception.MsgTypeNotFoundException;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.StringUtil;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.where.WhereObject;
import gov.df.fap.util.xml.XMLData;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankMsgConfigBO implements IEBankMsgConfig {

    /**
     * Used only by generalXMLDataBySetManager to turn the loaded bills into XML.
     */
    @Autowired
    private IAsspVoucherXmlBuilder asspVoucherXmlBuilder;

    /**
     * Used only by saveOrUpdateFieldInfo, to record why a save failed.
     */
    @Autowired
    private ILog log;

    /**
     * Every SQL statement in this service runs through this DAO bean, chosen by name through the
     * qualifier.
     */
    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;

    public GeneralDAO getGeneralDAO() {
        return generalDAO;
    }

    /**
     * 加载所有的接口信息类型（不区分机构）
     */
    public List loadAllMsgTypeNoRgcode() {
        // Reads the types of every finance code and never touches the cache, so each call queries
        // the database again.
        String sql = " SELECT * FROM ebank_msg_type ORDER BY chr_code ASC ";
        List list = generalDAO.findBySql(sql);
        List msgTypeList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            XMLData data = (XMLData) list.get(i);
            EBankMsgSetDTO set = fillSet(data);

            String is_id = (String) data.get("chr_id");
            String billtable = (String) data.get("bill_table");
            String vouchertable = (String) data.get("voucher_table");

            // A type without a bill table gets no bill field list at all, because setBillFieldList
            // is not called for it.
            if (billtable != null && !billtable.equals("")) {
                // 单据字段设置
                List billList = loadFieldInfo(billtable, is_id);
                set.setBillFieldList(billList);
            }

            // 明细字段设置
            List voucherList = loadFieldInfo(vouchertable, is_id);
            set.setVoucherFieldList(voucherList);
            msgTypeList.add(set);
        }

        return msgTypeList;
    }

    /**
     * 加载本机构下所有的接口信息类型，结果放入缓存
     *
     * @param financeCode 机构编码
     * @return List
     */
    public List loadAllMsgType(String financeCode) {
        // 判断缓存内是否存在此机构的接口数据，如果没有则生成并放入
        List cacheList = (List) EBankServerCache.MSG_INFO_CACHE.get(financeCode);
        // A cached list counts as a hit only when it is not empty. A finance code with no types is
        // queried again on every call, because its stored empty list is treated as a miss.
        if (null != cacheList && !cacheList.isEmpty()) {
            return (List) EBankServerCache.MSG_INFO_CACHE.get(financeCode);
        }
        // Builds the same DTO structure as loadAllMsgTypeNoRgcode, but only for rows whose
        // finance_code matches the parameter.
        String sql = " SELECT * FROM ebank_msg_type where finance_code = ? ORDER BY chr_code ASC ";
        List list = generalDAO.findBySql(sql, new Object[]{financeCode});
        List msgTypeList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            XMLData data = (XMLData) list.get(i);
            EBankMsgSetDTO set = fillSet(data);

            String is_id = (String) data.get("chr_id");
            String billtable = (String) data.get("bill_table");
            String vouchertable = (String) data.get("voucher_table");

            if (billtable != null && !billtable.equals("")) {
                // 单据字段设置
                List billList = loadFieldInfo(billtable, is_id);
                set.setBillFieldList(billList);
            }

            // 明细字段设置
            List voucherList = loadFieldInfo(vouchertable, is_id);
            set.setVoucherFieldList(voucherList);
            msgTypeList.add(set);
        }
        // Both branches return the list object stored in the cache, so callers that change the
        // returned list, such as deleteInterfaceConfig, change the cached copy directly.
        EBankServerCache.MSG_INFO_CACHE.remove(financeCode);
        EBankServerCache.MSG_INFO_CACHE.put(financeCode, msgTypeList);
        return msgTypeList;
    }

    /**
     * Maps every pay_code_comparison row of the region to a ComparisonObj. The result is read
     * straight from the database and is not cached.
     */
    public List getComparisonCode(String rgCode) {

        List sysList = new ArrayList();
        String sql = "select * from pay_code_comparison where rg_code =?";

        List list = generalDAO.findBySql(sql, new Object[]{rgCode});
        for (int i = 0; i < list.size(); i++) {
            XMLData data = (XMLData) list.get(i);
            ComparisonObj comparisonObj = convertComparisonObj(data);
            sysList.add(comparisonObj);
        }
        return sysList;
    }

    /**
     * Copies only the five mapped columns; any other column of the row is dropped.
     */
    private ComparisonObj convertComparisonObj(XMLData data) {
        ComparisonObj comparisonObj = new ComparisonObj();
        comparisonObj.setId((String) data.get("id"));
        comparisonObj.setCp_code((String) data.get("cp_code"));
        comparisonObj.setCp_name((String) data.get("cp_name"));
        comparisonObj.setIn_sys_code((String) data.get("in_sys_code"));
        comparisonObj.setOut_sys_code((String) data.get("out_sys_code"));

        return comparisonObj;
    }

    /**
     * 加载指定表在所属主类下的字段信息
     *
     * @param tablename 表名
     * @param is_id 所属主类id
     * @return 字段表主类list
     */
    public List loadFieldInfo(String tablename, String is_id) {
        // Returns an empty list at once, without querying, so types whose table column is blank
        // simply have no fields.
        if (null == tablename || "".equals(tablename)) {
            return new ArrayList();
        }
        Object[] obj = new Object[]{
            tablename, is_id};
        StringBuffer sql = new StringBuffer();
        // The type_id filter keeps out fields of other types that share the same table. The
        // display_order sort sets the order in which writeObject later emits the XML elements.
        sql.append("select id, table_name, field_name, disp_field_name, data_type, description, ")
                .append("  display_order, default_value, type_id, data_format, is_null, len_min, len_max, val_set, check_field ")
                .append(" from ebank_msg_field where table_name = ? and type_id= ? order by display_order");
        List list = generalDAO.findBySql(sql.toString(), obj);
        return convertToFieldList(list);
    }

    private List convertToFieldList(List list) {
        List fieldList = new ArrayList();

        int n = list.size();
        for (int i = 0; i < n; i++) {
            fieldList.add(convertToFieldInfo((XMLData) list.get(i)));
        }

        return fieldList;
    }

    /**
     * putAll copies every selected column of the row into the field DTO, check_field included.
     */
    private EBankMsgFieldDTO convertToFieldInfo(XMLData data) {
        EBankMsgFieldDTO field = new EBankMsgFieldDTO();
        field.putAll(data);
        return field;
    }

    /**
     * putAll copies every column of the ebank_msg_type row into the DTO, including chr_id and
     * chr_code, which later lookups compare against.
     */
    private EBankMsgSetDTO fillSet(XMLData data) {
        EBankMsgSetDTO set = new EBankMsgSetDTO();
        set.putAll(data);

        return set;
    }

    /**
     * Goes through loadAllMsgType, so the first call for a finance code may load and cache that
     * code's types. The match on chr_code is exact and case-sensitive.
     */
    public boolean isCodeExist(String code, String financeCode) {
        List list = loadAllMsgType(financeCode);
        if (null != list) {
            int n = list.size();
            for (int i = 0; i < n; i++) {
                EBankMsgSetDTO set = (EBankMsgSetDTO) list.get(i);
                String realCode = set.getChr_code();
                if (realCode.equals(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the bill table's fields for one code and finance code straight from the database,
     * bypassing the cache. It joins on bill_table and selects the same columns as loadFieldInfo
     * except check_field.
     */
    public List getBillColumnConfig(String chrCode, String financeCode) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT b.id, b.table_name, b.field_name, b.disp_field_name, b.data_type, ")
                .append(" b.description, b.display_order, b.data_format, b.default_value, ")
                .append(" b.type_id, b.is_null, b.len_min, b.len_max, b.val_set ")
                .append("FROM ebank_msg_type a, ebank_msg_field b ")
                .append("WHERE a.chr_id = b.type_id and a.bill_table=b.table_name and a.chr_code=? and a.finance_code=?")
                .append("ORDER by display_order ");
        List list = generalDAO.findBySql(sql.toString(), new String[]{chrCode, financeCode});
        return convertToFieldList(list);
    }

    /**
     * Works like getBillColumnConfig but joins on voucher_table, so it returns the detail fields
     * instead.
     */
    public List getVoucherColumnConfig(String chrCode, String financeCode) {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT b.id, b.table_name, b.field_name, b.disp_field_name, b.data_type, ")
                .append(" b.description, b.display_order, b.data_format, b.default_value, ")
                .append(" b.type_id, b.is_null, b.len_min, b.len_max, b.val_set ")
                .append("FROM ebank_msg_type a, ebank_msg_field b ")
                .append("WHERE a.chr_id = b.type_id and a.voucher_table=b.table_name and a.chr_code=? and a.finance_code=?")
                .append("ORDER by display_order ");
        List list = generalDAO.findBySql(sql.toString(), new String[]{chrCode, financeCode});
        return convertToFieldList(list);
    }

    /**
     * Only the first cached type with the given code is deleted. Its type row and all field rows
     * keyed by its chr_id are removed, and list.remove also drops it from the cached list. Returns
     * false when no cached type has that code.
     */
    public boolean deleteInterfaceConfig(String code, String financeCode) {
        List list = loadAllMsgType(financeCode);
        if (null != list) {
            int n = list.size();
            for (int i = 0; i < n; i++) {
                EBankMsgSetDTO info = (EBankMsgSetDTO) list.get(i);
                String realCode = info.getChr_code();
                if (realCode.equals(code)) {
                    String id = info.getChr_id();
                    String delType = "delete from ebank_msg_type where chr_id = ?";
                    String delField = "delete from ebank_msg_field where type_id = ?";
                    generalDAO.executeBySql(delType, new String[]{id});
                    generalDAO.executeBySql(delField, new String[]{id});
                    list.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs only after isCodeExist has confirmed the code, so the loop reaches the matching entry
     * and oldSet still holds it at break. The new set takes the old one's slot in the cache, and
     * the old type and field rows are deleted by the old chr_id.
     */
    private void replace(EBankMsgSetDTO set, String rgCode) {
        if (set == null) {
            return;
        }

        EBankMsgSetDTO oldSet = null;
        List list = (List) EBankServerCache.MSG_INFO_CACHE.get(rgCode);
        if (null != list) {
            int n = list.size();
            for (int i = 0; i < n; i++) {
                oldSet = (EBankMsgSetDTO) list.get(i);
                if (oldSet.getChr_code().equals(set.getChr_code())) {
                    list.set(i, set);
                    break;
                }
            }
        }

        String id = oldSet.getChr_id();
        String delManger = "delete from ebank_msg_type where chr_id = ?";
        String delColumn = "delete from ebank_msg_field where type_id = ?";

        generalDAO.executeBySql(delManger, new String[]{id});
        generalDAO.executeBySql(delColumn, new String[]{id});
    }

    /**
     * Inserts one ebank_msg_field row per DTO, each with a newly generated id. table_name and
     * type_id come from the parameters, not from the DTO. Null optional values are stored as empty
     * strings, and a null finance code falls back to the parameter. The list must not be null.
     */
    public void saveVoucherInfo(List list, String tableName, String typeId, String financeCode) {
        for (int i = 0; i < list.size(); i++) {
            String entityid = UUIDRandom.generateServer();
            EBankMsgFieldDTO field = (EBankMsgFieldDTO) list.get(i);

            StringBuffer sql = new StringBuffer();
            sql.append(" INSERT INTO ebank_msg_field(id, table_name, field_name, disp_field_name, ")
                    .append("  data_type, description, display_order, default_value, data_format, ")
                    .append("  type_id, is_null, len_min, len_max, val_set, check_field, finance_code)")
                    .append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            generalDAO.executeBySql(sql.toString(), new Object[]{entityid, tableName, field.getField_name(), field.getDisp_field_name(),
                field.getData_type(), field.getDescription(), field.getDisplay_order(), field.getDefault_value(),
                field.getData_format(), typeId, field.getIs_null() == null ? "" : field.getIs_null(),
                field.getLen_min() == null ? "" : field.getLen_min(), field.getLen_max() == null ? "" : field.getLen_max(),
                field.getVal_set() == null ? "" : field.getVal_set(), field.getCheck_field() == null ? "" : field.getCheck_field(),
                field.getFinance_code() == null ? financeCode : field.getFinance_code()});
        }
    }

    /**
     * 保存或修改接口配置及其字段
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> saveOrUpdateFieldInfo(Map<String, Object> mapparams) {

        // The result starts as "success" before the save runs; the catch below overwrites it with
        // "fail" and a reason.
        Map<String, Object> map = new HashMap<String, Object>();

        Object commonSetting = mapparams.get("commonSetting");
        Object billArray = mapparams.get("billArray");
        Object voucherArray = mapparams.get("voucherArray");
        String financeCode = (String) mapparams.get("financeCode");

        // commonSetting holds the form's type settings, which convertData maps onto the DTO;
        // billArray and voucherArray hold one JSON object per field row.
        JSONObject jsObj = JSONObject.fromObject(commonSetting);

        EBankMsgSetDTO msgSet = new EBankMsgSetDTO();
        msgSet = convertData(jsObj);

        JSONArray jsArrBill = JSONArray.fromObject(billArray);
        JSONArray jsArrVoucher = JSONArray.fromObject(voucherArray);
        List billList = new ArrayList();
        List voucherList = new ArrayList();
        int blength = jsArrBill.size();
        for (int i = 0; i < blength; i++) { // 遍历
            JSONObject tempObj = JSONObject.fromObject(jsArrBill.get(i));

            EBankMsgFieldDTO tempEpayMsgField = convertEpayFieldMsgData(tempObj);

            billList.add(tempEpayMsgField);
        }
        msgSet.setBillFieldList(billList);
        int vlength = jsArrVoucher.size();
        for (int j = 0; j < vlength; j++) {
            JSONObject tempObjVoucher = JSONObject.fromObject(jsArrVoucher.get(j));
            EBankMsgFieldDTO tempEpayMsgField = convertEpayFieldMsgData(tempObjVoucher);
            voucherList.add(tempEpayMsgField);
        }
        msgSet.setVoucherFieldList(voucherList);
        // Save exceptions do not reach the caller; the caller has to check the "result" entry to
        // tell success from failure.
        map.put("result", "success");
        try {
            saveInfo(msgSet, financeCode);
        } catch (Exception e) {
            map.put("result", "fail");
            map.put("reason", e.getMessage());
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }

        return map;
    }

    /**
     * Save order matters: the cache is loaded, then any type with the same code is deleted, then
     * the type row is inserted under a new id, then both field lists are inserted under that id,
     * and last the cache is rebuilt. An update therefore always gives the type a new chr_id.
     */
    public Boolean saveInfo(EBankMsgSetDTO set, String financeCode) {
        List cacheList = (List) EBankServerCache.MSG_INFO_CACHE.get(financeCode);
        if (null == cacheList || cacheList.isEmpty()) {
            loadAllMsgType(financeCode);
        }

        cacheList = (List) EBankServerCache.MSG_INFO_CACHE.get(financeCode);
        if (isCodeExist(set.getChr_code(), financeCode)) {
            // Runs before the insert, so the old type and its fields are gone before rows with the
            // same code are written.
            replace(set, financeCode);
        }

        // 插入单据类型表
        String entityid = UUIDRandom.generateServer();
        // The id is set on the DTO before the insert, and the field rows below use the same value
        // as their type_id.
        set.setChr_id(entityid);
        StringBuffer sb = new StringBuffer();
        sb.append(" insert into ebank_msg_type( ")
                .append(" chr_id, chr_code, chr_name, bill_table, voucher_table, bill_dto, voucher_dto, ")
                .append(" code_comparison_id, reference_id, callback_class, sender, receiver, finance_code ,bill_id,voucher_id) ")
                .append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)");

        // The fifteen values match the fifteen columns in order, and finance_code comes from the
        // parameter, not from the DTO.
        generalDAO.executeBySql(sb.toString(), new Object[]{
            entityid, set.getChr_code(), set.getChr_name(), set.getBill_table(), set.getVoucher_table(),
            set.getBill_dto(), set.getVoucher_dto(), set.getCode_comparison_id(), set.getReference_id(),
            set.getCallback_class(), set.getSender(), set.getReceiver(), financeCode, set.getBill_id(), set.getVoucher_id()
        });

        // Bill and detail fields are stored under the same type id and told apart only by their
        // table_name, which is the type's bill_table or voucher_table.
        saveVoucherInfo(set.getBillFieldList(), set.getBill_table(), entityid, financeCode);
        saveVoucherInfo(set.getVoucherFieldList(), set.getVoucher_table(), entityid, financeCode);
        // Rebuilds the cache from the database, so cached DTOs reflect the stored rows rather than
        // the request objects.
        refresh(financeCode);
        return new Boolean(true);

    }

    /**
     * Maps the form's key names onto the type DTO. Every value is cast to String, so a non-string
     * JSON value there would throw ClassCastException.
     */
    private EBankMsgSetDTO convertData(JSONObject data) {
        EBankMsgSetDTO fieldInfo = new EBankMsgSetDTO();

        fieldInfo.setChr_name((String) data.get("nameText"));
        fieldInfo.setChr_code((String) data.get("codeText"));
        fieldInfo.setBill_table((String) data.get("billTableBox"));
        fieldInfo.setVoucher_table((String) data.get("voucherTableBox"));
        fieldInfo.setBill_dto((String) data.get("billClassText"));
        fieldInfo.setVoucher_dto((String) data.get("voucherClassText"));
        fieldInfo.setReference_id((String) data.get("rererenceId"));
        fieldInfo.setSender((String) data.get("sender"));
        fieldInfo.setCode_comparison_id((String) data.get("code_comparison_id"));
        fieldInfo.setReceiver((String) data.get("receiver"));
        fieldInfo.setBill_id((String) data.get("billId"));
        fieldInfo.setVoucher_id((String) data.get("voucherId"));
        fieldInfo.setCallback_class((String) data.get("callBackClass"));

        return fieldInfo;
    }

    /**
     * check_field and finance_code are not copied here. saveVoucherInfo substitutes an empty
     * string or the finance code when their getters return null.
     */
    private EBankMsgFieldDTO convertEpayFieldMsgData(JSONObject data) {
        EBankMsgFieldDTO fieldInfo = new EBankMsgFieldDTO();

        fieldInfo.setField_name(data.get("field_name"));
        fieldInfo.setDescription(data.get("description"));
        fieldInfo.setDisplay_order(data.get("display_order"));
        fieldInfo.setDisp_field_name(data.get("disp_field_name"));
        fieldInfo.setData_type(data.get("data_type"));
        fieldInfo.setData_format(data.get("data_format"));
        fieldInfo.setDefault_value(data.get("default_value"));
        fieldInfo.setIs_null(data.get("is_null"));
        fieldInfo.setLen_min(data.get("len_min"));
        fieldInfo.setLen_max(data.get("len_max"));
        fieldInfo.setVal_set(data.get("val_set"));
        return fieldInfo;
    }

    /**
     * Loads the cache for rg_code when it is missing or empty, then does a linear search by exact
     * code. Returns null when no type matches; both export methods turn that into
     * MsgTypeNotFoundException.
     */
    @Override
    public EBankMsgSetDTO getMsgConfig(String code, String rg_code) {
        List cacheList = (List) EBankServerCache.MSG_INFO_CACHE.get(rg_code);
        if (null == cacheList || cacheList.isEmpty()) {
            loadAllMsgType(rg_code);
        }
        List list = (List) EBankServerCache.MSG_INFO_CACHE.get(rg_code);
        if (list != null) {
            int n = list.size();
            for (int i = 0; i < n; i++) {
                EBankMsgSetDTO set = (EBankMsgSetDTO) list.get(i);
                if (set.getChr_code().equals(code)) {
                    return set;
                }
            }
        }
        return null;
    }

    /**
     * loadAllMsgType reuses a non-empty cached list, so the entry has to be removed first to force
     * a fresh query.
     */
    public void refresh(String rgCode) {
        EBankServerCache.MSG_INFO_CACHE.remove(rgCode);
        loadAllMsgType(rgCode);
    }

    /**
     * Returns null when the content is valid, otherwise one message. Bill errors are reported
     * first, and detail rows are not checked while any bill error exists. For example, a required
     * field described as 金额 and named amt that is empty gives "主单错误：[金额(amt):值为空]".
     */
    @Override
    public String checkMsgContent(Map content, EBankMsgSetDTO conf) {
        // 检查单据字段
        StringBuffer billErrors = new StringBuffer("");
        List billFieldList = conf.getBillFieldList();
        if (null != billFieldList && !billFieldList.isEmpty()) {
            int n = billFieldList.size();
            for (int i = 0; i < n; i++) {
                EBankMsgFieldDTO field = (EBankMsgFieldDTO) billFieldList.get(i);
                // Field values are looked up by the configured field_name with its exact case, and
                // must be Strings because of the cast.
                String value = (String) content.get(field.getField_name());
                String msg = checkField(value, field);
                if (msg.length() > 0) {
                    billErrors.append(field.getDescription()).append("(")
                            .append(field.getField_name()).append("):")
                            .append(msg.toString()).append(";");
                }
            }
        }

        if (billErrors.length() > 0) {
            // The substring drops the trailing ";" left by the last appended error.
            return "主单错误：[" + billErrors.substring(0, billErrors.length() - 1) + "]";
        }

        // 检查明细字段
        List voucherFieldList = conf.getVoucherFieldList();
        if (null != voucherFieldList && !voucherFieldList.isEmpty()) {
            List details = (List) content.get("details");

            // When detail fields are configured, the content must carry a non-empty "details"
            // list; when none are configured, details are not checked at all.
            if (details == null || details.isEmpty()) {
                return "明细为空";
            }
            int m = details.size();
            for (int j = 0; j < m; j++) {
                Map detail = (Map) details.get(j);
                StringBuffer voucherErrors = new StringBuffer("");
                int n = voucherFieldList.size();
                for (int i = 0; i < n; i++) {
                    EBankMsgFieldDTO field = (EBankMsgFieldDTO) voucherFieldList
                            .get(i);
                    String value = (String) detail.get(field.getField_name());
                    String msg = checkField(value, field);
                    if (msg.length() > 0) {
                        voucherErrors.append(field.getDescription()).append("(")
                                .append(field.getField_name()).append("):")
                                .append(msg.toString()).append(";");
                    }
                }
                if (voucherErrors.length() > 0) {
                    // Stops at the first detail row with errors and numbers rows from one, so the
                    // third row is reported as 第3条.
                    return "第" + (j + 1) + "条明细单有误：["
                            + voucherErrors.substring(0, voucherErrors.length() - 1) + "]";
                }
            }
        }

        return null;
    }

    /**
     * Returns an empty string when the value passes. Otherwise the messages are joined with ","
     * and the trailing comma is removed. The required check applies only when is_null equals "0";
     * length and value-set checks apply only to non-empty values. For example, len_max 1, val_set
     * "A#B" and value "AB" give "长度大于1,值不符合规范".
     */
    private String checkField(String value, EBankMsgFieldDTO field) {
        StringBuffer msg = new StringBuffer();
        // check null
        if ("0".equals(field.getIs_null()) && StringUtil.isEmpty(value)) {
            msg.append("值为空,");
        }

        if (StringUtil.isNotEmpty(value)) {
            // check min length
            if (EBankUtil.isNumber(field.getLen_min())) {
                // The limit is parsed only when EBankUtil.isNumber accepts it. Going through
                // String.valueOf lets a non-string stored value be parsed too. With len_min 3, the
                // value "ab" gives "长度小于3".
                int lenMin = Integer.valueOf(String.valueOf(field.getLen_min()));
                if (value.length() < lenMin) {
                    msg.append("长度小于").append(lenMin).append(",");
                }
            }

            // check max length
            if (EBankUtil.isNumber(field.getLen_max())) {
                int lenMax = Integer.valueOf(String.valueOf(field.getLen_max()));
                if (value.length() > lenMax) {
                    msg.append("长度大于").append(lenMax).append(",");
                }
            }

            // check value set
            if (StringUtils.isNotEmpty(field.getVal_set())) {
                // val_set lists the allowed values separated by "#", and the match is exact and
                // case-sensitive, so with "A#B" the value "a" fails.
                List vals = Arrays.asList(field.getVal_set().split("#"));
                if (!vals.contains(value)) {
                    msg.append("值不符合规范,");
                }
            }
        }

        return (msg.length() > 0 ? msg.substring(0, msg.length() - 1) : "");
    }

    /**
     * Reads epay_msg_type, not ebank_msg_type, and maps each chr_code to its callback_class; if a
     * code appears more than once, the later row wins.
     */
    public Map getInfTypes(String rgCode) throws Exception {
        Map result = new HashMap();

        List callClass = generalDAO.findBySql("select p.chr_code,p.callback_class from epay_msg_type p where p.rg_code=?", new String[]{rgCode});
        if (callClass != null && callClass.size() > 0) {
            int n = callClass.size();
            for (int i = 0; i < n; i++) {
                Map datas = (Map) callClass.get(i);
                result.put(datas.get("chr_code"), datas.get("callback_class"));
            }
        }

        return result;
    }

    /**
     * Exports one bill by id and builds the XML with this class's own writer. The id list always
     * has exactly one element, so loadExportBills always takes its id branch and the condition
     * only supplies the bill alias.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String generalAddXMLDataBySetManager(String code, CurrentUser user, WhereObject condition, String includedBillId, String rgCode) {
        // 获取配置
        EBankMsgSetDTO conf = getMsgConfig(code, rgCode);
        if (conf == null) {
            throw new MsgTypeNotFoundException(code);
        }
        // 加载单据
        List ids = new ArrayList();
        ids.add(includedBillId);
        List exportList = loadExportBills(user, conf, condition, ids, true, rgCode);
        for (int i = 0; i < exportList.size(); i++) {
            Map bill = (Map) exportList.get(i);
            // rg_code is added to each bill and detail map so a field configured with that name
            // can be written out.
            bill.put("rg_code", rgCode);
            List list = (List) bill.get("details");
            if (null != list) {
                int k = list.size();
                for (int j = 0; j < k; j++) {
                    Map voucher = (Map) list.get(j);
                    voucher.put("rg_code", rgCode);
                }
            }
        }
        // 生成XML
        List billFields = conf.getBillFieldList();
        List voucherFields = conf.getVoucherFieldList();
        String[] lowerBillFieldNames = EBankUtil.converLowerFieldNames(billFields);
        String[] lowerVoucherFieldNames = EBankUtil.converLowerFieldNames(voucherFields);
        return generalAddXMLBySet(exportList, billFields, voucherFields, lowerBillFieldNames, lowerVoucherFieldNames, code);
    }

    /**
     * Builds the bill query on the configured bill view. With ids it filters by the reference
     * field; without ids it appends the condition's SQL and requires at least one matching detail
     * row. Details are then loaded in one query and attached to their bills. condition must not be
     * null, because its alias is read first. The includeDetail and user parameters play no part in
     * the query.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private List loadExportBills(CurrentUser user, EBankMsgSetDTO config, WhereObject condition, List includedBillId, boolean includeDetail, String rgCode) {
        try {
            String billViewName = config.getBillView();
            String detailViewName = config.getVoucherView();
            String refrenceField = config.getReference_id();

            String billAlias = condition.getAlias();
            String detailAlias = "detail";
            if (condition.getDetailAlias() != null && !"".equals(condition.getDetailAlias())) {
                detailAlias = condition.getDetailAlias();
            }

            StringBuffer sql = new StringBuffer();
            List billParams = new ArrayList();
            sql.append("select * from ").append(billViewName).append(" ").append(billAlias);
            // 条件
            sql.append(" where 1=1 and ").append(billAlias).append(".rg_code = ?");
            billParams.add(rgCode);
            if (includedBillId.size() > 0) { // 有输入ID的情况
                sql.append(" and ").append(WhereObject.inSql(refrenceField, includedBillId));
            } else if (condition != null) {// 没有，而且条件不为空
                sql.append(condition.toString());
                sql.append(condition.getSpecialSql());

                // 要求存在对应的明细
                sql.append(" and exists (select 1 from ").append(detailViewName).append(" ").append(detailAlias);
                sql.append(" where 1=1 and ").append(detailAlias).append(".rg_code = ? ");
                billParams.add(rgCode);
                // The subquery links a detail to a bill through the detail's reference column and
                // the bill's id column.
                sql.append(" and ").append(detailAlias).append(".").append(refrenceField).append("=").append(billAlias).append(".id ");
                sql.append(")");
            }
            List bills = generalDAO.findBySql(sql.toString(), billParams.toArray());

            List detailFields = config.getVoucherFieldList();
            // Details are queried only when detail fields are configured and at least one bill was
            // found; otherwise bills carry no "details" entry.
            if (null != detailFields && !detailFields.isEmpty() && !bills.isEmpty()) {
                List billIds = new ArrayList();
                for (int i = 0; i < bills.size(); i++) {
                    // The detail lookup uses each bill's own reference-field value as its key.
                    billIds.add(((Map) bills.get(i)).get(refrenceField));
                }

                StringBuffer detailsql = new StringBuffer("select * from " + detailViewName
                        + " d where 1=1 and rg_code = ?"
                        + " and " + WhereObject.inSql(refrenceField, billIds) + " " + "order by id asc ");
                List vouchers = generalDAO.findBySql(detailsql.toString(), new Object[]{rgCode});
                returnBillWithDetail(bills, vouchers, refrenceField);
            }

            return bills;
        } catch (Exception e) {
            // Any failure, including SQL errors, is rethrown unchecked with the stack trace text
            // in the message.
            throw new RuntimeException("查询凭证明细信息出现错误" + ExceptionUtils.getStackTrace(e), e);
        }
    }

    /**
     * Concatenates one <Voucher> element per bill with no enclosing root. A bill with two details
     * yields <Voucher>bill
     * fields<DetailList><Detail>…</Detail><Detail>…</Detail></DetailList></Voucher>, and
     * <DetailList> is left out when a bill has no details.
     */
    private String generalAddXMLBySet(List exportList, List billFields, List voucherFields, String[] lowerBillFieldNames, String[] lowerVoucherFieldNames, String vtCode) {
        StringBuffer xml = new StringBuffer();
        for (int i = 0; i < exportList.size(); i++) {
            Map billXMLData = (Map) exportList.get(i);
            List details = (List) billXMLData.get("details");

            xml.append("<Voucher>").append(writeObject(billXMLData, billFields, lowerBillFieldNames, vtCode));

            if (details != null && details.size() > 0) {
                xml.append("<DetailList>");
                for (int j = 0; j < details.size(); j++) {
                    Map voucherXMLData = (Map) details.get(j);
                    xml.append("<Detail>").append(writeObject(voucherXMLData, voucherFields, lowerVoucherFieldNames, vtCode)).append("</Detail>");
                }
                xml.append("</DetailList>");
            }

            xml.append("</Voucher>");
        }

        return xml.toString();
    }

    /**
     * Each bill gets a "details" list, possibly empty, holding the vouchers whose reference field
     * equals the bill's. The nested scan costs bills times vouchers comparisons.
     */
    private void returnBillWithDetail(List bills, List vouchers, String refrenceField) {

        int n = bills.size();
        for (int i = 0; i < n; i++) {
            Map bill = (Map) bills.get(i);
            String billId = (String) bill.get(refrenceField);

            List details = new ArrayList();
            for (int j = 0; j < vouchers.size(); j++) {
                Map voucher = (Map) vouchers.get(j);
                if (billId.equals(voucher.get(refrenceField))) {
                    details.add(voucher);
                }
            }
            bill.put("details", details);
        }
    }

    /**
     * Emits one element per configured field, in field list order. The loop runs over lowerColumns
     * but reads fields.get(i), so both must line up index by index. Values are looked up by the
     * lowercased name and cast to String. The element tag uses field_name in its stored case.
     */
    private String writeObject(Map contentObject, List fields, String[] lowerColumns, String vtCode) {
        StringBuffer writer = new StringBuffer("");
        String value = null;
        for (int i = 0; i < lowerColumns.length; i++) {
            EBankMsgFieldDTO field = (EBankMsgFieldDTO) fields.get(i);
            String lowerName = lowerColumns[i];
            // A field named vtcode, in any case, always gets the message type code passed in
            // rather than a value from the map.
            if (lowerName.equalsIgnoreCase("vtcode")) {
                value = vtCode;
            } else {
                value = (contentObject.get(lowerName) == null ? "" : (String) contentObject.get(lowerName));
            }

            // An empty value falls back to the field's default_value; if that is also empty, an
            // empty element such as <Amt></Amt> is written and no formatting is applied.
            if (value == null || "".equals(value)) {
                value = field.getDefault_value();
            }
            if (StringUtil.isEmpty(value)) {
                writer.append("<").append(field.getField_name()).append("></").append(field.getField_name()).append(">");
            } else {
                // 金额和日期字段需要格式化
                if (lowerName.endsWith("money") || "MONEY".equals(field.getData_type())) {
                    value = formatMoney(value, field);
                } else if ("DATE".equals(field.getData_type())) {
                    value = formatDate(value, field);
                }

                value = EBankUtil.escapeXmlSymbol(value);

                writer.append("<").append(field.getField_name()).append(">")
                        .append(value)
                        .append("</").append(field.getField_name()).append(">");
            }

        }
        return writer.toString();
    }

    /**
     * applyPattern replaces the initial "##.##", so amounts always get exactly two decimals with
     * no grouping, using the default locale's separator. "1234.5" becomes "1234.50", and with
     * data_format "abs", "-12.5" becomes "12.50". An unparseable value is returned unchanged.
     */
    private String formatMoney(String money, EBankMsgFieldDTO fieldInfo) {
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        decimalFormat.applyPattern("0.00");
        try {
            double m = Double.parseDouble(money);
            if (null != fieldInfo.getData_format() && fieldInfo.getData_format().equalsIgnoreCase("abs")) {
                m = Math.abs(m);
            }
            String s = decimalFormat.format(m);
            return s;
        } catch (Exception e) {
            // 无法解析时原样返回
        }

        return money;
    }

    /**
     * Reformats only values in the exact "yyyy-MM-dd HH:mm:ss" form, writing them in the pattern
     * held in data_format. With no format, or with a value that has only a date part and fails
     * parsing, the input is returned unchanged. An invalid pattern makes the SimpleDateFormat
     * constructor throw IllegalArgumentException, which is not caught.
     */
    private String formatDate(String date, EBankMsgFieldDTO fieldInfo) {
        String format = fieldInfo.getData_format();
        if (format == null || format.equals("") || date == null || date.equals("")) {
            return date;
        }

        SimpleDateFormat ori = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dest = new SimpleDateFormat(format);

        try {
            Date d = ori.parse(date);
            return dest.format(d);
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * Unlike generalAddXMLDataBySetManager, takes a list of ids, where an empty list makes
     * loadExportBills apply the condition instead. Each bill is wrapped in a BuildBean and the XML
     * is left to asspVoucherXmlBuilder. An empty result or empty XML raises BaseException.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String generalXMLDataBySetManager(String code, CurrentUser user, WhereObject condition, List includedBillId, String rgCode) {
        // 获取配置
        EBankMsgSetDTO conf = getMsgConfig(code, rgCode);
        if (conf == null) {
            throw new MsgTypeNotFoundException(code);
        }

        // 获取单据
        List exportList = loadExportBills(user, conf, condition, includedBillId, true, rgCode);
        if (exportList == null || exportList.isEmpty()) {
            throw new BaseException("没有查到数据");
        }

        // 生成XML
        List dataList = new ArrayList();
        int n = exportList.size();
        for (int i = 0; i < n; i++) {
            Map bill = (Map) exportList.get(i);
            bill.put("rg_code", rgCode);
            List list = (List) bill.get("details");
            if (list != null) {
                for (int j = 0; j < list.size(); j++) {
                    Map voucher = (Map) list.get(j);
                    voucher.put("rg_code", rgCode);
                }
            }

            BuildBean bean = new BuildBean();
            bean.setVtCode(code);
            // The voucher number is the bill's value in the type's reference column. user must not
            // be null, because its set year is read here.
            bean.setVoucherNo((String) bill.get(conf.getReference_id()));
            bean.setRgCode(rgCode);
            bean.setSetYear(String.valueOf(user.getSetYear()));
            bean.setContent(bill);
            dataList.add(bean);
        }

        String xml = asspVoucherXmlBuilder.generateXml(dataList);

        if (StringUtils.isEmpty(xml)) {
            throw new BaseException("组装报文异常");
        }

        return xml;
    }

    /**
     * Lists the columns of a table from user_tab_columns, the Oracle view of the current schema's
     * columns. The left join supplies a display name from sys_metadata, which stays null when no
     * entry matches. TABLE_NAME is matched exactly, and Oracle stores unquoted table names in
     * upper case.
     */
    public List loadAllFieldList(String tableName) {
        String sql = "select a.COLUMN_NAME,s.field_name,a.DATA_TYPE from user_tab_columns a left join sys_metadata s on a.COLUMN_NAME = s.field_code where a.TABLE_NAME = ?";
        List list = generalDAO.findBySql(sql, new Object[]{tableName});
        List fieldInfoList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            EBankMsgFieldDTO field = new EBankMsgFieldDTO();
            XMLData data = (XMLData) list.get(i);
            field.setField_name((String) data.getSubObject("column_name"));
            field.setDescription((String) data.getSubObject("field_name"));
            field.setData_type((String) data.getSubObject("data_type"));
            fieldInfoList.add(field);
        }
        return fieldInfoList;
    }
}
