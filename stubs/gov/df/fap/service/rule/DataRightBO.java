package gov.df.fap.service.rule;

import gov.df.fap.api.rule.IDataRight;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the platform's data-right service: the platform's data rules are not rebuilt, so
 * it restricts nothing (the product's own rights, EBankDataRightBO, still apply).
 */
@Service
public class DataRightBO implements IDataRight {

	public String getSqlBusiRight(String userId, String roleId, String tableAlias) {
		return "";
	}
}
