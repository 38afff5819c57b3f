/*
 * Builds one status row per manager node for a dashboard widget, and only when the context is T0.
 * On load it first reads the CPU and memory warning and critical thresholds from hidden system
 * settings, falling back to the defaults when a pair is inconsistent. It then selects every
 * manager node and, for each one, fills a DisplayInfo from two sources: JVM stats give the CPU and
 * memory sparklines and status dots, and manager history in the widget's time range gives the job
 * and system event series. CPU and memory graphs are rendered per node right away. Job and event
 * graphs wait until all nodes are gathered, so renderGraphs can draw them all on one shared scale.
 */
package com.dranotix.manager.webclient.screens.widgets;

import com.dranotix.commoncore.images.GraphCache;
import com.dranotix.commoncore.images.SparkLine;
import com.dranotix.manager.core.Colors;
import com.dranotix.manager.core.db.JVMStats;
import com.dranotix.manager.core.db.JVMStatsPeer;
import com.dranotix.manager.core.db.ManagerHistory;
import com.dranotix.manager.core.db.ManagerHistoryPeer;
import com.dranotix.manager.core.db.ManagerNode;
import com.dranotix.manager.core.db.ManagerNodePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.T0Connection;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** creates the Node Status Widget */

public class NodeStatusWidget extends BaseWidget {
    // Warning and critical thresholds for CPU usage and Memory usage come from hidden system settings.
    // They are used to decide when to display a warning or critical status dot.

    // Settings to compare memory usage to
    private static final int DEFAULT_MEMORY_WARNING_THRESHOLD = 70;
    private static final int DEFAULT_MEMORY_CRITICAL_THRESHOLD = 85;
    /**
     * The thresholds are static, so every widget instance shares them and each T0 load overwrites
     * them. Until a load runs they hold the defaults.
     */
    private static int memoryWarningThreshold = DEFAULT_MEMORY_WARNING_THRESHOLD;
    private static int memoryCriticalThreshold = DEFAULT_MEMORY_CRITICAL_THRESHOLD;

    // Settings to compare CPU usage to
    private static final int DEFAULT_CPU_WARNING_THRESHOLD = 70;
    private static final int DEFAULT_CPU_CRITICAL_THRESHOLD = 85;
    /**
     * Same static sharing as the memory thresholds: a T0 load replaces these values for all
     * instances.
     */
    private static int cpuWarningThreshold = DEFAULT_CPU_WARNING_THRESHOLD;
    private static int cpuCriticalThreshold = DEFAULT_CPU_CRITICAL_THRESHOLD;

    // Color for the background line in the JVM memory usage graph
    private static final Color BACKGROUND_LINE_COLOR = Color.ORANGE.darker();

    /**
     * Holds one entry per manager node, in the order the node query returns them.
     * gatherInfoForNode fills each entry, renderGraphs later adds the job and event graph keys,
     * and getDisplayInfo exposes the list.
     */
    private List<DisplayInfo> displayInfos = new ArrayList<DisplayInfo>();

