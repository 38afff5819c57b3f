package com.dranotix.manager.core.scheduler;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.PerformanceProfilePeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Performance profiles say how much work the job schedulers of a manager node take on at once. A profile is
 * a properties file: NAME, and for a job scheduler type T the key "T.maxJobsPerPass" (the most spooled jobs
 * one pass of T runs; 0 for no limit). Each manager node uses the profile assigned to it; the loaded profiles
 * are cached until reloaded.
 */
public class PerformanceProfile {

    public static final String NAME = "NAME";
    public static final String MAX_JOBS_PER_PASS_SUFFIX = ".maxJobsPerPass";

    /**
     * The properties of each profile, by profile ID.
     */
    private static final Map<Integer, Properties> loadedProfiles = new ConcurrentHashMap<Integer, Properties>();
    private static volatile boolean loaded = false;

    /**
     * The profile of a name, or null.
     */
    public static com.dranotix.manager.core.db.PerformanceProfile getPerformanceProfileByName(String name, ILimitedContext context) throws SQLException {
        try (T0Connection connection = context.beginT0Connection()) {
            List<com.dranotix.manager.core.db.PerformanceProfile> profiles = PerformanceProfilePeer.doSelect(new Criteria(new Where("Name", name)), connection);
            return profiles.isEmpty() ? null : profiles.get(0);
        }
    }

    /**
     * Checks the properties of a profile.
     *
     * @throws ValidationException when NAME is missing, a key is not one of a profile, or a limit is not a
     *         number of 0 or more
     */
    public static void validate(Properties properties) throws ValidationException {
        if (properties.getProperty(NAME) == null || properties.getProperty(NAME).trim().isEmpty()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.performanceProfile.nameMissing"));
        }
        for (String key : properties.stringPropertyNames()) {
            if (NAME.equals(key)) {
                continue;
            }
            if (!key.endsWith(MAX_JOBS_PER_PASS_SUFFIX)) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.performanceProfile.unknownProperty", new Object[] { key }));
            }
            String value = properties.getProperty(key).trim();
            int limit;
            try {
                limit = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                limit = -1;
            }
            if (limit < 0) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.performanceProfile.invalidValue", new Object[] { key, value }));
            }
        }
    }

    static String toText(Properties properties) {
        StringWriter writer = new StringWriter();
        try {
            properties.store(writer, null);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return writer.toString();
    }

    static Properties fromText(String text) {
        Properties properties = new Properties();
        if (text != null) {
            try {
                properties.load(new StringReader(text));
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return properties;
    }

    /**
     * Stores a profile: into the existing one when given, as a new one otherwise. With validateOnly the
     * properties are checked and nothing is stored.
     *
     * @return the ID of the profile stored; null with validateOnly
     */
    public static Integer importPerformanceProfile(com.dranotix.manager.core.db.PerformanceProfile existingOrNull, Properties properties,
            boolean validateOnly, ILimitedContext context) throws Exception {
        validate(properties);
        if (validateOnly) {
            return null;
        }
        com.dranotix.manager.core.db.PerformanceProfile profile = existingOrNull != null ? existingOrNull : new com.dranotix.manager.core.db.PerformanceProfile();
        profile.setName(properties.getProperty(NAME).trim());
        profile.setDefinedProperties(toText(properties));
        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            profile.save(transaction);
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }
        loadedProfiles.put(profile.getPerformanceProfileID(), properties);
        return profile.getPerformanceProfileID();
    }

    /**
     * The properties a profile defines, NAME included.
     */
    public static Properties dumpDefinedProperties(Integer performanceProfileID, ILimitedContext context) throws SQLException {
        try (T0Connection connection = context.beginT0Connection()) {
            com.dranotix.manager.core.db.PerformanceProfile profile = PerformanceProfilePeer.retrieveByPK(performanceProfileID, connection);
            Properties properties = fromText(profile.getDefinedProperties());
            properties.setProperty(NAME, profile.getName());
            return properties;
        }
    }

    /**
     * Reads the profiles again from the database.
     *
     * @param force - when false, reads only if they were never read
     */
    public static void reloadPerformanceProfiles(boolean force, ILimitedContext context) throws SQLException {
        if (loaded && !force) {
            return;
        }
        try (T0Connection connection = context.beginT0Connection()) {
            Map<Integer, Properties> profiles = new ConcurrentHashMap<Integer, Properties>();
            for (com.dranotix.manager.core.db.PerformanceProfile profile : PerformanceProfilePeer.doSelect(new Criteria(), connection)) {
                profiles.put(profile.getPerformanceProfileID(), fromText(profile.getDefinedProperties()));
            }
            loadedProfiles.putAll(profiles);
            loadedProfiles.keySet().retainAll(profiles.keySet());
            loaded = true;
        }
    }

    /**
     * The most spooled jobs one pass of the job scheduler type runs on this manager node, from the node's
     * profile; 0 for no limit.
     */
    public static int getMaxJobsPerPass(JobScheduler.Type type, ILimitedContext context) {
        try {
            reloadPerformanceProfiles(false, context);
            Integer profileID;
            try (T0Connection connection = context.beginT0Connection()) {
                ManagerNode node = ManagerNodePeer.retrieveByPK(ManagerGlobals.getManagerNodeID(), connection);
                profileID = node.getPerformanceProfileID();
            }
            Properties properties = profileID == null ? null : loadedProfiles.get(profileID);
            if (properties == null) {
                return 0;
            }
            String value = properties.getProperty(type.getDescriptor() + MAX_JOBS_PER_PASS_SUFFIX);
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (Exception ex) {
            return 0;
        }
    }
}
