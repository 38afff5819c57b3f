/*
 * Maps one row of the log inspection rule override table to a persistent object whose values live
 * in the inherited property store, keyed by the column-name constants. Each row names a required
 * log inspection rule, a nullable security profile or host, and nullable override values; a null
 * value means that setting is not overridden. The column layout is a single static SchemaTable,
 * built when the class loads and shared by every instance. applyTo copies only the non-null values
 * onto a LogInspectionRule, and hasEffect reports whether a row sets anything at all.
 * validateProperties runs the inherited checks and then validate, which checks the minimum alert
 * severity.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.IRuleOverride;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.util.LogInspectionValidationUtilities;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.recommendation.IRecommendationsModeOverride;

import java.sql.SQLException;
import java.util.List;

/**
 * LogInspectionRuleOverride is a TNPersistentObject which contains information 
 * about overrides made to log inspection rules.
 */
public class LogInspectionRuleOverride extends TNPersistentObject implements IRecommendationsModeOverride, IRuleOverride<LogInspectionRule> {

    /* DB table name */
    public static String TABLE_NAME = "loginspectionruleoverrides";
    
    /* Field names */
    public static String LOGINSPECTIONRULEOVERRIDEID = "LogInspectionRuleOverrideID";
    /**
     * Each constant is used both as the property key for getProperty/setProperty and as the column
     * name in the schema, so renaming one changes both at once.
     */
    public static final String HOSTID = "HostID";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String LOGINSPECTIONRULEID = "LogInspectionRuleID";
    public static final String ALERT = "Alert";
    public static final String ALERTMINSEVERITY = "AlertMinSeverity";
    public static final String OVERRIDEMETADATA = "OverrideMetadata";
    public static final String RECOMMENDATIONSMODE = "RecommendationsMode";
	
    /**
     * Shared by all instances: the static block fills it at class load, and reinitialize replaces
     * it for everyone.
     */
    private static SchemaTable schemaTable;
    static {
    	initSchemaTable();
    }
    
    public LogInspectionRuleOverride() {
        super();
        friendlyNameResourceKey = "all.databaseObjectNames.logInspectionRuleOverride";
    }
    
    public SchemaTable getSchemaTable() {
    	// Rebuilds lazily if the shared table is null, so callers never receive null.
    	if (schemaTable == null) initSchemaTable();
    	return schemaTable;
    }
    
    public void reinitialize() {
        initSchemaTable();
    }
    
