/*
 * Lets a system event link back to the integrity object it targets, either an integrity event or
 * an integrity rule. Each viewer loads its object by the event's target ID, decides whether the
 * session may see it, and builds the JavaScript call that opens the matching screen in the
 * integrity plugin namespace, sized by the constants at the end of the class.
 */
package com.pelsavio.ds.integrity;

import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.integrity.db.IntegrityEventPeer;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.events.IntegrityJSONEvent;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractSystemEventViewer;

import java.sql.SQLException;

public final class IntegritySystemEventViewers {

    public static class IntegrityEventViewer extends AbstractSystemEventViewer<IntegrityJSONEvent> {

        @Override
        public String getViewLink(Long targetID, IntegrityJSONEvent persistentObject, TNSession session) {
            // For targetID 42 this yields windowOpenScreen('<namespace>', 'IntegrityEventViewer',
            // 'integrityEventID=42', true, 700, 540); and a null targetID is written as the text
            // null by String.valueOf.
            return "windowOpenScreen('" + IntegrityPluginConstants.NAMESPACE.getNamespace() + "', 'IntegrityEventViewer', 'integrityEventID=" + String.valueOf(targetID) + "', true, " + String.valueOf(IntegritySystemEventViewers.EVENT_VIEWER_JSP_WIDTH) + ", " + String.valueOf(IntegritySystemEventViewers.EVENT_VIEWER_JSP_HEIGHT) + ");";
        }

        @Override
        public IntegrityJSONEvent getStoredObject(Long targetID, TNSession connection) throws SQLException {
            return IntegrityEventPeer.retrieveByPK(targetID, connection);
        }

        @Override
        public boolean canView(Long targetID, IntegrityJSONEvent persistentObject, TNSession connection) throws IllegalStateException {
            // Visibility follows the host the event was recorded on: the event is shown only when
            // the session's context may view that host.
            if (!(Security.canViewHost(connection.getContext(), persistentObject.getHostID()))) {
                return false;
            }
            return true;
        }

    }

    public static class IntegrityRuleViewer extends AbstractSystemEventViewer<IntegrityRule> {

        @Override
        public String getViewLink(Long targetID, IntegrityRule persistentObject, TNSession session) {
            return "windowOpenScreen('" + IntegrityPluginConstants.NAMESPACE.getNamespace() + "', 'IntegrityRuleProperties', 'integrityRuleID=" + String.valueOf(targetID) + "', true, " + String.valueOf(IntegritySystemEventViewers.RULE_VIEWER_JSP_WIDTH) + ", " + String.valueOf(IntegritySystemEventViewers.RULE_VIEWER_JSP_HEIGHT) + ");";
        }

        @Override
        public IntegrityRule getStoredObject(Long targetID, TNSession connection) throws SQLException {
            // Rule keys are Integer while event targets are Long, so the ID is converted before
            // the lookup.
            return IntegrityRulePeer.retrieveByPK(SystemEvent.targetIDLongToInteger(targetID), connection);
        }

        @Override
        public boolean canView(Long targetID, IntegrityRule persistentObject, TNSession connection) {
            // Rules are not filtered by host, so any session that reaches this viewer may open the
            // rule.
            return true;
        }

    }

    /**
     * Width and height passed to windowOpenScreen; the rule screen is 50 taller than the event
     * screen.
     */
    private static final int EVENT_VIEWER_JSP_WIDTH = 700;
    private static final int EVENT_VIEWER_JSP_HEIGHT = 540;
    private static final int RULE_VIEWER_JSP_WIDTH = 700;
    private static final int RULE_VIEWER_JSP_HEIGHT = 590;

}
