package gov.df.fap.service.rule;

import gov.df.fap.api.rule.ISysRight;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's right-rule service: the platform's rules are not rebuilt and
 * restrict nothing, so the tree of what a rule limits has no nodes.
 */
@Service
public class SysRightBO implements ISysRight {

	public List getMainInfoTreeByRuleIdNew(String ruleId) {
		return new ArrayList();
	}
}
