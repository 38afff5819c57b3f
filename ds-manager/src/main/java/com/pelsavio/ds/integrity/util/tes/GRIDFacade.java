package com.pelsavio.ds.integrity.util.tes;

import com.dranotix.manager.core.db.CertifiedFingerprint;
import com.dranotix.manager.core.db.CertifiedFingerprintPeer;
import com.dranotix.manager.core.license.LicenseException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up reputation flags for file hashes in this order: in-memory caches, the certified
 * fingerprint table, then the GRID service. Hashes that GRID resolves with a non-zero flag are
 * written back to the table.
 */
public class GRIDFacade {

    /**
     * logger
     */
    protected static final Log log = LogFactory.getLog(GRIDFacade.class);

    /**
     * Known file cache size - adjust appropriately.
     */
    private static final int KNOWN_FILE_CACHE_CAPACITY = 20000;
    /**
     * Both caches are static, so entries are shared by all callers and sessions until evicted.
     */
    private static final int UNKNOWN_FILE_CACHE_CAPACITY = 20000;

    /**
     * Cache of hashes with a non-zero flag.
     */
    private static transient CacheMap<String, Integer> knownFileCache = new CacheMap<String, Integer>(KNOWN_FILE_CACHE_CAPACITY);

    /**
     * Cache of hashes the GRID service reported as unknown.
     */
    private static transient CacheMap<String, Integer> unknownFileCache = new CacheMap<String, Integer>(UNKNOWN_FILE_CACHE_CAPACITY);

