package gov.df.fap.util.trans;

/**
 * Stand-in for the platform's unit of work that runs in a transaction of its own.
 */
public interface SmallTransExecute {

	void doExecute() throws Exception;
}
