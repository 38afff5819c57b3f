/*
 * Carries an agent's integrity-monitoring scan state: a scan kind, a scan status, a scan type,
 * percent complete and a driver-offline flag. All of these are plain fields with accessors. The
 * int constants fall into groups whose numbers overlap. For example, 0 is both SCAN_TYPE_IDLE and
 * SCANTYPE_REALTIME, so a value only has meaning against the group that its field is compared
 * with.
 */
package com.pelsavio.ds.integrity.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

public class ImScanStatus extends ProtocolObject {

	/**
	 * The five values run from 0 to 4.
	 */
	public static final int INTEGRITY_MONITORING_SCAN_TYPE_IDLE = 0;
	public static final int INTEGRITY_MONITORING_SCAN_TYPE_BASELINE = 1;
	public static final int INTEGRITY_MONITORING_SCAN_TYPE_SCANNING_FOR_CHANGE = 2;
	public static final int INTEGRITY_MONITORING_SCAN_TYPE_REALTIME = 3;
	public static final int INTEGRITY_MONITORING_SCAN_TYPE_PSEUDO_REALTIME = 4;
	
	/**
	 * This two-value group reuses 0 and 1, the same numbers as SCAN_TYPE_IDLE and
	 * SCAN_TYPE_BASELINE.
	 */
	public static final int INTEGRITY_MONITORING_SCAN_BASELINE = 0;
	public static final int INTEGRITY_MONITORING_SCAN_FOR_CHANGE = 1;
	
	/**
	 * QUEUED is 0, which is also the default of an unset int field.
	 */
	public static final int INTEGRITY_MONITORING_SCANSTATUS_QUEUED = 0;
	public static final int INTEGRITY_MONITORING_SCANSTATUS_INPROGRESS = 1;
	public static final int INTEGRITY_MONITORING_SCANSTATUS_PAUSED = 2;
	public static final int INTEGRITY_MONITORING_SCANSTATUS_CANCELLING = 3;
	public static final int INTEGRITY_MONITORING_SCANSTATUS_IDLE = 4;

	public static final int INTEGRITY_MONITORING_SCANTYPE_REALTIME = 0;
	public static final int INTEGRITY_MONITORING_SCANTYPE_MANUAL = 1;
	public static final int INTEGRITY_MONITORING_SCANTYPE_SCHEDULED = 2;
	
	/**
	 * The int fields start at 0 until set, and 0 is the first value of each constant group.
	 */
	private int imScanType;
	private int scanStatus;
	private int scanType;
    private int percentComplete;
    /**
     * Starts as false, so a status that never has this value set reports the driver as not
     * offline.
     */
    private boolean driverOffline = false;
	
    public void setImScanType(int imScanType) {
		 this.imScanType = imScanType;
	}
	
	public int getImScanType() {
		 return imScanType;
	}

	public int getScanStatus() {
		return scanStatus;
	}

	public void setScanStatus(int scanStatus) {
		this.scanStatus = scanStatus;
	}

	public int getScanType() {
		return scanType;
	}

	public void setScanType(int scanType) {
		this.scanType = scanType;
	}

    public int getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(int percentComplete) {
        this.percentComplete = percentComplete;
    }
    
    public boolean getDriverOffline() {
    	return driverOffline;   	
    }
    
    public void setDriverOffline(boolean driverOffline) {
    	this.driverOffline = driverOffline;    	
    }
}
