package com.dranotix.manager.core.webservice.util;

import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;

/**
 * Checks the objects the plugins loaded for a check-in: each plugin reports its problems, which
 * are added up as warnings (that allow the check-in) and errors (that block it).
 */
public class CheckInScanner
{
    private int warnings = 0;
    private int errors = 0;
    private final StringBuilder results = new StringBuilder();

    /**
     * Scans the objects of one plugin, or of every plugin when it is null.
     */
    public void scan(SourceControlPlugin only, ITenantInfoProvider contextOrSession)
    {
        warnings = 0;
        errors = 0;
        results.setLength(0);
        for (SourceControlPlugin plugin : SourceControlPlugin.getPlugins())
        {
            if (only != null && plugin != only)
            {
                continue;
            }
            StringBuilder scanLog = new StringBuilder();
            plugin.scan(scanLog, true, contextOrSession);
            warnings += plugin.getWarnings();
            errors += plugin.getErrors();
            plugin.appendScanResults(results);
        }
    }

    public int getWarnings()
    {
        return warnings;
    }

    public int getErrors()
    {
        return errors;
    }

    public String getResults()
    {
        return results.toString();
    }
}
