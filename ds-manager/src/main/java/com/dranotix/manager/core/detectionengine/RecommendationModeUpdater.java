package com.dranotix.manager.core.detectionengine;

import com.dranotix.commoncore.detectionengine.Rule;
import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.manager.core.db.RecommendableVCPersistentObject;
import com.dranotix.persistence1.PersistentPeerUtilities;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps a module's elements' recommendations mode in line with the detection rules: an element
 * some rule's action names (by TBUID or ID) is recommendable (1), one no rule names is not (0);
 * an element the administrator set to ignore recommendations (2) keeps that. The module's
 * subclass loads its elements and may widen or narrow the two sets.
 */
public abstract class RecommendationModeUpdater<T extends RecommendableVCPersistentObject>
{
    /** No detection rule can recommend the element. */
    public static final int MODE_NOT_RECOMMENDABLE = 0;
    /** Recommendations are on for the element. */
    public static final int MODE_ON = 1;
    /** The administrator ignores recommendations for the element. */
    public static final int MODE_IGNORED = 2;

    static final String RECOMMENDATIONSMODE = "RecommendationsMode";

    private final List<T> objects;
    private final Map<Integer, T> idMap = new LinkedHashMap<>();
    private final Map<String, T> tbuidMap = new LinkedHashMap<>();

    protected RecommendationModeUpdater(TNSession session) throws SQLException
    {
        List<T> loaded = loadPersistentObjects(session);
        this.objects = loaded == null ? new ArrayList<T>() : loaded;
        for (T o : objects)
        {
            idMap.put(o.getID(), o);
            if (o.getTBUID() != null && !o.getTBUID().isEmpty())
            {
                tbuidMap.put(o.getTBUID(), o);
            }
        }
    }

    /** The element type of the module's elements (as the rules' actions name it). */
    protected abstract SecurityConfigurationElementAssignmentAction.ElementType getElementType();

    /** The module's elements (at least ID, TBUID and RecommendationsMode populated). */
    protected abstract List<T> loadPersistentObjects(TNSession session) throws SQLException;

    /** The elements loaded, with their modes as updated. */
    public Collection<T> getUpdatedObjects()
    {
        return Collections.unmodifiableList(objects);
    }

    /** The elements by ID. */
    public Map<Integer, T> getIdMap()
    {
        return idMap;
    }

    /** The element an action names, or null. */
    protected T find(SecurityConfigurationElementAssignmentAction action)
    {
        if (action.getTBUID() != null && !action.getTBUID().isEmpty())
        {
            return tbuidMap.get(action.getTBUID());
        }
        return action.getId() == null ? null : idMap.get(action.getId());
    }

    /** The element-assignment actions of the rules for this element type. */
    protected List<SecurityConfigurationElementAssignmentAction> actionsOfType(Collection<Rule> rules)
    {
        List<SecurityConfigurationElementAssignmentAction> actions = new ArrayList<>();
        if (rules == null)
        {
            return actions;
        }
        for (Rule rule : rules)
        {
            if (rule != null && rule.getAction() instanceof SecurityConfigurationElementAssignmentAction)
            {
                SecurityConfigurationElementAssignmentAction action = (SecurityConfigurationElementAssignmentAction) rule.getAction();
                if (getElementType().equals(action.getElementType()))
                {
                    actions.add(action);
                }
            }
        }
        return actions;
    }

    /** The elements the rules' actions name. */
    protected Set<T> getRecommendedObjectsFoundInRules(Collection<Rule> rules)
    {
        Set<T> found = new HashSet<>();
        for (SecurityConfigurationElementAssignmentAction action : actionsOfType(rules))
        {
            T o = find(action);
            if (o != null)
            {
                found.add(o);
            }
        }
        return found;
    }

    /** The elements that are never recommendable whatever the rules say (none here). */
    protected Set<T> getObjectsDisabledForRecommendation(Collection<Rule> rules)
    {
        return new HashSet<>();
    }

    /** The mode an element gets. */
    static int newMode(int current, boolean recommended, boolean disabled)
    {
        if (current == MODE_IGNORED)
        {
            return MODE_IGNORED;
        }
        return recommended && !disabled ? MODE_ON : MODE_NOT_RECOMMENDABLE;
    }

    protected static int modeOf(RecommendableVCPersistentObject o)
    {
        Number n = o.getPropertyAsNumber(RECOMMENDATIONSMODE);
        return n == null ? MODE_NOT_RECOMMENDABLE : n.intValue();
    }

    /**
     * Gives each element its mode and writes the changed ones (only their RecommendationsMode
     * column).
     *
     * @return how many changed
     */
    public int updateRecommendationModeFlags(Collection<Rule> rules, TNSession session) throws SQLException
    {
        Set<T> recommended = getRecommendedObjectsFoundInRules(rules);
        Set<T> disabled = getObjectsDisabledForRecommendation(rules);
        List<T> changed = new ArrayList<>();
        for (T o : objects)
        {
            int current = modeOf(o);
            int mode = newMode(current, recommended.contains(o), disabled.contains(o));
            if (mode != current)
            {
                o.setProperty(RECOMMENDATIONSMODE, Integer.valueOf(mode));
                changed.add(o);
            }
        }
        if (!changed.isEmpty())
        {
            PersistentPeerUtilities.doUpdate(changed, session);
        }
        return changed.size();
    }
}
