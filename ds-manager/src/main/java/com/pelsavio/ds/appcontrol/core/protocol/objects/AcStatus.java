package com.pelsavio.ds.appcontrol.core.protocol.objects;

import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;

/**
 * Info about the App Control feature.
 */
public class AcStatus extends ProtocolObject {
    /**
     * Indicates the agent is not inventory building and not importing rulesets.
     */
    public static final int APPCONTROL_INVENTORYBUILDING_NEUTRAL = 0;

    /**
     * Indicates the agent is either currently building its inventory or importing rulesets.
     */
    public static final int APPCONTROL_INVENTORYBUILDING_INPROGRESS = 1;

    /**
     * Indicates whether this host is currently in the process of building its inventory.
     */
    private int inventoryBuildStatus;

    /**
     * If this host is currently building its inventory, then this is the number of files that have been added to the
     * inventory. Otherwise this value shall be zero.
     */
    private long itemsAdded;

    /**
     * If this host is currently building its inventory, then this is the number of files that has been visited by the
     * inventory building. Otherwise this value shall be zero. visited files minus added files is the number of files
     * that did not qualify for the inventory
     */
    private long itemsVisited;

    /**
     * If this host is currently building its inventory, then this is the number of megabytes scanned. Otherwise this
     * value shall be zero.
     */
    private long itemsMB;

    /**
     * 0 = Not in lockdown, or never in lockdown, 1 = In lockdown at the time of the agent status
     */
    private int lockdown;

    /**
     * 0 = Automatic Authorize turned off. 1 = currently Auto Authorizing. 2 = Automatic Authorize enabled, but not
     * currently auto authorizing
     */
    private int inventoryAutoAuthorize;

    /**
     * UTC time set if inventoryAutoAuthorize = 1, otherwise, this element shall not be present.
     */
    private long inventoryAutoAuthorizeStartTime;

    /**
     * UTC time set if inventoryAutoAuthorize = 1, otherwise, this element shall not be present.
     */
    private long inventoryAutoAuthorizeEndTime;
    /**
     * Kept as the single string sent by the agent; it is not parsed here.
     */
    private String rulesetIds; // Ids of rulesets that agent possesses

    /**
     * 0 = not importing ruleset, 1 = importing ruleset
     */
    private int importingRuleset;

    /**
     * 0 = not considering inventory, 1 = considering inventory, 2 = unconsidering inventory
     */
    private int considerInventory;

    /**
     * Version of app control driver
     */
    private String driver;

    /**
     * >= 1 = failed to load ruleset
     */
    private int rulesetError;

    /**
     * Compared against APPCONTROL_INVENTORYBUILDING_NEUTRAL (0) and
     * APPCONTROL_INVENTORYBUILDING_INPROGRESS (1); in progress also covers ruleset import.
     */
    public int getInventoryBuildStatus() {
        return inventoryBuildStatus;
    }

    public void setInventoryBuildStatus(int inventoryBuildStatus) {
        this.inventoryBuildStatus = inventoryBuildStatus;
    }

    public long getItemsAdded() {
        return itemsAdded;
    }

    public void setItemsAdded(long itemsAdded) {
        this.itemsAdded = itemsAdded;
    }

    /**
     * For example, 1000 visited and 800 added means 200 files did not qualify for the inventory.
     */
    public long getItemsVisited() {
        return itemsVisited;
    }

    public void setItemsVisited(long itemsVisited) {
        this.itemsVisited = itemsVisited;
    }

    public long getItemsMB() {
        return itemsMB;
    }

    public void setItemsMB(long itemsMB) {
        this.itemsMB = itemsMB;
    }

    /**
     * 1 only when the host was in lockdown at the time of the agent status.
     */
    public int getLockdown() {
        return lockdown;
    }

    public void setLockdown(int lockdown) {
        this.lockdown = lockdown;
    }

    /**
     * The start and end times mean something only while this is 1.
     */
    public int getInventoryAutoAuthorize() {
        return inventoryAutoAuthorize;
    }

    public void setInventoryAutoAuthorize(int inventoryAutoAuthorize) {
        this.inventoryAutoAuthorize = inventoryAutoAuthorize;
    }

    /**
     * Being a primitive, it stays 0 when the element is absent.
     */
    public long getInventoryAutoAuthorizeStartTime() {
        return inventoryAutoAuthorizeStartTime;
    }

    public void setInventoryAutoAuthorizeStartTime(long inventoryAutoAuthorizeStartTime) {
        this.inventoryAutoAuthorizeStartTime = inventoryAutoAuthorizeStartTime;
    }

    /**
     * Being a primitive, it stays 0 when the element is absent.
     */
    public long getInventoryAutoAuthorizeEndTime() {
        return inventoryAutoAuthorizeEndTime;
    }

    public void setInventoryAutoAuthorizeEndTime(long inventoryAutoAuthorizeEndTime) {
        this.inventoryAutoAuthorizeEndTime = inventoryAutoAuthorizeEndTime;
    }

    public static int getAppcontrolInventorybuildingNeutral() {
        return APPCONTROL_INVENTORYBUILDING_NEUTRAL;
    }

    public static int getAppcontrolInventorybuildingInprogress() {
        return APPCONTROL_INVENTORYBUILDING_INPROGRESS;
    }

    public String getRulesetIds() {
        return rulesetIds;
    }

    public void setRulesetIds(String rulesetIds) {
        this.rulesetIds = rulesetIds;
    }

    public int getImportingRuleset() {
        return importingRuleset;
    }

    public void setImportingRuleset(int importingRuleset) {
        this.importingRuleset = importingRuleset;
    }

    /**
     * Three values: 0 not considering, 1 considering, 2 unconsidering.
     */
    public int getConsiderInventory() {
        return considerInventory;
    }

    public void setConsiderInventory(int considerInventory) {
        this.considerInventory = considerInventory;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * 0 means no ruleset load failure; any value of 1 or more means one failed.
     */
    public int getRulesetError() {
        return rulesetError;
    }

    public void setRulesetError(int rulesetError) {
        this.rulesetError = rulesetError;
    }
}
