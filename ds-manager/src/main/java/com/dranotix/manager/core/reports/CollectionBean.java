package com.dranotix.manager.core.reports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A report row for one object with a list of strings about it (such as a rule and the policies
 * and interfaces it is assigned through).
 */
public class CollectionBean implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Object object;
    private final List<StringBean> collection = new ArrayList<>();

    public CollectionBean(Object object, List<StringBean> collection)
    {
        this.object = object;
        if (collection != null)
        {
            this.collection.addAll(collection);
        }
    }

    /** The object of the row. */
    public Object getObject()
    {
        return object;
    }

    /** The strings about it, in the order added. */
    public List<StringBean> getCollection()
    {
        return Collections.unmodifiableList(collection);
    }

    public void addToCollection(StringBean bean)
    {
        collection.add(bean);
    }

    /** The strings joined with ", ". */
    public String getCollectionString()
    {
        StringBuilder sb = new StringBuilder();
        for (StringBean b : collection)
        {
            if (sb.length() > 0)
            {
                sb.append(", ");
            }
            sb.append(b.getValue());
        }
        return sb.toString();
    }

    @Override
    public String toString()
    {
        return String.valueOf(object) + ": " + getCollectionString();
    }
}
