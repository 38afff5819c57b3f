/*
 * Moves a scheduled task's tag filter between the REST object and the stored row. convert copies
 * the stored type and tag string as they are. apply merges only the non-null fields onto the row,
 * and validate requires a tag string exactly when the stored type is TAGS.
 */
package com.pelsavio.ds.platform.rest.impl.scheduledtask;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.ScheduledTask;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.rest.object.scheduledtask.TagFilter;

public class TagFilterImpl {

    public static TagFilter convert(ScheduledTask dbTask) {
        return new TagFilter()
                .withType(TagFilter.Type.forValue(dbTask.getTagFilterType()))
                .withValue(dbTask.getTagFilterTagString());
    }

    public static void apply(ScheduledTask task, TagFilter tagFilter) {

        // A null filter leaves the row's tag settings untouched, as a partial update expects.
        if (tagFilter == null) return;

        TagFilter.Type type = tagFilter.getType();
        if (type != null) {
            task.setTagFilterType(type.getValue());
        }

        // Save any non-null value even if not actually needed for the type in question
        String value = tagFilter.getValue();
        if (value != null)  {
            task.setTagFilterTagString(value);
        }
    }

    public static void validate(ScheduledTask task)
            throws ValidationException
    {
        // The check reads the stored row after apply. A value saved earlier with a non-TAGS type
        // is caught here even if the request did not change it.
        TagFilter.Type type = TagFilter.Type.forValue(task.getTagFilterType());

        final String value = task.getTagFilterTagString();
        // With TAGS, a null or empty string fails as required. With any other type, including one
        // that forValue does not recognise, any non-empty string fails as not allowed, while a
        // null or empty one passes.
        if (type == TagFilter.Type.TAGS) {
            if (value == null || value.isEmpty()) {
                throw new ValidationException(
                        new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.required", "Value", "TagFilter"));
            }
        }
        else {
            if (value != null && !value.isEmpty()) {
                throw new ValidationException(
                        new Resource(CoreNamespace.CNS, "error.rest.scheduledTask.notAllowed", "Value", "TagFilter"));            }
        }
    }

}
