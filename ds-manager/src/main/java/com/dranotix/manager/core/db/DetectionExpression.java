/*
 * Maps the detectionexpressions table onto a version-controlled object. A static SchemaTable
 * shared by all instances declares the columns, and typed accessors read and write inherited
 * properties under the column constants; getName and the version-control summary come from the
 * parent class. getSummaryDescription returns the empty string until populateSummaryFields has
 * run. validate checks the name and description against the same size limits the schema declares.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.PlatformResources;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A named detection expression: script code that a detection rule evaluates (the rule names the
 * expression in its condition) and that rule scripts of other modules may call. Expressions are under
 * version control (TBUID and Version come from VCPersistentObject); the name is unique.
 */
public class DetectionExpression extends VCPersistentObject
{
    /**
     * Each constant doubles as a schema column name and as the property key of the matching
     * accessor.
     */
    public static final String TABLE_NAME = "detectionexpressions";
    public static final String DETECTIONEXPRESSIONID = "DetectionExpressionID";
    public static final String TBUID = "TBUID";
    public static final String VERSION = "Version";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String DETECTIONEXPRESSIONXML = "DetectionExpressionXML";
    public static final String MINIMUMMANAGERVERSION = "MinimumManagerVersion";
    public static final String MODIFIEDDATE = "ModifiedDate";

    /**
     * Starts empty and is set only by populateSummaryFields, so the getter returns "" rather than
     * null before then.
     */
    private String summaryDescription = "";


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
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        // Rebuilds the static schema that every instance shares.
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // Name is 254 characters, the limit validate enforces, and Description uses
        // MAX_DESCRIPTION_LENGTH, also checked by validate. ModifiedDate has a null default where
        // the text columns default to an empty string, and Version is flagged exportable(false).
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(DETECTIONEXPRESSIONID),
            new SchemaColumn(TBUID, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VERSION, Types.VARCHAR, "", false, 32).exportable(false),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH),
            new SchemaColumn(DETECTIONEXPRESSIONXML, Types.CLOB, "", false),
            new SchemaColumn(MINIMUMMANAGERVERSION, Types.VARCHAR, "", false, 32),
            new SchemaColumn(MODIFIEDDATE, Types.TIMESTAMP, null, true) });
    }

    public DetectionExpression()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.detectionExpression";
    }

    public Integer getDetectionExpressionID()
    {
        return getPropertyAsInteger(DETECTIONEXPRESSIONID);
    }

    public void setDetectionExpressionID(Integer detectionExpressionID)
    {
        setProperty(DETECTIONEXPRESSIONID, detectionExpressionID);
    }

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }

    public void setDescription(String description)
    {
        setProperty(DESCRIPTION, description);
    }

    public String getDetectionExpressionXML()
    {
        return getPropertyAsString(DETECTIONEXPRESSIONXML);
    }

    public void setDetectionExpressionXML(String detectionExpressionXML)
    {
        setProperty(DETECTIONEXPRESSIONXML, detectionExpressionXML);
    }

    public String getMinimumManagerVersion()
    {
        return getPropertyAsString(MINIMUMMANAGERVERSION);
    }

    public void setMinimumManagerVersion(String minimumManagerVersion)
    {
        setProperty(MINIMUMMANAGERVERSION, minimumManagerVersion);
    }

    public Date getModifiedDate()
    {
        return getPropertyAsDate(MODIFIEDDATE);
    }

    public void setModifiedDate(Date modifiedDate)
    {
        setProperty(MODIFIEDDATE, modifiedDate);
    }


    /**
     * Gives code that handles any versioned object this row's DetectionExpressionID.
     */
    public Integer getObjectID()
    {
        return getDetectionExpressionID();
    }

    public String getSummaryDescription()
    {
        return summaryDescription;
    }

    /**
     * Fills the summary fields that lists show, including the version-control icon of the
     * expression (checked in or out).
     */
    public void populateSummaryFields(Locale locale, List<CheckedOutObject> checkedOutObjects)
    {
        // Newlines become spaces so the description fits one list line; "a\nb" is shown as "a b".
        summaryDescription = getDescription().replaceAll("\n", " ");
        // The inherited method, with its name spelled as declared, sets the version-control
        // summary from the checked-out objects.
        populateSummaryFiledsForVersionControl(locale, checkedOutObjects);
    }

    public void validate()
        throws ValidationException
    {
        String name = getName();
        // A name of only spaces, such as "   ", trims to empty and counts as blank.
        if (name == null || name.trim().length() == 0)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        // The length is of the untrimmed name, so 250 letters plus 5 trailing spaces (255
        // characters) fail even though the trimmed name would fit.
        if (name.length() > 254)
        {
            throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(254) }));
        }
        if (getDescription().length() > ValidationUtilities.MAX_DESCRIPTION_LENGTH)
        {
            throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
    }

    public String toString()
    {
        // String conversion shows the name only, not the ID or version.
        return getName();
    }
}
