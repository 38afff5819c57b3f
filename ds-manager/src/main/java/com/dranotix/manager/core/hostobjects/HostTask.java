package com.dranotix.manager.core.hostobjects;

import com.dranotix.manager.core.db.Host;
import com.dranotix.persistence1.Joins.Join;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A task a computer is busy with (scanning, rebuilding a baseline, ...), shown as its task
 * status. A task is found in two ways that must agree: on a loaded host through its Java
 * condition, and in a host query through its database conditions over the hosts table and the
 * task's joins.
 */
public class HostTask
{
    /** Tests one loaded host. */
    public interface JavaCondition
    {
        boolean test(Host host, TNSession session) throws SQLException;
    }

    /** Builds the database condition when it depends on the session; replaces the fixed ones. */
    public interface DbConditionSelector
    {
        Where getCondition(TNSession session) throws SQLException;
    }

    private final Integer code;
    private final Resource titleResource;
    private final DbConditionSelector dbConditionSelector;
    private final List<Join> joins;
    private final List<Where> dbConditions;
    private final JavaCondition javaCondition;

    private HostTask(HostTaskBuilder builder)
    {
        this.code = builder.code;
        this.titleResource = builder.resource;
        this.dbConditionSelector = builder.dbConditionSelector;
        this.joins = Collections.unmodifiableList(new ArrayList<Join>(builder.joins));
        this.dbConditions = Collections.unmodifiableList(new ArrayList<Where>(builder.dbConditions));
        this.javaCondition = builder.javaCondition;
    }

    public Integer getCode()
    {
        return code;
    }

    public Resource getTitleResource()
    {
        return titleResource;
    }

    /** The joins the database conditions need, in the order they must be added. */
    public List<Join> getJoins()
    {
        return joins;
    }

    /**
     * The condition a host row must meet to have this task: the selector's, else the fixed
     * conditions joined with OR; null when there are none.
     */
    public Where getDbCondition(TNSession session) throws SQLException
    {
        if (dbConditionSelector != null)
        {
            return dbConditionSelector.getCondition(session);
        }
        Where result = null;
        for (Where where : dbConditions)
        {
            result = result == null ? where : result.or(where);
        }
        return result;
    }

    /** Whether the loaded host has this task. */
    public boolean appliesTo(Host host, TNSession session) throws SQLException
    {
        return javaCondition != null && javaCondition.test(host, session);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof HostTask && code != null && code.equals(((HostTask) o).code);
    }

    @Override
    public int hashCode()
    {
        return code == null ? 0 : code.hashCode();
    }

    public static class HostTaskBuilder
    {
        private Integer code;
        private Resource resource;
        private DbConditionSelector dbConditionSelector;
        private final List<Join> joins = new ArrayList<Join>();
        private final List<Where> dbConditions = new ArrayList<Where>();
        private JavaCondition javaCondition;

        public HostTaskBuilder setCode(Integer code)
        {
            this.code = code;
            return this;
        }

        public HostTaskBuilder setResource(Resource resource)
        {
            this.resource = resource;
            return this;
        }

        public HostTaskBuilder setDbConditionSelector(DbConditionSelector selector)
        {
            this.dbConditionSelector = selector;
            return this;
        }

        public HostTaskBuilder addJoin(Join join)
        {
            this.joins.add(join);
            return this;
        }

        public HostTaskBuilder setDbConditions(List<Where> conditions)
        {
            this.dbConditions.clear();
            this.dbConditions.addAll(conditions);
            return this;
        }

        public HostTaskBuilder setJavaCondition(JavaCondition condition)
        {
            this.javaCondition = condition;
            return this;
        }

        public HostTask build()
        {
            if (code == null || resource == null)
            {
                throw new IllegalStateException("A host task needs a code and a title.");
            }
            return new HostTask(this);
        }
    }
}
