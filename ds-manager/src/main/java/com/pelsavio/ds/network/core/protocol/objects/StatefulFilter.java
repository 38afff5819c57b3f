/*
 * Holds the settings of one stateful filter as a protocol object: a name, an id, and a set of TCP,
 * UDP, ICMP, FTP, fragment, ECN and connection-limit options. Every option except the name is kept
 * as a value plus a companion presence flag. A setter writes both, a delete call clears only the
 * flag, and a has call reports the flag, so a caller can tell a value that was sent from a
 * default. validate() rejects a blank name and any present limit or threshold among four numeric
 * fields that the shared connection-count check refuses.
 */
package com.pelsavio.ds.network.core.protocol.objects;

import com.dranotix.manager.core.util.ValidationUtilities;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.ProtocolValidationException;

public class StatefulFilter extends ProtocolObject {
    /**
     * Id of the filter; m_has_id stays false until setId is called, so a new object reports no id
     * even though getId returns 0.
     */
    private int m_id;
    private boolean m_has_id = false;
    /**
     * The name has no presence flag: it counts as unset only while null, and validate() treats
     * null or whitespace-only text as missing.
     */
    private String m_name;
    /**
     * Each boolean option below is paired with an m_has_ flag; the value defaults to false, so the
     * getter alone cannot show whether false was set or never sent.
     */
    private boolean m_denyFragmentedPackets;
    private boolean m_has_denyFragmentedPackets;
    private boolean m_denyTcpEcnFlags;
    private boolean m_has_denyTcpEcnFlags;
    private boolean m_enableTCPStatefulInspection;
    private boolean m_has_enableTCPStatefulInspection;
    private boolean m_enableTCPStatefulLogging;
    private boolean m_has_enableTCPStatefulLogging;
    private boolean m_allowIncomingActiveFTP;
    private boolean m_has_allowIncomingActiveFTP;
    private boolean m_allowOutgoingActiveFTP;
    private boolean m_has_allowOutgoingActiveFTP;
    private boolean m_allowIncomingPassiveFTP;
    private boolean m_has_allowIncomingPassiveFTP;
    private boolean m_allowOutgoingPassiveFTP;
    private boolean m_has_allowOutgoingPassiveFTP;
    /**
     * Numeric limits and thresholds default to 0, and validate() looks at them only while their
     * m_has_ flag is true.
     */
    private int m_incomingConnectionLimit = 0;
    private boolean m_has_incomingConnectionLimit;
    private int m_outgoingConnectionLimit = 0;
    private boolean m_has_outgoingConnectionLimit;
    private int m_halfOpenConnectionLimit = 0;
    private boolean m_has_halfOpenConnectionLimit;
    private int m_synFloodProtectionThreshold = 0;
    private boolean m_has_synFloodProtectionThreshold;
    private int m_ackStormProtectionThreshold = 0;
    private boolean m_has_ackStormProtectionThreshold;
    private boolean m_ackStormDropConnection = false;
    private boolean m_has_ackStormDropConnection;
    private boolean m_enableUDPStatefulInspection;
    private boolean m_has_enableUDPStatefulInspection;
    private boolean m_enableUDPStatefulLogging;
    private boolean m_has_enableUDPStatefulLogging;
    private boolean m_enableICMPStatefulInspection;
    private boolean m_has_enableICMPStatefulInspection;
    private boolean m_enableICMPStatefulLogging;
    private boolean m_has_enableICMPStatefulLogging;

    /**
     * Clears only the presence flag and leaves the value in place, as every delete method here
     * does; after setAllowIncomingActiveFTP(true) and then this call, hasAllowIncomingActiveFTP()
     * is false while getAllowIncomingActiveFTP() still returns true.
     */
    public void deleteAllowIncomingActiveFTP() {
        m_has_allowIncomingActiveFTP = false;
    }

    public void deleteAllowIncomingPassiveFTP() {
        m_has_allowIncomingPassiveFTP = false;
    }

    public void deleteAllowOutgoingActiveFTP() {
        m_has_allowOutgoingActiveFTP = false;
    }

    public void deleteAllowOutgoingPassiveFTP() {
        m_has_allowOutgoingPassiveFTP = false;
    }

