/*
 * Backs a modal dialog that turns on trusted update mode for one or more hosts, which are given as
 * a comma-delimited list of ids. processRequest reads the ids and the operation type, then works
 * out a display name: the single host's name, or a generic label when there are several hosts. On
 * postback it runs HostSetTrustedUpdateModeStateCommand with the submitted duration and closes the
 * dialog. getTitle and the getters read the fields that processRequest fills, so processRequest
 * must run first.
 */
package com.pelsavio.ds.appcontrol.models;

import com.dranotix.commoncore.util.IntegerUtilities;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.webclient.ModalBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.appcontrol.core.command.HostSetTrustedUpdateModeStateCommand;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * Backbone class for turning on or modifying maintenance mode on one or more hosts.
 */
public class AppControlChangeMaintenanceModeBean extends ModalBean{

    private String targetHost;
    private String ids;
    private int opType;

    public static final int DIALOG_DEFAULT_WIDTH = 440;
    public static final int DIALOG_DEFAULT_HEIGHT = 170;

	public boolean processRequest() throws ModelException, AuthenticationException {
        ids = getParameterAsString("ids");
        opType = getParameterAsInt("opType");

        List<Integer> hostIds = Arrays.asList(IntegerUtilities.getIntegerArrayFromCommaDelimitedStringOfIDs(ids));

        // The multiple-hosts label is set first, so it stays when there is more than one id or
        // when the single-host lookup fails.
        targetHost = rm.getString("contextDialogBox.MaintenanceModeChange.multipleHosts");
        // determine the host name
        if (hostIds.size() == 1) {
            // The connection closes when the block ends. A SQLException leaves the generic label
            // in place and shows an error, but the request still goes on to the postback step.
            try (TNConnection con = context.beginConnection()) {
                Host host = HostPeer.retrieveByPK(hostIds.get(0), con);
                targetHost = host.getName();
            }
            catch (SQLException ex) {
                log.error("Error unable to load host: ", ex);
                setMessage(ScreenBean.Severity.ERROR, rm.getString("error.unableToLoadHost"));
            }
        }

        if (isPostback()) {
            Integer duration = getParameterAsInteger("trustedUpdateModeDuration").intValue();
            try {
                // The command gets every parsed id and the flag true, so this dialog only ever
                // enables the mode, even when opType selects the modify title.
                new HostSetTrustedUpdateModeStateCommand(hostIds, true, duration, context).execute();
                onloadClose();
            } catch (Exception e) {
                log.warn("Could not set trusted update mode configuration", e);
                // The dialog stays open on failure and shows the localized message, or the
                // exception's toString when there is none.
                setMessage(ScreenBean.Severity.ERROR, e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
            }
        }
		return true;
	}

	/**
	 * Get the title of the pop-up.
	 */
	@Override
	public String getTitle() {
		try {
			// opType 2 selects the modify title and 0 the turn-on title. Any other value,
			// including 1, gives an empty title, and so does any Throwable raised by the resource
			// lookup.
			switch(opType) {
			case 2: return rm.getString("contextDialogBox.MaintenanceModeModify.title");
			case 0: return rm.getString("contextDialogBox.MaintenanceModeTurnOn.title");
			default: return "";
			}
		}
		catch (Throwable e) {}
		return "";
	}

	public String getTargetHost() {
		return targetHost;
	}

    public String getIds() {
        return ids;
    }

    public int getOpType() {
        return opType;
    }
}