    /**
     * In a non-T0 context nothing is queried and displayInfos stays empty.
     */
    protected void onLoad() throws Exception {
        // Only loaded for T0
        if (context.isT0()) {
            T0Connection t0Connection = null;
            try {
                // The connection is closed in the finally block even if a settings or stats query
                // throws. renderGraphs runs after the close and works only from the arrays already
                // gathered.
                t0Connection = context.beginT0Connection();
                cpuWarningThreshold = Settings.loadSystemSettingAsInt(SystemSettingHidden.cpuWarningThreshold, t0Connection);
                cpuCriticalThreshold = Settings.loadSystemSettingAsInt(SystemSettingHidden.cpuCriticalThreshold, t0Connection);
                // The pair is rejected if critical is below warning, critical is above 100, or
                // warning is zero or negative. Both values are then reset together. For example,
                // warning 90 with critical 80 reverts to 70/85. Equal values, such as 80/80, are
                // accepted.
                if((cpuCriticalThreshold < cpuWarningThreshold)
                        || (cpuCriticalThreshold > 100)
                        || (cpuWarningThreshold <= 0)) {
                    cpuWarningThreshold = DEFAULT_CPU_WARNING_THRESHOLD;
                    cpuCriticalThreshold = DEFAULT_CPU_CRITICAL_THRESHOLD;
                }
                memoryWarningThreshold = Settings.loadSystemSettingAsInt(SystemSettingHidden.memoryWarningThreshold, t0Connection);
                memoryCriticalThreshold = Settings.loadSystemSettingAsInt(SystemSettingHidden.memoryCriticalThreshold, t0Connection);
                // The same validation as for CPU: an inconsistent memory pair falls back to 70/85
                // as a pair.
                if((memoryCriticalThreshold < memoryWarningThreshold)
                        || (memoryCriticalThreshold > 100)
                        || (memoryWarningThreshold <= 0)) {
                    memoryWarningThreshold = DEFAULT_MEMORY_WARNING_THRESHOLD;
                    memoryCriticalThreshold = DEFAULT_MEMORY_CRITICAL_THRESHOLD;
                }

                // An empty Criteria selects all nodes, so each node in the table gets a row.
                List<ManagerNode> managerNodes = ManagerNodePeer.doSelect(new Criteria(), t0Connection);
                for (ManagerNode managerNode : managerNodes) {
                    gatherInfoForNode(managerNode, t0Connection);
                }
            } finally {
                context.close(t0Connection);
            }

            renderGraphs();
        }
    }

    /**
     * Fills a DisplayInfo for one node and appends it to displayInfos. The job and event arrays
     * stored here have no graph keys until renderGraphs runs.
     */
    private void gatherInfoForNode(ManagerNode managerNode, T0Connection t0Connection) throws Exception {
        DisplayInfo displayInfo = new DisplayInfo();
        displayInfo.setManagerNodeName(managerNode.getName());

        // Use the unrounded time filter so that data is sampled from the exact time range.
        TimeFilter timeFilter = getUnroundedTimeFilter();

        // Need data points for...system stats (cpu/memory)
        gatherSystemStats(managerNode.getManagerNodeID(), timeFilter, displayInfo, t0Connection);

        // Need system event and Manager Job data from ManagerHistory table.
        Criteria criteria = new Criteria();
        // History is limited to this node and then to rows whose StartDate falls in the unrounded
        // time filter.
        criteria.where("ManagerNodeID", managerNode.getManagerNodeID());
        timeFilter.appendToCriteria(criteria, "managerhistory2s", "StartDate");
        List<ManagerHistory> managerHistories = ManagerHistoryPeer.doSelect(criteria, t0Connection);

        // One query result feeds both samplers, so jobs and system events share the same rows and
        // buckets.
        gatherManagerJobsData(managerHistories, displayInfo);
        gatherSystemEventData(managerHistories, displayInfo);

        displayInfos.add(displayInfo);

    }

    private void gatherManagerJobsData(List<ManagerHistory> managerHistories, DisplayInfo displayInfo) {
        // Each history row's total job count is placed into the bucket covering its start date,
        // between previousNow and now. The raw array is kept for renderGraphs, and the sampler's
        // total becomes the displayed job count.
        AveragingSampler sampler = new AveragingSampler(previousNow, now, getHoursPerSampleBucket());
        for (ManagerHistory history : managerHistories) {
            sampler.addSample(history.getStartDate(), history.getTotalJobCount());
        }
        float[] values = sampler.getValues(AveragingSampler.InterpolationMode.NONE, false, 2);
        displayInfo.setManagerJobsGraph(values);
        displayInfo.setTotalManagerJobs(sampler.getTotal());
    }