    public void deleteDenyFragmentedPackets() {
        m_has_denyFragmentedPackets = false;
    }

    public void deleteDenyTcpEcnFlags() {
        m_has_denyTcpEcnFlags = false;
    }

    public void deleteEnableICMPStatefulInspection() {
        m_has_enableICMPStatefulInspection = false;
    }

    public void deleteEnableICMPStatefulLogging() {
        m_has_enableICMPStatefulLogging = false;
    }

    public void deleteEnableTCPStatefulInspection() {
        m_has_enableTCPStatefulInspection = false;
    }

    public void deleteEnableTCPStatefulLogging() {
        m_has_enableTCPStatefulLogging = false;
    }

    public void deleteEnableUDPStatefulInspection() {
        m_has_enableUDPStatefulInspection = false;
    }

    public void deleteEnableUDPStatefulLogging() {
        m_has_enableUDPStatefulLogging = false;
    }

    /**
     * Once deleted, the half-open limit is skipped by validate(), whatever value it still holds.
     */
    public void deleteHalfOpenConnectionLimit() {
        m_has_halfOpenConnectionLimit = false;
    }

    public void deleteSynFloodProtectionThreshold() {
        m_has_synFloodProtectionThreshold = false;
    }

    public void deleteAckStormProtectionThreshold() {
        m_has_ackStormProtectionThreshold = false;
    }

    public void deleteAckStormDropConnection() {
        m_has_ackStormDropConnection = false;
    }

    public void deleteId() {
        m_has_id = false;
    }

    public void deleteIncomingConnectionLimit() {
        m_has_incomingConnectionLimit = false;
    }

    public void deleteOutgoingConnectionLimit() {
        m_has_outgoingConnectionLimit = false;
    }

    /**
     * Getters return the stored value regardless of the presence flag, so callers check the
     * matching has method first to tell a real value from a default or a deleted one.
     */
    public boolean getAllowIncomingActiveFTP() {
        return m_allowIncomingActiveFTP;
    }

    public boolean getAllowIncomingPassiveFTP() {
        return m_allowIncomingPassiveFTP;
    }

    public boolean getAllowOutgoingActiveFTP() {
        return m_allowOutgoingActiveFTP;
    }

    public boolean getAllowOutgoingPassiveFTP() {
        return m_allowOutgoingPassiveFTP;
    }

    public boolean getDenyFragmentedPackets() {
        return m_denyFragmentedPackets;
    }

    public boolean getDenyTcpEcnFlags() {
        return m_denyTcpEcnFlags;
    }

    public boolean getEnableICMPStatefulInspection() {
        return m_enableICMPStatefulInspection;
    }

    public boolean getEnableICMPStatefulLogging() {
        return m_enableICMPStatefulLogging;
    }

    public boolean getEnableTCPStatefulInspection() {
        return m_enableTCPStatefulInspection;
    }

    public boolean getEnableTCPStatefulLogging() {
        return m_enableTCPStatefulLogging;
    }

    public boolean getEnableUDPStatefulInspection() {
        return m_enableUDPStatefulInspection;
    }

    public boolean getEnableUDPStatefulLogging() {
        return m_enableUDPStatefulLogging;
    }

    public int getHalfOpenConnectionLimit() {
        return m_halfOpenConnectionLimit;
    }

    public int getSynFloodProtectionThreshold() {
        return m_synFloodProtectionThreshold;
    }

    public int getAckStormProtectionThreshold() {
        return m_ackStormProtectionThreshold;
    }

    public boolean getAckStormDropConnection() {
        return m_ackStormDropConnection;
    }

    /**
     * Returns 0 when setId was never called; hasId() tells that apart from an id that really is 0.
     */
    public int getId() {
        return m_id;
    }

    public int getIncomingConnectionLimit() {
        return m_incomingConnectionLimit;
    }

    /**
     * May return null, since the name starts unset and setName accepts any string.
     */
    public String getName() {
        return m_name;
    }

    public int getOutgoingConnectionLimit() {
        return m_outgoingConnectionLimit;
    }

    /**
     * True only when the value was set and not deleted since; every has method reads just its own
     * flag.
     */
    public boolean hasAllowIncomingActiveFTP() {
        return m_has_allowIncomingActiveFTP;
    }

