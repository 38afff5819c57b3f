package com.dranotix.manager.core.tagging;

import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Select;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Which objects a screen, report or widget shows by their tags:
 * <ul>
 * <li>0 ({@link #ALL}) all objects</li>
 * <li>1 ({@link #UNTAGGED}) the objects without tags</li>
 * <li>2 ({@link #TAGS}) the objects that carry any of the tags of a comma separated list</li>
 * </ul>
 * A screen's filter comes from the request parameters tagFilter_type and tagFilter_tags (as the
 * tag filter box posts them) and may be kept as an administrator setting.
 */
public class TagFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int ALL = 0;
    public static final int UNTAGGED = 1;
    public static final int TAGS = 2;

    /**
     * The types in the order the filter box lists them; each is an index into {@link #TYPES_RESOURCE}.
     */
    public static final int[] TYPES = { ALL, UNTAGGED, TAGS };

    public static final Resource[] TYPES_RESOURCE = {
        new Resource(CoreNamespace.CNS, "tagFilter.type.0"),
        new Resource(CoreNamespace.CNS, "tagFilter.type.1"),
        new Resource(CoreNamespace.CNS, "tagFilter.type.2")
    };

    public static final String PARAMETER_TYPE = "tagFilter_type";
    public static final String PARAMETER_TAGS = "tagFilter_tags";
    static final String SETTING = "tagFilter";

    private int type = ALL;
    private String unparsedString = "";
    private transient ILimitedContext context;

    /**
     * All objects.
     */
    public TagFilter() {
    }

    /**
     * @param tagString - the comma separated tags, for type 2
     */
    public TagFilter(int type, String tagString, ILimitedContext context) {
        this.type = validType(type);
        this.unparsedString = tagString == null ? "" : tagString;
        this.context = context;
    }

    /**
     * The filter of a screen: from the request when it posts one, else, when persisted, the one
     * the administrator last used on the screen (kept under settingKey + "tagFilter"), else all
     * objects. With persist, a posted filter is kept for the next visit.
     */
    public TagFilter(CommonBean bean, Namespace namespace, ILimitedContext context, boolean persist, String settingKey) {
        this.context = context;
        String prefix = settingKey == null ? "" : settingKey;
        AdminSettingKey key = new AdminSettingKey(namespace, prefix + SETTING);
        if (!bean.isParameterNull(PARAMETER_TYPE)) {
            this.type = validType(bean.getParameterAsInt(PARAMETER_TYPE));
            this.unparsedString = bean.isParameterNull(PARAMETER_TAGS) ? "" : bean.getParameterAsString(PARAMETER_TAGS);
            if (persist) {
                bean.setAdministratorSettingAsString(key, encode());
            }
        } else if (persist) {
            decode(bean.getAdministratorSettingAsString(key, ""));
        }
    }

    private static int validType(int type) {
        return type == UNTAGGED || type == TAGS ? type : ALL;
    }

    /**
     * "type:tags", as kept in the administrator setting.
     */
    String encode() {
        return type + ":" + unparsedString;
    }

    void decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        int colon = encoded.indexOf(':');
        try {
            int decodedType = Integer.parseInt(colon < 0 ? encoded : encoded.substring(0, colon));
            this.type = validType(decodedType);
            this.unparsedString = colon < 0 ? "" : encoded.substring(colon + 1);
        } catch (NumberFormatException ex) {
            // a damaged setting leaves all objects
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = validType(type);
    }

    /**
     * The tags as entered, for type 2.
     */
    public String getUnparsedString() {
        return unparsedString;
    }

    public void setUnparsedString(String unparsedString) {
        this.unparsedString = unparsedString == null ? "" : unparsedString;
    }

    /**
     * The tags of the filter, for type 2.
     */
    public Set<String> getTags() {
        return type == TAGS ? TaggingUtilities.getTagStringSetFromDelimitedString(unparsedString) : new LinkedHashSet<String>();
    }

    public ILimitedContext getContext() {
        return context;
    }

    /**
     * The text of the filter box's link: the type's name, with the tags for type 2.
     */
    public String getSummaryStringHTML(Locale locale) {
        String name = TYPES_RESOURCE[type].getString(locale);
        if (type == TAGS) {
            List<String> escaped = new ArrayList<String>();
            for (String tag : getTags()) {
                escaped.add(StringEscapeUtils.escapeHtml4(tag));
            }
            return StringEscapeUtils.escapeHtml4(name) + ": " + String.join(", ", escaped);
        }
        return StringEscapeUtils.escapeHtml4(name);
    }

    /**
     * The IDs of the active tags the filter names, for type 2.
     */
    public Set<Integer> getTagIDs(TNSession session) throws SQLException {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (String tag : getTags()) {
            Integer id = TaggingUtilities.getActiveTagID(tag, session);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Limits table.column, a TagSetID, to the filter's tag sets.
     */
    public void appendToCriteria(Criteria criteria, String table, String column, TNSession session) throws SQLException {
        Where where = getWhere(table, column, session);
        if (where != null) {
            criteria.and(where);
        }
    }

    /**
     * As {@link #appendToCriteria(Criteria, String, String, TNSession)} with a connection of the
     * filter's context.
     */
    public void appendToCriteria(Criteria criteria, String table, String column) throws SQLException {
        if (type != TAGS) {
            appendToCriteria(criteria, table, column, null);
            return;
        }
        try (TNConnection connection = context.beginConnection()) {
            appendToCriteria(criteria, table, column, connection);
        }
    }

    /**
     * The condition on table.column; null for all objects.
     */
    public Where getWhere(String table, String column, TNSession session) throws SQLException {
        switch (type) {
            case UNTAGGED:
                return new Where(table, column, Where.IS_NULL);
            case TAGS:
                Set<Integer> ids = getTagIDs(session);
                if (ids.isEmpty()) {
                    return new Where(table, column, Where.IN, Types.INTEGER, new Object[0]);
                }
                return new Where(table, column, Where.IN,
                        Select.SelectHelper.create(com.dranotix.manager.core.db.TagSet.TABLE_NAME, com.dranotix.manager.core.db.TagSet.TAGSETID,
                                TaggingUtilities.getWhereTagSetsContainingAny(ids)));
            default:
                return null;
        }
    }

    /**
     * Whether an object of a tag set passes the filter.
     */
    public boolean isMatch(Integer tagSetID, TNSession session) throws SQLException {
        switch (type) {
            case UNTAGGED:
                return tagSetID == null;
            case TAGS:
                if (tagSetID == null) {
                    return false;
                }
                Set<Integer> ids = getTagIDs(session);
                for (Integer id : TaggingUtilities.getActiveTagsForTagSetID(tagSetID, session).keySet()) {
                    if (ids.contains(id)) {
                        return true;
                    }
                }
                return false;
            default:
                return true;
        }
    }

    @Override
    public String toString() {
        return "TagFilter[type=" + type + (type == TAGS ? ", tags=" + unparsedString : "") + "]";
    }
}