    private static void initSchemaTable() {
        // The ID column is declared without a type; SecurityProfileID, HostID and
        // LogInspectionRuleID are INTEGER foreign keys declared with CASCADE to their parent
        // tables. OverrideMetadata defaults to FALSE, and the fourth argument is false only for it
        // and LogInspectionRuleID.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(LOGINSPECTIONRULEOVERRIDEID),
            new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true).foreignKey("securityprofiles", SECURITYPROFILEID, SchemaColumn.CASCADE),
            new SchemaColumn(HOSTID, Types.INTEGER, null, true).foreignKey("hosts", HOSTID, SchemaColumn.CASCADE),
            new SchemaColumn(LOGINSPECTIONRULEID, Types.INTEGER, null, false).foreignKey("loginspectionrules", LOGINSPECTIONRULEID, SchemaColumn.CASCADE),
            new SchemaColumn(ALERT, Types.BOOLEAN, null, true),
            new SchemaColumn(ALERTMINSEVERITY, Types.INTEGER, null, true),
            new SchemaColumn(OVERRIDEMETADATA, Types.BOOLEAN,Boolean.FALSE,false),
            new SchemaColumn(RECOMMENDATIONSMODE, Types.INTEGER, null, true)
        });
    }
    
	/* LogInspectionRuleOverrideID */
    public Integer getLogInspectionRuleOverrideID() {
        return getPropertyAsInteger(LOGINSPECTIONRULEOVERRIDEID);
    }
    public void setLogInspectionRuleOverrideID(Integer logInspectionRuleOverrideID) {
        setProperty(LOGINSPECTIONRULEOVERRIDEID, logInspectionRuleOverrideID);
    }

    /* HostID */
    public Integer getHostID() {
        return getPropertyAsInteger(HOSTID);
    }
    public void setHostID(Integer hostID) {
        setProperty(HOSTID, hostID);
    }
    
    /* SecurityProfileID */
    public Integer getSecurityProfileID() {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }
    public void setSecurityProfileID(Integer securityProfileID) {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }
    
	/* LogInspectionRuleID */
	public Integer getLogInspectionRuleID() {
		return getPropertyAsInteger(LOGINSPECTIONRULEID);
	}
	/**
	 * Returns the overridden rule's ID, not this override row's own ID, which is the same value
	 * getOverriddenID gives.
	 */
	public Integer getObjectID() {
		return getPropertyAsInteger(LOGINSPECTIONRULEID);
	}
	public void setLogInspectionRuleID(Integer logInspectionRuleID) {
		setProperty(LOGINSPECTIONRULEID, logInspectionRuleID);
	}

	/* Alert */
    public Boolean getAlert() {
        return getPropertyAsBoolean(ALERT);
    }
    public void setAlert(Boolean alert) {
        setProperty(ALERT, alert);
    }
    
	/* AlertMinSeverity */
	public Integer getAlertMinSeverity() {
		return getPropertyAsInteger(ALERTMINSEVERITY);
	}
	public void setAlertMinSeverity(Integer alertMinSeverity) {
		setProperty(ALERTMINSEVERITY, alertMinSeverity);
	}
	
	/* OverrideMetadata */
    public boolean getOverrideMetadata() {
        // Returns a primitive boolean, unlike the Boolean returned by getAlert; the column
        // defaults to FALSE.
        return getPropertyAsBoolean(OVERRIDEMETADATA);
    }
    public void setOverrideMetadata(boolean overrideMetadata) {
    	setProperty(OVERRIDEMETADATA, overrideMetadata);
    }
	
	/* RecommendationsMode */
	public Integer getRecommendationsMode() {
		return getPropertyAsInteger(RECOMMENDATIONSMODE);
	}
	public void setRecommendationsMode(Integer recommendationsMode) {
		setProperty(RECOMMENDATIONSMODE, recommendationsMode);
	}
	
	public LogInspectionRule getAutoJoinedLogInspectionRule() {
		
		// With no rule ID there is nothing to join, so the result is null before any property
		// lookup.
		if (getLogInspectionRuleID() == null) return null;

		// The joined rule is read from a property keyed by the rule table name; if nothing stored
		// it there, the result is null.
		if (containsProperty("loginspectionrules")) return (LogInspectionRule) getProperty("loginspectionrules");
		return null;
	}
    
    /**
     * Perform validation on the object.  Throws a ValidationException if any
     * validation errors are found.
     */
    public void validate() throws ValidationException {
    	// A null severity means "not overridden" and is accepted; the allowed range is decided by
    	// LogInspectionValidationUtilities.
    	if (getAlertMinSeverity() != null && !LogInspectionValidationUtilities.isValidLogInspectionRuleAlertMinSeverity(getAlertMinSeverity())) {
    		throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE, "error.invalidLogInspectionRuleAlertMinSeverity"));
    	}
    }
    
    /**
     * Perform validation on the object.  Returns validity of the log
     * inspection rule override.
     */
    public boolean isValid() {
        // Turns validate's exception into a plain result: false on any ValidationException, true
        // otherwise.
        try {
            validate();
            return true;
        } catch (ValidationException ex) {
            return false;
        }
    }
    
	@Override
	public void validateProperties() throws Exception {
        // The inherited property checks run first, so validate only sees objects that have already
        // passed them.
        super.validateProperties();
        validate();
    }

    /**
     * True as soon as any one of the four override values is set. A RecommendationsMode of 0
     * counts here, although applyTo leaves the rule's mode unchanged for 0.
     */
    public boolean hasEffect() {
        if (this.getAlert() != null) return true;
        if (this.getAlertMinSeverity() != null) return true;
        if (this.getOverrideMetadata()) return true;
        if (this.getRecommendationsMode() != null) return true;
        
        return false;
    }

    @Override
    public void applyTo(LogInspectionRule logInspectionRule, boolean indicateOverride) {

        // Each non-null value overwrites the rule's own value, and indicateOverride additionally
        // marks the matching summary flag. Example: Alert=false, AlertMinSeverity=null,
        // indicateOverride=true sets the rule's alert to false and its alert override flag to
        // true, and leaves its severity untouched.
        if (this.getAlert() != null) {
            logInspectionRule.setAlert(this.getAlert());
            
            if (indicateOverride) logInspectionRule.setSummaryAlertOverride(true);
        }

        if (this.getAlertMinSeverity() != null) {
            logInspectionRule.setAlertMinSeverity(this.getAlertMinSeverity());
            
            if (indicateOverride) logInspectionRule.setSummaryAlertMinSeverityOverride(true);
        }

        // If this override is user edited, then the rule overall has been overridden (metadata)
        if (this.getOverrideMetadata()) {
            if (indicateOverride) logInspectionRule.setSummaryMetadataOverride(true);
            // The rule is marked user-edited whether or not indicateOverride is set; only the
            // summary flag depends on it.
            logInspectionRule.setUserEdited(true);
        }

        if (this.getRecommendationsMode() != null) {
            int value = this.getRecommendationsMode();
            // Zero is skipped, so a stored 0 leaves the rule's recommendations mode and override
            // flag as they were.
            if (value != 0) {
                logInspectionRule.setRecommendationsMode(value);
                if (indicateOverride) logInspectionRule.setSummaryRecommendableOverride(true);
            }
        }
        
    }

	@Override
	public Integer getOverriddenID() {
		return this.getLogInspectionRuleID();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public String getOverriddenIDColumn() {
		return LOGINSPECTIONRULEID;
	}

	@Override
	public String getSecurityProfileIDColumn() {
		return SECURITYPROFILEID;
	}

	@Override
	public String getHostIDColumn() {
		return HOSTID;
	}

	@Override
	public List<? extends IRuleOverride<LogInspectionRule>> doSelect(
			Criteria criteria, TNSession session) throws SQLException {
		// Delegates to the peer, which returns LogInspectionRuleOverride objects for the given
		// criteria.
		return LogInspectionRuleOverridePeer.doSelect(criteria, session);
	}
    
}