    private void gatherSystemEventData(List<ManagerHistory> managerHistories, DisplayInfo displayInfo) {
        // Mirrors the job sampling but uses the system event count of each row. The array and
        // total go into the matching event fields.
        AveragingSampler sampler = new AveragingSampler(previousNow, now, getHoursPerSampleBucket());
        for (ManagerHistory history : managerHistories) {
            sampler.addSample(history.getStartDate(), history.getTotalSystemEventCount());
        }
        float[] values = sampler.getValues(AveragingSampler.InterpolationMode.NONE, false, 2);
        displayInfo.setSystemEventsGraph(values);
        displayInfo.setTotalSystemEvents(sampler.getTotal());
    }

    /**
     * This one pulls from JVMStats to gather the CPU and Memory data for the node.
     */
    protected void gatherSystemStats(Integer managerNodeId, TimeFilter timeFilter, DisplayInfo displayInfo, T0Connection t0Connection) throws Exception {
        // The stats are sorted by time because the later steps depend on order. checkForCpuStatus
        // reads the last three entries as the newest, and the memory loop leaves the last entry as
        // the current value.
        List<JVMStats> systemStatus = getManagerNodeSystemStatus(managerNodeId, timeFilter, t0Connection);
        sortSystemStatusByTime(systemStatus);

        gatherCpuData(systemStatus, displayInfo);
        // Any exception from the CPU status check is swallowed. The node then simply has no CPU
        // dot, and memory data is still gathered.
        try {
            checkForCpuStatus(systemStatus, displayInfo);
        }
        catch (Exception e) {}
        gatherMemoryData(systemStatus, displayInfo);
    }

    /** Loads the JVM stats of the node within the time filter */
    protected List<JVMStats> getManagerNodeSystemStatus(Integer managerNodeId, TimeFilter timeFilter, T0Connection t0Connection) throws SQLException {
        // Stats are filtered by node ID and by their Time column against the given filter.
        Criteria criteria = new Criteria();
        criteria.where("ManagerNodeID", managerNodeId);
        timeFilter.appendToCriteria(criteria, "jvmstats", "Time");
        return JVMStatsPeer.doSelect(criteria, t0Connection);
    }

    private void sortSystemStatusByTime(List<JVMStats> systemStats) {
        if (systemStats != null) {
            // Sorts in place, ascending by time. Every stat needs a non-null time for the
            // comparison.
            systemStats.sort(
                    (o1, o2) -> o1.getTime().compareTo(o2.getTime())
            );
        }
    }