    public boolean hasAllowIncomingPassiveFTP() {
        return m_has_allowIncomingPassiveFTP;
    }

    public boolean hasAllowOutgoingActiveFTP() {
        return m_has_allowOutgoingActiveFTP;
    }

    public boolean hasAllowOutgoingPassiveFTP() {
        return m_has_allowOutgoingPassiveFTP;
    }

    public boolean hasDenyFragmentedPackets() {
        return m_has_denyFragmentedPackets;
    }

    public boolean hasDenyTcpEcnFlags() {
        return m_has_denyTcpEcnFlags;
    }

    public boolean hasEnableICMPStatefulInspection() {
        return m_has_enableICMPStatefulInspection;
    }

    public boolean hasEnableICMPStatefulLogging() {
        return m_has_enableICMPStatefulLogging;
    }

    public boolean hasEnableTCPStatefulInspection() {
        return m_has_enableTCPStatefulInspection;
    }

    public boolean hasEnableTCPStatefulLogging() {
        return m_has_enableTCPStatefulLogging;
    }

    public boolean hasEnableUDPStatefulInspection() {
        return m_has_enableUDPStatefulInspection;
    }

    public boolean hasEnableUDPStatefulLogging() {
        return m_has_enableUDPStatefulLogging;
    }

    public boolean hasHalfOpenConnectionLimit() {
        return m_has_halfOpenConnectionLimit;
    }

    public boolean hasSynFloodProtectionThreshold() {
        return m_has_synFloodProtectionThreshold;
    }

    public boolean hasAckStormProtectionThreshold() {
        return m_has_ackStormProtectionThreshold;
    }

    public boolean hasAckStormDropConnection() {
        return m_has_ackStormDropConnection;
    }

    public boolean hasId() {
        return m_has_id;
    }

    public boolean hasIncomingConnectionLimit() {
        return m_has_incomingConnectionLimit;
    }

    public boolean hasOutgoingConnectionLimit() {
        return m_has_outgoingConnectionLimit;
    }

    /**
     * Each setter stores the value and marks it present in one step, so a set after a delete
     * restores presence with the new value.
     */
    public void setAllowIncomingActiveFTP(boolean allowIncomingActiveFTP) {
        m_allowIncomingActiveFTP = allowIncomingActiveFTP;
        m_has_allowIncomingActiveFTP = true;
    }

    public void setAllowIncomingPassiveFTP(boolean allowIncomingPassiveFTP) {
        m_allowIncomingPassiveFTP = allowIncomingPassiveFTP;
        m_has_allowIncomingPassiveFTP = true;
    }

    public void setAllowOutgoingActiveFTP(boolean allowOutgoingActiveFTP) {
        m_allowOutgoingActiveFTP = allowOutgoingActiveFTP;
        m_has_allowOutgoingActiveFTP = true;
    }

    public void setAllowOutgoingPassiveFTP(boolean allowOutgoingPassiveFTP) {
        m_allowOutgoingPassiveFTP = allowOutgoingPassiveFTP;
        m_has_allowOutgoingPassiveFTP = true;
    }

    public void setDenyFragmentedPackets(boolean denyFragmentedPackets) {
        m_denyFragmentedPackets = denyFragmentedPackets;
        m_has_denyFragmentedPackets = true;
    }

    public void setDenyTcpEcnFlags(boolean denyTcpEcnFlags) {
        m_denyTcpEcnFlags = denyTcpEcnFlags;
        m_has_denyTcpEcnFlags = true;
    }

    public void setEnableICMPStatefulInspection(boolean enableICMPStatefulInspection) {
        m_enableICMPStatefulInspection = enableICMPStatefulInspection;
        m_has_enableICMPStatefulInspection = true;
    }

    public void setEnableICMPStatefulLogging(boolean enableICMPStatefulLogging) {
        m_enableICMPStatefulLogging = enableICMPStatefulLogging;
        m_has_enableICMPStatefulLogging = true;
    }

    public void setEnableTCPStatefulInspection(boolean enableTCPStatefulInspection) {
        m_enableTCPStatefulInspection = enableTCPStatefulInspection;
        m_has_enableTCPStatefulInspection = true;
    }

