/*
 * Rebuilds a received voucher XML with its X-prefixed fields filled from bill data. The caller
 * sets conf, vtCode, voucherNo, rgCode and setYear, and then billMap, which needs conf already
 * set. fillX then reads the stored original message for those four keys from
 * epay_voucher_receive_log and parses it into a root element. Next it collects from conf the main
 * and detail field names that start with X, together with their lowercased display names. Finally
 * it walks the parsed elements, overwrites each X field with the matching billMap or detail value,
 * and writes everything into a new GBK-declared Voucher string. Detail rows in the XML are paired
 * with billMap details by their id.
 */
package gov.df.f_ebank.service.filler;

import gov.df.f_ebank.bean.msgConfig.EBankMsgFieldDTO;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.service.util.EBankServiceUtil;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.StringUtil;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.xml.sax.SAXException;

/**
 * XML报文填充器基类
 * 定义了报文填充过程中需要的消息属性，例如XML配置信息，单据数据对象等
 *
 */
public class DefaultAsspXmlFiller {
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDao;

    private Logger log=Logger.getLogger(getClass());

	/**
	 * Children of an element with this name are treated as detail rows; every other child of the
	 * root is treated as a main-bill field.
	 */
	public static final String LABEL_DETAIL = "DetailList";

    /**
     * 报文配置信息，包含主单及明细的字段配置
     */
    protected EBankMsgSetDTO conf;

    /**
     * 凭证号
     */
    protected String voucherNo;

    /**
     * 区划编码
     */
    protected String rgCode;

    /**
     * 账套年度
     */
    protected String setYear;

    /**
     * 凭证类型编码
     */
    protected String vtCode;

    /**
     * 原文报文的根节点
     */
    protected Element element;

    /**
     * 填充所需的单据表头数据及对应明细表的数据
     */
    protected Map billMap;

    /**
     * 填充所需的单据主表数据的明细表的数据的key和辅助map
     */
    protected Map detailKeyMap;

    /**
     * 主单所有X开头字段
     */
    private List X_BILL_FIELD_NAME;

    /**
     * 主单X开头字段对应的显示字段名（小写）
     */
    private List X_BILL_DISP_FIELD_NAME;

    /**
     * 明细所有X开头字段
     */
    private List X_VOUCHER_FIELD_NAME;

    /**
     * 明细X开头字段对应的显示字段名（小写）
     */
    private List X_VOUCHER_DISP_FIELD_NAME;


    /**
     * 检验参数非空
     *
     * @param object
     *            校验内容
     * @param message
     *            校验提示内容
     */
    private void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * @return the conf
     */
    public EBankMsgSetDTO getConf() {
        return conf;
    }

    /**
     * @param conf
     *            the conf to set
     */
    public void setConf(EBankMsgSetDTO conf) {

        notNull(conf, "EpayMsgSet must not be null");
        this.conf = conf;
    }

    /**
     * @return the voucherNo
     */
    public String getVoucherNo() {
        return voucherNo;
    }

    /**
     * @param voucherNo
     *            the voucherNo to set
     */
    public void setVoucherNo(String voucherNo) {

        notNull(voucherNo, "VoucherNo must not be null");
        this.voucherNo = voucherNo;
    }

    /**
     * @return the rgCode
     */
    public String getRgCode() {
        return rgCode;
    }

    /**
     * @param rgCode
     *            the rgCode to set
     */
    public void setRgCode(String rgCode) {

        notNull(rgCode, "RgCode must not be null");
        this.rgCode = rgCode;
    }

    /**
     * @return the setYear
     */
    public String getSetYear() {
        return setYear;
    }

    /**
     * @param setYear
     *            the setYear to set
     */
    public void setSetYear(String setYear) {

        notNull(setYear, "SetYear must not be null");
        this.setYear = setYear;
    }

    /**
     * @return the vtCode
     */
    public String getVtCode() {
        return vtCode;
    }

