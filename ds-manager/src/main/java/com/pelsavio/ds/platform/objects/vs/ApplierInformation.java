package com.pelsavio.ds.platform.objects.vs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What applying a security update changed (or, in a preview, would change): a change set per
 * kind of object, the update's scheme version, and whether hosts have to be updated.
 */
public class ApplierInformation implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int scheme;
    private final String version;
    private final Map<String, ChangeInformationSet> sets = new LinkedHashMap<>();
    private boolean hostUpdateRequired = false;
    private final Set<Integer> hostIDsToUpdate = new HashSet<>();
    private final Set<Integer> securityProfileIDsToUpdate = new HashSet<>();

    /**
     * @param scheme the scheme version of the security update
     * @param version the version of the security update
     */
    public ApplierInformation(int scheme, String version) {
        this.scheme = scheme;
        this.version = version;
    }

    public int getScheme() {
        return scheme;
    }

    public String getVersion() {
        return version;
    }

    /**
     * @return the hosts the update requires to be updated (filled while it is applied)
     */
    public Set<Integer> getHostIDsToUpdate() {
        return hostIDsToUpdate;
    }

    /**
     * @return the policies whose hosts the update requires to be updated
     */
    public Set<Integer> getSecurityProfileIDsToUpdate() {
        return securityProfileIDsToUpdate;
    }

    /**
     * Adds the change set of an applier under its key (an applier's change information key); a set
     * already there is kept.
     */
    public void addApplierInformationSet(String key, ChangeInformationSet set) {
        sets.putIfAbsent(key, set);
    }

    /**
     * @return the change set under the key, or null when no applier added one
     */
    public ChangeInformationSet getApplierInformationSet(String key) {
        return sets.get(key);
    }

    public List<ChangeInformationSet> getApplierInformationSets() {
        return new ArrayList<>(sets.values());
    }

    public boolean isHostUpdateRequired() {
        return hostUpdateRequired;
    }

    public void setHostUpdateRequired(boolean hostUpdateRequired) {
        this.hostUpdateRequired = hostUpdateRequired;
    }

    /**
     * @return the objects the summary message is formatted with: the changes of the visible sets,
     *         one line each
     */
    public Object[] getDecriptionObjectsToFormat(ChangeInformationSet.Tense tense, Locale locale) {
        StringBuilder sb = new StringBuilder();
        for (ChangeInformationSet set : sets.values()) {
            if (!set.isVisible()) {
                continue;
            }
            String line = set.getDescription(tense, locale);
            if (!line.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        }
        return new Object[] { sb.toString() };
    }
}
