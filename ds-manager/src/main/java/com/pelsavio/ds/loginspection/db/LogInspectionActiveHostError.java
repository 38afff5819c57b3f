/*
 * Handles agent events that belong to the log inspection plugin. saveLinkedAgentEvents picks a
 * branch by event code. Depending on the branch, it raises or resolves an active host error, or
 * creates a system event directly, then records the system event with an agent event bean in the
 * caller's link map. It returns true when it handled the event. It returns false for other codes,
 * and for extension events naming another module, leaving the link map untouched. The install
 * branches also change stateHost's set of currently installing extensions.
 */
package com.pelsavio.ds.loginspection.db;

import com.dranotix.manager.core.db.AgentEventPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.protocol.objects.AgentEvent;
import com.dranotix.manager.core.protocol.objects.DatabaseObjectFactory;
import com.dranotix.manager.core.util.ActiveHostErrorUtilityObject;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.hosts.ActiveHostErrorType;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Active host error type for log inspection plugin
 */
public class LogInspectionActiveHostError extends AgentEventPeer.ActiveHostErrorPlugin
{
	/**
	 * Active host error types for this plugin. Each is built with a numeric type code, name,
	 * module code LI, severity, and the event codes logged on failure and on resolution.
	 */
	public final static class Type
	{
		public final static ActiveHostErrorType LOGINSPECTION_ENGINE_OFFLINE = new ActiveHostErrorType.ActiveHostErrorTypeBuilder( 212 )
				.
				name( "LOGINSPECTION_ENGINE_OFFLINE" ).
				moduleCode( LogInspectionPluginConstants.LI ).
				severity( 3 ).
				successEvent( LogInspectionPluginConstants.AGENT_LOGINSPECTION_ENGINE_ONLINE ).
				failureEvent( LogInspectionPluginConstants.AGENT_LOGINSPECTION_ENGINE_OFFLINE ).
				logOnlyOnFailureAndResolution( true ).
				build();
		
		public final static ActiveHostErrorType LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION= new ActiveHostErrorType.ActiveHostErrorTypeBuilder( 511 ).
				name( "LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION" ).
				moduleCode( LogInspectionPluginConstants.LI ).
				severity( 2 ).
				successEvent( LogInspectionPluginConstants.LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION_RESOLVED ).
				failureEvent( LogInspectionPluginConstants.LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION ).
				logOnlyOnFailureAndResolution( true ).
				build();
		
		public final static ActiveHostErrorType LOG_INSPECTION_RULES_REQUIRE_FILES= new ActiveHostErrorType.ActiveHostErrorTypeBuilder( 512 ).
				name( "LOG_INSPECTION_RULES_REQUIRE_FILES" ).
				moduleCode( LogInspectionPluginConstants.LI ).
				severity( 2 ).
				successEvent( LogInspectionPluginConstants.LOG_INSPECTION_RULES_REQUIRE_FILES_RESOLVED ).
				failureEvent( LogInspectionPluginConstants.LOG_INSPECTION_RULES_REQUIRE_FILES ).
				logOnlyOnFailureAndResolution( true ).
				build();
		
		/**
		 * Unlike the three types above, this one sets logOnlyOnFailureAndResolution to false.
		 */
		public final static ActiveHostErrorType LOG_INSPECTION_AGENT_EXTENSION_INSTALL = new ActiveHostErrorType.ActiveHostErrorTypeBuilder( 513 ).
				name( "LOG_INSPECTION_AGENT_EXTENSION_INSTALL" ).
				moduleCode( LogInspectionPluginConstants.LI ).
				severity( 2 ).
				successEvent( LogInspectionPluginConstants.LOG_INSPECTION_AGENT_EXTENSION_INSTALL_SUCCEEDED ).
				failureEvent( LogInspectionPluginConstants.LOG_INSPECTION_AGENT_EXTENSION_INSTALL_FAILED ).
				logOnlyOnFailureAndResolution( false ).
				build();
	}
	
