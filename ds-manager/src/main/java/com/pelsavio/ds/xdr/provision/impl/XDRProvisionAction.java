/*
 * Provisioning events that drive state transitions, each carrying a fixed numeric code from 0 to 6
 * that getValue returns.
 */
package com.pelsavio.ds.xdr.provision.impl;

public enum XDRProvisionAction {
    REGISTER(0), UNREGISTER(1), FORCE_UNREGISTER(2), XDR_CERTIFICATE_EXPIRE(3), XDR_EXPIRE_OR_CONNECTOR_DELETED(4), ENTER_FREEMIUM(5), LEAVE_FREEMIUM(6);

    private int value;

    private XDRProvisionAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