    /**
     *
     * @param systemStats The list of system status information
     */
    protected void gatherMemoryData(List<JVMStats> systemStats, DisplayInfo displayInfo) throws Exception {
        SparkLine sparkLine = getInlineSparkLine();
        // With no stats, the memory text is the localized unknown string. No graph key and no
        // status icon are set.
        if (systemStats.isEmpty()) {
            displayInfo.setCurrentMemoryUsedString(PlatformResources.UNKNOWN.getString(getLocale()));
            return; // Don't set the spark line
        }

    	int hoursPerBucket = getHoursPerSampleBucket();
    	AveragingSampler systemMemorySampler = new AveragingSampler(previousNow, now, hoursPerBucket);
    	AveragingSampler jvmMemorySampler = new AveragingSampler(previousNow, now, hoursPerBucket);
        int currentMemoryPercentUsed = 0;

    	for (JVMStats stat :systemStats)
    	{
            // Because the list is sorted, the value left in currentMemoryPercentUsed after the
            // loop comes from the newest sample.
            currentMemoryPercentUsed = stat.getNativeMemoryPercentUsed();
    		Date sampleDate = stat.getTime();
    		systemMemorySampler.addSample(sampleDate, currentMemoryPercentUsed);

    		// Scale the JVM memory by the native memory used, giving its share of the system memory percentage.
    		long totalJvmMemoryUsage = stat.getNonHeapSize() + stat.getHeapSize();
            long nativeMemoryUsed = stat.getNativeMemoryUsed();
    		long jvmPercent = 0;
            if(nativeMemoryUsed > 0L)
            {
    		    // For example, heap plus non-heap of 2 GB, native use of 8 GB and 60% system use
    		    // give 2*60/8 = 15. Long division truncates the result. When native use is 0,
    		    // jvmPercent stays 0 and no division happens.
    		    jvmPercent = (totalJvmMemoryUsage * currentMemoryPercentUsed) / nativeMemoryUsed;
            }
    		jvmMemorySampler.addSample(sampleDate, jvmPercent);
    	}

    	// Both series share a fixed 0 to 100 range. This lets the JVM share, drawn as a darker
    	// orange background line, be read against the system line.
    	float systemMemoryValues[] = systemMemorySampler.getValues(AveragingSampler.InterpolationMode.NONE, true, 2);
    	float jvmMemoryValues[] = jvmMemorySampler.getValues(AveragingSampler.InterpolationMode.NONE, true, 2);
        sparkLine.setMinimumLimit(0f);
        sparkLine.setMaximumLimit(100f);
        sparkLine.setValues(systemMemoryValues);
        sparkLine.addBackgroundLine(jvmMemoryValues, BACKGROUND_LINE_COLOR);
        sparkLine.setShowFinalDot(true);
        displayInfo.setMemoryUsedGraphKey(renderAndReturnGraphKey(sparkLine));
        displayInfo.setCurrentMemoryUsedString(getFormatedMemoryPercentUsage(currentMemoryPercentUsed));

        // Only the newest sample is compared, and critical is checked first. With 70/85, a value
        // of 90 gives critical, 75 gives warning, and 60 leaves the icon null.
        if(currentMemoryPercentUsed >= memoryCriticalThreshold) {
            displayInfo.setMemoryStatusIcon(PlatformAssetPaths.getDotIconAssetPath(Colors.ALERT_CRITICAL));
        }
        else if(currentMemoryPercentUsed >= memoryWarningThreshold) {
            displayInfo.setMemoryStatusIcon(PlatformAssetPaths.getDotIconAssetPath(Colors.ALERT_WARNING));
        }
    }

    /** Format the current memory usage to look "nice" */
    protected String getFormatedMemoryPercentUsage(int currentMemoryPercentUsed) {
        // Formats the percentage through the resource bundle key, passing the number as a string.
        return rm.format("all.widget.nodeStatus.memoryPercentFormat", String.valueOf(currentMemoryPercentUsed));
    }

    /** Renders the spark line and returns its graph cache key */
    protected String renderAndReturnGraphKey(SparkLine sparkLine) throws Exception {
        // GraphCache renders the spark line and returns the key that the page later uses for the
        // image.
        return GraphCache.render(sparkLine, context);
    }


    /**
     *
     * @param systemStats The list of system status information
     */
    protected void gatherCpuData(List<JVMStats> systemStats, DisplayInfo displayInfo) throws Exception {
        SparkLine sparkLine = getInlineSparkLine();
        // With no stats, the CPU average shows the localized unknown string and no CPU graph key
        // is set.
        if(systemStats.isEmpty()) {
            displayInfo.setCpuAverage(PlatformResources.UNKNOWN.getString(getLocale()));
            return;
        }

        AveragingSampler sampler = new AveragingSampler(previousNow, now, getHoursPerSampleBucket());
        for (JVMStats stat : systemStats) {
            sampler.addSample(stat.getTime(), stat.getSummaryNativeCPUAverageUsage());
        }
        // The bucketed values feed only the graph. The displayed average is computed below from
        // the raw samples.
        float values[] = sampler.getValues(AveragingSampler.InterpolationMode.NONE, true, 2);

        sparkLine.setMaximumLimit(100f);
        sparkLine.setMinimumLimit(0f);
        sparkLine.setValues(values);
        displayInfo.setCpuGraphKey(renderAndReturnGraphKey(sparkLine));
        // The average is the sampler's total divided by the number of raw stats, not by the number
        // of buckets. For example, a total of 150 over 3 stats shows 50.
        displayInfo.setCpuAverage(rm.format("all.widget.nodeStatus.cpuPercentFormat", String.valueOf(sampler.getTotal() / systemStats.size())));
    }


