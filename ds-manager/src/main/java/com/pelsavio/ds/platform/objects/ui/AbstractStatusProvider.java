package com.pelsavio.ds.platform.objects.ui;

import java.sql.SQLException;
import java.util.List;

import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

/**
 * Adds lines to the status bar (for example "3 integrity scans in progress").
 */
public abstract class AbstractStatusProvider {

    /**
     * @return the lines to show now (an empty list for none)
     */
    public abstract List<Resource> getStatus(TNSession session) throws SQLException;
}
