/*
 * JAXB root element JVMUsage holding one sample of JVM and native statistics for a manager node.
 * JAXB maps the public getter/setter pairs rather than the private fields, so each element name
 * comes from the XmlElement annotation on the getter. Two names differ from their fields: the
 * sample time is written as time, and the native CPU value as nativeCPU. Every number is a
 * primitive that defaults to 0, so an unset counter is marshalled as 0 rather than left out, while
 * an unset time stays null.
 */
package com.pelsavio.ds.platform.rest.object.monitoring;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "JVMUsage")
public class JVMUsageElement {
    
    /**
     * Only getTime and setTime reach this field, so clients see it as the element time and never
     * as sampleTime.
     */
    private Date sampleTime;
    /**
     * This is a plain int, so a sample with no node set reports node 0 rather than null.
     */
    private int managerNodeID;
    /**
     * These long counters hold whatever values the caller supplies. The class neither derives them
     * nor checks their ranges, so used can exceed size without any error.
     */
    private long uptime;
    private long cpuUsage;
    private long gcCount;
    private long gcTime;
    private long heapSize;
    private long heapUsed;
    private long nonHeapSize;
    private long nonHeapUsed;
    /**
     * The thread counts are int while threadsStarted is long, so only threadsStarted can exceed
     * Integer.MAX_VALUE.
     */
    private int liveThreads;
    private int daemonThreads;
    private int peakThreads;
    private long threadsStarted;
    private int nativeCPUPercent;
    private long nativeMemoryUsed;
    private int nativeMemoryUsedPercent;

    /**
     * The element name is set here on the getter. JAXB pairs this getter with setTime, so both
     * method names must keep the same property name for unmarshalling to fill the field.
     */
    @XmlElement(name = "time")
    public Date getTime() {
        return sampleTime;
    }

    public void setTime(Date sampleTime) {
        this.sampleTime = sampleTime;
    }

    @XmlElement(name = "managerNodeID")
    public int getManagerNodeID() {
        return managerNodeID;
    }

    public void setManagerNodeID(int managerNodeID) {
        this.managerNodeID = managerNodeID;
    }

    @XmlElement(name = "uptime")
    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    @XmlElement(name = "cpuUsage")
    public long getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(long cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    @XmlElement(name = "gcCount")
    public long getGcCount() {
        return gcCount;
    }

    public void setGcCount(long gcCount) {
        this.gcCount = gcCount;
    }

    @XmlElement(name = "gcTime")
    public long getGcTime() {
        return gcTime;
    }

    public void setGcTime(long gcTime) {
        this.gcTime = gcTime;
    }

    @XmlElement(name = "heapSize")
    public long getHeapSize() {
        return heapSize;
    }

    public void setHeapSize(long heapSize) {
        this.heapSize = heapSize;
    }

    @XmlElement(name = "heapUsed")
    public long getHeapUsed() {
        return heapUsed;
    }

    public void setHeapUsed(long heapUsed) {
        this.heapUsed = heapUsed;
    }

    @XmlElement(name = "nonHeapSize")
    public long getNonHeapSize() {
        return nonHeapSize;
    }

    public void setNonHeapSize(long nonHeapSize) {
        this.nonHeapSize = nonHeapSize;
    }

    @XmlElement(name = "nonHeapUsed")
    public long getNonHeapUsed() {
        return nonHeapUsed;
    }

    public void setNonHeapUsed(long nonHeapUsed) {
        this.nonHeapUsed = nonHeapUsed;
    }

    @XmlElement(name = "liveThreads")
    public int getLiveThreads() {
        return liveThreads;
    }

    public void setLiveThreads(int liveThreads) {
        this.liveThreads = liveThreads;
    }

    @XmlElement(name = "daemonThreads")
    public int getDaemonThreads() {
        return daemonThreads;
    }

    public void setDaemonThreads(int daemonThreads) {
        this.daemonThreads = daemonThreads;
    }

    @XmlElement(name = "peakThreads")
    public int getPeakThreads() {
        return peakThreads;
    }

    public void setPeakThreads(int peakThreads) {
        this.peakThreads = peakThreads;
    }

    @XmlElement(name = "threadsStarted")
    public long getThreadsStarted() {
        return threadsStarted;
    }

    public void setThreadsStarted(long threadsStarted) {
        this.threadsStarted = threadsStarted;
    }

    /**
     * The XML element is nativeCPU, so a client looking for nativeCPUPercent in the payload would
     * find nothing.
     */
    @XmlElement(name = "nativeCPU")
    public int getNativeCPUPercent() {
        return nativeCPUPercent;
    }

    public void setNativeCPUPercent(int nativeCPUPercent) {
        this.nativeCPUPercent = nativeCPUPercent;
    }

    @XmlElement(name = "nativeMemoryUsed")
    public long getNativeMemoryUsed() {
        return nativeMemoryUsed;
    }

    public void setNativeMemoryUsed(long nativeMemoryUsed) {
        this.nativeMemoryUsed = nativeMemoryUsed;
    }

    @XmlElement(name = "nativeMemoryUsedPercent")
    public int getNativeMemoryUsedPercent() {
        return nativeMemoryUsedPercent;
    }

    public void setNativeMemoryUsedPercent(int nativeMemoryUsedPercent) {
        this.nativeMemoryUsedPercent = nativeMemoryUsedPercent;
    }
}