    /**
     * Checks for critical or warning CPU usage to display critical/warning dot
     */
    private void checkForCpuStatus(List<JVMStats> systemStats, DisplayInfo displayInfo)
    {
        // At least three samples are needed; with fewer, no CPU dot is set.
        if(systemStats.size() < 3)
        {
            return;
        }
        JVMStats lastStats0 = systemStats.get(systemStats.size() - 3);
        // This uses wall-clock time rather than the widget's now. If the third-newest sample is
        // older than 300000 ms, the readings count as stale and no dot is shown.
        long fiveMinutesAgo = System.currentTimeMillis() - (60 * 5 * 1000);
        if(lastStats0.getTime().getTime() < fiveMinutesAgo)
            return;
        JVMStats lastStats1 = systemStats.get(systemStats.size() - 2);
        JVMStats lastStats2 = systemStats.get(systemStats.size() - 1);

        int usage0 = lastStats0.getSummaryNativeCPUAverageUsage();
        int usage1 = lastStats1.getSummaryNativeCPUAverageUsage();
        int usage2 = lastStats2.getSummaryNativeCPUAverageUsage();

        // All three newest readings must reach the threshold, and critical is tested first. With
        // 70/85, readings of 90, 88 and 86 give critical; 90, 80 and 86 give warning; 90, 60 and
        // 95 give no dot.
        if(usage0 >= cpuCriticalThreshold && usage1 >= cpuCriticalThreshold && usage2 >= cpuCriticalThreshold)
        {
            displayInfo.setCpuStatusIcon(PlatformAssetPaths.getDotIconAssetPath(Colors.ALERT_CRITICAL));
        }
        else if(usage0 >= cpuWarningThreshold && usage1 >= cpuWarningThreshold && usage2 >= cpuWarningThreshold)
        {
            displayInfo.setCpuStatusIcon(PlatformAssetPaths.getDotIconAssetPath(Colors.ALERT_WARNING));
        }
    }

    public List<DisplayInfo> getDisplayInfo() {
        // Returns the field itself, so callers see the same list the widget fills.
        return displayInfos;
    }

    private void renderGraphs() throws Exception {
        // Index 0 is later used as the minimum limit and index 1 as the maximum. Every node's job
        // graph is drawn between the same limits, and likewise for event graphs, so heights
        // compare across nodes.
        float[] minMaxJobValue = new float[]{Float.MAX_VALUE, 0};
        float[] minMaxSystemEventValue = new float[]{Float.MAX_VALUE, 0};

        for (DisplayInfo displayInfo : displayInfos) {
            TenantDisplayInfo.updateMinMax(minMaxJobValue, displayInfo.getManagerJobsGraph());
            TenantDisplayInfo.updateMinMax(minMaxSystemEventValue, displayInfo.getSystemEventsGraph());
        }

        for (DisplayInfo displayInfo : displayInfos) {
            float[] jobsValues = displayInfo.getManagerJobsGraph();
            // A node whose array is null gets no job graph key.
            if (jobsValues != null) {
                SparkLine graph = getInlineSparkLine();
                graph.setValues(jobsValues);
                graph.setMinimumLimit(minMaxJobValue[0]);
                graph.setMaximumLimit(minMaxJobValue[1]);
                displayInfo.setManagerJobsGraphKey(renderAndReturnGraphKey(graph));
            }
            float[] systemEventsValues = displayInfo.getSystemEventsGraph();
            // The same per-node rendering as for jobs, using the shared event limits.
            if (systemEventsValues != null) {
                SparkLine graph = getInlineSparkLine();
                graph.setValues(systemEventsValues);
                graph.setMinimumLimit(minMaxSystemEventValue[0]);
                graph.setMaximumLimit(minMaxSystemEventValue[1]);
                displayInfo.setSystemEventsGraphKey(renderAndReturnGraphKey(graph));
            }
        }
    }

