/*
 * Stores one condition row of an event-based task, checks it before saving and tests values
 * against it. validate makes sure a field is named and that Matches is a non-empty expression that
 * compiles, so that matches can later compile the same text for each value it tests. The layout is
 * a single static SchemaTable shared by every instance, and both getSchemaTable and
 * getSchemaTableStatic return it. Properties are read and written under the column-name constants.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A condition of an event-based task: the task runs for a computer whose property FieldName
 * (ComputerEventBasedTask.Condition, for example the vCenter name or a cloud tag) matches the regular
 * expression Matches. MatchesKey names the key for properties that have keys (tags).
 */
public class EventBasedTaskCondition extends TNPersistentObject
{
    public static final String TABLE_NAME = "eventbasedtaskconditions";
    public static final String EVENTBASEDTASKCONDITIONID = "EventBasedTaskConditionID";
    public static final String SCHEDULEDTASKID = "ScheduledTaskID";
    public static final String FIELDNAME = "FieldName";
    public static final String MATCHES = "Matches";
    public static final String MATCHESKEY = "MatchesKey";

    /**
     * There is one layout for all instances; calling reinitialize on any of them rebuilds it for
     * every one.
     */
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
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        // A condition belongs to one scheduled task, and with CASCADE deleting the task deletes
        // its conditions. The text columns default to an empty string rather than null, and
        // Matches holds up to 2000 characters.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(EVENTBASEDTASKCONDITIONID),
            new SchemaColumn(SCHEDULEDTASKID, Types.INTEGER, null, false).foreignKey("scheduledtasks", "ScheduledTaskID", SchemaColumn.CASCADE),
            new SchemaColumn(FIELDNAME, Types.VARCHAR, "", false, 254),
            new SchemaColumn(MATCHES, Types.VARCHAR, "", false, 2000),
            new SchemaColumn(MATCHESKEY, Types.VARCHAR, "", false, 254) });
    }

    public EventBasedTaskCondition()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.eventBasedTaskCondition";
    }

    public Integer getEventBasedTaskConditionID()
    {
        return getPropertyAsInteger(EVENTBASEDTASKCONDITIONID);
    }

    public void setEventBasedTaskConditionID(Integer eventBasedTaskConditionID)
    {
        setProperty(EVENTBASEDTASKCONDITIONID, eventBasedTaskConditionID);
    }

    public Integer getScheduledTaskID()
    {
        return getPropertyAsInteger(SCHEDULEDTASKID);
    }

    public void setScheduledTaskID(Integer scheduledTaskID)
    {
        setProperty(SCHEDULEDTASKID, scheduledTaskID);
    }

    public String getFieldName()
    {
        return getPropertyAsString(FIELDNAME);
    }

    public void setFieldName(String fieldName)
    {
        setProperty(FIELDNAME, fieldName);
    }

    public String getMatches()
    {
        return getPropertyAsString(MATCHES);
    }

    public void setMatches(String matches)
    {
        setProperty(MATCHES, matches);
    }

    public String getMatchesKey()
    {
        return getPropertyAsString(MATCHESKEY);
    }

    public void setMatchesKey(String matchesKey)
    {
        setProperty(MATCHESKEY, matchesKey);
    }


    public void validate()
        throws ValidationException
    {
        // Blank counts as missing: "  " trims to length 0 and fails.
        if (getFieldName() == null || getFieldName().trim().length() == 0)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.eventBasedTaskConditionWithoutField"));
        }
        String matches = getMatches();
        // Not trimmed, so a single space passes and becomes an expression that matches exactly one
        // space.
        if (matches == null || matches.length() == 0)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.eventBasedTaskConditionWithoutValue"));
        }
        try
        {
            // Compiled only to prove the syntax; "[abc" throws, and the error carries the
            // expression itself.
            Pattern.compile(matches);
        }
        catch (PatternSyntaxException e)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidRegularExpression", matches));
        }
    }

    /**
     * True when the value matches the condition's expression as a whole.
     */
    public boolean matches(String value)
    {
        // Compiles the expression on every call and requires the whole value to match: "web.*"
        // matches "web01" but "web" does not. A null value gives false without compiling.
        return value != null && Pattern.compile(getMatches()).matcher(value).matches();
    }
}
