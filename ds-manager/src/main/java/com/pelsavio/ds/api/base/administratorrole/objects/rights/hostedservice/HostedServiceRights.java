/*
 * Collects nine nested rights objects for the hosted service into one node, from accounts and
 * fixes to server logs, stack traces and network security. Every part is stored by reference
 * through a setter or a with-method and returned as the same instance by its getter, so edits to a
 * returned object show up here. Parts never assigned stay null, so a caller walking from this node
 * down to a single flag must check each level.
 */
package com.pelsavio.ds.api.base.administratorrole.objects.rights.hostedservice;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "Hosted service rights details.")
@JsonRootName("hostedServiceRights")
public class HostedServiceRights {

    /**
     * All nine fields default to null, and nothing here creates a nested object on demand.
     */
    @ApiModelProperty("Rights related to accounts.")
    private AccountRights accountRights;

    @ApiModelProperty("Rights related to fixes.")
    private FixRights fixRights;

    @ApiModelProperty("Rights related to the heap.")
    private HeapRights heapRights;

    @ApiModelProperty("Rights related to license rates.")
    private LicenseRateRights licenseRateRights;

    @ApiModelProperty("Rights related to queries.")
    private QueryRights queryRights;

    @ApiModelProperty("Rights related to query traceback.")
    private QueryTracebackRights queryTracebackRights;

    @ApiModelProperty("Rights related to server logs.")
    private ServerLogRights serverLogRights;

    @ApiModelProperty("Rights related to stack traces.")
    private StackTraceRights stackTraceRights;

    @ApiModelProperty("Rights related to Network Security.")
    private NetworkSecurityRights networkSecurityRights;

    /**
     * Returns the stored reference or null, so getAccountRights().isCanDeleteAccounts() throws
     * NullPointerException on an object whose account rights were never set.
     */
    public AccountRights getAccountRights() {
        return accountRights;
    }

    public void setAccountRights(final AccountRights accountRights) {
        this.accountRights = accountRights;
    }

    /**
     * With-methods assign the field and return this, so a full tree can be built in one
     * expression, e.g. new HostedServiceRights().withFixRights(new
     * FixRights().withCanViewFixes(true)).withHeapRights(new HeapRights().withCanViewHeap(false)).
     */
    public HostedServiceRights withAccountRights(final AccountRights accountRights) {
        this.accountRights = accountRights;
        return this;
    }

    public FixRights getFixRights() {
        return fixRights;
    }

    /**
     * Setting null clears the part, since no check is made on the argument.
     */
    public void setFixRights(final FixRights fixRights) {
        this.fixRights = fixRights;
    }

    public HostedServiceRights withFixRights(final FixRights fixRights) {
        this.fixRights = fixRights;
        return this;
    }

    public HeapRights getHeapRights() {
        return heapRights;
    }

    public void setHeapRights(final HeapRights heapRights) {
        this.heapRights = heapRights;
    }

    public HostedServiceRights withHeapRights(final HeapRights heapRights) {
        this.heapRights = heapRights;
        return this;
    }

    public LicenseRateRights getLicenseRateRights() {
        return licenseRateRights;
    }

    public void setLicenseRateRights(final LicenseRateRights licenseRateRights) {
        this.licenseRateRights = licenseRateRights;
    }

    public HostedServiceRights withLicenseRateRights(final LicenseRateRights licenseRateRights) {
        this.licenseRateRights = licenseRateRights;
        return this;
    }

    public QueryRights getQueryRights() {
        return queryRights;
    }

    public void setQueryRights(final QueryRights queryRights) {
        this.queryRights = queryRights;
    }

    public HostedServiceRights withQueryRights(final QueryRights queryRights) {
        this.queryRights = queryRights;
        return this;
    }

    /**
     * Query rights and query traceback rights are separate objects with separate flags, so setting
     * one has no effect on the other.
     */
    public QueryTracebackRights getQueryTracebackRights() {
        return queryTracebackRights;
    }

    public void setQueryTracebackRights(final QueryTracebackRights queryTracebackRights) {
        this.queryTracebackRights = queryTracebackRights;
    }

    public HostedServiceRights withQueryTracebackRights(final QueryTracebackRights queryTracebackRights) {
        this.queryTracebackRights = queryTracebackRights;
        return this;
    }

    public ServerLogRights getServerLogRights() {
        return serverLogRights;
    }

    public void setServerLogRights(final ServerLogRights serverLogRights) {
        this.serverLogRights = serverLogRights;
    }

    public HostedServiceRights withServerLogRights(final ServerLogRights serverLogRights) {
        this.serverLogRights = serverLogRights;
        return this;
    }

    public StackTraceRights getStackTraceRights() {
        return stackTraceRights;
    }

    public void setStackTraceRights(final StackTraceRights stackTraceRights) {
        this.stackTraceRights = stackTraceRights;
    }

    public HostedServiceRights withStackTraceRights(final StackTraceRights stackTraceRights) {
        this.stackTraceRights = stackTraceRights;
        return this;
    }

    /**
     * The nested object holds the device authorization token flag. A null here and a null flag
     * inside the nested object are two different ways for the right to be absent.
     */
    public NetworkSecurityRights getNetworkSecurityRights() {
        return networkSecurityRights;
    }

    public void setNetworkSecurityRights(final NetworkSecurityRights networkSecurityRights) {
        this.networkSecurityRights = networkSecurityRights;
    }

    /**
     * Like every with-method here, it overwrites any earlier value and returns this same object.
     */
    public HostedServiceRights withNetworkSecurityRights(final NetworkSecurityRights networkSecurityRights) {
        this.networkSecurityRights = networkSecurityRights;
        return this;
    }
}
