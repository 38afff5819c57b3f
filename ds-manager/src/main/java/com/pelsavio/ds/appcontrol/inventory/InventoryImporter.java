/*
 * Writes a host's inventory into the database. Each incoming InventoryItem is first wrapped with
 * the host's identity as a DenormalizedBinaryInfo, then converted to a persistent
 * AppControlInventoryItem and queued in a batch insert list that is flushed and committed inside
 * one transaction. Certificate inventory is accepted but not stored.
 */
package com.pelsavio.ds.appcontrol.inventory;

import com.dranotix.manager.core.db.Host;
import com.dranotix.persistence1.PersistentObjectBatchInsertList;
import com.pelsavio.ds.appcontrol.core.protocol.objects.InventoryCertificate;
import com.pelsavio.ds.appcontrol.core.protocol.objects.InventoryItem;
import com.pelsavio.ds.appcontrol.db.AppControlInventoryItem;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InventoryImporter {
    private static final Log log = LogFactory.getLog(InventoryImporter.class);
    /**
     * The host whose identity is attached to every item this importer writes.
     */
    private final Host host;

    public InventoryImporter(Host host) {
        this.host = host;
    }

    /**
     * Ignores its argument and only logs a warning.
     */
    public void importInventoryCertificates(Iterable<InventoryCertificate> inventoryCertificates) throws SQLException {
        log.warn("Certificate inventory not implemented");
    }

    public void importInventory(List<InventoryItem> inventoryDB, Context context) throws SQLException {
        List<DenormalizedBinaryInfo> indexList = new ArrayList<>();

        // denormalize the inventory items for the host
        for (InventoryItem entry : inventoryDB) {
            indexList.add(new DenormalizedBinaryInfo(host, entry));
        }

        // save the inventory items for the host
        TNTransaction transaction = null;
        try {
            transaction = context.beginTransaction();
            PersistentObjectBatchInsertList<AppControlInventoryItem> toInsert = new PersistentObjectBatchInsertList<>();
            for (DenormalizedBinaryInfo entry : indexList) {
                AppControlInventoryItem item = AppControlInventoryItem.fromTransportObject(entry);
                // entries that produce no item are skipped
                if (item == null) {
                    continue;
                }
                toInsert.addWithThrow(item, transaction);
            }
            // Flushed before commit so items still queued in the batch list are written inside the
            // transaction being committed.
            toInsert.flush(transaction);
            context.commit(transaction);
        } finally {
            // Called on every exit path: after a successful commit, after any exception, and with
            // a null transaction if beginTransaction itself threw.
            context.rollback(transaction);
        }
    }
}
