package com.pelsavio.ds.loginspection.util;

import com.dranotix.manager.core.util.OptionsFilter;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

/**
 * Log inspection filter for saved gridOptions filters.
 *
 */
public class LogInspectionOptionsFilter extends OptionsFilter {
	/**
	 * null means no severity restriction is applied.
	 */
	private Integer[] severities = null;

	/**
	 * Default constructor
	 */
	public LogInspectionOptionsFilter() {
		super();
	}

	/**
	 * Secondary constructor
	 */
	public LogInspectionOptionsFilter(int type) {
		super(type);
	}

	/**
	 * Secondary constructor with type and severities
	 *
	 * @param type
	 * @param severities
	 */
	public LogInspectionOptionsFilter(int type, Integer[] severities) {
		super(type);
		this.severities = severities;
	}

	/**
	 * This method will take an existing Criteria and append the filter explained by this object and the specified table and column names. The type is
	 * matched against the loginspectionrules table Type field and the severities against the counterloginspection OSSEC_Level field.
	 *
	 * @param crit
	 *            The criteria
	 * @param tableName
	 *            The table name the related entity is joined in
	 * @param columnName
	 *            The column name from which to match values to list constants.
	 */
	public void appendToCriteria(Criteria crit, String tableName, String columnName) {
		// A filter that is switched off leaves the criteria unchanged.
		if (on == false)
			return;

		// -1: all types, -2: all custom types
		if (type != -1) {
			if (type == -2) {
				// -2 selects every rule whose Type is not 1. The column given is matched against
				// the IDs returned by the subquery on loginspectionrules.
				crit.where(Where.AND, new Where(tableName, columnName, Where.IN,
						Select.SelectHelper.create("loginspectionrules", "LogInspectionRuleID",
								new Criteria().where("Type", Where.NOT_EQUAL, Types.INTEGER,
										Integer.valueOf(1)))));
			} else {
				// Any other type must match the rule Type exactly.
				crit.where(Where.AND,
						new Where(tableName, columnName, Where.IN,
								Select.SelectHelper.create("loginspectionrules", "LogInspectionRuleID",
										new Criteria().where("Type", Integer.valueOf(type)))));
			}
		}

		// The severity condition always names the counterloginspection table, whatever tableName
		// is, so the criteria must include that table.
		if (severities != null) {
			crit.where(Where.AND, new Where("counterloginspection", "OSSEC_Level", Where.IN, Types.INTEGER, severities));
		}
	}
}
