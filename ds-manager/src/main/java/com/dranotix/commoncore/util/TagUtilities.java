package com.dranotix.commoncore.util;

import com.dranotix.commoncore.general.IParameters;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tags of a rule: key and value pairs kept in one text value as "|key:value|key:value|". The
 * "group" tag files a rule in a rule group; "sortorder" orders it.
 */
public class TagUtilities {

    private TagUtilities() {
    }

    private static Map<String, String> parse(String tags) {
        Map<String, String> map = new LinkedHashMap<>();
        if (tags != null) {
            for (String item : tags.split("\\|")) {
                String t = item.trim();
                if (t.isEmpty()) {
                    continue;
                }
                int colon = t.indexOf(':');
                String key = (colon < 0 ? t : t.substring(0, colon)).trim().toLowerCase();
                String value = colon < 0 ? "" : t.substring(colon + 1).trim();
                if (!key.isEmpty()) {
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    private static String format(Map<String, String> map) {
        if (map.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("|");
        for (Map.Entry<String, String> e : map.entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue()).append('|');
        }
        return sb.toString();
    }

    /**
     * @return the tags in their plain form: keys in lower case, spaces around keys and values
     *         removed, empty items dropped
     */
    public static String sanitizeTag(String tags) {
        return format(parse(tags));
    }

    /**
     * @return the value of the tag, or null when there is no such tag
     */
    public static String getTagValue(String tags, String key) {
        return parse(tags).get(key.toLowerCase());
    }

    public static String setTagValue(String tags, String key, String value) {
        Map<String, String> map = parse(tags);
        map.put(key.toLowerCase(), value == null ? "" : value.trim());
        return format(map);
    }

    public static boolean isTagPresent(String key, String tags) {
        return parse(tags).containsKey(key.toLowerCase());
    }

    /**
     * Limits the search to rules of the rule group that the page shows, named by its "group"
     * parameter.
     */
    public static void appendToSearch(Criteria crit, IParameters parameters, String column, String table) {
        appendToSearch(crit, parameters.getParameterAsString("group"), column, table);
    }

    /**
     * Limits the search to rules whose tags file them in the group; nothing when the group is
     * empty.
     */
    public static void appendToSearch(Criteria crit, String group, String column, String table) {
        if (group == null || group.trim().isEmpty()) {
            return;
        }
        String pattern = "%|group:" + escapeLike(group.trim()) + "|%";
        crit.where(Where.AND, new Where(table, column, Where.LIKE_CASE_INSENSITIVE, Types.VARCHAR, pattern).withEscape());
    }

    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
