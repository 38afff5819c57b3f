/*
 * Provides the viewers for system events whose target is a Log Inspection event, rule or decoder.
 * Each viewer builds a JavaScript windowOpenScreen call that opens the matching screen in the Log
 * Inspection namespace. The call passes the target ID and the default dialog size from the
 * screen's bean. Each viewer also loads the stored object by primary key and decides whether it
 * may be viewed. Only event viewing depends on the host; rules and decoders are always viewable.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoderPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionEventPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.events.LogInspectionJSONEvent;
import com.pelsavio.ds.loginspection.models.LogInspectionDecoderPropertiesBean;
import com.pelsavio.ds.loginspection.models.LogInspectionEventViewerBean;
import com.pelsavio.ds.loginspection.models.LogInspectionRulePropertiesBean;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.ui.AbstractSystemEventViewer;

import java.sql.SQLException;

/**
 * This class provides all of the event viewers for Log Inspection.
 *
 */
public final class LogInspectionSystemEventViewers
{
    public final static class LogInspectionEventViewer extends AbstractSystemEventViewer<LogInspectionJSONEvent>
    {
        @Override
		public String getViewLink(Long targetID, LogInspectionJSONEvent persistentObject, TNSession session)
        {
            // For targetID 42 this produces windowOpenScreen('<namespace>',
            // 'LogInspectionEventViewer', 'logInspectionEventID=42', true, width, height); with
            // the width and height taken from LogInspectionEventViewerBean.
            String link =
                    "windowOpenScreen('" + LogInspectionPluginConstants.NAMESPACE.getNamespace() + "', '" + "LogInspectionEventViewer" + "', '"
                            + "logInspectionEventID" + "=" + String.valueOf(targetID) + "', true, "
                            + String.valueOf(LogInspectionEventViewerBean.DIALOG_DEFAULT_WIDTH) + ", "
                            + String.valueOf(LogInspectionEventViewerBean.DIALOG_DEFAULT_HEIGHT) + ");";

            return link;
        }

        @Override
		public LogInspectionJSONEvent getStoredObject(Long targetID, TNSession connection) throws SQLException
        {
            // Events are looked up with the Long target ID as is. Rules and decoders first convert
            // it to an Integer key.
            return (LogInspectionEventPeer.retrieveByPK(targetID, connection));
        }
        
        @Override
        public boolean canView(
        		Long targetID,
        		LogInspectionJSONEvent persistentObject,
                TNSession connection)
        {
        	// Viewing is refused when the context may not view the host the event came from. The
        	// passed event is read, so it must not be null.
        	if (!Security.canViewHost(connection.getContext(), persistentObject.getHostID()))
        		return false;
    		return true;        	
        }        
    }

    public final static class LogInspectionRuleViewer extends AbstractSystemEventViewer<LogInspectionRule>
    {
        @Override
		public String getViewLink(Long targetID, LogInspectionRule persistentObject, TNSession session)
        {
            // This follows the same link pattern as the event viewer, but opens the rule
            // properties screen with logInspectionRuleID and the rule bean's dialog size.
            String link =
                    "windowOpenScreen('" + LogInspectionPluginConstants.NAMESPACE.getNamespace() + "', '" + "LogInspectionRuleProperties" + "', '"
                            + "logInspectionRuleID" + "=" + String.valueOf(targetID) + "', true, "
                            + String.valueOf(LogInspectionRulePropertiesBean.DIALOG_DEFAULT_WIDTH) + ", "
                            + String.valueOf(LogInspectionRulePropertiesBean.DIALOG_DEFAULT_HEIGHT) + ");";

            return link;
        }

        @Override
		public LogInspectionRule getStoredObject(Long targetID, TNSession connection) throws SQLException
        {
        	// SystemEvent.targetIDLongToInteger turns the event's Long target ID into the Integer
        	// key used by the rule table.
        	Integer logInspectionRuleID = SystemEvent.targetIDLongToInteger(targetID);
            return (LogInspectionRulePeer.retrieveByPK(logInspectionRuleID, connection));
        }
        
        @Override
        public boolean canView(
        		Long targetID,
        		LogInspectionRule persistentObject,
                TNSession connection)
        {
            // currently this object is not restricted by host
    		return true;        	
        }        
    }

	public final static class LogInspectionDecoderViewer extends AbstractSystemEventViewer<LogInspectionDecoder>
    {
		@Override
		public String getViewLink(Long targetID, LogInspectionDecoder persistentObject, TNSession session)
        {
            // The decoder link follows the same pattern, using logInspectionDecoderID and the
            // decoder bean's dialog size.
            String link =
                    "windowOpenScreen('" + LogInspectionPluginConstants.NAMESPACE.getNamespace() + "', '" + "LogInspectionDecoderProperties" + "', '"
                            + "logInspectionDecoderID" + "=" + String.valueOf(targetID) + "', true, "
                            + String.valueOf(LogInspectionDecoderPropertiesBean.DIALOG_DEFAULT_WIDTH) + ", "
                            + String.valueOf(LogInspectionDecoderPropertiesBean.DIALOG_DEFAULT_HEIGHT) + ");";

            return link;
        }

		@Override
		public LogInspectionDecoder getStoredObject(Long targetID, TNSession connection) throws SQLException
        {
        	// The decoder ID goes through the same Long-to-Integer conversion as the rule ID
        	// before the primary-key lookup.
        	Integer logInspectionDecoderID = SystemEvent.targetIDLongToInteger(targetID);
            return (LogInspectionDecoderPeer.retrieveByPK(logInspectionDecoderID, connection));
        }
        
        public boolean canView(
        		Long targetID,
        		LogInspectionDecoder persistentObject,
                TNSession connection)
        {
            // currently this object is not restricted by host
    		return true;        	
        }        
    }    
}
