/*
 * Holds an event viewer for app-control events that loads a stored event by its key. It allows
 * viewing only when the session's context may view the event's host. It also builds a script call
 * that opens the event viewer screen.
 */
package com.pelsavio.ds.appcontrol;

import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.appcontrol.db.AppControlEventPeer;
import com.pelsavio.ds.appcontrol.events.AppControlJSONEvent;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractSystemEventViewer;

import java.sql.SQLException;

public final class AppControlSystemEventViewers {
	public static final class AppControlEventViewer extends AbstractSystemEventViewer<AppControlJSONEvent> {
		@Override
		public String getViewLink(Long targetID, AppControlJSONEvent storedObject,
				TNSession con) {
			// Example: target ID 42 gives windowOpenScreen('<namespace>', 'AppControlEventViewer',
			// 'appControlEventID=42', true, 700, 700); with a 700 by 700 window.
			return "windowOpenScreen('" + 
			AppControlPluginConstants.NAMESPACE.getNamespace() +"', " +
			"'AppControlEventViewer', " +
			"'appControlEventID=" + targetID + "', true, " +
			700 + ", " + 
			700 + ");";
		}

		@Override
		public AppControlJSONEvent getStoredObject(Long tag,
				TNSession con) throws SQLException {
			return AppControlEventPeer.retrieveByPK(tag, con);
		}

		@Override
		public boolean canView(Long targetID, AppControlJSONEvent storedObject, TNSession con) {
			if (!Security.canViewHost(con.getContext(), storedObject.getHostID())) {
				return false;
			}
			return true;
		}
	}
	
}
