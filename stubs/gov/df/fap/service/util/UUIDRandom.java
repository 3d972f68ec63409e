package gov.df.fap.service.util;

import gov.df.fap.service.util.dao.GeneralDAO;
import gov.df.fap.util.factory.ServiceFactory;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the platform's id service: random ids, and numbers from a database sequence.
 */
public class UUIDRandom {

	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	public static String generateServer() {
		return generate();
	}

	/** The next value of the named sequence of the schema. */
	public static String generateNumberBySeqServer(String sequence) {
		GeneralDAO dao = (GeneralDAO) ServiceFactory.getBean("generalDAO");
		Map row = (Map) dao.findBySql("select " + sequence + ".nextval as id from dual").get(0);
		return row.get("id").toString();
	}
}
