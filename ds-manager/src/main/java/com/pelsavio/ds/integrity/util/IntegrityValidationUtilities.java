package com.pelsavio.ds.integrity.util;

import com.pelsavio.ds.integrity.db.IntegrityRule;

/**
 * Checks integrity rule fields against the allowed values listed on IntegrityRule.
 */
public class IntegrityValidationUtilities {

	/**
	 * Determine whether given type is a valid Integrity rule type or not.
	 * 
	 * @param type
	 * @return
	 */
	public static boolean isValidIntegrityRuleType(int type) {
		// Linear scan. A type is valid only if it appears in IntegrityRule.TYPES_VALID.
		boolean returnValue = false;
		for (int validType : IntegrityRule.TYPES_VALID) {
			if (type == validType) {
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}
	
	public static boolean isValidIntegrityRuleSeverity(int severity) {
		boolean returnValue = false;
		for (int validSeverity : IntegrityRule.SEVERITYS_VALID) {
			if (severity == validSeverity) {
				returnValue = true;
				break;
			}
		}
		return returnValue;
	}
	
}
