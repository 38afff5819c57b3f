/*
 * Serves the alert endpoints by reading alert type configuration records through the persistence
 * peer and copying display fields into response objects. Each method first turns the sID value
 * into a UserContext, then opens a connection from it, and closes that connection in a finally
 * block. The list method returns every record. The single lookup needs a resource manager for the
 * caller's locale to fill in the name and description.
 */
package com.pelsavio.ds.platform.rest.internalimpl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.internal.api.IAlertAPI;
import com.pelsavio.ds.platform.rest.internalobject.alert.AlertTypeConfigurationResponse;
import com.pelsavio.ds.platform.rest.internalobject.alert.GetAlertConfigurationListResponse;
import com.pelsavio.ds.platform.rest.internalobject.alert.GetAlertTypeConfigurationResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertAPI implements IAlertAPI {

    private static final Log log = LogFactory.getLog(AlertAPI.class);

    @Override
    public GetAlertConfigurationListResponse getAlertTypeConfigurationList(String sId) throws Exception {
        // Session resolution runs before the try block, so any exception it raises skips the error
        // logging below and no connection is opened.
        UserContext context = AuthenticateHelper.getUserContext(sId, AllowType.ANY, true);
        TNConnection con = null;
        GetAlertConfigurationListResponse response = new GetAlertConfigurationListResponse();
        try {
            con = context.beginConnection();
            // An empty Criteria adds no conditions, so every alert type configuration row is
            // selected.
            Criteria crit = new Criteria();
            List<AlertTypeConfiguration> list = AlertTypeConfigurationPeer.doSelect(crit, con);
            // Summary fields are filled from the user context before mapping, because the name and
            // severity copied below are read from them.
            AlertTypeConfigurationPeer.populateSummaryFields(list, context);
            List<AlertTypeConfigurationResponse> result = new ArrayList<>(list.size());
            list.stream().forEach(a -> {
                AlertTypeConfigurationResponse r = new AlertTypeConfigurationResponse();
                r.setAlert(a.getSummaryName());
                r.setAlertOn(a.getAlertOn());
                r.setSeverity(a.getSummarySeverity());
                result.add(r);
            });
            response.setAlertTypeConfigurationResponse(result);
        } catch (Exception e) {
            // Any failure is logged and passed on to the caller.
            log.error(e);
            throw e;
        } finally {
            // This also runs when beginConnection failed, in which case con is still null.
            context.close(con);
        }
        return response;
    }

    @Override
    public GetAlertTypeConfigurationResponse getAlertTypeConfigurationByAlertTypeID(String sId, Integer alertTypeId) throws Exception {
        UserContext context = AuthenticateHelper.getUserContext(sId, AllowType.ANY, true);
        TNConnection con = null;
        GetAlertTypeConfigurationResponse response = new GetAlertTypeConfigurationResponse();
        try {
            con = context.beginConnection();
            AlertTypeConfiguration alertTypeCon = AlertTypeConfigurationPeer.retrieveByPK(alertTypeId, con);
            log.debug("AlertTypeID:" + alertTypeId);
            // The resources are looked up for the session's locale in the core namespace, so the
            // returned name and description follow the caller's language.
            ResourceManager resourceManager = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
            // When no resource manager is found, the exception below is logged and passed on to the
            // caller.
            if (resourceManager != null) {
                alertTypeCon.populateSummaryFields(resourceManager);
                // Only the name and description are filled in; severity and the alert-on flag stay
                // unset in this single-item response.
                response.setAlert(alertTypeCon.getSummaryName());
                response.setDescription(alertTypeCon.getSummaryDescription());
            }
            if (resourceManager == null) {
				throw new NullPointerException("Resource Manager is null");
			}
        } catch (Exception e) {
            log.error(e);
            throw e;
        } finally {
            context.close(con);
        }
        return response;
    }
}
