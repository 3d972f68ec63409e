package gov.df.fap.util.trans;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Stand-in for the platform's small-transaction service: runs the work in a new transaction,
 * committed when it ends and rolled back when it throws.
 */
@Component
public class SmallTransService {

	@Autowired
	private PlatformTransactionManager transactionManager;

	public void newTransExecute(SmallTransExecute work) throws Exception {
		TransactionStatus status = transactionManager.getTransaction(
				new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW));
		try {
			work.doExecute();
		} catch (Exception e) {
			transactionManager.rollback(status);
			throw e;
		}
		transactionManager.commit(status);
	}
}
