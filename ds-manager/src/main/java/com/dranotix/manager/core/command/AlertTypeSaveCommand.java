package com.dranotix.manager.core.command;

import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.security.Rights;

/**
 * Stores the configuration of an alert type (ALERT_TYPE_UPDATE): whether it raises alerts, its
 * severity and when it notifies. The alerts are worked out again with it.
 */
public class AlertTypeSaveCommand extends ObjectSaveCommand<AlertTypeConfiguration> {

    public AlertTypeSaveCommand(AlertTypeConfiguration alertTypeConfiguration, ILimitedContext context) {
        super(alertTypeConfiguration, Rights.Right.ALERT_TYPE_UPDATE, Rights.Right.ALERT_TYPE_UPDATE, context);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        Alerts.poke(context);
    }
}
