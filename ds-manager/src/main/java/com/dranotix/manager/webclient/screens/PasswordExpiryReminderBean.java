/*
 * Backs a modal that reminds the signed-in administrator that their password will expire, showing
 * their ID, user name and days remaining. The request step does nothing, so all work happens when
 * the page reads getExpiryDays. The two constants give the dialog's expected width and its base
 * height.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.webclient.ModalBean;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

public class PasswordExpiryReminderBean extends ModalBean {

	// expected dialog dimensions
	public static final int DIALOG_DEFAULT_WIDTH = 400;

	// this is height without any items added to the dialog
	public static final int DIALOG_DEFAULT_HEIGHT = 180;
		
	@Override
	public boolean processRequest() throws ModelException {
		return true;
	}

	public Integer getAdministratorID() {
		return this.context.getUserInfo().getID();
	}
	
	public String getUserName() {
		return this.context.getUserInfo().getUsername();
	}
	
	/**
	 * Loads the administrator by the signed-in user's ID and asks Security for the expiry time; on
	 * any failure it logs and returns 0, and the connection is closed on every path.
	 */
	public Integer getExpiryDays() {
	    Integer expiryDays = new Integer(0);
	    TNConnection connection = null;
		try {
			connection = this.context.beginConnection();
			Administrator administrator = AdministratorPeer.retrieveByPK(this.context.getUserInfo().getID(), connection);
			expiryDays = new Integer(Security.getPasswordExpiryTime(administrator, connection));
		} catch (Exception e) {
			log.error("Unable to determine password expiry time", e);
		} finally {
			this.context.close(connection);
		}
		return expiryDays;
	}

}
