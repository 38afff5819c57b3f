package com.pelsavio.ds.events.api;

import com.pelsavio.ds.crypto.SelectiveEncryptionProperties;
import com.pelsavio.ds.events.entities.utilities.ObjectCodeMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * This class stores the properties for a tenants event store.
 * It contains the tenant-specific storage that the tenants
 * event store resides in and all the mappings per event 
 * type. The event type mappings are keyed by the prefix
 * followed by the event type's code.
 *
 */
public class TenantEventStorageProperties extends SelectiveEncryptionProperties
{
    private static final long serialVersionUID = 6668629551121578920L;

    /** Property key for the storage id in general database mapping */
    public static final String STORAGEID = "events.storage.id";

    /** Property key for the storage name in general database mapping */
    public static final String STORAGENAME = "events.storage.name";

    /** Property key for the user used to access the storage id in general events database mapping */
    public static final String USER = "events.storage.user";

    /** Property key for the password used to access the storage id in general events database mapping */
    public static final String PASSWORD = "events.storage.pw";
             
    /** Per-tenant unique prefix for the global events entity properties */
    public static final String PREFIX = "events.";
    
    /** Property key for the storage id in event store mapping */
    public static final String DBWRITER_STORAGEID = "dbwriter.storage.id";

    /** Property key for the storage name in event store mapping */
    public static final String DBWRITER_STORAGENAME = "dbwriter.storage.name";

    /** Property key for the user used to access the storage id in event store database mapping */
    public static final String DBWRITER_USER = "dbwriter.storage.user";

    /** Property key for the password used to access the storage id in event store database mapping */
    public static final String DBWRITER_PASSWORD = "dbwriter.storage.pw";
             
    /** Per-tenant unique prefix for the event store entity properties */
    public static final String DBWRITER_PREFIX = "dbwriter.";
    
    /**
     * Keys of both prefixes are listed, so credentials of either storage kind go through
     * setEncryptedProperty.
     */
    private static final String[] encryptedProperties = {USER, PASSWORD, DBWRITER_USER, DBWRITER_PASSWORD};

    /**
     * constructor - default to regular event storage
     */
    public TenantEventStorageProperties() {
        this(PREFIX);
    }
    
    /** Create a TenantEventStorageProperties for the given prefix
     * 
     */
    public TenantEventStorageProperties(String prefix) {
        // Only the two prefixes are accepted; a null prefix throws NullPointerException here. The
        // prefix is final, so an instance never switches storage kind.
        if (!prefix.equals(PREFIX) && !prefix.equals(DBWRITER_PREFIX)) {
            throw new IllegalArgumentException("Invalid prefix");
        }
        this.prefix = prefix;
    }

    public String getPrefix() { return prefix; }
    
    /** Get the storage id for the per-tenant database for the type
     */
    public String getStorageID() {
        return getProperty(getStorageIDPropertyName());
    }
    
    public String getStorageIDPropertyName() {
        // Each *PropertyName getter picks the dbwriter key for the dbwriter prefix and the events
        // key otherwise.
        return prefix.equals(DBWRITER_PREFIX) ? DBWRITER_STORAGEID : STORAGEID;    	
    }
    
    public String getStorageName() {
        return getProperty(getStorageNamePropertyName());
    }
    
    public String getStorageNamePropertyName() {
        return prefix.equals(DBWRITER_PREFIX) ? DBWRITER_STORAGENAME : STORAGENAME; 
    }
    
    public String getUser() {
        return getProperty(getUserPropertyName());
    }
    
    public String getUserPropertyName() {
        return prefix.equals(DBWRITER_PREFIX) ? DBWRITER_USER : USER;
    }
    
    public String getPassword() {
         return getProperty(getPasswordPropertyName());
    }
    public String getPasswordPropertyName() {
        return prefix.equals(DBWRITER_PREFIX) ? DBWRITER_PASSWORD : PASSWORD;
    }
    
    private final String prefix;
    
    /**
     * Looks up the type by its toString form.
     */
    public static String getEventKey(final EventType type) {
        return getEventKey(type.toString());
    }
    
    public static String getEventKey(final String type) {
        return getEventKey(type, PREFIX);
    }

    /**
     * The key is the prefix followed by the type's code from ObjectCodeMapper. It is null when the
     * type has no code, so callers must handle null.
     */
    public static String getEventKey(final String type, final String prefix) {
        String suffix = ObjectCodeMapper.getObjectToCodeMap().get(type);
        return (suffix == null) ? null : prefix + suffix;
    }
    
    public static List<String> getEncryptedProperties() {
        // The list is backed by the private array: set writes through to it, while add and remove
        // throw.
        return Arrays.asList(encryptedProperties);
    }

    @Override
    public Object setProperty(String key, String value)
    {
        // Exact, case-sensitive match. Any other key is stored unencrypted by the superclass.
        for (String k : encryptedProperties) {
            if (k.equals(key)) {
                return setEncryptedProperty(key, value);
            }
        }
        return super.setProperty(key, value);
    }
    
    /** Go through each event type and create a map of TenantEventStorageProperties
     * to the list of event types stored in that TenantEventStorageProperties. 
     * @param eventTypes the collection of types to get the properties map for
     * @return the map of storage properties to event streams
     */
    public Map<TenantEventStorageProperties, Set<String>> getTenantPropsMap(Set<String> eventTypes) {
        return getTenantPropsMap(eventTypes, getPrefix());
    }
    /** Go through each event type and create a map of TenantEventStorageProperties
     * to the list of event types stored in that TenantEventStorageProperties. 
     * @param eventTypes the collection of types to get the properties map for
     * @param prefix the prefix used to build the event keys
     * @return the map of storage properties to event streams
     */
    public Map<TenantEventStorageProperties, Set<String>> getTenantPropsMap(Set<String> eventTypes,
            String prefix) {
        // getInstanceForEventType yields only this or null, so the map has at most two keys. The
        // null key (which HashMap allows) collects types with no mapping.
        Map<TenantEventStorageProperties, Set<String>> map = new HashMap<TenantEventStorageProperties, Set<String>>();
        for (String eventType : eventTypes) {
            TenantEventStorageProperties tenantProps = getInstanceForEventType(eventType, prefix);
            if (!map.containsKey(tenantProps)) {
                map.put(tenantProps, new HashSet<String>());
            }
            map.get(tenantProps).add(eventType);
        }
        return map;
    }
    
    public TenantEventStorageProperties getInstanceForEventType(String eventType) {
        return getInstanceForEventType(eventType, getPrefix());
    }
    
    public TenantEventStorageProperties getInstanceForEventType(String eventType, String prefix) {
        String eventKey = getEventKey(eventType, prefix);
        // Returns this same object, not a copy, when the event type has an entry.
        if ((eventKey != null) && containsKey(eventKey))
            return this;
        return null;
    }    
    
    @Override
    public boolean equals(Object object)
    {
        // The instanceof test also returns false for null. The prefix is not compared, so
        // instances whose entries match are equal whatever their prefix.
        if (!(object instanceof TenantEventStorageProperties))
        {
            return false;
        }
        if (this == object)
        {
            return true;
        }
        TenantEventStorageProperties other = (TenantEventStorageProperties) object;
        return new EqualsBuilder().append(entrySet(), other.entrySet()).isEquals();
    }

    @Override
    public int hashCode()
    {
        // Follows the entries as equals does, so the hash changes whenever a property changes. Do
        // not modify an instance while it is a key in a hash map, as in getTenantPropsMap.
        return entrySet().hashCode();
    }
}
