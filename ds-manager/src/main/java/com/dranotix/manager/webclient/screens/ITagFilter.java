/*
 * Lets callers obtain the TagFilter held by the implementing object.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.manager.core.tagging.TagFilter;

public interface ITagFilter {
    TagFilter getTagFilter();
}
