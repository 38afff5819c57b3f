/*
 * Declares the TPM-not-enabled integrity alert as a dismissible WARNING tied to hosts, which stays
 * off unless enabled because defaultToOn returns false.
 */
package com.pelsavio.ds.integrity.alerts;

import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;

public class AlertTypeIntegrityTpmNotEnabled extends AlertTypeIntegrity
{
    @Override
    public String getKey()
    {
        return "all.alertTypes.integrityTpmNotEnabled";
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
        return false;
    }
}
