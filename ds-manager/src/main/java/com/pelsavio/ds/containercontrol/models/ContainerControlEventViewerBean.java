/*
 * Backs the dialog that shows a single Container Control event. The event ID comes from the
 * request, and the event is loaded only if the user may view its host. The bean then fills the
 * event's host-name and tag summary fields and records an audit system event that the
 * administrator viewed it. The getters read the loaded event, so processRequest must succeed
 * before any of them are used.
 */
package com.pelsavio.ds.containercontrol.models;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.tagging.TagSummaryProvider;
import com.dranotix.manager.core.util.HostNameProvider;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.util.EnumIsolationLevel;
import com.pelsavio.ds.containercontrol.ContainerControlPluginConstants;
import com.pelsavio.ds.containercontrol.db.ContainerControlEventPeer;
import com.pelsavio.ds.containercontrol.events.ContainerControlJSONEvent;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public class ContainerControlEventViewerBean extends ScreenBean {
    /**
     * Holds 0 until processRequest replaces it with the request parameter.
     */
    private Long containerControlEventID = 0L;
    private ContainerControlJSONEvent containerControlJSONEvent = null;
    /**
     * The "list" request parameter is passed through unchanged for the view to use.
     */
    private String list = "";

    /**
     * Default pixel size of the viewer dialog.
     */
    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context) {
        super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM, _context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean processRequest() throws ModelException {
        containerControlEventID = getParameterAsLongObj("containerControlEventID");
        list = getParameterAsString("list");

        // A read-uncommitted connection is enough for this read-only lookup, and
        // try-with-resources closes it on every path.
        try (TNConnection con = context.beginConnection(EnumIsolationLevel.TRANSACTION_READ_UNCOMMITTED)) {
            containerControlJSONEvent = ContainerControlEventPeer.retrieveByPK(containerControlEventID, con);
            // The access check runs before summaries are filled or the view is audited, so a
            // denied request leaves no audit record.
            if (!canViewHost(containerControlJSONEvent.getHostID())) {
                throw new AuthenticationException("Invalid access, not allowed to view data for host id: " + containerControlJSONEvent.getHostID());
            }
            // Host names and tag summaries are resolved through this same connection.
            containerControlJSONEvent.populateSummaryFields(new HostNameProvider(con),new TagSummaryProvider(),con);

            // The audit text is the summary log date and the block reason, joined by one space.
            SystemEventPeer.saveEvent(ContainerControlPluginConstants.ADMINISTRATOR_VIEWED_CCTL_EVENT, ContainerControlJSONEvent.class, containerControlEventID, containerControlJSONEvent.getSummaryLogDate() + " " + containerControlJSONEvent.getSummaryBlockReason(), con);
        } catch (Exception ex) {
            log.error("Unable to load log containercontrol event:", ex);
            throw new ModelException("Unable to load log containercontrol event", ex);
        }
        return true;

    }

    public Long getContainerControlEventID() {
        return containerControlEventID;
    }

    public ContainerControlJSONEvent getContainerControlJSONEvent() {
        return containerControlJSONEvent;
    }

    public String getList() {
        return list;
    }

    /**
     * This getter and getHostID both dereference the event loaded by processRequest.
     */
    public boolean isHostIdExists() {
        return containerControlJSONEvent.hostIdExists();
    }

    public Integer getHostID() {
        return containerControlJSONEvent.getHostID();
    }

    /**
     * Paging labels come from the user's locale, with arrow-like markers added on the outer side.
     */
    public String getBackLabel() {
        return "< " + PlatformResources.PAGING_BACK.getString(locale);
    }

    public String getNextLabel() {
        return PlatformResources.PAGING_NEXT.getString(locale) + " >";
    }
}
