package com.dranotix.commoncore.webclient.helpers;

/**
 * A screen whose list offers the multi-column (advanced) search bar. The screen passes itself to
 * {@link AdvancedSearch2}.
 *
 * @param <T> the type of the listed rows
 */
public interface IMultiColumnSearch<T> {

    /**
     * @return true when the screen runs a search converter that turns searches on displayed
     *         (summary) columns into database conditions before the select
     */
    boolean implementsASearchConverter();

    /** The prefix of the administrator settings of the list (its saved searches among them). */
    String getSettingKey();

    /** The search of the list. */
    AdvancedSearch2<T> getSearch();
}
