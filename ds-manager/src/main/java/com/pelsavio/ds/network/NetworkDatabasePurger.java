/*
 * Runs two purge phases for network data during maintenance: first the three Counter3 tables, then
 * packet log data, each phase on its own read-uncommitted connection. An SQLException in a phase
 * is logged and passed to the exception callback without ending the method. Timing and a
 * maintenance metric are recorded after each phase whether it succeeded or failed. The shutdown
 * check is handed to every purge call and is also consulted between the two phases.
 */
package com.pelsavio.ds.network;

import com.dranotix.manager.core.scheduler.jobschedulers.jobs.MaintenanceJob;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.network.db.Counter3IPPeer;
import com.pelsavio.ds.network.db.Counter3Peer;
import com.pelsavio.ds.network.db.Counter3PortPeer;
import com.pelsavio.ds.network.db.PacketLogDataPeer;
import com.pelsavio.ds.platform.objects.ICheckShutdown;
import com.pelsavio.ds.platform.objects.IExceptionCallback;
import com.pelsavio.ds.platform.objects.db.AbstractDatabasePurger;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.profiling.TimingService;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkDatabasePurger extends AbstractDatabasePurger {

    protected static final Log log = LogFactory.getLog(NetworkDatabasePurger.class);
    
    @Override
    public void doPurge(Context context, int maxRowsPerLoop, int maxRowsPerLoopMin, final ICheckShutdown cc, IExceptionCallback exc) {
        // Set here as well as inside the try, so the timing calls after the block still have a
        // start time when beginConnection itself throws.
        long startTime = System.nanoTime();

         //Purge old counter3 records
        try (TNConnection connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
            startTime = System.nanoTime();
            // The three counter purges run in order on one connection; an SQLException in an
            // earlier one skips the later ones for this run.
            Counter3Peer.purge(connection, maxRowsPerLoop, cc);
            Counter3IPPeer.purge(connection, maxRowsPerLoop, cc);
            Counter3PortPeer.purge(connection, maxRowsPerLoop, cc);
            
            if (log.isDebugEnabled()) {
                long durationNanos = System.nanoTime() - startTime;
                // Integer division truncates to whole milliseconds, so 2,500,000 ns is logged as 2
                // ms.
                log.debug("Purged old Counter3 records in " + (durationNanos / 1000000) + " ms");
            }
            
        } catch (SQLException e) {
            log.error("Exception caught while removing old counters: ", e);
            exc.exceptionOccurred(e);
        }
        TimingService.getService().recordEventTime("Maintenance-PruneNetworkCounts", startTime);
        MaintenanceJob.publishMaintenanceMetricEvent("NetworkCountersPruning", startTime, context);
        
        // Skips the packet log phase when the shutdown check says to stop; by this point the
        // counter phase's timing and metric have already been published.
        if(!cc.canContinue()) {
            return;
        }
        
        //Purge old packet log records
        try (TNConnection connection = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
            startTime = System.nanoTime();
            PacketLogDataPeer.purge(connection, maxRowsPerLoop, cc);
            
            if (log.isDebugEnabled()) {
                long durationNanos = System.nanoTime() - startTime;
                log.debug("Purged old PacketLog records in " + (durationNanos / 1000000) + " ms");
            }
            
        } catch (SQLException e) {
            log.error("Exception caught while removing old packet log datas: ", e);
            exc.exceptionOccurred(e);
        }
        TimingService.getService().recordEventTime("Maintenance-PrunePacketLogs", startTime);
        MaintenanceJob.publishMaintenanceMetricEvent("PacketLogDataPruning", startTime, context);
    }
}
