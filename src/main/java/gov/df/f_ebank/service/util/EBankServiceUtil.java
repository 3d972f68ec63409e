/*
 * Utility component for e-bank services: static checks on money strings, reading a JDBC Clob into
 * a String, building a CurrentUser from sys_user and sys_user_role_rule rows, and reading
 * configuration through IParamConf. The static helpers need no instance state.
 * getCurrentUserByParam and getConfigParam use the autowired generalDAO and paramConf, so they
 * only work on the bean the container registers under the name EBankServiceUtil.
 */
package gov.df.f_ebank.service.util;

import gov.df.f_ebank.api.paramconf.IParamConf;
import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.date.DateHandler;
import gov.df.fap.util.web.CurrentUser;
import gov.df.fap.util.xml.XMLData;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("EBankServiceUtil") 
public class EBankServiceUtil {
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;
	@Autowired
	private IParamConf paramConf;
	/**
	 * Root logger, used only by clob2String to report read failures.
	 */
	private static Logger log = Logger.getRootLogger();
		
	/**
	 * 判断金额是否大于0
	 * 
	 * @param money
	 *            String
	 * @return boolean true、大于0;false、不大于0或格式错误
	 */
	public static boolean isOrCorrectMoneyThanZero(String money) {
		// Unparseable input returns false here, before the constructor on the next line could
		// throw. Examples: '0.00' parses but signum is 0, so false; '-1' gives -1, so false;
		// '12.5' gives 1, so true.
		if(!isOrCorrectMoney(money)) return false;
		BigDecimal money1 = new BigDecimal(money);
		int scale = money1.signum();
		if (scale > 0)
			return true;
		else
			return false;
		
	}

	/**
	 * 判断是否为正确的金额的格式（能否转换为BigDecimal）
	 * 
	 * @param money
	 *            String
	 * @return boolean true、正确;false、错误
	 */
	public static boolean isOrCorrectMoney(String money) {
		// Valid means whatever BigDecimal(String) accepts. '1e3' and '-0.5' pass; '1,000',
		// surrounding spaces, empty text and null all throw and land in the catch.
		try {
			new BigDecimal(money);
			return true;
		} catch (Exception ex) {
			return false;

		}
	}

	/**
	 * 根据用户信息 获取CurrentUser
	 * 
	 * @param userCode
	 * @param menuId
	 * @param actionType
	 * @param busBillType
	 * @param billtypeCode
	 * @param operationName
	 * @param setYear
	 * @param rgCode
	 * @return
	 * @throws Exception
	 */
	public CurrentUser getCurrentUserByParam(String userCode, String menuId,
			String actionType, String busBillType, String billtypeCode,
			String operationName, String setYear, String rgCode)
			throws Exception {
		CurrentUser user = new CurrentUser();
		// A null or empty year falls back to the current year. It is turned into a String so it
		// can be bound as a SQL parameter and later parsed with Integer.parseInt.
		if (StringUtils.isEmpty(setYear)) {
			setYear = DateHandler.getCurrentYear() + "";
		}
		String user_id = "";
		String query_sql = "select user_id from sys_user where user_code = ? and set_year= ? and rg_code=?";

		List listUser = generalDAO.findBySql(query_sql, new Object[] { userCode,
				setYear, rgCode });
		// Only the first matching row is used. No match throws a RuntimeException carrying the SQL
		// and the three parameters joined by '#'.
		if (null != listUser && listUser.size() != 0) {
			XMLData userData = (XMLData) listUser.get(0);
			user_id = (String) userData.get("user_id");
		} else {
			throw new RuntimeException("执行的sql:" + query_sql + "  参数"
					+ userCode + "#" + setYear + "#" + rgCode);
		}
		String role_id = "";
		// The subquery resolves the user id again from the same three values rather than reusing
		// user_id. If several role rows match, only the first one returned is used, so the role
		// chosen follows the database's row order.
		List roleList = generalDAO
				.findBySql("select a.role_id from sys_user_role_rule a where a.user_id = (select b.user_id from sys_user b where b.user_code=?"
						+ " and b.set_year=? and b.rg_code=?) and a.set_year=? and a.rg_code=?",
						new Object[] { userCode, setYear, rgCode, setYear, rgCode });

		if (null != roleList && roleList.size() != 0) {
			XMLData roleData = (XMLData) roleList.get(0);
			// Appending an empty string turns any role_id value into text, so a null value becomes
			// 'null' instead of throwing.
			role_id = roleData.get("role_id") + "";

			user.setMenuId(menuId);
			user.setUserId(user_id);
			// Throws NumberFormatException if setYear is not a plain integer string.
			user.setSetYear(Integer.parseInt(setYear));
			user.setRoleId(role_id);
			user.setRg_code(rgCode);

			// Nulls in these four arguments are stored as empty strings, so the matching getters
			// return '' rather than null.
			user.setActionType(actionType == null ? "" : actionType);
			user.setBusbilltype_code(busBillType == null ? "" : busBillType);
			user.setBilltype_code(billtypeCode == null ? "" : billtypeCode);
			user
					.setOperationName(operationName == null ? "" : operationName);
		} else {
			// A user without a role rule fails with an exception whose message is empty.
			throw new Exception("");
		}
		return user;
	}
	
	/**
	 * 获取配置参数(只接受string)
	 * 
	 * @param key
	 * @param defaltVal
	 * @param rgCode
	 * @return
	 */
	public String getConfigParam(String key, String defaltVal, String rgCode) {
		// Defaults and region handling are left entirely to the IParamConf implementation.
		return paramConf.getEBankConfParam(key, defaltVal, rgCode);
	}
	/**
	 * 取出clob 中的字符串值
	 * 
	 * @param clob
	 * @return
	 */
	public static String clob2String(Clob clob) {

		if (clob == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		try {
			// Reads in chunks of 1024 characters and appends only the i characters actually read,
			// so a short final chunk adds none of the previous chunk's leftovers.
			char[] buffer = new char[1024];
			Reader reader = clob.getCharacterStream();

			/* 每次实际读出的长度 */
			int i = 0;

			/* 循环读取，直到流结束 */
			while ((i = reader.read(buffer)) != -1) {
				sb.append(buffer, 0, i);
			}
			reader.close();// 关闭流
		} catch (Exception e) {
			// On failure, the text appended so far is returned, possibly empty, rather than null;
			// only a null clob yields null.
			log.error(e.getMessage() + e.getStackTrace());
		}
		return sb.toString();
	}
}
