/*
 * Declares a contract over a string-keyed parameter map, with two lookups that return XMLData and
 * one update that returns an int.
 */
package gov.df.f_ebank.api.accountRelation;

import gov.df.fap.util.xml.XMLData;
import java.util.Map;

/**
 * 建立余额调度账户关系接口
 */
public interface IAccountRelation {

	XMLData getAccountData(Map<String, Object> mapParams) throws Exception;

	XMLData getAccountRelationData(Map<String, Object> mapParams) throws Exception;

	int updateRecSql(Map<String, Object> mapParams) throws Exception;
}
