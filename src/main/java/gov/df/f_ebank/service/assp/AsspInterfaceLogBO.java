/*
 * Stores records of interface calls as rows of the assp_interface_log table. saveInterfaceLog
 * packs the call details and the current session user into an AsspInterFaceLogDTO. It then hands
 * the DTO to saveAsspInterfaceLog, which fills a missing id or time, caps the error text and
 * writes one row through EBankBaseDAO. The two setParams helpers bind PreparedStatement parameters
 * by 1-based position, either from named bean properties or from a plain array.
 */
package gov.df.f_ebank.service.assp;

import gov.df.f_ebank.bean.AsspInterFaceLogDTO;
import gov.df.f_ebank.service.util.CommonUtils;
import gov.df.f_ebank.service.util.dao.EBankBaseDAO;
import gov.df.fap.service.util.UUIDRandom;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.service.util.sessionmanager.SessionUtil;
import gov.df.fap.util.date.DateHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class AsspInterfaceLogBO{

    @Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;
    @Autowired
    private EBankBaseDAO eBankBaseDAO;


    public GeneralDAO getGeneralDAO() {
        return generalDAO;
    }
    /**
     * A user context must exist in the current session, because op_user is read from SessionUtil.
     * setYear is stored as text and parsed back to an int when the row is written.
     */
    public void saveInterfaceLog(String certId, int setYear, String financeCode,
                                 String serviceCode, String method, String opIp, String opMac,
                                 String inParams,String outParams, String errorMsg, long processTime,
                                 int isClient) throws Exception {
        AsspInterFaceLogDTO dto = new AsspInterFaceLogDTO();
        dto.setLog_id(UUIDRandom.generate());
        dto.setCert_id(certId);
        dto.setVt_code(serviceCode);
        dto.setMethod(method);
        dto.setOp_time(DateHandler.getDateFromNow(0));
        dto.setOp_ip(opIp);
        dto.setOp_mac(opMac);
        dto.setSet_year(String.valueOf(setYear));
        dto.setFinance_code(financeCode);
        dto.setIs_client(new Integer(isClient));
        dto.setIn_params(inParams);
        dto.setOut_params(outParams);
        dto.setError_msg(CommonUtils.StringForNull(errorMsg));
        dto.setProcess_time(new Double(processTime));
        dto.setOp_user(SessionUtil.getUserInfoContext().getUserID());
        saveAsspInterfaceLog(dto);
    }

    public void saveAsspInterfaceLog(AsspInterFaceLogDTO dto) throws Exception {
        // These defaults apply only when the caller left the values null, so a DTO built by
        // saveInterfaceLog keeps its own id and time.
        if(dto.getLog_id()==null) dto.setLog_id(UUIDRandom.generate());
        if(dto.getOp_time()==null) dto.setOp_time(DateHandler.getDateFromNow(0));
        // Error text longer than 2000 characters is cut to its first 2000; for example, a
        // 2500-character message keeps characters 0 to 1999.
        if(dto.getError_msg()!=null && dto.getError_msg().length()>2000){
            dto.setError_msg(dto.getError_msg().substring(0,2000));
        }
        // set_year must hold an integer string; otherwise Integer.parseInt throws
        // NumberFormatException before anything is written.
        eBankBaseDAO.batchSaveDataBySql("assp_interface_log",Arrays.asList(dto),
                Integer.parseInt(dto.getSet_year()));
    }

    /**
     * 对PreparedStatement进行赋值
     */
    protected void setParams(PreparedStatement ps, String[] fieldNames, Object dtoOrMap) throws SQLException {
        if(fieldNames == null || fieldNames.length==0){
            return;
        }
        int count = fieldNames.length;
        for(int i=1;i<=count;i++){
            try {
                // JDBC parameter indexes start at 1 while fieldNames starts at 0. Any failure
                // reading a property, such as an unknown name, binds SQL NULL for that position
                // instead of aborting.
                ps.setObject(i, BeanUtils.getProperty(dtoOrMap, fieldNames[i-1]));
            } catch (Exception e1) {
                ps.setString(i, null);
            }
        }
    }

    /**
     * 为PreparedStatement赋值
     */
    protected void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        if(params==null || params.length==0){
            return;
        }
        for(int i=1;i<=params.length;i++){
            ps.setObject(i, params[i-1]);
        }
    }
    public void setGeneralDAO(GeneralDAO generalDAO) {
        this.generalDAO = generalDAO;
    }

}
