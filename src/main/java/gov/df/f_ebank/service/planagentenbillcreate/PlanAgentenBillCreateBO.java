/*
 * Spring service bean for the plan-agent bill creation interface; it holds an injected
 * "generalDAO" data access object but adds no methods or behaviour of its own.
 */
package gov.df.f_ebank.service.planagentenbillcreate;

import gov.df.f_ebank.api.planagentenbillcreate.IPlanAgentenBillCreate;
import gov.df.fap.service.util.dao.GeneralDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PlanAgentenBillCreateBO implements IPlanAgentenBillCreate {

	@Autowired
    @Qualifier("generalDAO")
    private GeneralDAO generalDAO;
	
}
