/*
 * Exposes the alert part of the platform API to one product by forwarding registrations to shared
 * static registries, with alert types and alert data factories keyed by the platform's namespace.
 * A static initializer pairs the built-in alert types with active host error types once, when the
 * class loads. Registration, deregistration and the email notification override all go through
 * these registries. deregisterAll undoes this namespace's alert types and data factories and
 * clears the override. dropAlertConfigurations deletes stored alert configuration rows for a
 * namespace over a connection it opens and closes itself.
 */
package com.pelsavio.ds.platform.api;

import com.dranotix.manager.core.alerts.AlertUtilities;
import com.dranotix.manager.core.alerts.Notifications;
import com.dranotix.manager.core.alerts.alerttypes.AlertProcessingAlgorithm;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertDataFactories;
import com.dranotix.manager.core.alerts.alerttypes.AllAlertTypes;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentAbnormalRestart;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentClockChange;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentCommunicationsProblem;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentEventsTruncated;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentInstallationFailed;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentInsufficientDiskSpace;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentLogsSuppressed;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentOffline;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentSoftwareUpdateFailed;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentUpgradeRecommendedRuleIncompatibility;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentUpgradeRequired;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentUpversionIncompatibility;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeAgentVersionMinorIncompatibility;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeApplianceFastpathConnectionFailure;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeApplianceFastpathDriverIncompatibility;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeApplianceMissingSoftwarePackage;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeCensusGFRServerDisconnected;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeDuplicateHostError;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeHostRebootRequired;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeHostRebootRequiredDisableWindowsDefender;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeManagerUpgradeRecommendedRuleIncompatability;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeMoveFailed;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeMoveUnprotected;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeMultipleActivatedAppliances;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeUnableToActivate;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeUnableToUpdate;
import com.dranotix.manager.core.alerts.alerttypes.core.AlertTypeVmwareToolsNotInstalled;
import com.dranotix.manager.core.db.ActiveHostError;
import com.dranotix.manager.core.db.AlertTypeConfigurationPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.alerts.IAlertDataFactory;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertManager extends AbstractManager
{
    protected static final Log log = LogFactory.getLog(AbstractManager.class);

    /**
     * Runs once when the class is first loaded, before any instance exists, so these mappings are
     * registered as soon as AlertManager is referenced. Each line pairs a new instance of one
     * alert type with the ActiveHostError.Type it corresponds to.
     */
    static
    {
        registerAlertToActiveHostErrorMapping(new AlertTypeUnableToActivate(), ActiveHostError.Type.ACTIVATE);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentOffline(), ActiveHostError.Type.AGENT_HEARTBEAT_STATUS);
        registerAlertToActiveHostErrorMapping(new AlertTypeUnableToUpdate(), ActiveHostError.Type.UPDATE_SECURITY_CONFIG);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentClockChange(), ActiveHostError.Type.AGENT_CLOCK_CHANGE);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentInsufficientDiskSpace(), ActiveHostError.Type.INSUFFICIENT_DISK_SPACE);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentLogsSuppressed(), ActiveHostError.Type.LOGS_SUPPRESSED);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentEventsTruncated(), ActiveHostError.Type.EVENTS_TRUNCATED);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentAbnormalRestart(), ActiveHostError.Type.AGENT_ABNORMAL_RESTART);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentCommunicationsProblem(), ActiveHostError.Type.AGENT_COMMUNICATIONS_PROBLEM);
        registerAlertToActiveHostErrorMapping(new AlertTypeDuplicateHostError(), ActiveHostError.Type.DUPLICATE_HOST_ERROR);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentSoftwareUpdateFailed(), ActiveHostError.Type.AGENT_SOFTWARE_UPDATE);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentVersionMinorIncompatibility(), ActiveHostError.Type.AGENT_OLD_VERSION_DETECTED);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentUpgradeRequired(), ActiveHostError.Type.AGENT_VERSION_UPGRADE_REQUIRED);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentUpversionIncompatibility(), ActiveHostError.Type.AGENT_UPVERSION_DETECTED);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentUpgradeRecommendedRuleIncompatibility(), ActiveHostError.Type.AGENT_VERSION_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY);
        registerAlertToActiveHostErrorMapping(new AlertTypeHostRebootRequired(),ActiveHostError.Type.HOST_REBOOT_REQUIRED);
        registerAlertToActiveHostErrorMapping(new AlertTypeHostRebootRequiredDisableWindowsDefender(),ActiveHostError.Type.HOST_REBOOT_REQUIRED_DISABLE_WINDOWS_DEFENDER);
        registerAlertToActiveHostErrorMapping(new AlertTypeAgentInstallationFailed(), ActiveHostError.Type.INSTALL);
        registerAlertToActiveHostErrorMapping(new AlertTypeManagerUpgradeRecommendedRuleIncompatability(), ActiveHostError.Type.MANAGER_VERSION_UPGRADE_RECOMMENDED_RULE_INCOMPATIBILITY);
        registerAlertToActiveHostErrorMapping(new AlertTypeMoveUnprotected(), ActiveHostError.Type.MOVE_UNPROTECTED);
        registerAlertToActiveHostErrorMapping(new AlertTypeMoveFailed(), ActiveHostError.Type.MOVE_FAILED);
        registerAlertToActiveHostErrorMapping(new AlertTypeApplianceFastpathConnectionFailure(), ActiveHostError.Type.APPLIANCE_FASTPATH_CONNECTION_FAILURE);
        registerAlertToActiveHostErrorMapping(new AlertTypeApplianceFastpathDriverIncompatibility(), ActiveHostError.Type.APPLIANCE_FASTPATH_DRIVER_INCOMPATIBILITY);
        registerAlertToActiveHostErrorMapping(new AlertTypeMultipleActivatedAppliances(), ActiveHostError.Type.MULTIPLE_ACTIVATED_APPLIANCES);
        registerAlertToActiveHostErrorMapping(new AlertTypeVmwareToolsNotInstalled(), ActiveHostError.Type.VMWARE_TOOLS_NOT_INSTALLED);
        registerAlertToActiveHostErrorMapping(new AlertTypeApplianceMissingSoftwarePackage(), ActiveHostError.Type.AGENT_SOFTWARE_PACKAGE_MISSING);
        registerAlertToActiveHostErrorMapping(new AlertTypeCensusGFRServerDisconnected(), ActiveHostError.Type.CENSUS_GFR_SERVER_CONNECTION);
    }

    /**
     * Static so the initializer above can call it without an instance. It only delegates to
     * AllAlertTypes, so other callers can add mappings the same way.
     */
    public static void registerAlertToActiveHostErrorMapping(AbstractAlertType alertType, ActiveHostErrorType activeHostErrorType)
    {
        AllAlertTypes.registerAlertToActiveHostErrorMapping(alertType, activeHostErrorType);
    }

    /**
     * Reads back mappings made through the method above. The lookup is static and takes no
     * namespace, so the result does not depend on which manager instance is asked.
     */
    public List<ActiveHostErrorType> getActiveHostErrorsForAlertType(AbstractAlertType alertType)
    {
        return AllAlertTypes.getActiveHostErrorsForAlertTypeStatic(alertType);
    }

    /**
     * Protected, so instances come from the platform or from code in this package or subclasses.
     * The platform given here supplies the namespace that every instance method passes on.
     */
    protected AlertManager(Platform platform)
    {
        super(platform);
    }

    /**
     * Unlike registerAlertType, this passes the caller's Context along with the namespace. It does
     * not check isDeprecated and does not attach a processing algorithm.
     */
    public void installAlertType(AbstractAlertType alertType, Context context) throws Exception
    {
        AlertUtilities.installAlertType(alertType, platform.getNamespace(), context);
    }

    /**
     *
     * @param alertType An instance of an alert type to register.  If the alert type is marked as 'deprecated' (via
     * it's isDeprecated() method), the alert IS NOT installed into the dispatcher and will not be
     * available to be generated.
     */
    public void registerAlertType(AbstractAlertType alertType) throws Exception
    {
        //if it's deprecated, don't install it
        if (alertType.isDeprecated())
        {
            // Returns without error, so a caller cannot tell from the result that a deprecated
            // type was skipped.
            return;
        }
        // A new AlertProcessingAlgorithm is attached before the type is added, so each registered
        // type gets its own instance. Any algorithm set earlier on the same object is replaced.
        alertType.setAlertProcessingAlgorithm(new AlertProcessingAlgorithm());
        // Added under this product's namespace, which is what deregisterAll later uses to remove
        // every type registered here.
        AllAlertTypes.addAlertType(alertType, platform.getNamespace());
    }

    public void deregisterAlertType(AbstractAlertType alertType)
    {
        // Removes by namespace as well as by type, so only the registration made under this
        // product's namespace is targeted.
        AllAlertTypes.removeAlertType(alertType, platform.getNamespace());
    }

    public void registerAlertDataFactory(IAlertDataFactory dataFactory)
    {
        // Data factories are keyed by this namespace, so deregisterAll can remove them all in one
        // call.
        AllAlertDataFactories.addDataFactory(dataFactory, platform.getNamespace());
    }

    public void deregisterAlertDataFactory(IAlertDataFactory dataFactory)
    {
        AllAlertDataFactories.removeDataFactory(dataFactory, platform.getNamespace());
    }

    public void registerEmailNotificationOverride(Notifications.AlertEmailNotificationOverride override)
    {
        // Unlike the registrations above, the override is set without a namespace.
        Notifications.setNotificationOverride(override);
    }

    public void deregisterNotificationOverride()
    {
        // Clears by passing null. It does not check which caller set the current override.
        Notifications.setNotificationOverride(null);
    }

    @Override
    public void deregisterAll()
    {
        // Removes this namespace's alert types first, then its data factories, then clears the
        // override. The override is held without a namespace, so it is cleared whichever product
        // set it.
        AllAlertTypes.removeAllAlertTypes(platform.getNamespace());
        AllAlertDataFactories.removeAllDataFactoriesFor(platform.getNamespace());
        Notifications.setNotificationOverride(null);
    }

    /**
     * Deletes the alert configurations of the given namespace.
     * NOTE: This does not delete the actual namespace entry from the database.
     *
     * @throws Exception if the namespace is the core namespace or empty
     */
    public static void dropAlertConfigurations(Namespace ns, Context context) throws Exception
    {
        // Rejects the core namespace and any namespace whose string form is empty, throwing before
        // a connection is opened. The same message is used for both cases.
        if (ns.isCore() || ns.toString().length() == 0)
        {
            throw new Exception("Permission denied.  Cannot drop alerts for core namespace");
        }
        // Matches rows whose Namespace column equals the namespace's string form, so every alert
        // configuration for that namespace goes in one delete.
        Where whereNamespace = new Where("Namespace", ns.toString());

        // Stays null until beginConnection returns, so the finally block receives null if opening
        // the connection throws.
        TNConnection connection = null;
        try
        {
            connection = context.beginConnection();

            // Runs on a plain connection rather than a transaction, and no commit is issued here.
            AlertTypeConfigurationPeer.doDelete(whereNamespace, connection);
        }
        finally
        {
            // Runs whether the delete succeeds or throws, so the connection is handed back in both
            // cases.
            context.close(connection);
        }
    }
}
