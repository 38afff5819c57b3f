package com.dranotix.manager.core.db;

import java.util.Date;
import java.util.List;

/**
 * One entry of the tag history of an event: when, by whom, the tags added and removed, and the
 * comment.
 */
public interface IHistorySummaryObject
{
    Date getHistoryDate();

    Integer getAdministratorID();

    String getAdministratorName();

    String getComment();

    List<String> getTagsAdded();

    List<String> getTagsRemoved();
}
