package com.dranotix.manager.core.db;

/**
 * An object with free tags (a "key=value" or plain tag list) in one column.
 */
public interface ITagable
{
    String getTags();

    void setTags(String tags);

    /**
     * The name of the tags column.
     */
    String getTagField();
}
