/*
 * Pairs a taggable object with its history summary objects, so callers read both through one
 * interface.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.manager.core.db.IHistorySummaryObject;
import com.dranotix.manager.core.tagging.environment.ITagableObject;

import java.util.List;

public interface ITagHistory {

    ITagableObject getTaggableObject();

    List<IHistorySummaryObject> getHistoryObjects();
}