    /**
     * A per-node view bean. Setters are package-private, so only code in this package fills it.
     * The raw graph arrays are also package-private, while the page reads the keys, strings,
     * totals and icons. Status icons stay null while readings are below warning.
     */
    public static class DisplayInfo {
        private String managerNodeName;
        private String cpuAverage;
        private String cpuGraphKey;
        private String currentMemoryUsedString;
        private String memoryUsedGraphKey;
        private Long totalSystemEvents;
        private float[] systemEventsGraph;
        private String systemEventsGraphKey;
        private Long totalManagerJobs;
        private float[] managerJobsGraph;
        private String managerJobsGraphKey;
        private AssetPath cpuStatusIcon;
        private AssetPath memoryStatusIcon;

        DisplayInfo(){
        }

        public String getManagerNodeName() {
            return managerNodeName;
        }

        void setManagerNodeName(String managerNodeName) {
            this.managerNodeName = managerNodeName;
        }

        public String getCpuAverage() {
            return cpuAverage;
        }

        void setCpuAverage(String cpuAverage) {
            this.cpuAverage = cpuAverage;
        }

        public String getCpuGraphKey() {
            return cpuGraphKey;
        }

        void setCpuGraphKey(String cpuGraphKey) {
            this.cpuGraphKey = cpuGraphKey;
        }

        public String getCurrentMemoryUsedString() {
            return currentMemoryUsedString;
        }

        void setCurrentMemoryUsedString(String currentMemoryUsedString) {
            this.currentMemoryUsedString = currentMemoryUsedString;
        }

        public String getMemoryUsedGraphKey() {
            return memoryUsedGraphKey;
        }

        void setMemoryUsedGraphKey(String memoryUsedGraphKey) {
            this.memoryUsedGraphKey = memoryUsedGraphKey;
        }

        public Long getTotalSystemEvents() {
            return totalSystemEvents;
        }

        void setTotalSystemEvents(Long totalSystemEvents) {
            this.totalSystemEvents = totalSystemEvents;
        }

        float[] getSystemEventsGraph() {
            return systemEventsGraph;
        }

        void setSystemEventsGraph(float[] systemEventsGraph) {
            this.systemEventsGraph = systemEventsGraph;
        }

        public String getSystemEventsGraphKey() {
            return systemEventsGraphKey;
        }

        void setSystemEventsGraphKey(String systemEventsGraphKey) {
            this.systemEventsGraphKey = systemEventsGraphKey;
        }

        public Long getTotalManagerJobs() {
            return totalManagerJobs;
        }

        void setTotalManagerJobs(Long totalManagerJobs) {
            this.totalManagerJobs = totalManagerJobs;
        }

        float[] getManagerJobsGraph() {
            return managerJobsGraph;
        }

        void setManagerJobsGraph(float[] managerJobsGraph) {
            this.managerJobsGraph = managerJobsGraph;
        }

        public String getManagerJobsGraphKey() {
            return managerJobsGraphKey;
        }

        void setManagerJobsGraphKey(String managerJobsGraphKey) {
            this.managerJobsGraphKey = managerJobsGraphKey;
        }

        public AssetPath getCpuStatusIcon() {
            return cpuStatusIcon;
        }

        void setCpuStatusIcon(AssetPath cpuStatusIcon) {
            this.cpuStatusIcon = cpuStatusIcon;
        }

        public AssetPath getMemoryStatusIcon() {
            return memoryStatusIcon;
        }

        void setMemoryStatusIcon(AssetPath memoryStatusIcon) {
            this.memoryStatusIcon = memoryStatusIcon;
        }
    }
}
