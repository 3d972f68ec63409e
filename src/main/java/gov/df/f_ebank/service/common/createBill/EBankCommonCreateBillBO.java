/*
 * Groups voucher detail rows and creates one master bill per group, saving each bill and writing
 * its id and number back onto its detail rows. doCreatebillByDtoList checks the bill type's unite
 * flag: when it is 1, rows are grouped by finance_code and each group goes to combineBill;
 * otherwise every row goes to combineBill alone. combineBill loads the combine rules for the type
 * and region and starts the recursive doCreateBill, which splits rows by one rule field per level.
 * The chosen values and element names are carried in one shared map, and at the last rule the
 * four-argument doCreateBill builds and persists the bill.
 */
package gov.df.f_ebank.service.common.createBill;

import gov.df.f_ebank.api.billRule.IEBankBillRule;
import gov.df.f_ebank.bean.billRule.EBankBillCombineFieldDTO;
import gov.df.f_ebank.service.config.paramConf.ParamConfDAO;
import gov.df.f_ebank.service.util.EBankBillTypeParam;
import gov.df.f_ebank.service.util.EBankUtil;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.api.log.ILog;
import gov.df.fap.api.workflow.IBillTypeServices;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.web.WfUserContext;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EBankCommonCreateBillBO{

    @Autowired
    private IEBankBillRule eBankBillRule;
    
    @Autowired
    private EBankBaseDAO eBankBaseDAO;
    
    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;
    
    @Autowired
    private IBillTypeServices billTypeService;
    
    @Autowired
    private ParamConfDAO paramConf;
    
    /**
     * Two-decimal format shared by all callers of this bean; DecimalFormat is not thread-safe, so
     * its one use below locks on it. Example: 1234.5 formats as "1234.50".
     */
    private DecimalFormat df = new DecimalFormat("#0.00");
    
    //日志
    @Autowired
    public ILog log;
    
    /**
     * 根据传入的维度拆分数据，分组生成业务单据
     * @param voucheData
     * @param billType
     * @return
     * @throws Exception
     */
    public List doCreatebillByDtoList(List voucheData, String billType, boolean updateDetail) throws Exception{
        // Stays empty for null or empty input, so such calls return an empty list and touch
        // nothing.
        List returnList = new ArrayList();
        if(voucheData != null && voucheData.size() > 0){
            Map allRgMap = new HashMap();
            EBankBillTypeParam param = EBankBillTypeParam.getTableParam(billType);
            try {
                //按区划分组后合并生成单据
                if(param.getUniteBillFlag()==1) {
                    int n = voucheData.size();
                    for(int i=0;i<n;i++){
                        Map dataMap = (Map)voucheData.get(i); 
                        String rgCode = (String)dataMap.get("finance_code");
                        // Example: rows with finance_code A, B, A give A→[r1, r3] and B→[r2];
                        // HashMap iteration order is unspecified, so bills do not come back in
                        // input order.
                        if(allRgMap.containsKey(rgCode)){
                            List datalist = (List)allRgMap.get(rgCode);
                            datalist.add(dataMap);
                        }else{
                            List datalist = new ArrayList();
                            datalist.add(dataMap);
                            allRgMap.put(rgCode, datalist);
                        }
                    }
                    Iterator iter = allRgMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String rgCode = (String) entry.getKey();
                        List dataList = (List) entry.getValue();
                        returnList.addAll(combineBill(billType, rgCode, dataList));
                    }
                }else{
                    returnList.addAll(doNotCombineBill(voucheData, billType));
                }
            }catch(Exception e){
                // Any failure is logged with its full stack trace and rethrown as a
                // RuntimeException whose message carries the original one.
                log.error(getClass().getName(), e.getMessage() + ExceptionUtils.getFullStackTrace(e));
                throw new RuntimeException("生成单据失败，"+e.getMessage());
            }
        }
        return returnList;
    }
    
    //根据合并规则拆分生成单据入口
    private List combineBill(String type,String rgCode,List dataList) throws Exception{
        // The rule list must be non-empty, because the recursion reads its element 0 first.
        List combin = getCombineRule(type,rgCode);
        // Shared across the whole recursion: each level adds its value before descending and
        // removes it after, so it only ever holds the current path's values.
        Map eleValueMap = new HashMap();
        List returnList = new ArrayList();
        doCreateBill(combin, dataList,0, combin.size(),type, rgCode, eleValueMap, returnList);
        return returnList;
    }
    
    //不合并数据
    private List doNotCombineBill(List dataList,String type) throws Exception{
        List returnList = new ArrayList();
        int n = dataList.size();
        for(int i=0;i<n;i++){
            Map map = (Map)dataList.get(i);
            List oneDataList = new ArrayList();
            oneDataList.add(map);
            // Each row is split under its own finance_code, so the rules are loaded once per row.
            returnList.addAll(combineBill(type, (String) map.get("finance_code"), oneDataList));
        }
        return returnList;
    }
    
    
    //生成主单据
    private List doCreateBill(String type,Map combinMap,List dataList,String rg_code) throws Exception{
        EBankBillTypeParam param = EBankBillTypeParam.getTableParam(type);
        Map billMap = new HashMap();
        List sumField = param.getSumFileName();
        int n = sumField.size();
        for(int i=0;i<n;i++){
            // Element 0 of each sum entry is the field name. Example: amounts 100.5 and 20 in the
            // group store "120.50" under that name.
            Object[] sum = (Object[])sumField.get(i);
            BigDecimal sumMoney = EBankUtil.sumMoney(dataList, (String)sum[0]);
            synchronized(df){
                billMap.put(sum[0], df.format(sumMoney));
            }
        }
        CurrentUser user = WfUserContext.getCurrentUser();
        //生成单据编号
        String bill_no = billTypeService.getBillNo(type, combinMap);
        //获取主单据ID 
        String id = generate(); 
        //主单据ID前面加上前端源
        String pb_src = paramConf.getEBankConfParam("ebank_src", "102", rg_code);
        // The configured source value for the region is prepended to the sequence number to form
        // the bill id.
        id = pb_src+id;
        billMap.put("id", id);
        billMap.put("bill_no", bill_no);
        billMap.put("create_date", DateHandler.getDateFromNow(0,"yyyy-MM-dd HH:mm:ss"));
        billMap.put("create_operator",user.getUserName());
        billMap.put("finance_code", rg_code);
        //获取当前年度
        billMap.put("set_year", DateHandler.getCurrentYear());
        billMap.put("vt_code", type);
        // Combine values are applied last, so any key they share with the fields set above
        // replaces that field's value.
        billMap.putAll(combinMap);
        // These are the same row maps changed below, so the returned bill shows the back-filled
        // link fields.
        billMap.put("details", dataList);
        List billList = new ArrayList();
        billList.add(billMap);
        //更新明细表
        String[] relatedFields = param.getRelatedField();//配置字段从表必有字段
        int n1 = dataList.size();
        for(int i=0;i<n1;i++){
            Map map = (Map)dataList.get(i);
            map.put("vou_bill_id", id);
            for(int j=0;j<relatedFields.length;j++){
                String relatedField = relatedFields[j];
                // Field-name suffix picks the value. Example: a field ending in "id" gets the bill
                // id, one ending in "no" gets the bill number, and "set_year" gets the bill's own
                // set_year; fields the bill lacks are set to null.
                if(relatedField.endsWith("id") || relatedField.endsWith("ID")){
                    map.put(relatedField, billMap.get("id"));
                }else if(relatedField.endsWith("no") || relatedField.endsWith("NO")){
                    map.put(relatedField, bill_no);
                }else{
                    map.put(relatedField, billMap.get(relatedField));
                }
            }
        }
        //批量保存主表
        eBankBaseDAO.batchSaveDataBySql(param.getMainTable(), billList, DateHandler.getCurrentYear());
        //批量更新明细表
        eBankBaseDAO.batchUpdateDataBySql(param.getDetailTable(), param.getRelatedField(), dataList, new String[]{"id", "finance_code"}, DateHandler.getCurrentYear());
        return billList;
    }
    
    public String generate() {
        String numID = null;
        try {
            // Numeric id taken from the named sequence; any failure is logged and rethrown with
            // its cause kept.
            numID = UUIDRandom.generateNumberBySeqServer("SEQ_EBANKNUMID");
            return numID;
        } catch (Exception e) {
            log.error(this.getClass().getName(), e.getMessage()
                    + ExceptionUtils.getStackTrace(e));
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    
    
    
    //递归拆分生成单据
    private void doCreateBill(List combin, List divideData, int index, int size, String type, String finance_code, Map eleValueMap, List returnList)throws Exception{
        
        // Recursive split: groups the rows by the rule at index, then either recurses into the
        // next rule or, at the last rule, creates one bill per group.
        EBankBillCombineFieldDTO com = (EBankBillCombineFieldDTO)combin.get(index);
        String isEle = com.getIs_ele();
        String eleCode = null;
        String eleRule = null;
        String eleLevelNum = null;
        int eleLength = 0;
        if("1".equals(isEle)){
            eleCode = com.getEle_code().toLowerCase() + "_code";
            eleRule = com.getEle_rule();
            eleLevelNum = com.getLevel_num();
            String[] eleRules = eleRule.split("-");
            // Element rules give segment lengths. Example: rule "3-2-2" with level_num "2" sums
            // 3+2, so a code "1010203" is grouped by "10102"; "0" uses only the first segment,
            // while "-1" and "-2" group by the whole value.
            if("0".equals(eleLevelNum)){
                eleLength = Integer.parseInt(eleRules[0]);
            }else if("-1".equals(eleLevelNum)){
                eleLength = 0;
            }else if("-2".equals(eleLevelNum)){
                //整个作为一个维度
                eleLength = 0;
            }else{
                // level_num must be numeric and no larger than the number of rule segments, or
                // parsing or the array read throws.
                for(int i=0;i<Integer.parseInt(eleLevelNum);i++){
                    eleLength += Integer.parseInt(eleRules[i]);
                }
            }
        }else{//不需根据要素不拆分的数据
            eleLength = 0;
            // Non-element rules group by the full value of the lowercased field name itself, with
            // no "_code" suffix.
            eleCode = com.getEle_code().toLowerCase();
        }
        
        Map allRgMap = new HashMap();
        int n = divideData.size();
        for(int i=0;i<n;i++){
            Map dataMap = (Map)divideData.get(i);
            String eleValue = null;
            if(eleLength != 0){
                // A value shorter than the prefix length, or missing, throws here; on the
                // full-value path, missing values form a single group under a null key.
                eleValue = ((String)dataMap.get(eleCode)).substring(0,eleLength);
            }else{
                eleValue = (String)dataMap.get(eleCode);
            }
            if(allRgMap.containsKey(eleValue)){
                List datalist = (List)allRgMap.get(eleValue);
                datalist.add(dataMap);
            }else{
                List datalist = new ArrayList();
                datalist.add(dataMap);
                allRgMap.put(eleValue, datalist);
            }
        }
        
        Iterator iter = allRgMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            List dataList = (List) entry.getValue();
            // Same bookkeeping at every level; only the last level builds bills, earlier ones
            // descend with index+1.
            if(index==size-1){
                eleValueMap.put(eleCode, entry.getKey());
                String eleName = com.getEle_code().toLowerCase() + "_name";
                if("1".equals(isEle)){
                    // Element names are looked up only for element rules and stored beside the
                    // code for the bill.
                    String eleNameValue = getEleName(com.getEle_code(),(String)entry.getKey(),finance_code);//要素名称获取
                    eleValueMap.put(eleName, eleNameValue);
                }
                // The bill copies the shared map with putAll, so removing the keys afterwards
                // leaves the saved bill intact and keeps sibling groups from inheriting them.
                returnList.addAll(doCreateBill(type,eleValueMap,dataList,finance_code));
                eleValueMap.remove(eleCode);
                if("1".equals(isEle)){
                    eleValueMap.remove(eleName);
                }
            }else{
                eleValueMap.put(eleCode, entry.getKey());
                String eleName = com.getEle_code().toLowerCase() + "_name";
                if("1".equals(isEle)){
                    String eleNameValue = getEleName(com.getEle_code(),(String)entry.getKey(),finance_code);//要素名称获取
                    eleValueMap.put(eleName, eleNameValue);
                }
                doCreateBill(combin,dataList,index+1, size, type, finance_code, eleValueMap, returnList);
                eleValueMap.remove(eleCode);
                if("1".equals(isEle)){
                    eleValueMap.remove(eleName);
                }
            }
        }
    }
    
    //获取合并规则
    private List getCombineRule(String type,String finance_code) throws Exception {
        return eBankBillRule.getCombineTypeDTOByType(type,finance_code);
    }
    
    /**
     * Two queries: the source table for the upper-cased element code, then the name for the value
     * in that region. Either empty result throws a RuntimeException, and the first row wins when
     * several match.
     */
    private String getEleName(String ele_code,String ele_value,String finance_code){
        ele_code = ele_code.toUpperCase();
        String sql ="select ele_source from sys_element where old_ele_code = ?";
        List l= generalDAO.findBySql(sql, new String[]{ele_code});
        if(l.size()<1){
            throw new RuntimeException("没有维护要素"+ele_code+"对照关系请联系管理员");
        }
        Map map = (Map)l.get(0);
        String tablename = (String) map.get("ele_source");
        String querysql = "select chr_name from "+tablename+" where chr_code = ? and finance_code=?";
        List valueList = generalDAO.findBySql(querysql, new String[]{ele_value,finance_code});
        if(valueList.size()<1){
            throw new RuntimeException("没有维护要素"+ele_code+"值为"+ele_value+"，请联系管理员同步基础数据");
        }
        String valuename = (String) ((Map)valueList.get(0)).get("chr_name");
        return valuename;
    }
}
