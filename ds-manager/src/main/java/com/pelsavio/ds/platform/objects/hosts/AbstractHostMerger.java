package com.pelsavio.ds.platform.objects.hosts;

/**
 * A module's way of merging hosts into a group; modules register theirs (HostUpdaterManager).
 */
public abstract class AbstractHostMerger {
}
