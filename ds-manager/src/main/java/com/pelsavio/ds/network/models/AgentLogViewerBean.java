/*
 * Base for log-viewer screen beans that render one agent log event's captured bytes as hex and
 * ASCII text and expose display flags that subclasses supply. A subclass provides the event
 * through getAgentLog and passes its raw bytes to loadAgentLogData, which reads the bytes-per-line
 * parameter and fills both window strings. hasData and showDataTab read those strings, so they
 * only turn true after loading. processRequest loads the whois setting, which
 * isEnableWhoIsFeatureAndWhoisIPNotEmpty combines with a per-tenant feature flag.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.util.HexStringUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.network.events.AgentLogJSONEvent;
import com.pelsavio.ds.utils.featureflags.FeatureFlagClient;
import com.pelsavio.manager.core.featureflags.DsmFeatureFlags;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for network log viewer beans to extend and base functionality common across all network log beans
 *
 */
public abstract class AgentLogViewerBean extends ScreenBean {
    /**
     * Hex line width used by populateHexWindowString; reset from the request in loadAgentLogData.
     */
    protected int bytesPerLine = 8;
    protected String hexWindowString = "";
    protected String asciiWindowString = "";
    protected String whoisIP = "";

    public abstract  AgentLogJSONEvent getAgentLog();

    public abstract boolean showFlow();
    public abstract boolean showFrame();
    public abstract boolean showNote();
    public abstract boolean showDataPositionIndicators();

    public abstract String getFilterScreenName();
    public abstract String getFilterQuery();
    public abstract String getRank();
    public abstract String getNoteString();

    /**
     * Empty or null input leaves the string empty, which makes hasData return false.
     */
    protected void populateHexWindowString(byte[] hexBytes) {
        hexWindowString = "";
        if (hexBytes != null && hexBytes.length > 0) {
            // Uses the current bytesPerLine and the event's buffer position, so bytesPerLine must
            // be set first and getAgentLog must not return null.
            hexWindowString = HexStringUtilities.getHexHTMLString(hexBytes, bytesPerLine, this.getAgentLog().getPositionInBuffer());
        }
    }

    protected void populateASCIIWindowString(byte[] hexBytes) {
        asciiWindowString = "";
        if (hexBytes != null && hexBytes.length > 0) {
            // Covers the whole array in one call; bytesPerLine does not affect the ASCII view.
            asciiWindowString = HexStringUtilities.getASCIIString(hexBytes, hexBytes.length,this.getAgentLog().getPositionInBuffer(),0,true,true);
        }
    }

    public boolean hasData() {
        // Keyed on the hex string only, so it stays false until loadAgentLogData has run with at
        // least one byte.
        return getAgentLog() != null && hexWindowString.length() > 0;
    }

    /**
     * Shows the tab when there is data, or when the request's tabGroup_selectedIndex parameter is
     * 2, so the tab stays selected across requests even without data.
     */
    public boolean showDataTab() {
        boolean wasOnDataTab = false;
        if (!isParameterNull("tabGroup_selectedIndex")) {
            wasOnDataTab = getParameterAsInt("tabGroup_selectedIndex") == 2;
        }
        return hasData() || wasOnDataTab;
    }

    /**
     * Formats decimal and hex together, e.g. 255 gives "255 (0xff)"; the int is widened to long,
     * so -1 gives 0x followed by sixteen f digits.
     */
    public String getPositionString(int position) {
        return position + " (0x" + Long.toHexString(position) + ")";
    }

    public String getPositionString(long position) {
        return position + " (0x" + Long.toHexString(position) + ")";
    }

    public int getBytesPerLine() {
        return bytesPerLine;
    }

    protected void loadAgentLogData(byte[] hexBytes) {
        // A value of 0 falls back to 8, and it is set before the hex string is built because the
        // hex layout reads it.
        bytesPerLine = getParameterAsInt("bytesPerLine");
        if (bytesPerLine == 0) {
            bytesPerLine = 8;
        }
        populateHexWindowString(hexBytes);
        populateASCIIWindowString(hexBytes);
    }

    public String getHexWindowString() {
        return hexWindowString;
    }

    public boolean processRequest() throws ModelException, AuthenticationException {
        try {
            // Any failure while reading the setting, including a missing value, is logged and
            // rethrown as a ModelException.
            whoisIP = Settings.loadSystemSetting(SystemSettingEditable.whoisIP, context).getValueAsString();
        } catch (Exception ex) {
            log.error("Unable to load log item:", ex);
            throw new ModelException("Unable to load log item", ex);
        }
        return true;
    }

    public String getASCIIWindowString() {
        return asciiWindowString;
    }


    public String getWhoisIP() {
        return whoisIP;
    }

    public boolean showForwardedSrc(){
        return false;
    }

    public String getForwardedSrcString(){
        return "";
    }

    public boolean hasContainerRelatedInformation() {
        AgentLogJSONEvent agentLogJSONEvent = getAgentLog();
        // Dereferences the event directly, so it expects getAgentLog to return non-null; true if
        // any of the six container, image, process or pod fields is non-empty.
        return !StringUtils.isEmpty(agentLogJSONEvent.getContainerName())
                || !StringUtils.isEmpty(agentLogJSONEvent.getContainerID())
                || !StringUtils.isEmpty(agentLogJSONEvent.getImageName())
                || !StringUtils.isEmpty(agentLogJSONEvent.getRepoDigest())
                || !StringUtils.isEmpty(agentLogJSONEvent.getProcessName())
                || !StringUtils.isEmpty(agentLogJSONEvent.getPodID());
    }

    public boolean isEnableWhoIsFeatureAndWhoisIPNotEmpty() {
        // The setting is checked first, so the feature flag is only queried when the setting is
        // non-empty; the flag defaults to false for the tenant.
        return !getWhoisIP().isEmpty()
                && FeatureFlagClient.instance().boolVariation(
                        DsmFeatureFlags.ENABLE_WHOIS_FEATURE.getKey(),
                        context.getTenantInfo().getID(),
                        false
        );
    }
}