    /**
     * @param vtCode
     *            the vtCode to set
     */
    public void setVtCode(String vtCode) {

        notNull(vtCode, "VtCode must not be null");
        this.vtCode = vtCode;
    }

    /**
     * @return the element
     */
    public Element getElement() {
        return element;
    }

    /**
     * @param element
     *            the element to set
     */
    public void setElement(Element element) {

        // Unlike the other setters this accepts null, and fillX replaces the value with the root
        // parsed from the log anyway.
        this.element = element;
    }

    /**
     * @return the billMap
     */
    public Map getBillMap() {
        return billMap;
    }

    /**
     * @param billMap
     *            the billMap to set
     */
    public void setBillMap(Map billMap) {
        // conf must be set before this call; a null conf fails here with a NullPointerException.
        // An empty voucher id field name falls back to "id".
        String voucherId = conf.getVoucher_id();
        if (StringUtil.isEmpty(voucherId)) {
            voucherId = "id";
        }
        notNull(billMap, "BillMap must not be null");
        this.billMap = billMap;
        // detailKeyMap is rebuilt on every call, so with no details it stays empty and any Detail
        // row in the XML later fails in fillDetailX.
        detailKeyMap = new HashMap();
        List details = (List) billMap.get("details");
        if (details == null || details.isEmpty()) {
            return;
        }
        Map detail = null;
        Object id = null;
        int j = details.size();
        for (int i = 0; i < j; i++) {
            detail = (Map) details.get(i);
            // The id is looked up under the lowercased field name, so a voucher_id of "ID" reads
            // the detail map's "id" entry.
            id = detail.get(voucherId.toLowerCase());
            if (id == null || "".equals(id)) {
                throw new RuntimeException("未获取到明细主键值，字段名：" + voucherId);
            }

            // Duplicate ids are not rejected; a later detail replaces an earlier one under the
            // same key.
            detailKeyMap.put(id, detail);
        }

    }

    /**
     * X开头字段生成
     *
     * @return
     * @throws DocumentException
     */
    public String fillX() throws DocumentException {
        // The three steps must run in this order: readLogClob sets element, findAllX sets the X
        // name lists, and fillAllX needs both.
        this.log.info(this.vtCode+"报文填充X字段开始");
        long start=System.currentTimeMillis();
        readLogClob();
        findAllX();
        String ret=fillAllX();
        long end =System.currentTimeMillis();
        this.log.info(this.vtCode+"报文填充X字段结束,耗时"+(end-start)+"ms。"+ret);
        return ret;
    }

    /**
     * 从接收日志中读取原文报文并解析出根节点
     */
    private void readLogClob() throws DocumentException {
        // Only the first matching valid log row is used; if no row matches, the callback throws an
        // SQLException.
        String message =(String) generalDao.execute(new HibernateCallback() {
            public Object doInHibernate(Session session)
                    throws HibernateException, SQLException {
                String sql = " select  message from epay_voucher_receive_log where is_valid=1 and vt_code = ? and voucher_no = ? and rg_code = ? and set_year = ? ";
                Connection conn = session.connection();
                PreparedStatement ps = conn.prepareStatement(sql);
                ResultSet rs = null;
                try {
                    ps.setObject(1, vtCode);
                    ps.setObject(2, voucherNo);
                    ps.setObject(3, rgCode);
                    ps.setObject(4, setYear);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        return EBankServiceUtil.clob2String(rs.getClob("message"));
                    } else {
                        throw new SQLException("未查询到VoucherNo=" + voucherNo
                                + "的原文信息！");
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    ps.close();
                }
            }
        });
        SAXReader saxReader =new SAXReader();
        try {
            // These calls turn off external entity resolution and external DTD loading. If one
            // feature is unsupported, the remaining calls in this block are skipped, a warning is
            // logged and parsing goes ahead.
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            this.log.warn("XML解析器不支持禁用外部实体", e);
        }
        // Malformed XML raises a DocumentException, which propagates out of fillX.
        Document document=saxReader.read(new StringReader(message));
        this.element=document.getRootElement();
    }

