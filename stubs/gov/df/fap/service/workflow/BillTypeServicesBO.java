package gov.df.fap.service.workflow;

import gov.df.fap.api.workflow.IBillTypeServices;
import gov.df.fap.service.util.dao.GeneralDAO;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's bill type service: the platform's configurable numbering rules are
 * not rebuilt; a bill number is the bill type code and the next number of that type's serial
 * (sys_billtype_no), eight digits, e.g. 230100000001.
 */
@Service
public class BillTypeServicesBO implements IBillTypeServices {

	@Autowired
	@Qualifier("generalDAO")
	private GeneralDAO generalDAO;

	public String getBillNo(String billTypeCode, Map bill) throws Exception {
		if (generalDAO.executeBySql("update sys_billtype_no set last_no = last_no + 1 where billtype_code = ?",
				new Object[] { billTypeCode }) == 0) {
			generalDAO.executeBySql("insert into sys_billtype_no (billtype_code, last_no) values (?, 1)", new Object[] { billTypeCode });
		}
		Map row = (Map) generalDAO.findBySql("select last_no from sys_billtype_no where billtype_code = ?",
				new Object[] { billTypeCode }).get(0);
		String no = "0000000" + row.get("last_no");
		return billTypeCode + no.substring(no.length() - 8);
	}
}
