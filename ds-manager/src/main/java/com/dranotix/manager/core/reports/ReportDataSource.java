package com.dranotix.manager.core.reports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a report template is filled from: the rows of its main list (beans, read by their
 * getters) and the named parameters (values, lists, images).
 */
public class ReportDataSource
{
    private final List<Object> beans = new ArrayList<>();
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public ReportDataSource()
    {
    }

    public ReportDataSource(Collection<?> beans)
    {
        if (beans != null)
        {
            this.beans.addAll(beans);
        }
    }

    public List<Object> getBeans()
    {
        return Collections.unmodifiableList(beans);
    }

    public Map<String, Object> getParameters()
    {
        return parameters;
    }

    /** Adds the parameters (keeping their order when the map has one). */
    public void setParameters(Map<String, Object> parameters)
    {
        if (parameters != null)
        {
            this.parameters.putAll(parameters);
        }
    }
}