    /**
     * Method to query GRID reputation module when filehash is provided first
     * we query the in-memory cache
     * if no result, we query the database certified fingerprint table for known filehash items
     * if no result, we query the GRID service
     *
     * @param identities A string array of file hashes to check
     * @param onlyCheckLocally skip the GRID service query if true
     * @param session database context
     * @return int array with the flag for each hash; 0 if unknown
     */
    public static int[] isFilesGood(final String[] identities, boolean onlyCheckLocally, final TNSession session) {

        List<CertifiedFingerprint> dbResult = null;
        SortedSet<String> set = null;
        SortedMap<String, Integer> map = null;
        List<CertifiedFingerprint> list = null;

        String[] queries = null;
        int[] gridResults = null;
        // identities must not be null, since its length is read before the try. Each result
        // position matches the same position in identities.
        int results[] = new int[identities.length];
        Calendar start = null;
        Calendar end = null;

        // initialize results -- 0 = not filtered
        Arrays.fill(results, 0);

        try {
            if (log.isDebugEnabled()) {
                log.debug("Size of original identies: " + identities.length);
            }
            // treeset is for operation fast
            set = new TreeSet<String>();
            // treemap is for fast search
            map = new TreeMap<String, Integer>();
            Integer flag = null;

            // Check for known/unknown hashes in memory cache first
            for (int i = 0; i < identities.length; i++) {
                // The known cache is checked before the unknown cache. A hash cached as unknown
                // yields 0 and skips the database and GRID until it is evicted.
                flag = knownFileCache.get(identities[i]);

                if (null == flag) {
                    flag = unknownFileCache.get(identities[i]);
                }

                // If the hash is in cache, use the cached flag
                if (null != flag) {
                    results[i] = flag;
                } else {
                    set.add(identities[i]);
                    // For duplicate hashes, map keeps only the last index, so only that position
                    // receives a database or GRID flag and earlier copies stay 0.
                    map.put(identities[i], new Integer(i));
                }
            }

            // continue query in-memory cache, query database to get the
            // filereputation information
            if (null != set && set.size() > 0) {
                // TreeSet drops duplicates and sorts, so queries are in sorted order.
                queries = set.toArray(new String[0]);
            }

            // query database to get known items in database
            if (null != queries && queries.length > 0) {
                if (log.isDebugEnabled()) {
                    log.debug("DB query size: " + queries.length);
                }

                if (log.isDebugEnabled()) {
                    start = Calendar.getInstance();
                }

                T0Connection t0Connection = null;
                try {
                    // Uses a secondary connection, which is closed in the finally even when the
                    // select fails.
                    t0Connection = session.getContext().beginT0Connection(Context.suggestSecondaryConnectionName());
                    dbResult = CertifiedFingerprintPeer.doSelect(
                        new Criteria().where(
                        		"FileID", Where.Operator.IN, Types.Type.VARCHAR, queries),
                        t0Connection);
                } finally {
                    session.getContext().close(t0Connection);
                }

                if (log.isDebugEnabled()) {
                    end = Calendar.getInstance();
                    log.debug("DB query time: " + (end.getTimeInMillis() - start.getTimeInMillis()));
                    start = Calendar.getInstance();
                }

                String identity = "";
                // fill item to result array, delete it from query set
                for (CertifiedFingerprint grid : dbResult) {
                    identity = grid.getFileID();
                    results[map.get(grid.getFileID()).intValue()] = grid.getFlag(); // put the corresponding flag
                    // Removing database hits leaves only the hashes still to be sent to GRID.
                    set.remove(identity); // delete the item from query frame
                    // Add known items to cache.
                    if (!knownFileCache.containsKey(identity)) {
                        knownFileCache.put(identity, grid.getFlag());
                    }
                }
                if (log.isDebugEnabled()) {
                    end = Calendar.getInstance();
                    log.debug("DB result comparision time: " + (end.getTimeInMillis() - start.getTimeInMillis()));
                }
            }

            // Rebuilt after database hits are removed. It is empty when everything was resolved
            // locally.
            queries = set.toArray(new String[0]);
            if (log.isDebugEnabled()) {
                log.debug("Size of gridQueries: " + queries.length);
            }

            if (queries.length > 0 && !onlyCheckLocally) {
                // query the GRID service for the remaining hashes
                if (log.isDebugEnabled()) {
                    start = Calendar.getInstance();
                }
                // gridResults[i] is read as the flag for queries[i].
                gridResults = GRIDService.isFilesGood(queries, session);

                if (log.isDebugEnabled()) {
                    end = Calendar.getInstance();
                    log.debug("GRID query time: " + (end.getTimeInMillis() - start.getTimeInMillis()));
                }

                int index = 0;
                list = new ArrayList<CertifiedFingerprint>();

                if (log.isDebugEnabled()) {
                    start = Calendar.getInstance();
                }
                for (int i = 0; i < queries.length; i++) {
                    // Only non-zero flags are cached as known and persisted. A zero flag goes to
                    // the unknown cache and is not stored.
                    if (gridResults[i] != 0) { // non-notknown result
                        index = map.get(queries[i]).intValue();
                        results[index] = gridResults[i];
                        list.add(new CertifiedFingerprint(queries[i], new Integer(gridResults[i])));
                        knownFileCache.put(queries[i], new Integer(gridResults[i]));
                    } else {
                        unknownFileCache.put(queries[i], new Integer(0));
                    }
                }

                if (log.isDebugEnabled()) {
                    end = Calendar.getInstance();
                    log.debug("result generate time: " + (end.getTimeInMillis() - start.getTimeInMillis()));
                    log.debug("gridCache size: " + knownFileCache.size());
                }
            }

            // list stays null when GRID was skipped or failed, so nothing is inserted.
            if (null != list && list.size() > 0) {
                // store the new known results in the database
                if (log.isDebugEnabled()) {
                    start = Calendar.getInstance();
                }
                T0Transaction t0Transaction = null;
                try {
                    t0Transaction = session.getContext().beginT0Transaction(Context.suggestSecondaryConnectionName());
                    CertifiedFingerprintPeer.doBatchInsert(list, t0Transaction);
                    session.getContext().commit(t0Transaction);
                } finally {
                    // Rollback discards the batch if the insert or commit throws. The caches were
                    // already updated either way.
                    session.getContext().rollback(t0Transaction);
                }

                if (log.isDebugEnabled()) {
                    end = Calendar.getInstance();
                    log.debug("DB insert time: " + (end.getTimeInMillis() - start.getTimeInMillis()));
                }
            }
        } catch (SQLException ex) {
            // Every failure is logged and swallowed. The caller gets whatever flags were filled
            // before it, with 0 elsewhere.
            log.error("GRID database query/update item: ", ex);
        } catch (java.rmi.RemoteException ex) {
            // Cache and database results are still returned, but nothing new is stored.
            log.warn("SOAP connection fail. Bypass memory and database caching.");
        } catch (com.dranotix.manager.core.license.LicenseException ex) {
            log.warn("Integrity license had past the grace period.");
        } catch (Exception ex) {
            log.error("GRID operation error item: ", ex);
        } finally {
            // release as much memory as possible

            if (dbResult != null) {
                dbResult.clear();
                dbResult = null;
            }
            if (set != null) {
                set.clear();
                set = null;
            }
            if (map != null) {
                map.clear();
                map = null;
            }
            if (list != null) {
                list.clear();
                list = null;
            }
        }
        return results;
    }

    /**
     * Determine for each hash whether its flag is 1.
     *
     * @param hashes
     * @param session
     * @return
     */
    public static boolean[] areFilesGood(String[] hashes, boolean onlyCheckLocally, TNSession session) {
        // Only flag 1 counts as good. Every other value, including other non-zero flags, gives
        // false.
        int[] result = isFilesGood(hashes, onlyCheckLocally, session);

        boolean[] returnArray = new boolean[result.length];
        for (int i = 0; i < result.length; i++) {
            returnArray[i] = (1 == result[i]);
        }

        return returnArray;
    }

    /**
     * Check the GRID cache to see if the hash is known.
     *
     * @param hash
     * @return
     */
    public static boolean cacheContains(String hash) {
        // Checks only the known cache, so a hash cached as unknown gives false.
        return knownFileCache.get(hash) != null;
    }

    /**
     * check if grid is available or not.
     */
    public static boolean canPing(TNSession session) {
        return GRIDService.canPing(session);
    }

}
