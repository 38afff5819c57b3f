/*
 * Serves the REST operations that list, describe, modify and reset alert type configuration
 * records, each pairing a stored record with the alert type definition that AllAlertTypes resolves
 * for it. Reads only authenticate the session, while modify and reset need the ALERT_TYPE_UPDATE
 * right. Single records always come through get, which hides missing, invisible and deprecated
 * types behind the same not-found error. Records are turned into REST objects by convert, either
 * in full or as the differences from the definition's defaults when overrides is requested. The
 * tests for "overridden" in listAlertTypes, the defaults restored by resetAlertType and the fields
 * convert reports as overrides follow the same rules, so a change to one should be made in all
 * three.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes;
import com.dranotix.manager.core.command.AlertTypeSaveCommand;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.AlertTypeConfiguration;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.api.AdministratorSettingManager;
import com.pelsavio.ds.platform.api.Platform;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.api.IAlertTypeAPI;
import com.pelsavio.ds.platform.rest.object.alerttypes.AlertType;
import com.pelsavio.ds.platform.rest.object.alerttypes.DescribeAlertTypeResponse;
import com.pelsavio.ds.platform.rest.object.alerttypes.ListAlertTypesResponse;
import com.pelsavio.ds.platform.rest.object.alerttypes.ModifyAlertTypeRequest;
import com.pelsavio.ds.platform.rest.object.alerttypes.ModifyAlertTypeResponse;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.NotFoundException;

/**
 * Each public method opens its own connection or goes through get, so no state is shared between
 * calls.
 */
public class AlertTypeAPI extends AuthorizedAPI implements IAlertTypeAPI {

    @Override
    public ListAlertTypesResponse listAlertTypes(final String sessionID, final Integer alertTypeID, final String op, final Integer maxItems, final Boolean overrides) throws Exception {
        UserContext uc = authenticate(sessionID);
        // The connection is closed when the try block ends, so every read that needs it, including
        // populateSummaryFields, must happen inside the block.
        try (TNConnection conn = uc.beginConnection()) {
            ListAlertTypesResponse response = new ListAlertTypesResponse();

            // Set up paging criteria
            Criteria criteria = cappedPagingCriteria(AlertTypeConfiguration.ALERTTYPECONFIGURATIONID_COLUMN, op, alertTypeID, maxItems, uc);

            // Select the requested page of alert type configurations
            List<AlertTypeConfiguration> alertTypeConfigurationList = AlertTypeConfigurationPeer.doSelect(criteria, conn);
            // The paging order is fixed before filtering, so the filtered entries keep the order
            // of the selected page.
            fixPagingResultOrder(op, alertTypeConfigurationList);

            // Filter out ones that are hidden or deprecated
            List<AlertTypeConfiguration> filteredList = new ArrayList<>();
            // Filtering happens after the page is selected, so a response can hold fewer entries
            // than maxItems even when more matching records exist beyond this page.
            for (AlertTypeConfiguration atc : alertTypeConfigurationList) {
                AbstractAlertType aat = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(atc);

                // Hide ones that it would not be desirable to be showing the user via REST API
                if (aat == null || !aat.isVisible(isUserChooseToHideUnlicencedModules(aat, uc), uc) || aat.isDeprecated()) {
                    continue;
                }

                // Filter to overrides if requested
                if (overrides != null && overrides) {
                    // A record counts as overridden if any single setting differs from the
                    // default. For example, a record that matches its default enabled state and
                    // severity but has notifyEnd false is kept.
                    boolean overridden = false;

                    // Check for overridden default enabled
                    if (aat.defaultToOn() != atc.getAlertOn()) {
                        overridden = true;
                    }

                    // Check for overridden severity
                    if (aat.getSeverity().getValue() != atc.getSeverity()) {
                        overridden = true;
                    }

                    // Check for changed notification config
                    if (!atc.getNotifyStart()) {
                        overridden = true;
                    }
                    if (!atc.getNotifyChange()) {
                        overridden = true;
                    }
                    if (!atc.getNotifyEnd()) {
                        overridden = true;
                    }

                    // Check for alert always change
                    if (aat.canBeAlertAlways() && atc.getAlertAlways()) {
                        overridden = true;
                    }

                    // Ignore ones we don't care about if we filtered to just overrides
                    if (!overridden) {
                        continue;
                    }

                }

                filteredList.add(atc);
            }

            // Summary fields are filled only for the records that survived filtering, and convert
            // reads the summary name and description from them in the full, non-overrides view.
            AlertTypeConfigurationPeer.populateSummaryFields(filteredList, conn);

            for (AlertTypeConfiguration atc : filteredList) {
                response.addAlertType(convert(atc, overrides));
            }

            return response;
        }
    }