	@Override
	public boolean saveLinkedAgentEvents( AgentEvent event, SystemEvent systemEvent,
			Host stateHost, Host configurationHost, ActiveHostErrorUtilityObject aheUtilityObject,
			HashMap<SystemEvent, List<com.dranotix.manager.core.db.AgentEvent>> linkMap, int origin,
			TNSession session ) throws SQLException
	{
		// When aheUtilityObject is null, the error branches leave this null, so updateLinkMap
		// receives a null system event together with the saved agent event.
		SystemEvent linkedSystemEvent = null;
		com.dranotix.manager.core.db.AgentEvent eventToSave = null;
		// A major log inspection error raises the engine offline error, and the returned system
		// event is linked to the agent event.
		if( event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_LOG_INSPECTION_ERROR_MAJOR.getTypeValue() )
		{
			if ( aheUtilityObject != null ) 
			{
				linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave( 
						Type.LOGINSPECTION_ENGINE_OFFLINE, null, new Resource(LogInspectionPluginConstants.NAMESPACE, "all.systemEvents.descriptions.agentLogInspectionEngineOffline" ), 
						 false, "" );
			}
			
			// The bean is keyed to configurationHost's ID, while install tracking is kept on
			// stateHost, so the two host parameters serve different purposes.
			eventToSave = DatabaseObjectFactory.getAgentEventBean( event, configurationHost.getHostID() );
			AgentEventPeer.updateLinkMap( linkMap, linkedSystemEvent, eventToSave );
		}
		else if( event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_STARTED.getTypeValue() )
		{
			// Event data is split on the pipe character, which is escaped because split takes a
			// regex. For example, data "abc|1.0" gives params ["abc", "1.0"] and moduleName "abc",
			// which is compared case-insensitively with LI's string.
			String[] params = event.getData().split( "\\|" );
			String moduleName = params[ 0 ];
			if( !moduleName.equalsIgnoreCase( LogInspectionPluginConstants.LI.toString() ) )
			{
				// Returning before any state change or save lets events for other extensions pass
				// through to other handlers.
				return false;
			}
			// Marks the installation as in progress. Both the succeeded and failed branches remove
			// this mark.
			stateHost.addToCurrentlyInstallingExtensions( LogInspectionPluginConstants.LI.toString() );

			// No active host error is involved here. A system event is created directly in the
			// session, and every split part of the data is passed as an argument to the
			// description resource.
			linkedSystemEvent = SystemEventPeer.createEventLogOnException( LogInspectionPluginConstants.LOG_INSPECTION_AGENT_EXTENSION_INSTALL_STARTED,
					Host.class, configurationHost.getHostID(),  configurationHost.getName(),
					new Resource( LogInspectionPluginConstants.NAMESPACE, "all.systemEvents.descriptions.logInspectionExtensionInstallStarted", (Object[])params ), session );

			eventToSave = DatabaseObjectFactory.getAgentEventBean( event, configurationHost.getHostID() );
			AgentEventPeer.updateLinkMap( linkMap, linkedSystemEvent, eventToSave );
		}
		else if( event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_SUCCEEDED.getTypeValue() )
		{
			String[] params = event.getData().split( "\\|" );
			String moduleName = params[ 0 ];
			if( !moduleName.equalsIgnoreCase( LogInspectionPluginConstants.LI.toString() ) )
			{
				return false;
			}
			stateHost.removeFromCurrentlyInstallingExtensions( LogInspectionPluginConstants.LI.toString() );

			if ( aheUtilityObject != null ) 
			{
				// Resolves the extension install error raised by the failure branch, using the
				// succeeded event code and the default description.
				linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnSuccessNoSystemEventSave(
						Type.LOG_INSPECTION_AGENT_EXTENSION_INSTALL, LogInspectionPluginConstants.LOG_INSPECTION_AGENT_EXTENSION_INSTALL_SUCCEEDED, SystemEventPeer.DEFAULT_DESCRIPTION_RESOURCE,  false, false );
			}
			
			eventToSave = DatabaseObjectFactory.getAgentEventBean( event, configurationHost.getHostID() );
			AgentEventPeer.updateLinkMap( linkMap, linkedSystemEvent, eventToSave );
		}
		else if( event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_INSTALL_FAILED.getTypeValue() )
		{
			String[] params = event.getData().split( "\\|" );
			String moduleName = params[ 0 ];
			if( !moduleName.equalsIgnoreCase( LogInspectionPluginConstants.LI.toString() ) )
			{
				return false;
			}
			stateHost.removeFromCurrentlyInstallingExtensions( LogInspectionPluginConstants.LI.toString() );
	
			if ( aheUtilityObject != null ) 
			{
				// Raises the same error type that a later successful install resolves.
				linkedSystemEvent = aheUtilityObject.updateActiveHostErrorsOnErrorNoSystemEventSave( Type.LOG_INSPECTION_AGENT_EXTENSION_INSTALL, 
						null, new Resource(LogInspectionPluginConstants.NAMESPACE, "all.agentEvents.descriptions.logInspectionExtensionInstallFailed" ), 
						 false, "" );
			}
			
			eventToSave = DatabaseObjectFactory.getAgentEventBean( event, configurationHost.getHostID() );
			AgentEventPeer.updateLinkMap( linkMap, linkedSystemEvent, eventToSave );
		}
		else if( event.getEventCode() == com.dranotix.manager.core.db.AgentEvent.Type.AGENTEVENT_EXTENSION_DOWNLOAD_SUCCEEDED.getTypeValue() )
		{
			String[] params = event.getData().split( "\\|" );
			String moduleName = params[ 0 ];
			if( !moduleName.equalsIgnoreCase( LogInspectionPluginConstants.LI.toString() ) )
			{
				return false;
			}
			// A completed download only logs a system event. It neither changes install tracking
			// nor touches active host errors.
			linkedSystemEvent = SystemEventPeer.createEventLogOnException( LogInspectionPluginConstants.LOG_INSPECTION_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED,
					Host.class, configurationHost.getHostID(),  configurationHost.getName(), 
					new Resource(LogInspectionPluginConstants.NAMESPACE, "all.systemEvents.descriptions.logInspectionExtensionDownloadSucceeded", (Object[])params ), session );

			eventToSave = DatabaseObjectFactory.getAgentEventBean( event, configurationHost.getHostID() );
			AgentEventPeer.updateLinkMap( linkMap, linkedSystemEvent, eventToSave );
			
		}
		else
		{
			// Any other event code is left for other handlers, and nothing is added to the link
			// map.
			return false;
		}
		
		return true;
	}
}