    /**
     * 从配置中收集主单和明细中以X开头的字段及其显示字段名
     */
    private void findAllX() {
        // Names are joined with commas and then split again, giving two parallel lists where index
        // i of a name list pairs with index i of its display list. For example, bill fields
        // XPayAmt (PAY_AMT), Remark and XPayDate (Pay_Date) give [XPayAmt, XPayDate] and [pay_amt,
        // pay_date]. The prefix test is case-sensitive, and a null display name throws.
        StringBuffer xBillFieldName =new StringBuffer();
        StringBuffer xBillDispFieldName =new StringBuffer();
        StringBuffer xVoucherFieldName =new StringBuffer();
        StringBuffer xVoucherDispfieldName =new StringBuffer();
        List billFieldList = conf.getBillFieldList();
        List voucherFieldList = conf.getVoucherFieldList();
        EBankMsgFieldDTO field =null;
        int j=billFieldList.size();
        for(int i =0; i < j;i++){
            field=(EBankMsgFieldDTO) billFieldList.get(i);
            if(field.getField_name().startsWith("X")){
                xBillFieldName.append(field.getField_name()+",");
                xBillDispFieldName.append(field.getDisp_field_name().toLowerCase()+",");
            }
        }
        // The trailing comma is removed from both buffers together, because they always grow in
        // step. With no X fields, splitting the empty string gives a one-item list holding "",
        // which never matches an element name.
        if(xBillFieldName.length() !=0){
            xBillFieldName.deleteCharAt(xBillFieldName.length()-1);
            xBillDispFieldName.deleteCharAt(xBillDispFieldName.length()-1);
        }
        this.X_BILL_FIELD_NAME=Arrays.asList(xBillFieldName.toString().split(","));
        this.X_BILL_DISP_FIELD_NAME=Arrays.asList(xBillDispFieldName.toString().split(","));

        // The detail fields follow the same collection steps as the main-bill fields above.
        int j1=voucherFieldList.size();
        for(int i =0; i < j1;i++){
            field=(EBankMsgFieldDTO) voucherFieldList.get(i);
            if(field.getField_name().startsWith("X")){
                xVoucherFieldName.append(field.getField_name()+",");
                xVoucherDispfieldName.append(field.getDisp_field_name().toLowerCase()+",");
            }
        }
        if(xVoucherFieldName.length() !=0){
            xVoucherFieldName.deleteCharAt(xVoucherFieldName.length()-1);
            xVoucherDispfieldName.deleteCharAt(xVoucherDispfieldName.length()-1);
        }
        this.X_VOUCHER_FIELD_NAME=Arrays.asList(xVoucherFieldName.toString().split(","));
        this.X_VOUCHER_DISP_FIELD_NAME=Arrays.asList(xVoucherDispfieldName.toString().split(","));
        this.log.info(this.vtCode+"主单需要填充X字段："+X_BILL_FIELD_NAME.toString());
        this.log.info(this.vtCode+"明细需要填充X字段："+X_VOUCHER_FIELD_NAME.toString());
    }

