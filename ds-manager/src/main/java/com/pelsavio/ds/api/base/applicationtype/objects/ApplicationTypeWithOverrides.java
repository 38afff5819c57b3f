/*
 * Carries an application type's effective port settings and recommendations mode, and holds static
 * helpers that copy an API ApplicationType onto a stored ConnectionTypeOverride, clear its port
 * override, and validate requests. The instance setters keep the first value they receive and
 * ignore later ones, so calling applyOverride before applyApplicationType lets override values win
 * over the type's own. Port settings are either a port string list (MULTIPLE) or a port list ID
 * (PORT_LIST), and whichever is applied first fixes portType and blocks the other. Overrides and
 * connection types store the integer codes of the nested ApplicationType enums.
 */
package com.pelsavio.ds.api.base.applicationtype.objects;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.PortListPeer;
import com.pelsavio.ds.api.utils.ReadOnlyFieldUtility;
import com.pelsavio.ds.api.utils.RecommendationsModeUtility;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import org.apache.commons.lang3.ObjectUtils;

public class ApplicationTypeWithOverrides {
    /**
     * Set only through setConnectionType, and none of the apply, update or validation logic in
     * this class reads it.
     */
    private ConnectionType connectionType = null;
    /**
     * Null until ports or a port list ID are applied. Once set, it locks both setPorts and
     * setPortListID.
     */
    private ApplicationType.PortType portType = null;
    private String[] ports = null;
    private Integer portListID = null;
    /**
     * Held as the raw integer code read from the override or type, not as the RecommendationsMode
     * enum.
     */
    private Integer recommendationsMode = null;

