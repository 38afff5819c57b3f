/*
 * Declares the fixed identifiers that the log inspection module gives the manager platform: its
 * namespace, the property sets used to tag its events, a license and module code, user rights,
 * system event types, summary keys, an icon path, agent version thresholds, severity colors and a
 * default rule id. Every value is a static field filled while the class is initialized, and the
 * declarations and static blocks run strictly in textual order. NAMESPACE is set first, and every
 * later Resource, RightKey and AssetPath is built from it. The summary keys are built from LI, so
 * the present order must be kept when fields are moved or added. No methods are declared; other
 * code reads these fields directly.
 */
package com.pelsavio.ds.loginspection;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.detectionengine.VersionConcrete;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.images.Graph;
import com.dranotix.manager.core.tagging.SelectionUtilities;
import com.pelsavio.ds.loginspection.db.LogInspectionDecoder;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.RightKey;
import com.pelsavio.ds.platform.objects.audit.SystemEventType;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Only static fields and static blocks are declared, so the class holds no per-instance state.
 * Loading it once builds every value below, and that is also when the calls to
 * Namespace.registerAltitude and ElementType.registerType run.
 */
public class LogInspectionPluginConstants {

	/************************************************************************/ 
	/*                      Namespace Constants                             */
	/************************************************************************/
	
    /**
     * the namespace for log inspection
     */
    public static final Namespace NAMESPACE;
    static {
        // Assigned in a static block rather than at the declaration so that the altitude
        // registration can follow it directly. This block must stay above every other initializer,
        // because the tagging list, LICENSE_LI, LI, the rights and the event titles all pass
        // NAMESPACE into their constructors as they are initialized.
        NAMESPACE = Namespace.getNamespace( "com.pelsavio.ds.loginspection" );
        // Registers the number 300 against the namespace just obtained. It runs once, when the
        // class is first initialized, and before any other field here is built.
        Namespace.registerAltitude ( NAMESPACE, 300 );
    }
    
    /************************************************************************/
    /*                        System Tagging Constants	                    */
    /************************************************************************/
    
