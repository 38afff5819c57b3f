package com.dranotix.manager.core.alerts.alerttypes.core;

/**
 * An appliance lacks a software package it needs.
 */
public class AlertTypeApplianceMissingSoftwarePackage extends AlertTypeCore {

    public AlertTypeApplianceMissingSoftwarePackage() {
        super("all.alertTypes.applianceMissingSoftwarePackage", Severity.WARNING, false);
    }
}
