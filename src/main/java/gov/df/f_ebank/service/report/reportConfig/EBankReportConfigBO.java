/*
 * Manages report configurations and their template pages in two tables: ebank_report_conf holds
 * one row per report, and ebank_report_mould holds one row per page, keyed by report_id and
 * ordered by page_no. Adding or copying a report writes to both tables, and deleting removes from
 * both. Page operations keep page numbers contiguous from 0, so a new page can take the current
 * page count as its number. Template text and data source are stored Base64-encoded, with template
 * bytes in GBK. Export serializes a report's page rows followed by its config row; import reverses
 * this and saves the rows under a new report_id.
 */
package gov.df.f_ebank.service.report.reportConfig;

import gov.df.f_ebank.api.report.reportConfig.IEBankReportConfig;
import gov.df.f_ebank.service.util.Base64;
import gov.df.fap.api.log.ILog;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EBankReportConfigBO implements IEBankReportConfig {
    @Autowired
    private ILog log;

    @Autowired
    private GeneralDAO generalDAO;

    /**
     * Package prefixes that import accepts when deserializing. They cover the JDK collection,
     * number and SQL types that the exported row maps can contain, plus this application's own
     * packages.
     */
    private static final String[] REPORT_DATA_PACKAGES = {"java.lang.", "java.util.", "java.math.", "java.sql.", "gov.df."};

    public GeneralDAO getGeneralDAO() {
        return generalDAO;
    }

    @Override
    public Map<String, Object> findAllReportInfo() {
        // result starts as success and becomes fail only if the query throws; on failure eleList
        // is absent.
        Map<String, Object> map = new HashMap<>();
        map.put("result", "success");
        try {
            // name joins code and name with a space, so code R01 and name Cash give "R01 Cash".
            String sql = "select t.report_id report_id,t.data_source data_source,t.report_code || ' ' || t.report_name name from ebank_report_conf t";
            List list = generalDAO.findBySql(sql);
            map.put("eleList", list);
        } catch (Exception e) {
            map.put("result", "fail");
            log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
        }
        return map;
    }

    @Override
    public Map<String, Object> saveOrUpdateReportInfo(Map<String, Object> params) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", "success");
        // editType must be non-null because toUpperCase is called on it; matching ignores case.
        // Any value other than ADD, COPY or MODIFY leaves the tables untouched and still reports
        // success.
        String editType = (String) params.get("editType");
        String report_code = (String) params.get("reportCode");
        String report_name = (String) params.get("reportName");
        String data_source = (String) params.get("dataSource");
        String report_id = (String) params.get("reportId");
        String finance_code = (String) params.get("financeCode");
        // The data source is stored Base64-encoded for every edit type; a blank value is stored as
        // given.
        if (StringUtils.isNotBlank(data_source)) {
            data_source = gov.df.f_ebank.service.util.Base64.encode(data_source);
        }
        if ("ADD".equals(editType.toUpperCase())) {
            // For ADD, the incoming reportId names the parent, and the new report gets a fresh id.
            String parent_id = report_id;
            report_id = UUIDRandom.generate();
            try {
                generalDAO.executeBySql("insert into ebank_report_conf(report_id,report_code,report_name,parent_id,data_source,finance_code) values (?,?,?,?,?,?)", new Object[]{report_id, report_code, report_name, parent_id, data_source, finance_code});
                // Every new report starts with one empty template page numbered 0. Later pages are
                // numbered from the page count, so this keeps numbering contiguous.
                generalDAO.executeBySql("insert into ebank_report_mould(report_id,report_mould,page_id,page_no) values (?,?,?,?)", new Object[]{report_id, "", UUIDRandom.generate(), "0"});
            } catch (Exception e) {
                map.put("result", "fail");
                // Errors are sorted by message text. Oracle ORA-12899 or the "value too large"
                // text gives the too-long message, and the unique-constraint text gives the
                // duplicate-code message.
                if (e.getMessage().indexOf("ORA-12899") != -1 || e.getMessage().indexOf("值太大") != -1) {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                    map.put("reason", "存在值过长的字段，请简化输入的内容或联系管理员修改数据库的字段长度！");
                } else if (e.getMessage().indexOf("违反唯一约束条件") != -1) {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                    map.put("reason", "报表信息添加失败， 报表编号已经存在！");
                } else {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                    map.put("reason", "报表信息添加失败！" + e.getMessage());
                }
            }
        } else if ("COPY".equals(editType.toUpperCase())) {
            String oldReportId = report_id;
            report_id = UUIDRandom.generate();
            try {
                // A copy gets an empty parent_id rather than the source report's parent.
                generalDAO.executeBySql("insert into ebank_report_conf(report_id,report_code,report_name,parent_id,data_source,finance_code) values (?,?,?,?,?,?)", new Object[]{report_id, report_code, report_name, "", data_source, finance_code});
                List list = queryMouldByReportId(oldReportId);
                Map mouldMap = new HashMap();
                // The fetched page rows are changed in place to point at the new report with fresh
                // page ids; page_no and template content are kept, so the copy has the same pages
                // in the same order.
                for(int i=0;i<list.size();i++){
                    mouldMap = (Map) list.get(i);
                    mouldMap.put("report_id", report_id);
                    mouldMap.put("page_id", UUIDRandom.generate());
                }
                generalDAO.batchSaveDataBySql("ebank_report_mould", list);
            } catch (Exception e) {
                map.put("result", "fail");
                if (e.getMessage().indexOf("ORA-12899") != -1 || e.getMessage().indexOf("值太大") != -1) {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                    map.put("reason", "存在值过长的字段，请简化输入的内容或联系管理员修改数据库的字段长度！");
                } else if (e.getMessage().indexOf("违反唯一约束条件") != -1) {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                    map.put("reason", "报表信息复制失败， 报表编号已经存在！");
                } else {
                    log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                    map.put("reason", "报表信息复制失败！" + e.getMessage());
                }
            }
        } else {
            if ("MODIFY".equals(editType.toUpperCase())) {
                // res holds the updated row count, which is 0 when no row has this reportId.
                // finance_code and parent_id are not changed here.
                int result = 0;
                try {
                    result = generalDAO.executeBySql("update ebank_report_conf " +
                            " set report_code = ?,report_name = ?,data_source=? where report_id = ? ", new Object[]{report_code, report_name, data_source, report_id});
                    map.put("res", result);
                } catch (Exception e) {
                    map.put("result", "fail");
                    if (e.getMessage().indexOf("ORA-12899") != -1 || e.getMessage().indexOf("值太大") != -1) {
                        log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                        map.put("reason", "存在值过长的字段，请简化输入的内容或联系管理员修改数据库的字段长度！");
                    } else if (e.getMessage().indexOf("违反唯一约束条件") != -1) {
                        log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                        map.put("reason", "修改失败 ，报表编号已经存在！");
                    } else {
                        log.error(this.getClass().getName(), e.getMessage() + ExceptionUtils.getStackTrace(e));
                        map.put("reason", "修改失败！" + e.getMessage());
                    }
                }
            }
        }
        return map;
    }

    @Override
    public void deleteReportInfo(String report_id) throws Exception{
        // A report whose code is referenced in the menu relation table cannot be deleted, and the
        // RuntimeException reaches the caller.
        String sql1 = "select 1 from ebank_report_menu_relation a ,ebank_report_conf b where a.report_code=b.report_code and b.report_id = ?";
        List isList = generalDAO.findBySql(sql1, new String[]{report_id});
        if (isList.size() > 0) {
            throw new RuntimeException("该报表信息已维护菜单信息，不能删除");
        } else {
            // The count column is read as a String and parsed, so an id with no child reports
            // gives 0.
            int i = Integer.parseInt((String) ((Map) generalDAO.findBySql("select count(*) num from ebank_report_conf where parent_id = ?", new Object[]{report_id}).get(0)).get("num"));
            if (i > 0) {
                // Child reports are moved up to the deleted report's own parent. This must run
                // before the delete, because the subquery reads the parent_id from the row that is
                // about to be removed.
                generalDAO.executeBySql("update ebank_report_conf set parent_id=(select parent_id from ebank_report_conf where report_id=? ) where parent_id = ?", new Object[]{report_id, report_id});
            }
            String sql = "delete from ebank_report_conf where report_id = ?";
            generalDAO.executeBySql(sql, new Object[]{report_id});
            generalDAO.executeBySql("delete from ebank_report_mould where report_id = ?", new Object[]{report_id});
        }
    }

    @Override
    public void saveMouldInfo(Map params) throws Exception {
        List list = new ArrayList();
        String reportMould = "";
        String pageNo = (String) params.get("pageNo");
        String reportId = (String) params.get("reportId");
        String mouldNum = (String) params.get("mouldNum");
        int index = Integer.parseInt(mouldNum);
        // A pageNo of -1 adds blank pages; any other value copies that page's template into each
        // new page, and that page must exist because get(0) is used.
        if (!"-1".equals(pageNo)) {
            List mouldList = generalDAO.findBySql("select * from ebank_report_mould where report_id = ? and page_no=?", new String[]{reportId,
                    pageNo});
            reportMould = (String) ((Map) mouldList.get(0)).get("report_mould");
        }
        // New pages are numbered from the current page count. For example, with pages 0, 1 and 2
        // and mouldNum 2, the new pages get numbers 3 and 4.
        int mouldCount = queryMouldByReportId(reportId).size();
        for (int i = 0; i < index; i++) {
            Map map = new HashMap();
            String id = UUIDRandom.generate();
            map.put("report_id", reportId);
            map.put("page_id", id);
            map.put("page_no", i + mouldCount);
            map.put("report_mould", reportMould);
            list.add(map);
        }
        generalDAO.batchSaveDataBySql("ebank_report_mould", list);
    }

    @Override
    public List queryMouldByReportId(String reportId) throws Exception {
        List mould = generalDAO.findBySql("select * from ebank_report_mould where report_id = ?", new String[]{reportId});
        return mould;
    }

    @Override
    public String queryMouldInfo(String reportId, String pageNo) throws Exception {
        List list = generalDAO.findBySql("select * from ebank_report_mould where report_id = ? and page_no=?", new String[]{reportId,
                pageNo});
        // The requested page must exist, because get(0) is used on the result.
        String reportMould = (String) ((Map) list.get(0)).get("report_mould");
        String str = "";
        // A page with no stored template gets the built-in blank template, decoded the same way as
        // a stored one.
        if (reportMould == null || reportMould.isEmpty()) {
            // 默认空白报表模板
            str = "T2JqZWN0IFJlcG9ydA0KCVZlcnNpb249JzUuNi4wLjAnDQoJVGl0bGU9J8TjtcSxqLHtserM4icNCglPYmplY3QgRm9udA0KCQlOYW1lPSfLzszlJw0KCQlTaXplPTEwNTAwMCwwDQoJCVdlaWdodD00MDANCgkJQ2hhcnNldD0xMzQNCglFbmQNCglPYmplY3QgUHJpbnRlcg0KCUVuZA0KCU9iamVjdCBEZXRhaWxHcmlkDQoJCU9iamVjdCBSZWNvcmRzZXQNCgkJRW5kDQoJCU9iamVjdCBDb2x1bW5Db250ZW50DQoJCQlIZWlnaHQ9MC42MzUNCgkJRW5kDQoJCU9iamVjdCBDb2x1bW5UaXRsZQ0KCQkJSGVpZ2h0PTAuNjM1DQoJCUVuZA0KCQlJdGVtcyBHcm91cA0KCQkJSXRlbQ0KCQkJCUJ5RmllbGRzPSdlY29sdW1uJw0KCQkJCU9iamVjdCBHcm91cEhlYWRlcg0KCQkJCUVuZA0KCQkJCU9iamVjdCBHcm91cEZvb3Rlcg0KCQkJCUVuZA0KCQkJRW5kDQoJCUVuZA0KCUVuZA0KCUl0ZW1zIFNlY3Rpb24NCgkJSXRlbQ0KCQkJVHlwZT1SZXBvcnRIZWFkZXINCgkJCU5hbWU9J1JlcG9ydEhlYWRlcjEnDQoJCQlIZWlnaHQ9MS4zMjI5Mg0KCQlFbmQNCgkJSXRlbQ0KCQkJVHlwZT1SZXBvcnRGb290ZXINCgkJCU5hbWU9J1JlcG9ydEZvb3RlcjEnDQoJCQlIZWlnaHQ9MS4zMjI5Mg0KCQlFbmQNCglFbmQNCkVuZA0K";
            byte[] dec = Base64.decode(str.getBytes());
            str = new String(dec, "GBK");
        } else {
            byte[] dec = Base64.decode(reportMould.getBytes());
            str = new String(dec, "GBK");
        }
        return str;

    }

    @Override
    public void saveMould(Map<String, Object> params) throws Exception {
        // Reverses the decoding in queryMouldInfo: the text is converted to GBK bytes and
        // Base64-encoded before it is stored on the row for reportId and pageNo.
        byte[] dec = Base64.encode(((String) params.get("mould")).getBytes("GBK"));
        String reportMould = new String(dec, "GBK");
        String reportId = (String) params.get("reportId");
        String pageNo = (String) params.get("pageNo");
        String sql = "update ebank_report_mould set report_mould=? where report_id = ? and page_no=?";
        generalDAO.executeBySql(sql, new String[]{reportMould, reportId, pageNo});
    }

    @Override
    public void deleteReportMouldByPageNo(Map<String, Object> params) throws Exception {
        String reportId = (String) params.get("reportId");
        String pageNo = (String) params.get("pageNo");
        String sql = "update ebank_report_mould set page_no=page_no-1 where report_id = ? and page_no>?";
        // The delete runs before the shift. With pages 0 to 4 and pageNo 2, page 2 is removed,
        // then pages 3 and 4 become 2 and 3. In the reverse order, page 3 would become 2 and then
        // be deleted too.
        generalDAO.executeBySql("delete from ebank_report_mould where report_id = ? and page_no=?", new String[]{reportId, pageNo});
        generalDAO.executeBySql(sql, new String[]{reportId, pageNo});
    }

    @Override
    public String expReportInfo(String reportId) throws Exception {
        // Page rows come first and the config row is appended last; impReportInfo depends on this
        // order to tell the two apart.
        List mouldList = queryMouldByReportId(reportId);
        List infoList = generalDAO.findBySql("select * from ebank_report_conf where report_id = ?", new String[]{reportId});
        mouldList.addAll(infoList);
        return objectToString(mouldList);
    }

    /**
     * 将对象序列化为Base64编码字符串
     */
    public static String objectToString(Object obj) throws Exception {
        // Writes obj with Java serialization and returns its bytes as Base64 text. Any failure is
        // replaced by a generic exception that loses the cause, and errors while closing are
        // ignored.
        String result = "";
        ObjectOutputStream OOS = null;
        ByteArrayOutputStream BAOS = null;
        try {
            BAOS = new ByteArrayOutputStream();
            OOS = new ObjectOutputStream(BAOS);
            OOS.writeObject(obj);
            byte[] buff = BAOS.toByteArray();
            result = new String(Base64.encode(buff), "GBK");
        } catch (Exception e) {
            throw new Exception("序列化对象失败");
        } finally {
            try {
                if (OOS != null) {
                    OOS.close();
                }
                if (BAOS != null) {
                    BAOS.close();
                }
            } catch (IOException e) {
                // do nothing
            }
        }
        return result;
    }

    /**
     * 将字符串反序列化为对象(从Base64编码字符串)
     */
    public static Object StringToObject(String objectStr) throws Exception {
        Object obj = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            byte[] bt = Base64.decode(objectStr.getBytes("GBK"));
            bais = new ByteArrayInputStream(bt);
            // resolveClass is called for each class descriptor in the stream before that class is
            // loaded. Any name outside the accepted list stops reading with InvalidClassException,
            // which the catch below turns into the generic failure.
            ois = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isReportDataClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "不支持的报表数据类型");
                    }
                    return super.resolveClass(desc);
                }
            };
            obj = ois.readObject();
        } catch (Exception e) {
            throw new Exception("反序列化对象失败");
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
                if (bais != null) {
                    bais.close();
                }
            } catch (IOException e) {
                // do nothing
            }
        }
        return obj;
    }

    /**
     * 判断导入报表数据中的类型是否属于报表导出数据所用的类型
     */
    private static boolean isReportDataClass(String className) {
        // Array class names carry one leading '[' per dimension. After stripping them, a single
        // letter means a primitive array such as "[B" for byte[], which is accepted.
        String name = className;
        boolean isArray = false;
        while (name.startsWith("[")) {
            name = name.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (name.length() == 1) {
                return true;
            }
            // An object array such as "[Ljava.lang.String;" is reduced to java.lang.String before
            // the package check.
            if (name.startsWith("L") && name.endsWith(";")) {
                name = name.substring(1, name.length() - 1);
            }
        }
        for (String pkg : REPORT_DATA_PACKAGES) {
            if (name.startsWith(pkg)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map impReportInfo(byte[] bytes, String financeCode, Map map) throws Exception {
        // The imported report always gets a fresh id, so it never overwrites the exported report's
        // row.
        String reportId = UUIDRandom.generate();
        String str = new String(bytes, "GBK");
        List infoList = new ArrayList();
        List mouldList = new ArrayList();
        // The input must be the text written by expReportInfo and decode to a List. The last
        // element is the config row, and all earlier elements are page rows.
        List list = (List) StringToObject(str);
        if (list.size() > 0) {
            infoList = list.subList(list.size() - 1, list.size());
            Map infoMap = (Map) infoList.get(0);
            // A report is a duplicate only when both its finance code and its report code already
            // exist together. In that case nothing is written, and the caller's map carries result
            // false.
            int reportNum = queryReportInfoByFinanceCodeAndREPORTCode(financeCode,
                    (String) infoMap.get("report_code")).size();
            if (reportNum > 0) {
                map.put("result", "false");
                map.put("error", "该区划下的报表编码已经存在！");
                return map;
            } else {
                // The config row keeps every other exported column, such as parent_id, and only
                // takes the new id and the target finance code.
                infoMap.put("report_id", reportId);
                infoMap.put("finance_code", financeCode);
                generalDAO.batchSaveDataBySql("ebank_report_conf", infoList);
                if (list.size() > 1) {
                    mouldList = list.subList(0, list.size() - 1);
                    Map mouldMap = new HashMap();
                    // Page rows are changed in place to point at the new report with fresh page
                    // ids, keeping their page numbers and templates.
                    for(int i=0;i<mouldList.size();i++) {
                        mouldMap = (Map) mouldList.get(i);
                        mouldMap.put("report_id", reportId);
                        mouldMap.put("page_id", UUIDRandom.generate());
                    }
                    generalDAO.batchSaveDataBySql("ebank_report_mould", mouldList);
                }
            }
        } else {
            map.put("result", "false");
            map.put("error", "文件是空文件！");
        }
        // On success the caller's map is returned without being changed; result and error are set
        // only on the two failure paths.
        return map;
    }

    /**
     * 通过区划code和报表编码查询数据库中是否存在此报表
     */
    public List queryReportInfoByFinanceCodeAndREPORTCode(String
                                                                  financeCode, String reportCode) {
        // Returns every config row matching both codes, which can be empty; callers here only use
        // the size.
        String sql = "select * from ebank_report_conf where finance_code = ? and report_code = ?";
        List list = generalDAO.findBySql(sql, new String[]{financeCode, reportCode});
        return list;
    }
}
