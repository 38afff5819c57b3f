package com.pelsavio.ds.platform.objects.alerts;

/**
 * A host that a stored alert is raised for (the Alert2Host row).
 */
public interface IAlert2Host {
    Integer getHostID();
}
