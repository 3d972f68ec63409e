package gov.df.fap.service.dictionary;

import gov.df.fap.api.dictionary.interfaces.IDictionary;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's element dictionary: an element's values are the rows of the table
 * that sys_element names for it (ele_source). Rights are not rebuilt: no value is withheld.
 */
@Service("sys.dictionaryService")
public class DictionaryService implements IDictionary {

	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	public List findEleValues(String element, String[] columns, String parentId, boolean isNeedRight, String userId,
			String roleId, String plusSql) throws Exception {
		List sources = generalDAO.findBySql("select ele_source from sys_element where upper(ele_code) = upper(?)",
				new Object[] { element });
		if (sources.isEmpty()) {
			throw new IllegalArgumentException("no element " + element + " in sys_element");
		}
		StringBuffer sql = new StringBuffer("select ");
		for (int i = 0; columns != null && i < columns.length; i++) {
			sql.append(i == 0 ? "" : ",").append(columns[i]);
		}
		sql.append(columns == null || columns.length == 0 ? "*" : "").append(" from ")
				.append(((Map) sources.get(0)).get("ele_source")).append(" where 1=1");
		List params = new ArrayList();
		if (parentId != null) {
			sql.append(" and parent_id = ?");
			params.add(parentId);
		}
		return generalDAO.findBySql(sql.append(plusSql == null ? "" : " " + plusSql).toString(), params.toArray());
	}
}
