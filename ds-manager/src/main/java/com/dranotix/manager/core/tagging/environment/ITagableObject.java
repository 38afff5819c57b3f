package com.dranotix.manager.core.tagging.environment;

/**
 * Something the tagging system can tag: an event of a registered tagging type. The tag set it
 * carries (a TagSetID of the tagsets table, null for none) names the tags applied to it.
 */
public interface ITagableObject {

    /**
     * The object's primary key (an Integer or a Long, as the type's key column).
     */
    Number getID();

    /**
     * The computer the object belongs to; null when it belongs to none.
     */
    Integer getHostID();

    /**
     * The object's tag set; null when it carries no tags.
     */
    Integer getTagSetID();

    /**
     * The tagging type registered with {@link com.dranotix.manager.core.tagging.TaggingStatics}.
     */
    int getTagableObjectType();

    /**
     * A property as text, as tagging rules compare them; null when the object does not have it.
     */
    String getStringValueForProperty(String property);

    /**
     * The object's tags as HTML, as populated with its summary fields; "" for none.
     */
    String getTagsHTML();

    /**
     * A property as stored (a column value of the object).
     */
    Object getProperty(String property);
}
