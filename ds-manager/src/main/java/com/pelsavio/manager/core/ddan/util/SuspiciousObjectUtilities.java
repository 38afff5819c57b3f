package com.pelsavio.manager.core.ddan.util;

import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.manager.core.ddan.db.SuspiciousObjectList;
import com.pelsavio.manager.core.ddan.db.SuspiciousObjectListPeer;

import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;

/**
 * The tenant's suspicious object list: keeping what was downloaded, clearing it, and when each
 * happened. Callers hold the PROCESS_SUSPICIOUS_OJBECTS lock around changes.
 */
public class SuspiciousObjectUtilities {
    private static final SuspiciousObjectUtilities instance = new SuspiciousObjectUtilities();

    protected SuspiciousObjectUtilities() {
    }

    public static SuspiciousObjectUtilities getInstance() {
        return instance;
    }

    /**
     * Empties the list; agents updated before now get the empty list on their next update.
     */
    public void clearSOList(TNTransaction transaction) throws SQLException {
        SuspiciousObjectList list = getOrCreate(transaction);
        list.setContent("");
        list.setLastUpdateDate(null);
        list.setLastClearDate(new Date());
        list.save(transaction);
    }

    /**
     * Records a download: the query date always, the content and update date when the list
     * changed.
     *
     * @return whether the list changed
     */
    public boolean saveSOList(String content, TNTransaction transaction) throws SQLException {
        SuspiciousObjectList list = getOrCreate(transaction);
        Date now = new Date();
        list.setLastQueryDate(now);
        boolean changed = !Objects.equals(list.getContent(), content == null ? "" : content);
        if (changed) {
            list.setContent(content == null ? "" : content);
            list.setLastUpdateDate(now);
        }
        list.save(transaction);
        return changed;
    }

    /**
     * The list as downloaded, empty when there is none.
     */
    public String getSOList(ILimitedContext context) throws SQLException {
        SuspiciousObjectList list = retrieve(context);
        return list == null ? "" : list.getContent();
    }

    public static Date getSoListLastQueryDate(ILimitedContext context) throws SQLException {
        SuspiciousObjectList list = retrieve(context);
        return list == null ? null : list.getLastQueryDate();
    }

    public static Date getSoListLastUpdateDate(ILimitedContext context) throws SQLException {
        SuspiciousObjectList list = retrieve(context);
        return list == null ? null : list.getLastUpdateDate();
    }

    public static Date getSoListLastClearDate(ILimitedContext context) throws SQLException {
        SuspiciousObjectList list = retrieve(context);
        return list == null ? null : list.getLastClearDate();
    }

    private static SuspiciousObjectList retrieve(ILimitedContext context) throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            return SuspiciousObjectListPeer.retrieve(connection);
        }
    }

    private static SuspiciousObjectList getOrCreate(TNTransaction transaction) throws SQLException {
        SuspiciousObjectList list = SuspiciousObjectListPeer.retrieve(transaction);
        return list != null ? list : new SuspiciousObjectList();
    }
}
