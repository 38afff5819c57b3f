package com.pelsavio.ds.platform.objects.hosts;

/**
 * The identity of a host that lists and exports name events by.
 */
public interface IHostInformation {
    Integer getHostID();

    String getName();
}
