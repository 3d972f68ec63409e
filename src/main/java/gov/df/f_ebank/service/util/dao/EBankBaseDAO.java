/*
 * Gives payment code year-scoped data-access methods. Each method hands its SQL, parameters,
 * table, fields and keys unchanged to the GeneralDAO method of the same purpose, without the year.
 */
package gov.df.f_ebank.service.util.dao;

import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * 电子支付分年度数据访问：每个方法的最后一个参数为业务年度。
 * 所有年度的数据在同一个库中，按年度交给平台的 GeneralDAO 执行。
 */
@Repository("eBankBaseDAO")
public class EBankBaseDAO {

	/**
	 * Injected by name, so the bean named generalDAO is used.
	 */
	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	public List findBySql(String sql, int setYear) {
		// Without parameters the SQL text runs as given, so any values must already be in it.
		return generalDAO.findBySql(sql);
	}

	public List findBySql(String sql, Object[] params, int setYear) {
		return generalDAO.findBySql(sql, params);
	}

	public List findBeanBySql(String sql, Object[] params, Class clazz, int setYear) {
		return generalDAO.findBeanBySql(sql, params, clazz);
	}

	public int executeBySql(String sql, Object[] params, int setYear) {
		return generalDAO.executeBySql(sql, params);
	}

	public void saveDataBySql(String table, Map data, int setYear) {
		generalDAO.saveDataBySql(table, data);
	}

	public void batchSaveDataBySql(String table, List datas, int setYear) {
		generalDAO.batchSaveDataBySql(table, datas);
	}

	public void batchSaveDataBySql(String table, String[] fields, List datas, int setYear) {
		generalDAO.batchSaveDataBySql(table, fields, datas);
	}

	public void updateDataBySql(String table, String[] fields, Map data, String[] keys, int setYear) {
		// A single row is updated through the batch method by wrapping it in a one-element list.
		generalDAO.batchUpdateDataBySql(table, fields, java.util.Collections.singletonList(data), keys);
	}

	public void batchUpdateDataBySql(String table, String[] fields, List datas, String[] keys, int setYear) {
		generalDAO.batchUpdateDataBySql(table, fields, datas, keys);
	}
}