    /**
     * Output is built by string concatenation, and the root is always written as Voucher. Only
     * each main field's name and text are copied, so attributes and nested elements under a main
     * field are not carried over.
     */
    private String fillAllX() {
        StringBuffer returnString =new StringBuffer();
        returnString.append("<?xml version=\"1.0\" encoding=\"GBK\"?><Voucher>");
        List voucherAttrs=element.elements();
        String voucherEleName=null;
        Element voucherElement=null;
        int k=voucherAttrs.size();
        for(int i =0;i<k;i++){
            voucherElement=(Element) voucherAttrs.get(i);
            voucherEleName=voucherElement.getName();
            if(LABEL_DETAIL.equals(voucherEleName)){
                returnString.append("<DetailList>");
                List detailListEles=voucherElement.elements();
                Element detailLabelEle=null;
                int m=detailListEles.size();
                for(int j=0;j<m;j++){
                    detailLabelEle=(Element) detailListEles.get(j);
                    returnString.append(fillDetailX(detailLabelEle));
                }
                returnString.append("</DetailList>");
            }else{
                // Matching uses the exact, case-sensitive element name. The index found picks the
                // lowercased display name used as the billMap key.
                int index =this.X_BILL_FIELD_NAME.indexOf(voucherEleName);
                if(index !=-1){
                    String value=object2String(billMap.get(X_BILL_DISP_FIELD_NAME.get(index)));
                    this.log.info(this.vtCode+"报文主单填充"+voucherEleName+"，值："+value);
                    // setText changes the parsed element itself, and its text is read back on the
                    // next step for output.
                    voucherElement.setText(value);

                }
                // Elements that are not X fields keep their original text.
                appendElement(returnString, voucherEleName, voucherElement.getText());
            }
        }
       returnString.append("</Voucher>");
       return returnString.toString();
    }

    /**
     * Null, the empty string and the literal string "null" all become empty text.
     */
    private String object2String(Object obj){
        return (obj == null || "".equals(obj) || "null".equals(obj)) ? "" : obj.toString();
    }

    /**
     * Only &, < and > are escaped, which is enough for element content. A null value would be
     * written as the word null by the concatenation.
     */
    private void appendElement(StringBuffer sb,String eleName,String eleValue){
        String escapedValue = eleValue == null ? null
                : eleValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        sb.append("<"+eleName+">"+escapedValue+"</"+eleName+">");
    }

    /**
     * A first pass finds the row's id element, matched case-insensitively; if there are several,
     * the last one wins. A missing or empty id throws before any field is filled.
     */
    private String fillDetailX(Element element) {
        StringBuffer returnString =new StringBuffer();
        returnString.append("<Detail>");
        List voucherAttrs=element.elements();
        String voucherEleName=null;
        Element voucherElement=null;
        String key =null;
        int k=voucherAttrs.size();
        for(int i =0;i<k;i++){
            voucherElement=(Element) voucherAttrs.get(i);
            voucherEleName=voucherElement.getName();
            if(voucherEleName.equalsIgnoreCase("id")){
                key=voucherElement.getText();
            }
        }
        if(StringUtil.isEmpty(key)){
            throw new RuntimeException("在原文中未找到明细主键id");
        }
        // The map is keyed by whatever objects billMap held, so a key that is not this id text is
        // matched by its string form.
        Map detail=(Map) this.detailKeyMap.get(key);
        // For example, a Long key 1001 matches the text "1001". If several keys share the same
        // string form, the last one iterated wins.
        if(detail==null){
            for(Object o : this.detailKeyMap.entrySet()){
                Map.Entry entry=(Map.Entry) o;
                if(key.equals(String.valueOf(entry.getKey()))){
                    detail=(Map) entry.getValue();
                }
            }
        }
        // A row whose id matches no bill detail stops the whole fill with an exception.
        if(detail==null){
            throw new RuntimeException("未找到明细主键对应的单据明细，id：" + key);
        }
        // A second pass over the same children fills the X fields from the matched detail and
        // writes every child, the id included, into the Detail output.
        k=voucherAttrs.size();
        for(int i =0;i<k;i++){
            voucherElement=(Element) voucherAttrs.get(i);
            voucherEleName=voucherElement.getName();
            int index =this.X_VOUCHER_FIELD_NAME.indexOf(voucherEleName);
            if(index !=-1){
                String value=object2String(detail.get(X_VOUCHER_DISP_FIELD_NAME.get(index)));
                this.log.info(this.vtCode+"报文明细填充"+voucherEleName+"，值："+value);
                voucherElement.setText(value);
            }
            appendElement(returnString, voucherEleName, voucherElement.getText());
        }
        returnString.append("</Detail>");
        return returnString.toString();
    }
}