    @Override
    public DescribeAlertTypeResponse describeAlertType(final String sessionID, final int alertTypeID, final Boolean overrides) throws Exception {
        UserContext uc = authenticate(sessionID);
        return new DescribeAlertTypeResponse().withAlertType(convert(get(alertTypeID, uc), overrides));
    }

    @Override
    public ModifyAlertTypeResponse modifyAlertType(final String sessionID, final int alertTypeID, final ModifyAlertTypeRequest modifyAlertTypeRequest) throws Exception {
        // The ALERT_TYPE_UPDATE right is checked before anything is read.
        UserContext uc = authorize(sessionID, Rights.Right.ALERT_TYPE_UPDATE);

        // The record is fetched before the request body is checked, so an unknown or hidden ID is
        // reported as not found even when the body is also missing.
        AlertTypeConfiguration alertTypeConfiguration = get(alertTypeID, uc);

        if (modifyAlertTypeRequest == null || modifyAlertTypeRequest.getAlertType() == null) {
            throw new BadRequestException();
        }

        // The response is the full view of the record after save has applied the changes.
        return new ModifyAlertTypeResponse().withAlertType(save(alertTypeConfiguration, modifyAlertTypeRequest.getAlertType(), uc));
    }

    @Override
    public void resetAlertType(final String sessionID, final int alertTypeID) throws Exception {
        UserContext uc = authorize(sessionID, Rights.Right.ALERT_TYPE_UPDATE);
        AlertTypeConfiguration alertTypeConfiguration = get(alertTypeID, uc);

        AbstractAlertType aat = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(alertTypeConfiguration);
        if (aat == null) {
            throw new NotFoundException();
        }

        // Tracks whether any setting actually changed, so that a record already at its defaults is
        // not written again.
        boolean changes = false;

        if (aat.defaultToOn() != alertTypeConfiguration.getAlertOn()) {
            alertTypeConfiguration.setAlertOn(aat.defaultToOn());
            changes = true;
        }

        if (aat.getSeverity().getValue() != alertTypeConfiguration.getSeverity()) {
            alertTypeConfiguration.setSeverity(aat.getSeverity().getValue());
            changes = true;
        }

        if (!alertTypeConfiguration.getNotifyStart()) {
            alertTypeConfiguration.setNotifyStart(true);
            changes = true;
        }

        if (!alertTypeConfiguration.getNotifyChange()) {
            alertTypeConfiguration.setNotifyChange(true);
            changes = true;
        }

        if (!alertTypeConfiguration.getNotifyEnd()) {
            alertTypeConfiguration.setNotifyEnd(true);
            changes = true;
        }

        // For types that cannot alert always, the stored alertAlways value is left as it is.
        if (aat.canBeAlertAlways() && alertTypeConfiguration.getAlertAlways()) {
            alertTypeConfiguration.setAlertAlways(false);
            changes = true;
        }

        if (changes) {
            new AlertTypeSaveCommand(alertTypeConfiguration, uc).execute();
        }
    }

