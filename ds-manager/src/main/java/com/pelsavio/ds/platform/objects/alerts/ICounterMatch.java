package com.pelsavio.ds.platform.objects.alerts;

/**
 * A host on which an alerting rule matched since the counters were last read; the rule alerts
 * read these rows to tell which hosts an alert is current for.
 */
public interface ICounterMatch {
    Integer getHostID();
}