    public static final List<SelectionUtilities.PropertySet> logInspectionTaggingProperties
    	= new ArrayList<SelectionUtilities.PropertySet>();
    static {
    	// Each PropertySet takes a key, a label Resource whose key is
    	// "all.tagging.propertySet.16." followed by that same key, a boolean, and a one-element
    	// array naming the source field. For example, this entry pairs the key "host" with the
    	// field HostID and the label "all.tagging.propertySet.16.host". Entries are appended in
    	// source order, so their positions in the list follow this block.
    	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("host", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.host"), false,
        			new String[] { "HostID" }));
        	// The boolean is false only for host, rank and origin and true for the other
        	// twenty-three of the twenty-six entries, so a new entry has to set it explicitly.
        	// Here "reason" reads LogInspectionRuleID.
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("reason", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.reason"), true,
        			new String[] { "LogInspectionRuleID" }));
        	// The label key and the field name are separate strings. Renaming the key
        	// "description" changes the Resource lookup, but OSSEC_Description is still the field
        	// read.
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("description", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.description"), true,
        			new String[] { "OSSEC_Description" }));
        	// rank is one of the three entries flagged false. Like host and origin, its field name
        	// Rank has no OSSEC_ prefix.
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("rank", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.rank"), false,
        			new String[] { "Rank" }));
        	// The key does not always echo the field: "severity" reads OSSEC_Level. A field name
        	// therefore cannot be derived from the key and has to be taken from the entry's array.
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("severity", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.severity"), true,
        			new String[] { "OSSEC_Level" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("groups", new Resource(
    				NAMESPACE, "all.tagging.propertySet.16.groups"), true,
    				new String[] { "OSSEC_Groups" }));
        	// programName reads OSSEC_ProgramName and passes true, like every entry except the
        	// three flagged false.
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("programName", new Resource(
    				NAMESPACE, "all.tagging.propertySet.16.programName"), true,
    				new String[] { "OSSEC_ProgramName" }));
        	// "event" reads OSSEC_Log, a second case where the key and the field suffix differ.
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("event", new Resource(
    				NAMESPACE, "all.tagging.propertySet.16.event"), true,
    				new String[] { "OSSEC_Log" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("location", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.location"), true,
        			new String[] { "OSSEC_Location" }));
        	// sourceIP, sourcePort, destinationIP, destinationPort and protocol each read one
        	// OSSEC_ field whose suffix is the key with its first letter capitalized, for example
        	// sourceIP to OSSEC_SourceIP.
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("sourceIP", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.sourceIP"), true,
        			new String[] { "OSSEC_SourceIP" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("sourcePort", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.sourcePort"), true,
        			new String[] { "OSSEC_SourcePort" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("destinationIP", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.destinationIP"), true,
        			new String[] { "OSSEC_DestinationIP" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("destinationPort", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.destinationPort"), true,
        			new String[] { "OSSEC_DestinationPort" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("protocol", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.protocol"), true,
        			new String[] { "OSSEC_Protocol" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("action", new Resource(
    				NAMESPACE, "all.tagging.propertySet.16.action"), true,
    				new String[] { "OSSEC_Action" }));
        	// sourceUser and destinationUser follow the same capitalized pattern, as do hostname,
        	// status, command, data and systemName below.
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("sourceUser", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.sourceUser"), true,
        			new String[] { "OSSEC_SourceUser" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("destinationUser", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.destinationUser"), true,
        			new String[] { "OSSEC_DestinationUser" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("hostname", new Resource(
    				NAMESPACE, "all.tagging.propertySet.16.hostname"), true,
    				new String[] { "OSSEC_Hostname" }));
        	// The array holds the exact field text, case included. "id" gives OSSEC_ID and "url"
        	// gives OSSEC_URL, not a simply capitalized key.
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("id", new Resource(
    				NAMESPACE, "all.tagging.propertySet.16.id"), true,
    				new String[] { "OSSEC_ID" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("status", new Resource(
    				NAMESPACE, "all.tagging.propertySet.16.status"), true,
    				new String[] { "OSSEC_Status" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("command", new Resource(
    				NAMESPACE, "all.tagging.propertySet.16.command"), true,
    				new String[] { "OSSEC_Command" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("url", new Resource(
    				NAMESPACE, "all.tagging.propertySet.16.url"), true,
    				new String[] { "OSSEC_URL" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("data", new Resource(
    				NAMESPACE, "all.tagging.propertySet.16.data"), true,
    				new String[] { "OSSEC_Data" }));
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("systemName", new Resource(
    				NAMESPACE, "all.tagging.propertySet.16.systemName"), true,
    				new String[] { "OSSEC_SystemName" }));
        	// "ruleID" reads OSSEC_RuleID, a different field from LogInspectionRuleID, which the
        	// "reason" entry reads. Both are in the list at once, under separate keys and labels.
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("ruleID", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.ruleID"), true,
        			new String[] { "OSSEC_RuleID" }));
        	// "origin" is the last of the twenty-six entries, at index 25. Like host and rank it
        	// is flagged false, and it reads a field named Origin.
        	logInspectionTaggingProperties.add(new SelectionUtilities.PropertySet("origin", new Resource(
        			NAMESPACE, "all.tagging.propertySet.16.origin"), false,
        			new String[] { "Origin" }));
    }
    
	/************************************************************************/ 
	/*                         LICENSE_LI Fields	          		            */
	/************************************************************************/
	
	public static final LicenseCode LICENSE_LI =
        new LicenseCode(
        		3,
        		new Resource(
        				NAMESPACE,
                "friendlyName"
        		),
                "3E",
                16,
                true
        );
	
	/************************************************************************/ 
	/*                            LI Fields	          		                */
	/************************************************************************/
	
	public static final ModuleCode LI = new ModuleCode(
	        "LI", 
	        "log-inspection", 
	        new Resource( NAMESPACE, "friendlyName" ), 
	        true, 
	        LICENSE_LI
	);
	
    /************************************************************************/
    /*                   LOG_INSPECTION RIGHTS Fields                       */
    /************************************************************************/
    public static final Rights LOG_INSPECTION_RULE_CREATE = new Rights( new RightKey( NAMESPACE, "canCreateNewLogInspectionRules" ), new Resource( NAMESPACE, "rights.canCreateNewLogInspectionRules" ), Rights.RightType.CREATE );
    /**
     * Each Rights pairs a RightKey and a label Resource built from the same text, with a "rights."
     * prefix on the Resource, together with a RightType. This one uses the key
     * canEditLogInspectionRuleProperties, the label rights.canEditLogInspectionRuleProperties and
     * the type UPDATE.
     */
    public static final Rights LOG_INSPECTION_RULE_UPDATE = new Rights( new RightKey( NAMESPACE, "canEditLogInspectionRuleProperties" ), new Resource( NAMESPACE, "rights.canEditLogInspectionRuleProperties" ), Rights.RightType.UPDATE );
    /**
     * The rule rights come as a CREATE, UPDATE and DELETE triple. The three decoder rights below
     * repeat that pattern with decoder key texts.
     */
    public static final Rights LOG_INSPECTION_RULE_DELETE = new Rights( new RightKey( NAMESPACE, "canDeleteLogInspectionRules" ), new Resource( NAMESPACE, "rights.canDeleteLogInspectionRules" ), Rights.RightType.DELETE );
    /**
     * The decoder rights use their own key texts, distinct from the rule ones, so each of the six
     * rights constants has a different RightKey.
     */
    public static final Rights LOG_INSPECTION_DECODER_CREATE = new Rights( new RightKey( NAMESPACE, "canCreateNewLogInspectionDecoders" ), new Resource( NAMESPACE, "rights.canCreateNewLogInspectionDecoders" ), Rights.RightType.CREATE );
    public static final Rights LOG_INSPECTION_DECODER_UPDATE = new Rights( new RightKey( NAMESPACE, "canEditLogInspectionDecoderProperties" ), new Resource( NAMESPACE, "rights.canEditLogInspectionDecoderProperties" ), Rights.RightType.UPDATE );
    /**
     * Closes the decoder triple with the DELETE type, matching the position of the rule delete
     * right above.
     */
    public static final Rights LOG_INSPECTION_DECODER_DELETE = new Rights( new RightKey( NAMESPACE, "canDeleteLogInspectionDecoders" ), new Resource( NAMESPACE, "rights.canDeleteLogInspectionDecoders" ), Rights.RightType.DELETE );
    
    /************************************************************************/
    /*                   LOG_INSPECTION SYSTEM EVENT TYPE Fields            */
    /************************************************************************/
    // Event Types
    public static final SystemEventType LOG_INSPECTION_EVENTS_EXPORTED = 
    	new SystemEventType.SystemEventTypeBuilder(162)
            .name("LOG_INSPECTION_EVENTS_EXPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionEventsExported"))
            .auditType(SystemEventType.AuditType.NONE)
            .build();

    /**
     * Each event type takes a numeric id in its builder, and no two types in this class share one:
     * 162, 490 to 499, 586 to 589, 617, 748, 749, 1553 and 2700 to 2703. Only the CREATED, DELETED
     * and UPDATED audit types are given an auditClass; here it is LogInspectionRule.
     */
    public static final SystemEventType LOG_INSPECTION_RULE_CREATED = 
            new SystemEventType.SystemEventTypeBuilder(490)
            .name("LOG_INSPECTION_RULE_CREATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionRuleCreated"))
            .auditType(SystemEventType.AuditType.CREATED)
            .auditClass(LogInspectionRule.class)
            .build();

    /**
     * Same shape as the created type, differing only in the id 491, the name, the title key and
     * the DELETED audit type. The name string repeats the constant's name.
     */
    public static final SystemEventType LOG_INSPECTION_RULE_DELETED = 
            new SystemEventType.SystemEventTypeBuilder(491)
            .name("LOG_INSPECTION_RULE_DELETED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionRuleDeleted"))
            .auditType(SystemEventType.AuditType.DELETED)
            .auditClass(LogInspectionRule.class)
            .build();

    /**
     * Completes the rule trio of created, deleted and updated at 490 to 492, each tied to
     * LogInspectionRule for auditing.
     */
    public static final SystemEventType LOG_INSPECTION_RULE_UPDATED = 
            new SystemEventType.SystemEventTypeBuilder(492)
            .name("LOG_INSPECTION_RULE_UPDATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionRuleUpdated"))
            .auditType(SystemEventType.AuditType.UPDATED)
            .auditClass(LogInspectionRule.class)
            .build();

    /**
     * The export and import types use AuditType.NONE and set no auditClass, unlike the created,
     * deleted and updated types beside them.
     */
    public static final SystemEventType LOG_INSPECTION_RULE_EXPORTED =
            new SystemEventType.SystemEventTypeBuilder(493)
            .name("LOG_INSPECTION_RULE_EXPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionRuleExported"))
            .auditType(SystemEventType.AuditType.NONE)
            .build();

    /**
     * Rule import takes id 494, the last of the rule block that starts at 490.
     */
    public static final SystemEventType LOG_INSPECTION_RULE_IMPORTED = 
            new SystemEventType.SystemEventTypeBuilder(494)
            .name("LOG_INSPECTION_RULE_IMPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionRuleImported"))
            .auditType(SystemEventType.AuditType.NONE)
            .build();

    /**
     * The decoder types mirror the rule types 490 to 494 at ids 495 to 499, with
     * LogInspectionDecoder as the audit class wherever one is set.
     */
    public static final SystemEventType LOG_INSPECTION_DECODER_CREATED =
            new SystemEventType.SystemEventTypeBuilder(495)
            .name("LOG_INSPECTION_DECODER_CREATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionDecoderCreated"))
            .auditType(SystemEventType.AuditType.CREATED)
            .auditClass(LogInspectionDecoder.class)
            .build();

    /**
     * Decoder deletion, id 496, is audited as DELETED against LogInspectionDecoder.
     */
    public static final SystemEventType LOG_INSPECTION_DECODER_DELETED = 
            new SystemEventType.SystemEventTypeBuilder(496)
            .name("LOG_INSPECTION_DECODER_DELETED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionDecoderDeleted"))
            .auditType(SystemEventType.AuditType.DELETED)
            .auditClass(LogInspectionDecoder.class)
            .build();

    public static final SystemEventType LOG_INSPECTION_DECODER_UPDATED = 
            new SystemEventType.SystemEventTypeBuilder(497)
            .name("LOG_INSPECTION_DECODER_UPDATED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionDecoderUpdated"))
            .auditType(SystemEventType.AuditType.UPDATED)
            .auditClass(LogInspectionDecoder.class)
            .build();

    /**
     * Decoder export, like rule export, uses AuditType.NONE with no audit class.
     */
    public static final SystemEventType LOG_INSPECTION_DECODER_EXPORTED =
            new SystemEventType.SystemEventTypeBuilder(498)
            .name("LOG_INSPECTION_DECODER_EXPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionDecoderExported"))
            .auditType(SystemEventType.AuditType.NONE)
            .build();

    public static final SystemEventType LOG_INSPECTION_DECODER_IMPORTED = 
            new SystemEventType.SystemEventTypeBuilder(499)
            .name("LOG_INSPECTION_DECODER_IMPORTED")
            .severity(1)
            .title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionDecoderImported"))
            .auditType(SystemEventType.AuditType.NONE)
            .build();
    
    /**
     * Sets severity 2 and a description Resource. The matching RESOLVED type at 587 uses severity
     * 1, and the same pairing repeats for the files types at 588 and 589.
     */
    public static final SystemEventType LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION = 
    		new SystemEventType.SystemEventTypeBuilder(586)
    		.name("LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION")
    		.severity(2)
    		.title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionRulesRequireConfiguration"))
    		.description(new Resource(NAMESPACE, "all.systemEvents.descriptions.logInspectionRulesRequireConfiguration"))
    		.auditType(SystemEventType.AuditType.NONE)
    		.build();
    
    /**
     * The resolved counterpart of id 586. It keeps a description key that follows the same
     * title-and-description naming.
     */
    public static final SystemEventType LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION_RESOLVED =
    		new SystemEventType.SystemEventTypeBuilder(587)
    		.name("LOG_INSPECTION_RULES_REQUIRE_CONFIGURATION_RESOLVED")
    		.severity(1)
    		.title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionRulesRequireConfigurationResolved"))
    		.description(new Resource(NAMESPACE, "all.systemEvents.descriptions.logInspectionRulesRequireConfigurationResolved"))
    		.auditType(SystemEventType.AuditType.NONE)
    		.build();
    
    /**
     * The files type at 588 uses severity 2 and carries a description, like the configuration type
     * at 586.
     */
    public static final SystemEventType LOG_INSPECTION_RULES_REQUIRE_FILES =
    		new SystemEventType.SystemEventTypeBuilder(588)
    		.name("LOG_INSPECTION_RULES_REQUIRE_FILES")
    		.severity(2)
    		.title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionRulesRequireFiles"))
    		.description(new Resource(NAMESPACE, "all.systemEvents.descriptions.logInspectionRulesRequireFiles"))
    		.auditType(SystemEventType.AuditType.NONE)
    		.build();
    
    /**
     * Resolves id 588 at severity 1, which closes the second of the two problem-and-resolved
     * pairs.
     */
    public static final SystemEventType LOG_INSPECTION_RULES_REQUIRE_FILES_RESOLVED = 
    		new SystemEventType.SystemEventTypeBuilder(589)
    		.name("LOG_INSPECTION_RULES_REQUIRE_FILES_RESOLVED")
    		.severity(1)
    		.title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionRulesRequireFilesResolved"))
    		.description(new Resource(NAMESPACE, "all.systemEvents.descriptions.logInspectionRulesRequireFilesResolved"))
    		.auditType(SystemEventType.AuditType.NONE)
    		.build();
    
    /**
     * The only type here that sets doNotRecordEventByDefault and doNotNotifyByDefault, both to
     * true. Every other type leaves these builder defaults untouched.
     */
    public static final SystemEventType ADMINISTRATOR_VIEWED_LOG_INSPECTION_EVENT =
    		new SystemEventType.SystemEventTypeBuilder(617)
    		.name("ADMINISTRATOR_VIEWED_LOG_INSPECTION_EVENT")
    		.severity(1)
    		.title(new Resource(NAMESPACE, "all.systemEvents.titles.administratorViewedLogInspectionEvent"))
    		.auditType(SystemEventType.AuditType.NONE)
    		.doNotRecordEventByDefault(true)
    		.doNotNotifyByDefault(true)
    		.build();
    
    /**
     * The only severity 3 type in the class. It sets eventOriginDefaultIsAgent, as do the types
     * with ids 749 and 2700 to 2703.
     */
    public static final SystemEventType AGENT_LOGINSPECTION_ENGINE_OFFLINE = new SystemEventType.SystemEventTypeBuilder(
                    748).name("AGENT_LOGINSPECTION_ENGINE_OFFLINE")
                    .severity(3)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentLogInspectionEngineOffline"))
                    .description(new Resource(NAMESPACE, "all.systemEvents.descriptions.agentLogInspectionEngineOffline"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();
    
    /**
     * The title key reads agentLogInspectionEngineBackOnline while the name reads
     * AGENT_LOGINSPECTION_ENGINE_ONLINE, so a text search for one will not find the other. Unlike
     * the offline type, it sets no description.
     */
    public static final SystemEventType AGENT_LOGINSPECTION_ENGINE_ONLINE = new SystemEventType.SystemEventTypeBuilder(
                    749).name("AGENT_LOGINSPECTION_ENGINE_ONLINE")
                    .severity(1)
                    .title(new Resource(NAMESPACE, "all.systemEvents.titles.agentLogInspectionEngineBackOnline"))
                    .auditType(SystemEventType.AuditType.NONE)
                    .eventOriginDefaultIsAgent(true)
                    .build();
    
    /**
     * Id 1553 stands apart from the other id ranges. It has severity 1, no description and
     * AuditType.NONE.
     */
    public static final SystemEventType LOG_INSPECTION_CONFIGURATION_UPDATED = 
    		new SystemEventType.SystemEventTypeBuilder(1553)
    		.name("LOG_INSPECTION_CONFIGURATION_UPDATED")
    		.severity(1)
    		.title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionConfigurationUpdated"))
    		.auditType(SystemEventType.AuditType.NONE)
    		.build();
    
    /**
     * The four extension types take the consecutive ids 2700 to 2703. Each has title and
     * description keys under a logInspectionExtension prefix and defaults to the agent as origin.
     */
    public static final SystemEventType LOG_INSPECTION_AGENT_EXTENSION_INSTALL_STARTED = 
    		new SystemEventType.SystemEventTypeBuilder(2700)
    		.name("LOG_INSPECTION_AGENT_EXTENSION_INSTALL_STARTED")
    		.severity(1)
    		.title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionExtensionInstallStarted"))
    		.description(new Resource(NAMESPACE, "all.systemEvents.descriptions.logInspectionExtensionInstallStarted"))
    		.auditType(SystemEventType.AuditType.NONE)
    		.eventOriginDefaultIsAgent(true)
    		.build();
    
    public static final SystemEventType LOG_INSPECTION_AGENT_EXTENSION_INSTALL_SUCCEEDED = 
    		new SystemEventType.SystemEventTypeBuilder(2701)
    		.name("LOG_INSPECTION_AGENT_EXTENSION_INSTALL_SUCCEEDED")
    		.severity(1)
    		.title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionExtensionInstallSucceeded"))
    		.description(new Resource(NAMESPACE, "all.systemEvents.descriptions.logInspectionExtensionInstallSucceeded"))
    		.auditType(SystemEventType.AuditType.NONE)
    		.eventOriginDefaultIsAgent(true)
    		.build();
    
    /**
     * Install failure is the only one of the four extension types with severity 2; the others use
     * 1.
     */
    public static final SystemEventType LOG_INSPECTION_AGENT_EXTENSION_INSTALL_FAILED = 
    		new SystemEventType.SystemEventTypeBuilder(2702)
    		.name("LOG_INSPECTION_AGENT_EXTENSION_INSTALL_FAILED")
    		.severity(2)
    		.title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionExtensionInstallFailed"))
    		.description(new Resource(NAMESPACE, "all.systemEvents.descriptions.logInspectionExtensionInstallFailed"))
    		.auditType(SystemEventType.AuditType.NONE)
    		.eventOriginDefaultIsAgent(true)
    		.build();
    
    /**
     * Download success, id 2703, repeats the builder settings of the install types above: severity
     * 1, a description, AuditType.NONE and agent origin.
     */
    public static final SystemEventType LOG_INSPECTION_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED = 
    		new SystemEventType.SystemEventTypeBuilder(2703)
    		.name("LOG_INSPECTION_AGENT_EXTENSION_DOWNLOAD_SUCCEEDED")
    		.severity(1)
    		.title(new Resource(NAMESPACE, "all.systemEvents.titles.logInspectionExtensionDownloadSucceeded"))
    		.description(new Resource(NAMESPACE, "all.systemEvents.descriptions.logInspectionExtensionDownloadSucceeded"))
    		.auditType(SystemEventType.AuditType.NONE)
    		.eventOriginDefaultIsAgent(true)
    		.build();
    
	/************************************************************************/ 
	/*                        Event Type Fields	                            */
	/************************************************************************/
    
    public static final int TYPE_LOG_INSPECTION_EVENT = 16;
    
	/************************************************************************/ 
	/*                        Summary Fields	                                */
	/************************************************************************/
    
    public static final String SUMMARY_LAST_LI_EVENT_FETCH = "summaryLastLIEventFetch";
    /**
     * The three fetch keys are plain literals that share the summaryLastLIEventFetch stem. The
     * SMART and LONG variants only add a suffix, which keeps each stored key distinct.
     */
    public static final String SUMMARY_LAST_LI_EVENT_FETCH_SMART = "summaryLastLIEventFetchSmart";
    /**
     * The summary keys after this one are built by appending LI with StringBuilder, so their text
     * depends on the string form that ModuleCode gives LI. They take the shape "module-", then LI,
     * then "-icon" or another suffix, with "-merged" inserted before the suffix in the merged
     * variants. LI is declared above them, so it is already set when they are built.
     */
    public static final String SUMMARY_LAST_LI_EVENT_FETCH_LONG = "summaryLastLIEventFetchLong";
    
    /**
     * A helpful constant for storing the icon for the feature in the summary.
     */
    public static final String SUMMARY_LI_ICON  = new StringBuilder().append("module-").append(LI).append("-").append("icon").toString();
    
    /**
     * A helpful constant for storing the active status for the feature in the summary.
     */
    public static final String SUMMARY_LI_LIGHT = new StringBuilder().append("module-").append(LI).append("-").append("light").toString();

    /**
     * A helpful constant for storing the tooltip for the feature in the summary.
     */
    public static final String SUMMARY_LI_TOOLTIP = new StringBuilder().append("module-").append(LI).append("-").append("tooltip").toString();

    /**
     * A helpful constant for storing the status of the feature in the summary.
     */
    public static final String SUMMARY_LI_STATUS = new StringBuilder().append("module-").append(LI).append("-").append("status").toString();

    /**
     * A helpful constant for storing the override for the feature in the summary.
     */
    public static final String SUMMARY_LI_OVERRIDE = new StringBuilder().append("module-").append(LI).append("-").append("override").toString();

    /**
     * A helpful constant for storing the feature icon for the module to show a group status.
     */
    public static final String SUMMARY_MERGED_LI_ICON  = new StringBuilder().append("module-").append(LI).append("-").append("merged").append("-").append("icon").toString();
    
    /**
     * A helpful constant for storing the feature light for the module to show a group status.
     */
    public static final String SUMMARY_MERGED_LI_LIGHT = new StringBuilder().append("module-").append(LI).append("-").append("merged").append("-").append("light").toString();

    /**
     * A helpful constant for storing the feature tooltip for the module to show a group status.
     */
    public static final String SUMMARY_MERGED_LI_TOOLTIP = new StringBuilder().append("module-").append(LI).append("-").append("merged").append("-").append("tooltip").toString();

	/************************************************************************/ 
	/*                        Feature Fields	                                */
	/************************************************************************/
    
    public static final AssetPath FEATURE_ICON_LI = new AssetPath(NAMESPACE, "images/icons/log_inspection.svg");
	
	/************************************************************************/ 
	/*                     Other Miscellaneous Fields	                    */
	/************************************************************************/

    // Security configuration element type for log inspection rules
    public static SecurityConfigurationElementAssignmentAction.ElementType LOGINSPECTIONRULE = SecurityConfigurationElementAssignmentAction.ElementType.registerType("LOGINSPECTIONRULE", 0, new VersionConcrete( new int[]{6, 0, 0} ), null);
    
    /**
     * Dependency Resolver package item prefix
     */
    public static final String DEPENDENCY_RESOLVER_LI = "logInspection";
    
    /**
     * First Agent version supporting hostnames in Log Inspection Rules
     */
    public static final AgentVersion agentVersionSupportingLogInspectionHostname
        = new AgentVersion( 7, 0, 0, 844 );
    
    /**
     * First Agent version supporting Log Inspection
     */
    public static final AgentVersion agentVersionSupportingLogInspection
        = new AgentVersion( 6, 0, 0, 539 );
    
    /**
     * Severity Low Color
     */
    public static final Color COLOR_LOG_INSPECTION_SEVERITY_LOW
    	= Graph.COLOR_GREEN;
    
    /**
     * Severity Medium Color
     */
    public static final Color COLOR_LOG_INSPECTION_SEVERITY_MEDIUM
    	= Graph.COLOR_YELLOW;
    
    /**
     * Severity High Color
     */
    public static final Color COLOR_LOG_INSPECTION_SEVERITY_HIGH
    	= Graph.COLOR_ORANGE;
    
    /**
     * Severity Critical Color
     */
    public static final Color COLOR_LOG_INSPECTION_SEVERITY_CRITICAL
    	= Graph.COLOR_RED;
    
    /*  TBUID of the default log inspection rule. */
    public static final String DEFAULT_RULE_TBUID = "63780BA6-0BA2-EA4F-1A46-EA51B6891214";
    
}
