/*
 * Tallies agents for one group, either all hosts or one display platform. Each agent goes into two
 * Version-keyed TreeMaps: one for the exact version and one for the major.minor family. Both maps
 * are ordered by Version. The bean also counts the total and the online agents. Offline is derived
 * as total minus online, so the three counts always agree.
 */
package com.pelsavio.reports.agentversionreport;

import com.dranotix.manager.core.Version;

import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

public class VersionsByHostDataBean {
    private final String host;
    /**
     * When several version strings parse to equal Version keys, they share one entry, and that
     * entry shows the first string seen.
     */
    private final SortedMap<Version, VersionBean> versionMap;
    private final SortedMap<Version, VersionBean> generalVersionMap;
    private int onlineCount, totalCount;

    public VersionsByHostDataBean(String host) {
        this.host = host;
        versionMap = new TreeMap<>();
        generalVersionMap = new TreeMap<>();
        onlineCount = 0;
        totalCount = 0;
    }

    public void addAgent(String versionName, Boolean status, String unknownHost) {
        Version versionObj, generalVersionObj;
        String generalVersionName;
        // Every version string without a period maps to the same sentinel key of all -1 parts, so
        // these strings are counted together.
        if (versionName.contains(".")){ //Version names without a period are counted as unknown
            versionObj = new Version(versionName);
            // For example, major 20 and minor 0 give the key built from "20.0.0" and the label
            // "20.0.x". All 20.0 builds then fall into one general row.
            String generalVersionStr = versionObj.getMajorVersion() + "." + versionObj.getMinorVersion();
            generalVersionObj = new Version(String.join(".", generalVersionStr, "0"));
            generalVersionName = String.join(".", generalVersionStr, "x");
        } else {
            versionObj = new Version(-1, -1, -1, -1);
            generalVersionObj = new Version(-1, -1, -1, -1);
            // The general row for undotted versions takes the caller's label. The exact row keeps
            // the first undotted string seen.
            generalVersionName = unknownHost;
        }

        if (!versionMap.containsKey(versionObj)) {
            versionMap.put(versionObj, new VersionBean(versionName));
        }
        versionMap.get(versionObj).increaseCount();

        if (!generalVersionMap.containsKey(generalVersionObj)) {
            generalVersionMap.put(generalVersionObj, new VersionBean(generalVersionName));
        }
        generalVersionMap.get(generalVersionObj).increaseCount();
        totalCount++;

        // An agent counts as online only when its status flag is true.
        if(status){
            onlineCount++;
        }
    }

    /**
     * @return Returns the Host.
     */
    public String getHost() {
        return host;
    }

    /**
     * @return Returns the versionMap.
     */
    public SortedMap<Version, VersionBean> getVersionMap() {
        return versionMap;
    }

    public Collection<VersionBean> getVersionCollection(){
        return versionMap.values();
    }

    public SortedMap<Version, VersionBean> getGeneralVersionMap() {
        return generalVersionMap;
    }

    public Collection<VersionBean> getGeneralVersionCollection(){
        return generalVersionMap.values();
    }

    public int getOnlineCount() {
        return onlineCount;
    }

    /**
     * Offline is not stored. It is computed as every added agent not flagged online.
     */
    public int getOfflineCount() {
        return totalCount - onlineCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
