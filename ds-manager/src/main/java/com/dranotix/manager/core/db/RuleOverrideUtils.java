package com.dranotix.manager.core.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.PersistentReadableObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The shared logic of the rule and rule metadata overrides of the modules: finding the overrides
 * that apply to a computer and its policy chain, and applying them to the rules in inheritance
 * order (the base policy first, the computer last), so that the nearest override wins.
 */
public final class RuleOverrideUtils
{
    private RuleOverrideUtils()
    {
    }

    /**
     * The overrides of the prototype's table made by the computer (when hostID is not null) or by
     * any policy of the chain.
     */
    public static <T, O extends IRuleOverride<T>> List<O> getRuleOverridesFor(Integer hostID, LinkedList<Integer> profileChain, O prototype,
        TNSession session) throws SQLException
    {
        Where owners = ownersWhere(hostID, profileChain, prototype);
        if (owners == null)
        {
            return new ArrayList<O>();
        }
        return select(prototype, new Criteria().where(owners), session);
    }

    /**
     * As above, for the overrides of one rule (objectID) only.
     */
    public static <T, O extends IRuleOverride<T>> List<O> getRuleOverridesFor(Integer hostID, LinkedList<Integer> profileChain, Integer objectID,
        O prototype, TNSession session) throws SQLException
    {
        Where owners = ownersWhere(hostID, profileChain, prototype);
        if (owners == null || objectID == null)
        {
            return new ArrayList<O>();
        }
        return select(prototype, new Criteria().where(new Where(prototype.getOverriddenIDColumn(), objectID).and(owners)), session);
    }

    /**
     * The overrides of the metadata of one rule (those of the metadata rows whose rule column is
     * ruleID) made by the computer or any policy of the chain.
     */
    public static <T extends PersistentReadableObject<?> & IMetadataOverrideable, O extends IRuleOverride<T>> List<O> getRuleMetadataOverridesFor(
        Integer hostID, LinkedList<Integer> profileChain, Integer ruleID, O prototype, T metadataPrototype, TNSession session)
        throws SQLException
    {
        Where owners = ownersWhere(hostID, profileChain, prototype);
        if (owners == null || ruleID == null)
        {
            return new ArrayList<O>();
        }
        @SuppressWarnings("unchecked")
        Class<T> metadataClass = (Class<T>)metadataPrototype.getClass();
        List<T> metadatas = PersistentPeer.doSelect(metadataClass,
            new Criteria().where(metadataPrototype.getRuleIDColumn(), ruleID).addPropertyToPopulate(metadataPrototype.getIDColumn()), session);
        if (metadatas.isEmpty())
        {
            return new ArrayList<O>();
        }
        List<Integer> metadataIDs = new ArrayList<Integer>();
        for (T metadata : metadatas)
        {
            metadataIDs.add(metadata.getID());
        }
        Where ofMetadata = new Where(prototype.getOverriddenIDColumn(), Where.IN, Types.INTEGER, metadataIDs.toArray());
        return select(prototype, new Criteria().where(ofMetadata.and(owners)), session);
    }

    private static Where ownersWhere(Integer hostID, LinkedList<Integer> profileChain, IRuleOverride<?> prototype)
    {
        Where owners = null;
        if (profileChain != null && !profileChain.isEmpty())
        {
            owners = new Where(prototype.getSecurityProfileIDColumn(), Where.IN, Types.INTEGER, profileChain.toArray());
        }
        if (hostID != null)
        {
            Where host = new Where(prototype.getHostIDColumn(), hostID);
            owners = owners == null ? host : owners.or(host);
        }
        return owners;
    }

    @SuppressWarnings("unchecked")
    private static <T, O extends IRuleOverride<T>> List<O> select(O prototype, Criteria criteria, TNSession session) throws SQLException
    {
        return new ArrayList<O>((List<O>)prototype.doSelect(criteria, session));
    }

    /**
     * Applies the overrides to the objects they override: for each object, those of the policies
     * in chain order (base policy first), then the computer's.
     *
     * @param indicateProfileOverrides also mark the overridden values for display
     */
    public static <T, O extends IRuleOverride<T>> void apply(Collection<T> objects, Collection<O> overrides, boolean indicateProfileOverrides,
        LinkedList<Integer> profileChain)
    {
        if (objects == null || objects.isEmpty() || overrides == null || overrides.isEmpty())
        {
            return;
        }
        Map<Integer, List<O>> byObject = new HashMap<Integer, List<O>>();
        for (O override : overrides)
        {
            if (override == null || override.getOverriddenID() == null)
            {
                continue;
            }
            List<O> list = byObject.get(override.getOverriddenID());
            if (list == null)
            {
                list = new ArrayList<O>();
                byObject.put(override.getOverriddenID(), list);
            }
            list.add(override);
        }
        for (T object : objects)
        {
            List<O> own = byObject.get(idOf(object));
            if (own == null)
            {
                continue;
            }
            if (profileChain != null)
            {
                for (Integer securityProfileID : profileChain)
                {
                    for (O override : own)
                    {
                        if (override.getHostID() == null && securityProfileID.equals(override.getSecurityProfileID()))
                        {
                            override.applyTo(object, indicateProfileOverrides);
                        }
                    }
                }
            }
            for (O override : own)
            {
                if (override.getHostID() != null)
                {
                    override.applyTo(object, indicateProfileOverrides);
                }
            }
        }
    }

    /**
     * The ID that overrides name: a metadata row's own ID, a rule's object ID.
     */
    private static Integer idOf(Object object)
    {
        if (object instanceof IMetadataOverrideable)
        {
            return ((IMetadataOverrideable)object).getID();
        }
        if (object instanceof IRuleOverrideable)
        {
            return ((IRuleOverrideable)object).getObjectID();
        }
        if (object instanceof VCPersistentObject)
        {
            return ((VCPersistentObject)object).getObjectID();
        }
        if (object instanceof PersistentReadableObject)
        {
            PersistentReadableObject<?> row = (PersistentReadableObject<?>)object;
            SchemaColumn<?> key = row.getPrimaryKeySchemaColumn();
            Number id = key == null ? null : row.getPropertyAsNumber(key.getName());
            return id == null ? null : Integer.valueOf(id.intValue());
        }
        return null;
    }
}
