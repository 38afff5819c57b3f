package com.dranotix.manager.core.util;

import com.pelsavio.ds.platform.objects.ui.MenuItem;

/**
 * Told of each host group's item while a host group tree is built, so that the screen can adjust
 * it (for example disable the groups the administrator may not move computers into).
 */
public interface IHostGroupTreeListener
{
    void updateItem(MenuItem item, Integer hostGroupID);
}