    /**
     * Reads HIDE_UNLICENSED_MODULES from the administrator settings of the platform for the alert
     * type's namespace, using false when no value is available, and passes it to the visibility
     * check.
     */
    private boolean isUserChooseToHideUnlicencedModules(AbstractAlertType abstractAlertType, UserContext userContext) {
        AdministratorSettingManager mgr = Platform.getPlatform(abstractAlertType.getNamespace()).getAdministratorSettingManager();
        return mgr.getAsBoolean(userContext, PlatformSettingsKeys.HIDE_UNLICENSED_MODULES, false);
    }

    /**
     * Returns one record, with its summary fields filled, only when it exists, its definition
     * resolves, it is visible to the user and it is not deprecated. Every other case becomes a
     * NotFoundException.
     */
    private AlertTypeConfiguration get(final int alertTypeID, final UserContext uc) throws SQLException, AuthorizationException {
        // Fetch the alert type configuration record.
        AlertTypeConfiguration alertTypeConfiguration;
        try (TNConnection conn = uc.beginConnection()) {
            // A missing primary key surfaces as ObjectNotFoundSQLException and is turned into a
            // not-found error below.
            alertTypeConfiguration = AlertTypeConfigurationPeer.retrieveByPK(alertTypeID, conn);
            AbstractAlertType aat = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(alertTypeConfiguration);

            // Don't let them view an alert type that isn't visible to them
            if (aat == null) {
                throw new NotFoundException();
            }
            // Invisible and deprecated types raise the same exception as a missing ID, so callers
            // cannot tell these cases apart.
            if (!aat.isVisible(isUserChooseToHideUnlicencedModules(aat, uc), uc)) {
                throw new NotFoundException();
            }
            if (aat.isDeprecated()) {
                throw new NotFoundException();
            }

            // The summary fields are filled here while the connection is still open; convert needs
            // them for the name and description.
            alertTypeConfiguration.populateSummaryFields(ManagerGlobals.getCoreRM(conn));
        } catch (ObjectNotFoundSQLException e) {
            throw new NotFoundException(e);
        }
        return alertTypeConfiguration;
    }

    /**
     * Applies only the fields the request sets, leaving every null field unchanged. The record is
     * saved only if at least one value differs, and the full view is returned either way.
     */
    private AlertType save(final AlertTypeConfiguration alertTypeConfiguration, final AlertType alertType, final UserContext uc) throws Exception {
        boolean changes = false;

        // Comparing with the stored value means sending the current value counts as no change and
        // triggers no save.
        if (alertType.isEnabled() != null && alertType.isEnabled() != alertTypeConfiguration.getAlertOn()) {
            alertTypeConfiguration.setAlertOn(alertType.isEnabled());
            changes = true;
        }

        if (alertType.getSeverity() != null && alertType.getSeverity().getValue() != alertTypeConfiguration.getSeverity()) {
            alertTypeConfiguration.setSeverity(alertType.getSeverity().getValue());
            changes = true;
        }

        if (alertType.isNotifyStart() != null && alertType.isNotifyStart() != alertTypeConfiguration.getNotifyStart()) {
            alertTypeConfiguration.setNotifyStart(alertType.isNotifyStart());
            changes = true;
        }

        if (alertType.isNotifyChange() != null && alertType.isNotifyChange() != alertTypeConfiguration.getNotifyChange()) {
            alertTypeConfiguration.setNotifyChange(alertType.isNotifyChange());
            changes = true;
        }

        if (alertType.isNotifyEnd() != null && alertType.isNotifyEnd() != alertTypeConfiguration.getNotifyEnd()) {
            alertTypeConfiguration.setNotifyEnd(alertType.isNotifyEnd());
            changes = true;
        }

        // The alertAlways permission is checked whenever the field is present, even if its value
        // matches what is stored.
        if (alertType.isAlertAlways() != null) {

            AbstractAlertType aat = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(alertTypeConfiguration);
            // Throwing here skips the save command, so setters already applied to this record in
            // this call are not saved by it.
            if (aat != null && !aat.canBeAlertAlways()) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.rest.alertType.notAllowed", new Object[]{"alertAlways"}));
            }
            if (alertType.isAlertAlways() != alertTypeConfiguration.getAlertAlways()) {
                alertTypeConfiguration.setAlertAlways(alertType.isAlertAlways());
                changes = true;
            }
        }

