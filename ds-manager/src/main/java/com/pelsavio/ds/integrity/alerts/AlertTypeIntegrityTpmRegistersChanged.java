/*
 * Declares the TPM-registers-changed integrity alert as a dismissible WARNING tied to hosts, which
 * is on by default because defaultToOn returns true.
 */
package com.pelsavio.ds.integrity.alerts;

import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;

public class AlertTypeIntegrityTpmRegistersChanged extends AlertTypeIntegrity
{
    @Override
    public String getKey()
    {
        return "all.alertTypes.integrityTpmRegistersChanged";
    }

    @Override
    public AbstractAlertType.Severity getSeverity()
    {
        return AbstractAlertType.Severity.WARNING;
    }

    @Override
    public boolean isLinkedToHosts()
    {
        return true;
    }

    @Override
    public boolean isDismissible()
    {
        return true;
    }
    
    @Override
    public boolean defaultToOn()
    {
        return true;
    }
}