    public void setEnableTCPStatefulLogging(boolean enableTCPStatefulLogging) {
        m_enableTCPStatefulLogging = enableTCPStatefulLogging;
        m_has_enableTCPStatefulLogging = true;
    }

    public void setEnableUDPStatefulInspection(boolean enableUDPStatefulInspection) {
        m_enableUDPStatefulInspection = enableUDPStatefulInspection;
        m_has_enableUDPStatefulInspection = true;
    }

    public void setEnableUDPStatefulLogging(boolean enableUDPStatefulLogging) {
        m_enableUDPStatefulLogging = enableUDPStatefulLogging;
        m_has_enableUDPStatefulLogging = true;
    }

    /**
     * Any int is stored as given; range checking happens later, in validate().
     */
    public void setHalfOpenConnectionLimit(int halfOpenConnectionLimit) {
        m_halfOpenConnectionLimit = halfOpenConnectionLimit;
        m_has_halfOpenConnectionLimit = true;
    }

    public void setSynFloodProtectionThreshold(int synFloodProtectionThreshold) {
        m_synFloodProtectionThreshold = synFloodProtectionThreshold;
        m_has_synFloodProtectionThreshold = true;
    }

    public void setAckStormProtectionThreshold(int ackStormProtectionThreshold) {
        m_ackStormProtectionThreshold = ackStormProtectionThreshold;
        m_has_ackStormProtectionThreshold = true;
    }

    public void setAckStormDropConnection(boolean ackStormDropConnection) {
        m_ackStormDropConnection = ackStormDropConnection;
        m_has_ackStormDropConnection = true;
    }

    public void setId(int id) {
        m_id = id;
        m_has_id = true;
    }

    public void setIncomingConnectionLimit(int incomingConnectionLimit) {
        m_incomingConnectionLimit = incomingConnectionLimit;
        m_has_incomingConnectionLimit = true;
    }

    /**
     * Unlike the other setters there is no flag to raise; passing null returns the name to its
     * unset state.
     */
    public void setName(String name) {
        m_name = name;
    }

    public void setOutgoingConnectionLimit(int outgoingConnectionLimit) {
        m_outgoingConnectionLimit = outgoingConnectionLimit;
        m_has_outgoingConnectionLimit = true;
    }

    /**
     * Checks run in order and stop at the first failure, so the exception names only the first bad
     * field; fields whose flag is clear are never checked.
     */
    public void validate() throws ProtocolValidationException {
        // The null test comes first so trim() is never called on null; a name such as "   " trims
        // to length 0 and is rejected.
        if ( (getName() == null) || ( getName().trim().length() == 0) ) {
            throw new ProtocolValidationException("StatefulFilter.validate() - Name can not be blank");
        }
        // The limit is turned into its decimal text because the shared check takes a string; for
        // example a limit of 500 is passed as "500". The whole test is skipped when the flag is
        // clear.
        if ( (hasHalfOpenConnectionLimit() == true) && (ValidationUtilities.isValidNumberOfConnections(String.valueOf(getHalfOpenConnectionLimit())) == false) ) {

            throw new ProtocolValidationException("StatefulFilter.validate() - HalfOpenConnectionLimit is invalid");
        }
        // Same string-based check as the half-open limit, applied only when the incoming limit is
        // present.
        if ( (hasIncomingConnectionLimit() == true) && (ValidationUtilities.isValidNumberOfConnections(String.valueOf(getIncomingConnectionLimit())) == false) ) {

            throw new ProtocolValidationException("StatefulFilter.validate() - IncomingConnectionLimit is invalid");
        }
        // Same check again for the outgoing limit, only while its flag is set.
        if ( (hasOutgoingConnectionLimit() == true) && (ValidationUtilities.isValidNumberOfConnections(String.valueOf(getOutgoingConnectionLimit())) == false) ) {

            throw new ProtocolValidationException("StatefulFilter.validate() - OutgoingConnectionLimit is invalid");
        }
        // The SYN flood threshold goes through the same connection-count check as the connection
        // limits.
        if ( (hasSynFloodProtectionThreshold() == true) && (ValidationUtilities.isValidNumberOfConnections(String.valueOf(getSynFloodProtectionThreshold())) == false) ) {

            throw new ProtocolValidationException("StatefulFilter.validate() - SynFloodProtectionThreshold is invalid");
        }
    }
}
