/*
 * Plugs log inspection events into the shared tag selection machinery. The nested helper passes
 * the base class the event type, the event ID column and its type, the tag set column, the events
 * table and the viewer screen to open an event. Selecting and counting rows are handed to
 * LogInspectionEventPeer.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.LogInspectionEventAttributes;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.mt.DBSession;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class LogInspectionSelectionUtilties {
    public static class LogInspectionEventHelper extends SelectionUtilities.SelectionHelper {

        public LogInspectionEventHelper(List<SelectionUtilities.PropertySet> attribArray) {
            super(16,
                  EventType.LOGINSPECTION, "LogInspectionEventID",
                  LogInspectionEventAttributes.getType("LogInspectionEventID"), "TagSetID",
                  "loginspectionevents", attribArray,
                  new ScreenPath(LogInspectionPluginConstants.NAMESPACE, "LogInspectionEventViewer", "logInspectionEventID="), false);
        }

        public List<? extends ITagableObject> doSelect(Criteria crit, DBSession session) throws SQLException {
            // The session is cast to TNSession, so a DBSession of another kind fails here with
            // ClassCastException; doCount below does the same.
            return LogInspectionEventPeer.doSelect(crit, (TNSession) session);
        }

        public int doCount(Criteria crit, DBSession session) throws SQLException {
            return LogInspectionEventPeer.doCount(crit, (TNSession) session);
        }
    }
}
