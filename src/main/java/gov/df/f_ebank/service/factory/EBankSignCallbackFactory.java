/*
 * Resolves the bean that handles a sign callback for a region code and voucher type. getType looks
 * up the message configuration through the injected config service and reads its callback class
 * value. getCallbackInstance then fetches the server bean registered under that value. If either
 * step finds nothing, a BaseException is raised naming the key or the bean name.
 */
package gov.df.f_ebank.service.factory;

import gov.df.f_ebank.api.msgConfig.IEBankMsgConfig;
import gov.df.f_ebank.bean.msgConfig.EBankMsgSetDTO;
import gov.df.f_ebank.util.exception.BaseException;
import gov.df.fap.service.util.sessionmanager.SessionUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EBankSignCallbackFactory {

    private static Map dataTypeMapping;

    @Autowired
    private IEBankMsgConfig eBankMsgConfigBO;

    private EBankSignCallbackFactory() {
    }

    /**
     * 根据业务办理的类型，区划编码，取得交易类型
     *
     * @param rgCode String
     * @param voucherType String
     * @return String
     * @throws Exception
     */
    private String getType(String rgCode, String voucherType) throws Exception {
        // The key is used only in the error messages, so rgCode "110000" with voucherType "5201"
        // is reported as "110000#5201".
        String key = rgCode + "#" + voucherType;

        // The config service takes the voucher type first and the region code second, the reverse
        // of this method's parameters.
        EBankMsgSetDTO msg = eBankMsgConfigBO.getMsgConfig(voucherType,rgCode);

        if (msg == null) {
            throw new BaseException("没有" + key + "的报文类型，请检查配置!");
        }

        String interType = msg.getCallback_class();

        // A null or empty callback class falls through to the same error as a missing
        // configuration, so the two cases produce identical messages.
        if (interType != null && (!StringUtils.isEmpty(interType))) {
            return interType;
        }

        throw new BaseException("没有" + key + "的报文类型，请检查配置!");

    }

    /**
     * 取得接口处理实例
     *
     * @param rgCode String
     * @param voucherType String
     * @return Object
     * @throws Exception
     */
    public Object getCallbackInstance(String rgCode, String voucherType) throws Exception {
        Object inter = null;
        // 得到接口类型
        String className = this.getType(rgCode, voucherType);
        // The callback class value is used as a bean lookup key, not loaded by reflection, so it
        // must match a registered server bean name.
        inter = SessionUtil.getServerBean(className);
        // 如果取不到，提示错误信息
        if (inter == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("数据类型").append(voucherType).append("根据关键字").append(className).append("初始化实例失败，请检查配置!");
            throw new BaseException(sb.toString());
        }

        return inter;
    }

}