        if (changes) {
            new AlertTypeSaveCommand(alertTypeConfiguration, uc).execute();
        }

        // The null overrides argument selects the full view, whose summary fields were filled by
        // get.
        return convert(alertTypeConfiguration, null);
    }

    /**
     * With overrides true, it returns only the ID plus the settings that differ from the
     * definition's defaults, leaving the rest null. Otherwise it returns every field together with
     * the name, description and dismissible flag.
     */
    private AlertType convert(final AlertTypeConfiguration alertTypeConfiguration, final Boolean overrides) {
        AbstractAlertType aat = AllAlertTypes.retreiveByAbstractAlertTypeByIAlertConfig(alertTypeConfiguration);

        // The alert type definition must exist for the record to be shown
        if (aat == null) {
            throw new NotFoundException();
        }

        boolean isDismissible = aat.isDismissible();
        boolean canBeAlertAlways = aat.canBeAlertAlways();

        // Override fields start as null and are set only where the record differs. For example, a
        // record whose severity equals the default and whose notifyStart is false produces only
        // the ID and notifyStart false.
        if (overrides != null && overrides) {
            Boolean overriddenEnabled = null;
            AlertType.Severity overriddenSeverity = null;
            Boolean overriddenNotifyStart = null;
            Boolean overriddenNotifyChange = null;
            Boolean overriddenNotifyEnd = null;
            Boolean overriddenAlertAlways = null;

            // Check for overridden default enabled
            if (alertTypeConfiguration.getAlertOn() != aat.defaultToOn()) {
                overriddenEnabled = alertTypeConfiguration.getAlertOn();
            }

            // Check for overridden severity
            if (alertTypeConfiguration.getSeverity() != aat.getSeverity().getValue()) {
                overriddenSeverity = AlertType.Severity.forValue(alertTypeConfiguration.getSeverity());
            }

            // Check for changed notification config
            if (!alertTypeConfiguration.getNotifyStart()) {
                overriddenNotifyStart = false;
            }
            if (!alertTypeConfiguration.getNotifyChange()) {
                overriddenNotifyChange = false;
            }
            if (!alertTypeConfiguration.getNotifyEnd()) {
                overriddenNotifyEnd = false;
            }

            // Check for alert always change
            if (canBeAlertAlways && alertTypeConfiguration.getAlertAlways()) {
                overriddenAlertAlways = true;
            }

            return new AlertType()
                    .withID(alertTypeConfiguration.getAlertTypeConfigurationID())
                    .withEnabled(overriddenEnabled)
                    .withSeverity(overriddenSeverity)
                    .withNotifyStart(overriddenNotifyStart)
                    .withNotifyChange(overriddenNotifyChange)
                    .withNotifyEnd(overriddenNotifyEnd)
                    .withAlertAlways(overriddenAlertAlways);
        } else {
            // In the full view, alertAlways is null for types that cannot alert always, so clients
            // only see it where it can be set.
            return new AlertType()
                    .withID(alertTypeConfiguration.getAlertTypeConfigurationID())
                    .withName(alertTypeConfiguration.getSummaryName())
                    .withDescription(alertTypeConfiguration.getSummaryDescription())
                    .withDismissible(isDismissible)
                    .withEnabled(alertTypeConfiguration.getAlertOn())
                    .withSeverity(AlertType.Severity.forValue(alertTypeConfiguration.getSeverity()))
                    .withNotifyStart(alertTypeConfiguration.getNotifyStart())
                    .withNotifyChange(alertTypeConfiguration.getNotifyChange())
                    .withNotifyEnd(alertTypeConfiguration.getNotifyEnd())
                    .withAlertAlways(canBeAlertAlways ? Boolean.valueOf(alertTypeConfiguration.getAlertAlways()) : null);
        }
    }

}
