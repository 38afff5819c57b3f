/*
 * Supplies the pattern-download texts for the shared wizard, using keys built from the
 * "downloadPatternsWizard." prefix. The three extra getters turn the counts set by
 * countUpdateStatus into optional summary notes and return an empty string when they have nothing
 * to report.
 */
package com.dranotix.manager.webclient.screens;

import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

public class DownloadPatternsWizardBean extends DownloadCommonBase
{
    public static final String SCREEN_SETTING_KEY = "downloadPatternsWizard.";

    @Override
    public String getIntroducationMessage()
    {
        return rm.getString(SCREEN_SETTING_KEY + "intro");
    }

    @Override
    public Resource getProgressMessageResource()
    {
        return new Resource(CoreNamespace.CNS, SCREEN_SETTING_KEY + "progress");
    }

    @Override
    public Resource getSuccessMessageResource()
    {
        return new Resource(CoreNamespace.CNS, SCREEN_SETTING_KEY + "success");
    }

    @Override
    public Resource getFailureMessageResource()
    {
        return new Resource(CoreNamespace.CNS, SCREEN_SETTING_KEY + "failure");
    }

    @Override
    public Resource getErrorNoRelaysResource()
    {
        return new Resource(CoreNamespace.CNS, SCREEN_SETTING_KEY + "error" + ".noRelays");
    }

    @Override
    public Resource getFailureEventDescriptionResource()
    {
        return new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.downloadPatternsFailed");
    }

    /**
     * Only shown when some relays are not in the ready state. For example, 3 relays with 1 ready
     * formats the text with 1 and 3.
     */
    public String getRelayUpdateMessage()
    {
        if( totalRelayCount > readyRelayCount )
            return rm.format(SCREEN_SETTING_KEY + "success.relayCount", new Object[] {new Integer(readyRelayCount), new Integer(totalRelayCount)});
        else
            return "";
    }

    /**
     * Shown whenever the count found any activated agents that are not relays.
     */
    public String getAgentUpdateMessage()
    {
        if( totalAgentCount > 0 )
            return rm.format(SCREEN_SETTING_KEY + "success.agentCount", new Object[] {new Integer(totalAgentCount)});
        else
            return "";
    }

    /**
     * True exactly when either of the two notes above would be non-empty.
     */
    public String getUpdateStatusNote()
    {
        if( totalRelayCount > readyRelayCount || totalAgentCount > 0 )
            return rm.getString(SCREEN_SETTING_KEY + "success.note");
        else
            return "";
    }
 
}
