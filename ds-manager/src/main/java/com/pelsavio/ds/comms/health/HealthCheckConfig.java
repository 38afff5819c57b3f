/*
 * Mutable holder for a health-check port and health supplier; the setters do no validation, so
 * unset fields stay 0 or null.
 */
package com.pelsavio.ds.comms.health;

import java.util.function.BooleanSupplier;

public class HealthCheckConfig {
    private int port;
    private BooleanSupplier healthSupplier;

    public void setPort(int port) {
        this.port = port;
    }

    public void setHealthSupplier(BooleanSupplier healthSupplier) {
        this.healthSupplier = healthSupplier;
    }

    public int getPort() {
        return port;
    }

    public BooleanSupplier getHealthSupplier() {
        return healthSupplier;
    }
}
