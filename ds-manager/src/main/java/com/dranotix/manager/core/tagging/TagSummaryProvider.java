package com.dranotix.manager.core.tagging;

import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The tags of tag sets as the summary fields of events show them, remembered for the lifetime of
 * the provider (one list of events). Made with a tag filter and highlighting, the tags the filter
 * names are shown in bold.
 */
public class TagSummaryProvider {

    private final TagFilter tagFilter;
    private final boolean highlight;
    private final Map<Integer, String> tags = new HashMap<Integer, String>();
    private final Map<Integer, String> tagsHTML = new HashMap<Integer, String>();
    private Set<Integer> highlightedTagIDs;

    public TagSummaryProvider() {
        this(null, false);
    }

    public TagSummaryProvider(TagFilter tagFilter, boolean highlight) {
        this.tagFilter = tagFilter;
        this.highlight = highlight;
    }

    /**
     * "a, b" for a set with the tags a and b; "" for none.
     */
    public String getTags(Integer tagSetID, TNSession session) throws SQLException {
        if (tagSetID == null) {
            return "";
        }
        String value = tags.get(tagSetID);
        if (value == null) {
            value = TaggingUtilities.getDelimitedStringFromTagSetID(tagSetID, session);
            tags.put(tagSetID, value);
        }
        return value;
    }

    /**
     * The tags as HTML, each escaped, separated by ", "; "" for none.
     */
    public String getTagsHTML(Integer tagSetID, TNSession session) throws SQLException {
        if (tagSetID == null) {
            return "";
        }
        String value = tagsHTML.get(tagSetID);
        if (value == null) {
            Set<Integer> highlighted = getHighlightedTagIDs(session);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, String> tag : TaggingUtilities.getActiveTagsForTagSetID(tagSetID, session).entrySet()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                String escaped = StringEscapeUtils.escapeHtml4(tag.getValue());
                if (highlighted.contains(tag.getKey())) {
                    sb.append("<b>").append(escaped).append("</b>");
                } else {
                    sb.append(escaped);
                }
            }
            value = sb.toString();
            tagsHTML.put(tagSetID, value);
        }
        return value;
    }

    private Set<Integer> getHighlightedTagIDs(TNSession session) throws SQLException {
        if (highlightedTagIDs == null) {
            highlightedTagIDs = highlight && tagFilter != null && tagFilter.getType() == TagFilter.TAGS
                    ? tagFilter.getTagIDs(session) : new java.util.HashSet<Integer>();
        }
        return highlightedTagIDs;
    }
}
