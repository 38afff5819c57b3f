/*
 * Maps the detectionrules table onto a version-controlled object, with one static SchemaTable
 * shared by all instances and typed accessors over inherited properties keyed by the column
 * constants. The rule's behaviour lives in DetectionRuleXML. parseRule turns that XML into a Rule
 * each time it is called, and both populateSummaryFields and validate depend on that parse.
 * populateSummaryFields fills three display strings from the description, the parsed rule and the
 * Disabled flag. validate rejects a rule whose name, description, expression ID or XML fails its
 * check, tested in that order.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.detectionengine.DetectionEngineDigester;
import com.dranotix.commoncore.detectionengine.Rule;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;

import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A recommendation-scan detection rule. Its XML (DetectionRuleXML, a commoncore.detectionengine Rule)
 * evaluates a detection expression (DetectionExpressionID; the XML names the same expression) and,
 * when the expected result holds, recommends assigning or unassigning a security element (an
 * intrusion prevention rule, application type, integrity or log inspection rule). Rules are under
 * version control; only rules never released (Version "" or "0") may be deleted. A disabled rule is
 * skipped by recommendation scans.
 */
public class DetectionRule extends VCPersistentObject
{
    /**
     * Each constant is both a schema column name and the property key of its accessor.
     */
    public static final String TABLE_NAME = "detectionrules";
    public static final String DETECTIONRULEID = "DetectionRuleID";
    public static final String TBUID = "TBUID";
    public static final String VERSION = "Version";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String DETECTIONRULEXML = "DetectionRuleXML";
    public static final String DETECTIONEXPRESSIONID = "DetectionExpressionID";
    public static final String MODIFIEDDATE = "ModifiedDate";
    public static final String DISABLED = "Disabled";
    public static final String MINIMUMMANAGERVERSION = "MinimumManagerVersion";

    private static final Log log = LogFactory.getLog(DetectionRule.class);

