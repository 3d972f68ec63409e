package gov.df.fap.api.rule;

import java.util.List;

/**
 * Stand-in for the platform's right-rule service.
 */
public interface ISysRight {

	/** The tree of what the rule grants, as the rows of a tree (maps). */
	List getMainInfoTreeByRuleIdNew(String ruleId);
}
