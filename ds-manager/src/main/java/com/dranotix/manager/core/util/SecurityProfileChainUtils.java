package com.dranotix.manager.core.util;

import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.TreeviewItem;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Policy (security profile) inheritance: a policy inherits the settings of its parent, which
 * inherits from its own parent, up to a policy without parent. The chain of a policy lists it
 * first and its root last.
 * <p>
 * The parent of every policy of a tenant is read once and kept (the mapped profile cache) until
 * clearMappedProfileCache, which the commands that save, duplicate or delete policies call.
 */
public class SecurityProfileChainUtils {

    /** The icon of a policy in trees. */
    public static final AssetPath iconPath = new AssetPath(CoreNamespace.CNS, "images/icons/policy.svg");

    /** Policy ID to parent policy ID (absent parent: null), per tenant ID. */
    private static final Map<Integer, Map<Integer, Integer>> parentsByTenant = new ConcurrentHashMap<>();

    private SecurityProfileChainUtils() {
    }

    /**
     * Forgets the tenant's policy parents; they are read again on next use.
     */
    public static void clearMappedProfileCache(TenantInfo tenantInfo) {
        if (tenantInfo != null) {
            parentsByTenant.remove(tenantInfo.getID());
        }
    }

    private static Map<Integer, Integer> getParents(TNSession session) throws SQLException {
        Integer tenantID = session.getTenantInfo().getID();
        Map<Integer, Integer> parents = parentsByTenant.get(tenantID);
        if (parents == null) {
            parents = new HashMap<>();
            for (SecurityProfile profile : SecurityProfilePeer.doSelect(new Criteria(), session)) {
                parents.put(profile.getSecurityProfileID(), profile.getParentSecurityProfileID());
            }
            parentsByTenant.put(tenantID, parents);
        }
        return parents;
    }

    /**
     * The policy's ID, its parent's, and so on up to the root. A policy that is not known gives a
     * chain of itself alone; a loop in the parents ends the chain where it would repeat.
     */
    public static LinkedList<Integer> getProfileInheritanceChain(Integer securityProfileID, TNSession session) throws SQLException {
        LinkedList<Integer> chain = new LinkedList<>();
        if (securityProfileID == null) {
            return chain;
        }
        Map<Integer, Integer> parents = getParents(session);
        if (!parents.containsKey(securityProfileID)) {
            // A policy created since the parents were read
            clearMappedProfileCache(session.getTenantInfo());
            parents = getParents(session);
        }
        return chainOf(securityProfileID, parents);
    }

    /**
     * The chain of the policy (see {@link #getProfileInheritanceChain(Integer, TNSession)}); an
     * empty chain for null.
     */
    public static LinkedList<Integer> getProfileInheritanceChain(SecurityProfile securityProfile, TNSession session) throws SQLException {
        return getProfileInheritanceChain(securityProfile == null ? null : securityProfile.getSecurityProfileID(), session);
    }

