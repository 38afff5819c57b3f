/*
 * Holds one action row of an event-based task and the checks it must pass before it is saved. The
 * column layout lives in one static SchemaTable, built when the class loads and rebuilt on demand,
 * and every instance reads it through getSchemaTable. Getters and setters read and write
 * properties keyed by the column-name constants, so the constants must stay equal to the column
 * names. validate checks the owning task, then the type, then the sign of the parameter, and stops
 * at the first failure.
 */
package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * What an event-based task does to the computer that raised the event: Type is the action
 * (ComputerEventBasedTask.Action: activate, deactivate, assign a policy, assign a relay group, move to
 * a group, ...) and the other columns its parameter: SecurityProfileID, RelayListID, or ParamInt1 (a
 * delay in minutes, or a group ID).
 */
public class EventBasedTaskAction extends TNPersistentObject
{
    public static final String TABLE_NAME = "eventbasedtaskactions";
    public static final String EVENTBASEDTASKACTIONID = "EventBasedTaskActionID";
    public static final String SCHEDULEDTASKID = "ScheduledTaskID";
    public static final String TYPE = "Type";
    public static final String PARAMINT1 = "ParamInt1";
    public static final String SECURITYPROFILEID = "SecurityProfileID";
    public static final String RELAYLISTID = "RelayListID";

    /**
     * Static, so one layout serves every instance; calling reinitialize on any instance rebuilds
     * it for all of them.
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
        // Builds the layout when it is still null, so callers never receive null from here.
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
        // The task key may not be null, and with CASCADE deleting a scheduled task removes its
        // actions. Type defaults to integer0 and may not be null, while the three parameter
        // columns are nullable, so an action can leave the ones it does not use empty.
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(EVENTBASEDTASKACTIONID),
            new SchemaColumn(SCHEDULEDTASKID, Types.INTEGER, null, false).foreignKey("scheduledtasks", "ScheduledTaskID", SchemaColumn.CASCADE),
            new SchemaColumn(TYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(PARAMINT1, Types.INTEGER, null, true),
            new SchemaColumn(SECURITYPROFILEID, Types.INTEGER, null, true),
            new SchemaColumn(RELAYLISTID, Types.INTEGER, null, true) });
    }

    public EventBasedTaskAction()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.eventBasedTaskAction";
    }

    public Integer getEventBasedTaskActionID()
    {
        return getPropertyAsInteger(EVENTBASEDTASKACTIONID);
    }

    public void setEventBasedTaskActionID(Integer eventBasedTaskActionID)
    {
        setProperty(EVENTBASEDTASKACTIONID, eventBasedTaskActionID);
    }

    public Integer getScheduledTaskID()
    {
        return getPropertyAsInteger(SCHEDULEDTASKID);
    }

    public void setScheduledTaskID(Integer scheduledTaskID)
    {
        setProperty(SCHEDULEDTASKID, scheduledTaskID);
    }

    public Integer getType()
    {
        return getPropertyAsInteger(TYPE);
    }

    public void setType(Integer type)
    {
        setProperty(TYPE, type);
    }

    public Integer getParamInt1()
    {
        return getPropertyAsInteger(PARAMINT1);
    }

    public Integer getSecurityProfileID()
    {
        return getPropertyAsInteger(SECURITYPROFILEID);
    }

    public void setSecurityProfileID(Integer securityProfileID)
    {
        setProperty(SECURITYPROFILEID, securityProfileID);
    }

    public Integer getRelayListID()
    {
        return getPropertyAsInteger(RELAYLISTID);
    }

    public void setRelayListID(Integer relayListID)
    {
        setProperty(RELAYLISTID, relayListID);
    }


    public void setParamInt1(Integer paramInt1)
    {
        setProperty(PARAMINT1, paramInt1);
    }

    /**
     * Boxes a primitive for callers holding an int; use the Integer overload to clear the
     * parameter with null.
     */
    public void setParamInt1(int paramInt1)
    {
        setProperty(PARAMINT1, Integer.valueOf(paramInt1));
    }

    public void validate()
        throws ValidationException
    {
        // Checked first, so an action missing both its task and its type reports the missing task.
        if (getScheduledTaskID() == null)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.eventBasedTaskActionWithoutTask"));
        }
        if (getType() == null)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.eventBasedTaskActionWithoutType"));
        }
        // Null and zero pass; only a negative number fails, for example -5 as a delay or a group
        // ID. SecurityProfileID and RelayListID are not checked here.
        if (getParamInt1() != null && getParamInt1().intValue() < 0)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.eventBasedTaskActionInvalidParameter"));
        }
    }
}