    /**
     * True once port settings or a recommendations mode have been applied, whether from an
     * override or from the application type itself. connectionType does not count.
     */
    public boolean hasOverrides()
    {
        if (portType != null)
            return true;
        if (recommendationsMode != null)
            return true;
        return false;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public ApplicationType.PortType getPortType() {
        return portType;
    }

    public String[] getPorts() {
        return ports;
    }

    public void setPorts(String[] ports) {
        // First write wins: if ports or a port list were already applied, this call is ignored,
        // including its ports argument.
        if (this.portType != null)
            return;
        this.ports = ports;
        this.portType = ApplicationType.PortType.MULTIPLE;
    }

    public Integer getPortListID() {
        return portListID;
    }

    public void setPortListID(Integer portListID) {
        if (this.portType != null)
            return;
        this.portListID = portListID;
        this.portType = ApplicationType.PortType.PORT_LIST;
    }

    public Integer getRecommendationsMode() {
        return recommendationsMode;
    }

    public void setRecommendationsMode(Integer recommendationsMode) {
        // Guarded by its own field, not by portType. A null argument leaves the field null, so a
        // later call can still fill it in.
        if (this.recommendationsMode != null)
            return;
        this.recommendationsMode = recommendationsMode;
    }

    /***
     * Update an override to match an ApplicationType representation
     *
     * Supports overriding 'portType', any of the port type fields (ports or portListID), and the recommendations mode
     *
     * @param override The override
     * @param applicationType The ApplicationType to copy
     * @return Whether or not the override changed
     */
    public static boolean update(ConnectionTypeOverride override, ApplicationType applicationType) {
        // Branches set updated only when they write to the override, except the two clearing
        // cases, which report a change even if overriding was already off.
        boolean updated = false;
        if (applicationType.getPortType() != null) {
            if (applicationType.getPortType() == ApplicationType.PortType.MULTIPLE) {
                // A MULTIPLE request with no ports means stop overriding, and the stored port
                // string is left as it was.
                if (applicationType.getPortMultiple() == null || applicationType.getPortMultiple().length == 0) {
                    override.setOverridePorts(false);
                    updated = true;
                } else if(!String.join(",", applicationType.getPortMultiple()).equals(override.getPorts())
                        || !override.getOverridePorts()
                        || override.getPortType() != ApplicationType.PortType.MULTIPLE.getValue()) {
                    override.setPortType(ApplicationType.PortType.MULTIPLE.getValue());
                    override.setPorts(String.join(",", applicationType.getPortMultiple()));
                    override.setOverridePorts(true);
                    updated = true;
                }
            } else if (applicationType.getPortType() == ApplicationType.PortType.PORT_LIST) {
                // A null portListID leaves the port override untouched. A portType of ANY reaches
                // neither branch, so update cannot switch an override to ANY.
                if (applicationType.getPortListID() != null) {
                    if (applicationType.getPortListID() == 0) {
                        override.setOverridePorts(false);
                        updated = true;
                    } else if (ObjectUtils.notEqual(applicationType.getPortListID(), override.getPortListID())
                            || !override.getOverridePorts()
                            || override.getPortType() != ApplicationType.PortType.PORT_LIST.getValue()) {
                        override.setPortType(ApplicationType.PortType.PORT_LIST.getValue());
                        override.setPortListID(applicationType.getPortListID());
                        override.setOverridePorts(true);
                        updated = true;
                    }
                }
            }
        }
        // Any mode given is written and reported as a change, even if it equals the stored one.
        if (applicationType.getRecommendationsMode() != null) {
            override.setRecommendationsMode(applicationType.getRecommendationsMode().getValue());
            updated = true;
        }
        return updated;
    }

    /***
     * Reset the override to stop overriding the ports
     *
     * @param override The override
     * @return Whether or not the override changed
     */
    public static boolean reset(ConnectionTypeOverride override) {
        boolean updated = false;
        // Only the overridePorts flag is cleared. The stored port type, ports and list ID stay in
        // the override.
        if (override.getOverridePorts()) {
            override.setOverridePorts(false);
            updated = true;
        }
        // recommendations mode isn't reset
        return updated;
    }

    /**
     * Applies the values of an override onto the current object
     * @param override The override
     */
    public void applyOverride(ConnectionTypeOverride override) {
        // Ports and port list are read only while overridePorts is on, and a stored port type of
        // ANY applies nothing.
        if (override.getOverridePorts()) {
            if (override.getPortType() == ApplicationType.PortType.MULTIPLE.getValue()) {
                // The split drops whitespace around commas, so "80, 443" gives ["80","443"], and
                // the stored port string must not be null here.
                setPorts(override.getPorts().split("\\s*,\\s*"));
            } else if (override.getPortType() == ApplicationType.PortType.PORT_LIST.getValue()) {
                setPortListID(override.getPortListID());
            }
        }

        // Runs whatever overridePorts says. A null mode in the override leaves the field open for
        // applyApplicationType to fill.
        setRecommendationsMode(override.getRecommendationsMode());
    }

    /**
     * Applies the values of an Application Type onto the current object
     * @param applicationType The application type
     */
    public void applyApplicationType(ConnectionType applicationType) {
        // There is no flag check here, unlike applyOverride. These setters do nothing for any
        // value an earlier applyOverride already supplied.
        if (applicationType.getPortType() == ApplicationType.PortType.MULTIPLE.getValue()) {
            setPorts(applicationType.getPorts().split("\\s*,\\s*"));
        } else if (applicationType.getPortType() == ApplicationType.PortType.PORT_LIST.getValue()) {
            setPortListID(applicationType.getPortListID());
        }
        setRecommendationsMode(applicationType.getRecommendationsMode());
    }

    /**
     * Validates the values of an override to ensure they are valid
     * @param override The override
     */
    public static void validateOverride(ConnectionType connectionType, ConnectionTypeOverride override, TNSession tnSession)
            throws ValidationException {
        // applyTo runs first, and the port list and recommendations mode checks below then read
        // connectionType as it stands afterwards.
        override.applyTo(connectionType, true);

        if (connectionType.getPortType() == ApplicationType.PortType.PORT_LIST.getValue()) {
            try {
                // Any exception from the lookup, not only a missing row, is reported as an invalid
                // list of ports.
                PortListPeer.retrieveByPK(connectionType.getPortListID(), tnSession);
            } catch (Exception ex) {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidListOfPorts"));
            }
        }

        // A recommendations mode override on a type that is not authoritative is rejected before
        // its value is checked.
        if (!connectionType.isAuthoritative() && override.getRecommendationsMode() != null) {
            throw new ValidationException(PlatformResources.ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE);
        }

        if(override.getRecommendationsMode() != null && !RecommendationsModeUtility.isValidMode(override.getRecommendationsMode())){
            // The message names a mode in lowercase, e.g. IGNORED becomes "ignored", taken from
            // connectionType after applyTo. forValue throws IllegalArgumentException if that
            // stored code matches no constant.
            String recommendationsMode = ApplicationType.RecommendationsMode.forValue(connectionType.getRecommendationsMode()).toString().toLowerCase();
            throw new ValidationException(PlatformResources.ERROR_INVALID_RECOMMENDATIONSMODE.setFormatObjects(new Object[]{recommendationsMode, RecommendationsModeUtility.getValidModesString()}));
        }
    }

    /**
     * Compares each stored value with the request's value for ID, name, description,
     * minimumAgentVersion, direction and protocol, passing the field name for the error. Port and
     * recommendations fields are left to update.
     */
    public static void validateReadOnlyFields(ConnectionType connectionType, ApplicationType requestApplicationType) throws ValidationException {
        ReadOnlyFieldUtility.validateReadOnlyField(connectionType.getConnectionTypeID(), requestApplicationType.getID(), "ID");
        ReadOnlyFieldUtility.validateReadOnlyField(connectionType.getName(), requestApplicationType.getName(), "name");
        ReadOnlyFieldUtility.validateReadOnlyField(connectionType.getDescription(), requestApplicationType.getDescription(), "description");
        ReadOnlyFieldUtility.validateReadOnlyField(connectionType.getMinimumAgentVersion(), requestApplicationType.getMinimumAgentVersion(), "minimumAgentVersion");
        ReadOnlyFieldUtility.validateReadOnlyField(connectionType.getDirection(), requestApplicationType.getDirection(), "direction");
        ReadOnlyFieldUtility.validateReadOnlyField(connectionType.getProtocol(), requestApplicationType.getProtocol(), "protocol");
    }
}