    /**
     * The summary strings start empty and are set only by populateSummaryFields.
     */
    private String summaryDescription = "";
    private String summaryExpressionName = "";
    private String summaryIsEnabled = "";


    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        // Builds the table on demand if the static field is null.
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        // Replaces the static schema that every instance shares.
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // DetectionExpressionID is an INTEGER with a null default and a foreign key to the ID
        // column of detectionexpressions, using SchemaColumn.NO_ACTION. Disabled defaults to
        // FALSE, so a new rule starts enabled.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(DETECTIONRULEID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VERSION, Types.VARCHAR, "", false, 32).exportable(false),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(DETECTIONRULEXML, Types.CLOB, "", false),
            new SchemaColumn(DETECTIONEXPRESSIONID, Types.INTEGER, null, true).foreignKey(DetectionExpression.TABLE_NAME, DetectionExpression.DETECTIONEXPRESSIONID, SchemaColumn.NO_ACTION),
            new SchemaColumn(MODIFIEDDATE, Types.TIMESTAMP, null, true),
            new SchemaColumn(DISABLED, Types.BOOLEAN, Boolean.FALSE, false),
            new SchemaColumn(MINIMUMMANAGERVERSION, Types.VARCHAR, "", false, 32) });
    }

    public DetectionRule()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.detectionRule";
    }

    public Integer getDetectionRuleID()
    {
        return getPropertyAsInteger(DETECTIONRULEID);
    }

    public void setDetectionRuleID(Integer detectionRuleID)
    {
        setProperty(DETECTIONRULEID, detectionRuleID);
    }

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }

    public String getDetectionRuleXML()
    {
        return getPropertyAsString(DETECTIONRULEXML);
    }

    public void setDetectionRuleXML(String detectionRuleXML)
    {
        setProperty(DETECTIONRULEXML, detectionRuleXML);
    }

    public Integer getDetectionExpressionID()
    {
        return getPropertyAsInteger(DETECTIONEXPRESSIONID);
    }

    public void setDetectionExpressionID(Integer detectionExpressionID)
    {
        setProperty(DETECTIONEXPRESSIONID, detectionExpressionID);
    }

    public Date getModifiedDate()
    {
        return getPropertyAsDate(MODIFIEDDATE);
    }

    public void setModifiedDate(Date modifiedDate)
    {
        setProperty(MODIFIEDDATE, modifiedDate);
    }

    public boolean isDisabled()
    {
        Boolean value = getPropertyAsBoolean(DISABLED);
        // A missing Disabled value counts as enabled, because null gives false.
        return value != null && value.booleanValue();
    }

    public void setDisabled(boolean disabled)
    {
        // The primitive is boxed into a Boolean before it is stored as a property.
        setProperty(DISABLED, disabled);
    }

    public String getMinimumManagerVersion()
    {
        return getPropertyAsString(MINIMUMMANAGERVERSION);
    }

    public void setMinimumManagerVersion(String minimumManagerVersion)
    {
        setProperty(MINIMUMMANAGERVERSION, minimumManagerVersion);
    }


    public Integer getObjectID()
    {
        // Gives code that handles any versioned object this row's DetectionRuleID.
        return getDetectionRuleID();
    }

    /**
     * Parses DetectionRuleXML; null when the XML is empty or does not parse.
     */
    public Rule parseRule()
    {
        String xml = getDetectionRuleXML();
        // Null or empty XML returns null without calling the parser, so validate reports it as
        // invalid XML.
        if (xml == null || xml.length() == 0)
        {
            return null;
        }
        try
        {
            // A new digester is built on each call and nothing is cached, so each call parses the
            // XML again.
            return new DetectionEngineDigester(null, false).parseRule(new StringReader(xml));
        }
        catch (Exception e)
        {
            // Any exception is logged as a warning with the rule ID and the exception's text but
            // no stack trace, then swallowed; the caller sees only null.
            log.warn("Detection rule " + getDetectionRuleID() + " has XML that does not parse: " + e);
            return null;
        }
    }

    public String getSummaryDescription()
    {
        return summaryDescription;
    }

    /**
     * The name of the detection expression the rule's condition evaluates, as its XML names it.
     */
    public String getSummaryExpressionName()
    {
        return summaryExpressionName;
    }

    public String getSummaryIsEnabled()
    {
        return summaryIsEnabled;
    }

    public void populateSummaryFields(Locale locale, List<CheckedOutObject> checkedOutObjects)
    {
        // Newlines become spaces so the description fits one list line.
        summaryDescription = getDescription().replaceAll("\n", " ");
        Rule rule = parseRule();
        // A rule that does not parse, or whose condition names no expression, shows an empty
        // expression name rather than null.
        String expressionName = rule == null ? null : rule.getConditionEvaluateExpressionName();
        summaryExpressionName = expressionName == null ? "" : expressionName;
        // The label is the localized inverse of Disabled, so a disabled rule shows the locale's
        // "No".
        summaryIsEnabled = (isDisabled() ? PlatformResources.NO : PlatformResources.YES).getString(locale);
        // The inherited method, with its name spelled as declared, adds the version-control
        // summary from the checked-out objects.
        populateSummaryFiledsForVersionControl(locale, checkedOutObjects);
    }

    /**
     * A rule needs a name and a detection expression, and its XML must parse.
     */
    public void validate()
        throws ValidationException
    {
        String name = getName();
        if (name == null || name.trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        // Checks the untrimmed length against 254, the size of the Name column.
        if (name.length() > 254)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (getDescription().length() > ValidationUtilities.MAX_DESCRIPTION_LENGTH)
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
        // Only the presence of an ID is checked; it is not compared with the expression name
        // inside the XML.
        if (getDetectionExpressionID() == null)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleNoExpression"));
        }
        // Runs last, so a rule that fails several checks reports the earliest one. The XML is
        // parsed again here even if populateSummaryFields already parsed it.
        if (parseRule() == null)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.detectionRuleInvalidXML"));
        }
    }

    public String toString()
    {
        // String conversion shows only the name.
        return getName();
    }
}
