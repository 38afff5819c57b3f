/*
 * Range and membership checks for log inspection rule types, rule alert minimum severities and
 * decoder types.
 */
package com.pelsavio.ds.loginspection.util;

import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;

public class LogInspectionValidationUtilities {
	public static boolean isValidLogInspectionRuleType(int type) {
		boolean returnValue = false;

		// Linear scan that stops at the first match; an empty valid-type list rejects every type.
		for (int validType : LogInspectionRule.TYPES_VALID) {
			if (type == validType) {
				returnValue = true;
				break;
			}
		}

		return (returnValue);
	}

	public static boolean isValidLogInspectionRuleAlertMinSeverity(int severity) {
		// Both ends are inclusive: 0 and 15 pass, while -1 and 16 fail, giving sixteen levels.
		if (severity >= 0 && severity <= 15)
			return true;
		else
			return false;
	}

	public static boolean isValidLogInspectionDecoderType(int type) {
		boolean returnValue = false;

		// Same scan as for rule types, against the decoder's own list of valid types.
		for (int validType : LogInspectionDecoder.TYPES_VALID) {
			if (type == validType) {
				returnValue = true;
				break;
			}
		}

		return (returnValue);
	}
}