    /**
     * {@link #getProfileInheritanceChain(Integer, TNSession)} on a connection of its own.
     */
    public static LinkedList<Integer> getProfileInheritanceChain(Integer securityProfileID, ILimitedContext context) throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            return getProfileInheritanceChain(securityProfileID, connection);
        }
    }

    static LinkedList<Integer> chainOf(Integer securityProfileID, Map<Integer, Integer> parents) {
        LinkedList<Integer> chain = new LinkedList<>();
        Set<Integer> seen = new HashSet<>();
        Integer id = securityProfileID;
        while (id != null && seen.add(id)) {
            chain.add(id);
            id = parents.get(id);
        }
        return chain;
    }

    /**
     * The policies of the chain, in chain order; IDs with no policy are left out.
     */
    public static LinkedList<SecurityProfile> getProfilesInChainOrder(List<Integer> chain, TNSession session) throws SQLException {
        LinkedList<SecurityProfile> result = new LinkedList<>();
        if (chain == null || chain.isEmpty()) {
            return result;
        }
        Map<Integer, SecurityProfile> byID = new HashMap<>();
        for (SecurityProfile profile : SecurityProfilePeer.doSelect(
                new Criteria(new Where("SecurityProfileID", Where.IN, Types.INTEGER, chain.toArray())), session)) {
            byID.put(profile.getSecurityProfileID(), profile);
        }
        for (Integer id : chain) {
            SecurityProfile profile = byID.get(id);
            if (profile != null) {
                result.add(profile);
            }
        }
        return result;
    }

    /**
     * The policies whose parent is the policy.
     */
    public static Set<Integer> getChildren(Integer securityProfileID, TNSession session) throws SQLException {
        Set<Integer> children = new HashSet<>();
        for (Map.Entry<Integer, Integer> entry : getParents(session).entrySet()) {
            if (securityProfileID != null && securityProfileID.equals(entry.getValue())) {
                children.add(entry.getKey());
            }
        }
        return children;
    }

    /**
     * The policies below the policy at any depth, and the policy itself when includeSelf.
     */
    public static Set<Integer> getDescendants(Integer securityProfileID, boolean includeSelf, TNSession session) throws SQLException {
        return descendantsOf(securityProfileID, includeSelf, getParents(session));
    }

    static Set<Integer> descendantsOf(Integer securityProfileID, boolean includeSelf, Map<Integer, Integer> parents) {
        Map<Integer, List<Integer>> children = new HashMap<>();
        for (Map.Entry<Integer, Integer> entry : parents.entrySet()) {
            if (entry.getValue() != null) {
                children.computeIfAbsent(entry.getValue(), k -> new ArrayList<>()).add(entry.getKey());
            }
        }
        Set<Integer> result = new HashSet<>();
        List<Integer> todo = new ArrayList<>();
        todo.add(securityProfileID);
        while (!todo.isEmpty()) {
            Integer id = todo.remove(todo.size() - 1);
            List<Integer> below = children.get(id);
            if (below != null) {
                for (Integer child : below) {
                    if (result.add(child)) {
                        todo.add(child);
                    }
                }
            }
        }
        if (includeSelf && securityProfileID != null) {
            result.add(securityProfileID);
        } else {
            result.remove(securityProfileID);
        }
        return result;
    }

    /**
     * The policies that may become the parent of the policy: all but the policy itself and the
     * policies below it (which would make a loop).
     */
    public static List<SecurityProfile> getValidParents(Integer securityProfileID, TNSession session) throws SQLException {
        Set<Integer> excluded = getDescendants(securityProfileID, true, session);
        List<SecurityProfile> result = new ArrayList<>();
        for (SecurityProfile profile : SecurityProfilePeer.doSelect(new Criteria(), session)) {
            if (!excluded.contains(profile.getSecurityProfileID())) {
                result.add(profile);
            }
        }
        return result;
    }

    /**
     * Builds the tree of the policies under a new root item: each policy under its parent, or
     * under the root when its parent is not among them; siblings sorted by name. itemMap receives
     * each policy's item by policy ID.
     *
     * @param hiddenRoot whether the root item is hidden (only the policies show)
     */
    public static TreeviewItem getTreeview(Map<Integer, TreeviewItem> itemMap, List<SecurityProfile> securityProfiles, boolean hiddenRoot,
            Locale locale) {
        TreeviewItem root = new TreeviewItem();
        root.setRoot(true);
        root.setHiddenRoot(hiddenRoot);
        root.setOpen(true);

        List<SecurityProfile> sorted = new ArrayList<>(securityProfiles);
        final java.text.Collator collator = java.text.Collator.getInstance(locale == null ? Locale.getDefault() : locale);
        Collections.sort(sorted, new Comparator<SecurityProfile>() {
            @Override
            public int compare(SecurityProfile a, SecurityProfile b) {
                return collator.compare(a.getName() == null ? "" : a.getName(), b.getName() == null ? "" : b.getName());
            }
        });
        for (SecurityProfile profile : sorted) {
            TreeviewItem item = new TreeviewItem();
            item.setId(String.valueOf(profile.getSecurityProfileID()));
            item.setObjectID(profile.getSecurityProfileID());
            item.setText(profile.getName());
            item.setIcon(iconPath.getEffectivePath());
            item.setOpen(true);
            itemMap.put(profile.getSecurityProfileID(), item);
        }
        for (SecurityProfile profile : sorted) {
            TreeviewItem item = itemMap.get(profile.getSecurityProfileID());
            TreeviewItem parent = profile.getParentSecurityProfileID() == null ? null : itemMap.get(profile.getParentSecurityProfileID());
            (parent == null || parent == item ? root : parent).addChild(item);
        }
        return root;
    }
}
