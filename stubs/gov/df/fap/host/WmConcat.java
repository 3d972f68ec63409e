package gov.df.fap.host;

import java.sql.Connection;
import java.sql.Types;

import org.h2.api.AggregateFunction;

/**
 * Stand-in for Oracle's built-in aggregate wm_concat on the H2 database (registered in
 * schema.sql): the group's values that are not null, joined with ",".
 */
public class WmConcat implements AggregateFunction {

	private final StringBuffer values = new StringBuffer();

	private boolean empty = true;

	public void init(Connection conn) {
	}

	public int getType(int[] inputTypes) {
		return Types.VARCHAR;
	}

	public void add(Object value) {
		if (value != null) {
			values.append(empty ? "" : ",").append(value);
			empty = false;
		}
	}

	public Object getResult() {
		return empty ? null : values.toString();
	}
}
