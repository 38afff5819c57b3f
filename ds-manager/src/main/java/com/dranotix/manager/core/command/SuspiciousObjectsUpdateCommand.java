package com.dranotix.manager.core.command;

import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.ddan.DDAnAPI;
import com.pelsavio.manager.core.ddan.DDAnAPIService;
import com.pelsavio.manager.core.ddan.util.SuspiciousObjectUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fetches the suspicious object list from the tenant's control manager (SUSPICIOUS_OJBECTS_UPDATE):
 * the registered address and key (soListSourceTMCM 0) or the ones set by hand, through the proxy
 * set for it. The list is stored under the PROCESS_SUSPICIOUS_OJBECTS lock (the query date always,
 * the content when it changed). A tenant that uses the primary tenant's settings has no list of
 * its own and nothing is done; so is nothing when suspicious object detection is off. Failures of
 * the service are thrown (DDAnClientException, DDAnResponseException).
 */
public class SuspiciousObjectsUpdateCommand extends Command {

    private static final Log log = LogFactory.getLog(SuspiciousObjectsUpdateCommand.class);

    private boolean changed;

    public SuspiciousObjectsUpdateCommand(ILimitedContext context) {
        super(context);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!can(Rights.Right.SUSPICIOUS_OJBECTS_UPDATE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        changed = false;
        DDAnAPIService service = DDAnAPIService.getInstance();
        if (service.usePrimaryTenantSettings(context)) {
            log.debug("The tenant uses the primary tenant's suspicious object list");
            return;
        }
        if (!Settings.loadSystemSettingAsBoolean(SystemSettingEditable.enableSuspiciousObjectListDetection, context)) {
            log.debug("Suspicious object list detection is off");
            return;
        }
        boolean registered = Settings.loadSystemSettingAsInt(SystemSettingEditable.soListSourceTMCM, context) == 0;
        String address = load(registered ? SystemSettingHidden.registeredTmcmAddress : SystemSettingEditable.tmcmAddress);
        String apiKey = load(registered ? SystemSettingHidden.registeredTmcmAPIKey : SystemSettingEditable.tmcmAPIKey);
        if (address.isEmpty()) {
            log.debug("No control manager is set for the suspicious object list");
            return;
        }
        boolean useProxy = Settings.loadSystemSettingAsBoolean(SystemSettingEditable.useProxyForTMCM, context);
        Integer proxyID = null;
        String proxy = load(SystemSettingEditable.proxyIDForTMCM);
        if (!proxy.isEmpty()) {
            try {
                proxyID = Integer.valueOf(proxy);
            } catch (NumberFormatException e) {
                proxyID = null;
            }
        }
        DDAnAPI api = useProxy && proxyID != null ? service.getDDAnAPIWithProxy(address, apiKey, proxyID, context)
                : service.getDDAnAPIWithoutProxy(address, apiKey, context);
        String list = api.getSuspiciousObjects();

        Locks.withLock(Locks.LockInstance.PROCESS_SUSPICIOUS_OJBECTS, null, context, "update suspicious objects", () -> {
            TNTransaction transaction = null;
            try {
                transaction = context.beginTransaction(Context.suggestSecondaryConnectionName());
                changed = SuspiciousObjectUtilities.getInstance().saveSOList(list, transaction);
                context.commit(transaction);
            } finally {
                context.rollback(transaction);
            }
        });
    }

    private String load(ISettingInfo info) {
        String value = Settings.loadSystemSettingAsString(info, context);
        return value == null ? "" : value.trim();
    }

    /** Whether the last run stored a changed list. */
    public boolean isChanged() {
        return changed;
    }
}
