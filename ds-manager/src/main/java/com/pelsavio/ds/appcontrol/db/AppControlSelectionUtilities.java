/*
 * Lets the shared tag-selection machinery query App Control events. The nested helper gives
 * SelectionHelper the event type, the ID and tag-set column names, the table name, the caller's
 * criteria and a viewer screen path. Selection and counting are routed to AppControlEventPeer.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.dranotix.manager.core.tagging.environment.ITagableObject;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.appcontrol.AppControlPluginConstants;
import com.pelsavio.ds.events.api.EventType;
import com.pelsavio.ds.events.api.eventattributes.AppControlEventAttributes;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.mt.DBSession;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class AppControlSelectionUtilities {

    /**
     * class containing allowed filtering attributes and method on how to select/count from AppControlEvents
     */
    public static class AppControlEventHelper extends SelectionUtilities.SelectionHelper {
        /**
         * The caller's property sets pass through unchanged as the filter criteria; every other
         * argument is fixed for the App Control event table.
         */
        public AppControlEventHelper(List<SelectionUtilities.PropertySet> criteria) {
            super(256,
                    EventType.APPCONTROL,
                    "AppControlEventID",
                    AppControlEventAttributes.getType("AppControlEventID"),
                    "TagSetID",
                    "appcontrolevents",
                    criteria,
                    new ScreenPath(AppControlPluginConstants.NAMESPACE, "AppControlEventViewer", "appControlEventID="),
                    false);
        }

        /**
         * Casts the session to TNSession, so any other DBSession type fails with
         * ClassCastException; doCount does the same before counting.
         */
        @Override
        public List<? extends ITagableObject> doSelect(Criteria criteria, DBSession session) throws SQLException {
            return AppControlEventPeer.doSelect(criteria, (TNSession) session);
        }

        @Override
        public int doCount(Criteria criteria, DBSession session) throws SQLException {
            return AppControlEventPeer.doCount(criteria, (TNSession) session);
        }
    }

}
