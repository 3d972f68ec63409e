package gov.df.fap.service.util.dao;

import gov.df.fap.util.xml.XMLData;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/**
 * Stand-in for the platform's GeneralDAO: plain JDBC through Spring's JdbcTemplate over the one
 * DataSource, so it joins the running transaction. Rows come back as XMLData with lower-case
 * keys and every value as text (numbers as Oracle writes them, CLOBs as their content), as the
 * callers read them. Rows to save are Maps or beans; their keys or properties that are columns
 * of the table are written.
 */
@Repository("generalDAO")
public class GeneralDAO {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	/** Oracle's "insert into table alias (...)": H2 takes it without the alias. */
	private static final Pattern INSERT_ALIAS = Pattern.compile("(?is)^(\\s*insert\\s+into\\s+\\w+)\\s+(?!values\\b|select\\b)\\w+(\\s*\\()");

	/** Column names (lower case) per table name (upper case). */
	private final Map columnsByTable = new ConcurrentHashMap();

	private final RowMapper rowMapper = new RowMapper() {
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			ResultSetMetaData meta = rs.getMetaData();
			XMLData row = new XMLData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), oracleValue(rs.getObject(i)));
			}
			return row;
		}
	};

	public List findBySql(String sql) {
		return findBySql(sql, new Object[0]);
	}

	public List findBySql(String sql, Object[] params) {
		return jdbcTemplate.query(sql, rowMapper, params == null ? new Object[0] : params);
	}

	/** The rows as new instances of the class, filled by their properties (or keys, for a Map). */
	public List findBeanBySql(String sql, Object[] params, Class clazz) {
		List rows = findBySql(sql, params);
		List beans = new ArrayList(rows.size());
		for (Iterator it = rows.iterator(); it.hasNext();) {
			beans.add(toBean((Map) it.next(), clazz));
		}
		return beans;
	}

	public int executeBySql(String sql) {
		return executeBySql(sql, new Object[0]);
	}

	public int executeBySql(String sql, Object[] params) {
		return jdbcTemplate.update(INSERT_ALIAS.matcher(sql).replaceFirst("$1$2"), params == null ? new Object[0] : params);
	}

	public void saveDataBySql(String table, Map row) {
		batchSaveDataBySql(table, Arrays.asList(new Object[] { row }));
	}

	/** Inserts each row with the columns of the table that it has. */
	public void batchSaveDataBySql(String table, List rows) {
		batchSaveDataBySql(table, null, rows);
	}

	/** Inserts each row with the given fields, or, where fields is null, the columns it has. */
	public void batchSaveDataBySql(String table, String[] fields, List rows) {
		for (Iterator it = rows.iterator(); it.hasNext();) {
			Object row = it.next();
			List columns = fields == null ? columnsOf(table, row) : Arrays.asList(fields);
			StringBuffer names = new StringBuffer();
			StringBuffer marks = new StringBuffer();
			Object[] values = new Object[columns.size()];
			for (int i = 0; i < columns.size(); i++) {
				names.append(i == 0 ? "" : ",").append(columns.get(i));
				marks.append(i == 0 ? "?" : ",?");
				values[i] = valueOf(row, (String) columns.get(i));
			}
			executeBySql("insert into " + table + " (" + names + ") values (" + marks + ")", values);
		}
	}

	/** Updates the row's columns of the table other than the keys, found by the keys. */
	public void updateDataBySql(String table, Map row, String[] keys) {
		List columns = columnsOf(table, row);
		columns.removeAll(lowerCase(keys));
		batchUpdateDataBySql(table, (String[]) columns.toArray(new String[0]), Arrays.asList(new Object[] { row }), keys);
	}

	/** Sets the given columns of each row, found by the keys. */
	public void batchUpdateDataBySql(String table, String[] columns, List rows, String[] keys) {
		StringBuffer sql = new StringBuffer("update ").append(table).append(" set ");
		for (int i = 0; i < columns.length; i++) {
			sql.append(i == 0 ? "" : ",").append(columns[i]).append("=?");
		}
		for (int i = 0; i < keys.length; i++) {
			sql.append(i == 0 ? " where " : " and ").append(keys[i]).append("=?");
		}
		for (Iterator it = rows.iterator(); it.hasNext();) {
			Object row = it.next();
			Object[] values = new Object[columns.length + keys.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = valueOf(row, columns[i]);
			}
			for (int i = 0; i < keys.length; i++) {
				values[columns.length + i] = valueOf(row, keys[i]);
			}
			executeBySql(sql.toString(), values);
		}
	}

	/** The records (beans or Maps) as the client reads them: maps of their values by lower-case name. */
	public List getClientMap(List records) {
		List maps = new ArrayList(records.size());
		for (Iterator it = records.iterator(); it.hasNext();) {
			Object record = it.next();
			XMLData map = new XMLData();
			if (record instanceof Map) {
				for (Iterator entries = ((Map) record).entrySet().iterator(); entries.hasNext();) {
					Map.Entry entry = (Map.Entry) entries.next();
					map.put(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT), entry.getValue());
				}
			} else {
				BeanWrapper bean = new BeanWrapperImpl(record);
				PropertyDescriptor[] properties = bean.getPropertyDescriptors();
				for (int i = 0; i < properties.length; i++) {
					String name = properties[i].getName();
					if (!"class".equals(name) && bean.isReadableProperty(name)) {
						map.put(name.toLowerCase(Locale.ROOT), bean.getPropertyValue(name));
					}
				}
			}
			maps.add(map);
		}
		return maps;
	}

	/** The value of a column in a row: a Map's key as written, else in any case, or a bean's property. */
	public static Object valueOf(Object row, String column) {
		String name = column.toLowerCase(Locale.ROOT);
		if (row instanceof Map) {
			Map map = (Map) row;
			if (map.containsKey(column)) {
				return map.get(column);
			}
			if (map.containsKey(name)) {
				return map.get(name);
			}
			return map.get(column.toUpperCase(Locale.ROOT));
		}
		return has(row, name) ? new BeanWrapperImpl(row).getPropertyValue(propertyName(row.getClass(), name)) : null;
	}

	/** Fills a new instance of the class from a row, converting the texts to the property types. */
	public static Object toBean(Map row, Class clazz) {
		Object bean = BeanUtils.instantiateClass(clazz);
		if (bean instanceof Map) {
			((Map) bean).putAll(row);
			return bean;
		}
		BeanWrapper wrapper = new BeanWrapperImpl(bean);
		for (Iterator it = row.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String name = propertyName(clazz, (String) entry.getKey());
			if (name != null && wrapper.isWritableProperty(name) && entry.getValue() != null) {
				wrapper.setPropertyValue(name, entry.getValue());
			}
		}
		return bean;
	}

	/** The columns of the table that the row has, in lower case. */
	private List columnsOf(String table, Object row) {
		List columns = new ArrayList();
		for (Iterator it = tableColumns(table).iterator(); it.hasNext();) {
			String column = (String) it.next();
			if (has(row, column)) {
				columns.add(column);
			}
		}
		return columns;
	}

	private static boolean has(Object row, String column) {
		if (row instanceof Map) {
			Map map = (Map) row;
			return map.containsKey(column) || map.containsKey(column.toUpperCase(Locale.ROOT));
		}
		String property = propertyName(row.getClass(), column);
		return property != null && BeanUtils.getPropertyDescriptor(row.getClass(), property).getReadMethod() != null;
	}

	/** The bean property named as the column, in any case (getCardId for cardid), or null. */
	private static String propertyName(Class clazz, String column) {
		PropertyDescriptor[] properties = BeanUtils.getPropertyDescriptors(clazz);
		for (int i = 0; i < properties.length; i++) {
			if (properties[i].getName().equalsIgnoreCase(column) && !"class".equals(properties[i].getName())) {
				return properties[i].getName();
			}
		}
		return null;
	}

	private List tableColumns(final String table) {
		final String name = table.toUpperCase(Locale.ROOT);
		List columns = (List) columnsByTable.get(name);
		if (columns == null) {
			columns = (List) jdbcTemplate.execute(new ConnectionCallback() {
				public Object doInConnection(java.sql.Connection con) throws SQLException {
					DatabaseMetaData meta = con.getMetaData();
					Map found = new LinkedHashMap();
					ResultSet rs = meta.getColumns(null, con.getSchema(), name, null);
					try {
						while (rs.next()) {
							if (!name.equals(rs.getString("TABLE_NAME"))) {
								continue;
							}
							String column = rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT);
							found.put(column, column);
						}
					} finally {
						rs.close();
					}
					return new ArrayList(found.keySet());
				}
			});
			if (columns.isEmpty()) {
				throw new IllegalArgumentException("no table " + table);
			}
			columnsByTable.put(name, columns);
		}
		return columns;
	}

	private static List lowerCase(String[] names) {
		List lower = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			lower.add(names[i].toLowerCase(Locale.ROOT));
		}
		return lower;
	}

	/** A column's value as text: numbers without trailing zeros, CLOBs as their content. */
	private static Object oracleValue(Object value) throws SQLException {
		if (value == null || value instanceof String) {
			return value;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
		}
		if (value instanceof Clob) {
			Clob clob = (Clob) value;
			return clob.getSubString(1, (int) clob.length());
		}
		if (value instanceof java.util.Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) value);
		}
		return value.toString();
	}
}
