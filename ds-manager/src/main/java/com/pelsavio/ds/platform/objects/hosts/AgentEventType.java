package com.pelsavio.ds.platform.objects.hosts;

/**
 * A type of event that agents report, by the code they report it with.
 */
public interface AgentEventType {
    int getTypeValue();
}
