/*
 * Persists and presents a network connection type: one row of the connectiontypes table holding
 * direction, IP protocol, port selection, an ICMP type pair and Base64-encoded engine rule and GDL
 * text. Column values live in the inherited property map, read and written through getProperty and
 * setProperty keyed by the column-name constants. A separate set of summary fields is computed by
 * populateSummaryFields for display and audit text. The engine rule is decoded on read, can be run
 * through RuleScriptReader with per-type metadata and profile overrides in getFinalEngineXML, and
 * is checked by validate. Deletion gathers affected security profile and host IDs from link tables
 * before removing those links and the row, and the audit hooks rebuild summary fields from history
 * so descriptions reflect the event date.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.detectionengine.SecurityConfigurationElementAssignmentAction;
import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.general.IParameters;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.rulescript.Metadata;
import com.dranotix.commoncore.rulescript.RuleScriptException;
import com.dranotix.commoncore.rulescript.RuleScriptReader;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.util.TagUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostRecoMemQuery;
import com.dranotix.manager.core.db.IOverrideable;
import com.dranotix.manager.core.db.IRuleOverrideable;
import com.dranotix.manager.core.db.ITagable;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.RecommendableVCPersistentObject;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.general.EffectedIDs;
import com.dranotix.manager.core.reports.ReportUtilities;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.HostRecommendationContainer;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.IDBSession;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.resources.NetworkAuditResources;
import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.AssetPath;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;

/**
 * Combines persistence, version control and recommendation behaviour from its base class with
 * tagging, override flags and audit hooks; a type counts as authoritative, with a locked name and
 * rule, whenever its Type column is not TYPE_CUSTOM.
 */
public class ConnectionType extends RecommendableVCPersistentObject implements ITNAuditable, ITagable, IOverrideable, IRuleOverrideable, Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Summary fields are not columns; they keep these initial values until populateSummaryFields
	 * fills them, and then keep the last computed values until it runs again.
	 */
	private String summaryDescription = "";
	private String summaryDirection = "";
	private String summaryProtocol = "";
	private String summaryProtocolDetails = "";
	private String summaryProtocolDetailsShort = "";
	/**
	 * This flag, summaryMetadataOverride and the inherited summaryRecommendableOverride combine in
	 * isSummaryAnyOverride, which decides whether the override tooltip is returned.
	 */
	private boolean summaryProtocolDetailsOverride = false;
	private String summaryMinimumAgentVersion = "";
	private String summarySummary = "";
	private boolean summaryMetadataOverride = false;
	private String summaryAnyOverrideTooltip = null;

	/** The summary icon tooltip. */
	private String summaryIconTooltip = "";	
	
	/**
	 * Direction values are appended to the resource key "all.connectionTypes.direction." when
	 * building summaryDirection, so a value of 2 looks up "all.connectionTypes.direction.2".
	 */
	public static final int DIRECTION_INCOMING = 1;

	public static final int DIRECTION_OUTGOING = 2;

	public static final int DIRECTION_DEFAULT = DIRECTION_INCOMING;

	/**
	 * isProtocolUsingPorts treats TCP, UDP and PROTOCOL_TCP_UDP as port-based, and isProtocolICMP
	 * accepts only PROTOCOL_ICMP.
	 */
	public static final int PROTOCOL_ICMP = 1;

	public static final int PROTOCOL_TCP = 6;

	public static final int PROTOCOL_UDP = 17;
	
	public static final int PROTOCOL_TCP_UDP = 4358;

	public static final int PROTOCOL_DEFAULT = PROTOCOL_TCP;

	/**
	 * PortType chooses which port field matters: ANY uses neither, PORTS uses the comma-separated
	 * Ports string, and DEFINED_LIST uses PortListID, which refers to a portlists row.
	 */
	public static final int PORT_TYPE_ANY = 0;

	public static final int PORT_TYPE_PORTS = 1;

	public static final int PORT_TYPE_DEFINED_LIST = 3;

	public static final int PORT_TYPE_DEFAULT = PORT_TYPE_ANY;

	/**
	 * ICMP request and reply type numbers; populateSummaryFields names only the five matching
	 * request/reply pairs stored in IcmpType1 and IcmpType2, and any other combination ends as the
	 * N/A text.
	 */
	public static final int ICMP_ECHO = 8;

	public static final int ICMP_ECHO_REPLY = 0;

	public static final int ICMP_TIMESTAMP = 13;

	public static final int ICMP_TIMESTAMP_REPLY = 14;

	public static final int ICMP_INFORMATION = 15;

	public static final int ICMP_INFORMATION_REPLY = 16;

	public static final int ICMP_ADDRESS_MASK = 17;

	public static final int ICMP_ADDRESS_MASK_REPLY = 18;

	public static final int ICMP_MOBILE_REGISTRATION = 35;

	public static final int ICMP_MOBILE_REGISTRATION_REPLY = 36;

	public static final int ICMP_TYPE1_DEFAULT = ICMP_ECHO;

	/**
	 * 255 is the largest value an 8-bit ICMP type field can hold.
	 */
	public static final int ICMP_TYPE1_MAXVALUE = 255;

	public static final int ICMP_TYPE2_DEFAULT = ICMP_ECHO_REPLY;

	public static final int ICMP_TYPE2_MAXVALUE = 255;

	/**
	 * value of Type column for a custom (editable) connection type
	 */
	public static final int TYPE_CUSTOM = 1;

	/**
	 * value of Type column for a predefined connection type
	 */
	public static final int TYPE_DEFINED = 2;

	/**
	 * default value of Type column when the connection type is created
	 */
	public static final int TYPE_DEFAULT = TYPE_CUSTOM;
	
	public static final String MINIMUM_AGENT_VERSION_DEFAULT = "4.0.0.0";
		
	/**
	 * Sets the inherited resource key used to look up this object's friendly name.
	 */
	public ConnectionType() {
		super();
		friendlyNameResourceKey = "all.databaseObjectNames.connectionType";
	}
	
	/**
	 * The column-name constants also serve as property keys for getProperty and setProperty, so
	 * each must match a SchemaColumn built in initSchemaTable.
	 */
	public static final String TABLE_NAME = "connectiontypes";

	public static final String CONNECTIONTYPEID = "ConnectionTypeID";

	public static final String TBUID = "TBUID";

	public static final String NAME = "Name";

	public static final String DESCRIPTION = "Description";

	public static final String DIRECTION = "Direction";

	public static final String PROTOCOL = "Protocol";

	public static final String PORTTYPE = "PortType";

	public static final String PORTS = "Ports";

	public static final String PORTLISTID = "PortListID";

	public static final String ICMPTYPE1 = "IcmpType1";

	public static final String ICMPTYPE2 = "IcmpType2";

	public static final String VERSION = "Version";

	public static final String TYPE = "Type";

	public static final String USEREDITED = "UserEdited";

	public static final String REQUIRESTBUIDS = "RequiresTBUIDs";

	public static final String ENGINEXML = "EngineXML";
	
	public static final String VIRTUALPORTNAME = "VirtualPortName";

	public static final String CATEGORY = "Category";

	public static final String MINIMUMAGENTVERSION = "MinimumAgentVersion";
	
	/**
	 * GDL is private; callers reach it only through getGDL, setGDL, setRawGDL and hasOptions.
	 */
	private static final String GDL = "GDL";
	
	public static final String RECOMMENDATIONSMODE = "RecommendationsMode";
	
	public static final String ENGINEXMLCLOB = "EngineXMLCLOB";

	public static final String TAGS = "Tags";

	/**
	 * Shared by all instances; built at class load by the static block below and rebuilt by
	 * reinitialize.
	 */
	private static SchemaTable schemaTable = null;

	static
	{
		initSchemaTable( );
	}

	@Override
	public SchemaTable getSchemaTable( )
	{
		return ConnectionType.getSchemaTableStatic( );
	}

	/**
	 * Rebuilds the schema lazily when the static field is null, so callers do not get null from
	 * here.
	 */
	public static SchemaTable getSchemaTableStatic( )
	{
		if ( schemaTable == null )
		{
			ConnectionType.initSchemaTable( );
		}
		return schemaTable;
	}
	
	/**
	 * Rebuilds the shared static schema, which affects every instance rather than only this one.
	 */
	@Override
	public void reinitialize( )
	{
		initSchemaTable( );
	}

	private static void initSchemaTable( )
	{
		// Name is the unique naming key, PortListID is nullable and references portlists with no
		// cascading action, and EngineXML, VirtualPortName, GDL, Tags and EngineXMLCLOB are marked
		// non-exportable. RecommendationsMode defaults to -1. The rule setters write only the CLOB
		// column; the LONGVARCHAR EngineXML column is read only as a fallback in getRawEngineXML.
		schemaTable = new SchemaTable( TABLE_NAME, new SchemaColumn[]
		{
			new SchemaColumn( CONNECTIONTYPEID ),
			new SchemaColumn( TBUID, Types.VARCHAR, "", false, 254 ),
			new SchemaColumn( NAME, Types.VARCHAR, "", false, 254 ).uniqueKey( ).naming( ),
			new SchemaColumn( DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH ),
			new SchemaColumn( DIRECTION, Types.INTEGER, DIRECTION_DEFAULT, false ),
			new SchemaColumn( PROTOCOL, Types.INTEGER, PROTOCOL_DEFAULT, false ),
			new SchemaColumn( PORTTYPE, Types.INTEGER, PORT_TYPE_DEFAULT, false ),
			new SchemaColumn( PORTS, Types.VARCHAR, "", false, 254 ),
			new SchemaColumn( PORTLISTID, Types.INTEGER, null, true ).foreignKey( "portlists", PORTLISTID, SchemaColumn.NO_ACTION ),
			new SchemaColumn( ICMPTYPE1, Types.INTEGER, ICMP_TYPE1_DEFAULT, false ),
			new SchemaColumn( ICMPTYPE2, Types.INTEGER, ICMP_TYPE2_DEFAULT, false ),
			new SchemaColumn( VERSION, Types.VARCHAR, "", false, 32 ),
			new SchemaColumn( TYPE, Types.INTEGER, TYPE_DEFAULT, false ),
			new SchemaColumn( USEREDITED, Types.BOOLEAN, Boolean.FALSE, false ),
			new SchemaColumn( REQUIRESTBUIDS, Types.VARCHAR, "", false, 2000 ),
			new SchemaColumn( ENGINEXML, Types.LONGVARCHAR, "", false ).exportable( false ),
			new SchemaColumn( VIRTUALPORTNAME, Types.VARCHAR, "", false, 255 ).exportable( false ),
			new SchemaColumn( CATEGORY, Types.VARCHAR, "", false, 255 ),
			new SchemaColumn( MINIMUMAGENTVERSION, Types.VARCHAR, "", false, 32 ),
			new SchemaColumn( GDL, Types.LONGVARCHAR, "", false ).exportable( false ),
			new SchemaColumn( RECOMMENDATIONSMODE, Types.INTEGER, Integer.valueOf( -1 ), false ),
			new SchemaColumn( TAGS, Types.VARCHAR, "", false, 2000 ).exportable( false ),
			new SchemaColumn( ENGINEXMLCLOB, Types.CLOB, null, true ).exportable( false )
		}
		);
	}

	/**
	 * getObjectID and getID both resolve to the ConnectionTypeID column.
	 */
	@Override
	public Integer getObjectID( )
	{
		return getConnectionTypeID( );
	}

	public Integer getConnectionTypeID( )
	{
		return getPropertyAsInteger( CONNECTIONTYPEID );
	}
	
	public void setConnectionTypeID( Integer connectionTypeID )
	{
		setProperty( CONNECTIONTYPEID, connectionTypeID );
	}
	
	public String getDescription( )
	{
		return getPropertyAsString( DESCRIPTION );
	}
	
	public void setDescription( String description )
	{
		setProperty( DESCRIPTION, description );
	}
	
	public int getDirection( )
	{
		return getPropertyAsInteger( DIRECTION );
	}
	
	public void setDirection( int direction )
	{
		setProperty( DIRECTION, direction );
	}
	
	public int getProtocol( )
	{
		return getPropertyAsInteger( PROTOCOL );
	}
	
	public void setProtocol( int protocol )
	{
		setProperty( PROTOCOL, protocol );
	}
	
	public int getPortType( )
	{
		return getPropertyAsInteger( PORTTYPE );
	}
	
	public void setPortType( int portType )
	{
		setProperty( PORTTYPE, portType );
	}

	public String getPorts( )
	{
		return getPropertyAsString( PORTS );
	}
	
	public void setPorts( String ports )
	{
		setProperty( PORTS, ports );
	}
	
	public Integer getPortListID( )
	{
		return getPropertyAsInteger( PORTLISTID );
	}
	
	public void setPortListID( Integer portListID )
	{
		setProperty( PORTLISTID, portListID );
	}
	
	public int getIcmpType1( )
	{
		return getPropertyAsInteger( ICMPTYPE1 );
	}
	
	public void setIcmpType1( int icmpType1 )
	{
		setProperty( ICMPTYPE1, icmpType1 );
	}
	
	public int getIcmpType2( )
	{
		return getPropertyAsInteger( ICMPTYPE2 );
	}
	
	public void setIcmpType2( int icmpType2 )
	{
		setProperty( ICMPTYPE2, icmpType2 );
	}
	
	/**
	 * @return String The comma separated required TBUIDs as stored.
	 */
	@Deprecated
	public String getRequiresTBUIDs( )
	{
		return getPropertyAsString( REQUIRESTBUIDS );
	}
	
	/**
	 * Blank or whitespace-only values give an empty array; otherwise every space is removed before
	 * splitting, so " a, b ,c" becomes "a,b,c" and yields {"a","b","c"}.
	 */
	@Deprecated
	public String[] getRequiresTBUIDArray( )
	{
		String requiresTBUIDs = getRequiresTBUIDs( );
		if ( requiresTBUIDs.trim( ).length( ) == 0 )
			return new String[0];
		return requiresTBUIDs.replaceAll( " ", "" ).split( "," );
	}

	/**
	 * @return String the engine XML as stored (base64 encoded), falling back to the legacy column
	 */
	public String getRawEngineXML( )
	{
		// The CLOB column takes priority; the legacy EngineXML column is consulted only when the
		// CLOB value is null, as it is for a row never written through setEngineXML or
		// setRawEngineXML.
		String encoded = getPropertyAsString( ENGINEXMLCLOB );
		if ( encoded == null )
		{
			encoded = getPropertyAsString( ENGINEXML );
		}

		return encoded;
	}

	/**
	 * @return String clearrule (base64 decoded for display)
	 */
	public String getEngineXML( )
	{
		// Decodes the stored Base64 text and reads the bytes as UTF-8; if decoding or the charset
		// conversion throws, the stored string is returned as it is.
		String raw = getRawEngineXML( );
		try
		{
			byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64( raw.getBytes( ) );
			return new String( bytes ,"UTF-8");
		}
		catch ( Exception ex )
		{
			// this string simply isn't in base64 format
		}

		return raw;
	}

	/**
	 * Encodes the clear text as UTF-8 bytes, then Base64, and stores it in the CLOB column only,
	 * so getRawEngineXML prefers it over the legacy column afterwards. If the conversion throws,
	 * the property keeps its previous value. An empty input encodes to an empty string.
	 */
	public void setEngineXML( String engineXML )
	{
		try
		{
			byte[] bytes = StringUtilities.convertStringToUTF8( engineXML );
			byte[] base64bytes = Base64.encodeBase64( bytes );
			setProperty( ENGINEXMLCLOB, new String( base64bytes, 0, base64bytes.length )  );
		}
		catch ( Exception ex )
		{
			// this should never happen unless the JVM is not UTF-8 capable
		}
	}

	/**
	 * Method: setRawEngineXML
	 * 
	 * Description: sets rawEngineXML method
	 * 
	 * @param rawEngineXML
	 */
	public void setRawEngineXML( String rawEngineXML )
	{
		// Stores the value without encoding; the caller must pass text that is already Base64 for
		// getEngineXML to decode it.
		setProperty( ENGINEXMLCLOB, rawEngineXML );
	}
	
	/**
	 * @param requiresTBUIDs
	 *            String The comma separated required TBUIDs.
	 */
	@Deprecated
	public void setRequiresTBUIDs( String requiresTBUIDs )
	{
		setProperty( REQUIRESTBUIDS, requiresTBUIDs );
	}
	
	/**
	 * @return String
	 */
	public String getMinimumAgentVersion( )
	{
		return getPropertyAsString( MINIMUMAGENTVERSION );
	}

	/**
	 * @param minimumAgentVersion
	 */
	public void setMinimumAgentVersion( String minimumAgentVersion )
	{
		setProperty( MINIMUMAGENTVERSION, minimumAgentVersion );
	}
	
	/**
	 * @return String GDL (base64 decoded for display)
	 */
	public String getGDL( )
	{
		// Applies the same decode-with-fallback as getEngineXML to the GDL column.
		String raw = getPropertyAsString( GDL );
		try
		{
			byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64( raw.getBytes( ) );
			return new String( bytes ,"UTF-8");
		}
		catch ( Exception ex )
		{
			// this string simply isn't in base64 format
		}

		return raw;
	}

	/**
	 * Method: hasOptions
	 * 
	 * Description: determines if this connection type has options
	 * 
	 * @return true if this connection type has options
	 */
	public boolean hasOptions( )
	{
		// Checks the stored, still-encoded GDL; because the Base64 form of an empty string is
		// empty, setGDL("") makes this return false, which is how createDuplicate strips options.
		String gdl = getPropertyAsString( GDL );
		if ( gdl == null || gdl.trim( ).length( ) == 0 )
			return false;		
		return true;
	}

	public void setGDL( String gdl )
	{
		try
		{
			// Encodes like setEngineXML but into the GDL column; if the conversion fails, the
			// previous value stays.
			byte[] bytes = StringUtilities.convertStringToUTF8( gdl );
			byte[] base64bytes = Base64.encodeBase64( bytes );
			setProperty( GDL,new String( base64bytes, 0, base64bytes.length )  );
		}
		catch ( Exception ex )
		{
			// this should never happen unless the JVM is not UTF-8 capable
		}
	}
	
	/**
	 * Method: setRawGDL
	 * 
	 * Description: sets rawGDL
	 * 
	 * @param rawGdl
	 */
	public void setRawGDL( String rawGdl )
	{
		setProperty( GDL, rawGdl );
	}

	
	
	/**
	 * @return String
	 */
	public String getSummaryDescription( )
	{
		return summaryDescription;
	}
	
	/**
	 * Method: getSummaryDirection
	 * 
	 * @return String
	 */
	public String getSummaryDirection( )
	{
		return summaryDirection;
	}
	
	/**
	 * Method: getSummaryProtocol
	 * 
	 * @return String
	 */
	public String getSummaryProtocol( )
	{
		return summaryProtocol;
	}
	
	/**
	 * Method: getSummaryProtocolDetails
	 * 
	 * @return String
	 */
	public String getSummaryProtocolDetails( )
	{
		return summaryProtocolDetails;
	}

	/**
	 * Method: getSummaryProtocolDetailsShort
	 * <p>
	 * Description: For Port Lists the summaryProtocolDetails will be longer. This field is for
	 * use in places such as parent object references.
	 * 
	 * @return String
	 */
	public String getSummaryProtocolDetailsShort( )
	{
		return summaryProtocolDetailsShort;
	}

	/**
	 * Fills the cached field lazily, first from the column and then from
	 * MINIMUM_AGENT_VERSION_DEFAULT. Once the field is non-empty it is not re-read, so a later
	 * setMinimumAgentVersion shows here only after populateSummaryFields reassigns the field.
	 */
	public String getSummaryMinimumAgentVersion( )
	{
		if ( summaryMinimumAgentVersion.length( ) == 0 )
		{
			summaryMinimumAgentVersion = getMinimumAgentVersion( );
		}
		if ( summaryMinimumAgentVersion.length( ) == 0 )
		{
			summaryMinimumAgentVersion = MINIMUM_AGENT_VERSION_DEFAULT;
		}
		return summaryMinimumAgentVersion;
	}
	
	/**
	 * @return String
	 */
	public String getSummarySummary( )
	{
		return summarySummary;
	}
	

	/**
	 * Method: getSummaryIconTooltip
	 * 
	 * Description: return summary icon tooltip
	 * 
	 * @return String
	 */
	public String getSummaryIconTooltip( )
	{
		return summaryIconTooltip;
	}
		
	/**
	 * @return int
	 */
	public int getType( )
	{
		return getPropertyAsInteger( TYPE );
	}
	
	public void setType( int type )
	{
		setProperty( TYPE, type );
	}
	
	public String getTags( )
	{
		return getPropertyAsString( TAGS );
	}
	
	public void setTags( String tags )
	{
		// Stores whatever TagUtilities.sanitizeTag returns for the argument, so getTags can differ
		// from the text passed in.
		setProperty( TAGS, TagUtilities.sanitizeTag( tags ) );
	}

	/**
	 * Method: getTagField
	 * 
	 * Description: gets the tag field
	 * 
	 * @return the tag field
	 */
	@Override
	public String getTagField( )
	{
		// Names the column that holds the tags, so generic tagging code can read it.
		return TAGS;
	}

	
	
	public boolean getUserEdited( )
	{
		return getPropertyAsBoolean( USEREDITED );
	}

	@Deprecated
	public void setUserEdited( boolean userEdited )
	{
		setProperty( USEREDITED, userEdited );
	}

	public String getVirtualPortName( )
	{
		return getPropertyAsString( VIRTUALPORTNAME );
	}

	/**
	 * @param virtualPortName
	 */
	public void setVirtualPortName( String virtualPortName )
	{
		setProperty( VIRTUALPORTNAME, virtualPortName );
	}


	/**
	 * @return String
	 */
	public String getCategory( )
	{
		return getPropertyAsString( CATEGORY );
	}
	
	/**
	 * @param category
	 *            String
	 */
	public void setCategory( String category )
	{
		setProperty( CATEGORY, category );
	}	

	/**
	 * Method: getIcon
	 * 
	 * Description: return icon image path
	 * @return icon image path
	 */
	public String getIcon( )
	{
		// Chooses between the option icon and the plain icon depending on whether GDL is present.
		return getIcon( hasOptions( ));		
	}

	/**
	 * Method: getReportIcon
	 * 
	 * Description: return the reports icon
	 * 
	 * @return icon image path
	 */
	public String getReportIcon( )
	{
		// Maps the same asset path that getIcon uses to a report icon path.
		return ReportUtilities.mapReportIconAssetPathToPath( getIconAssetPath( hasOptions( ) ) );
	}

	/**
	 * Method: getIcon
	 * 
	 * Description: returns the icon
	 * 
	 * @param hasOptions
	 * @return String value of icon
	 */
	public static String getIcon( boolean hasOptions )
	{
		return getIconAssetPath( hasOptions ).getEffectivePath();
	}
	
	/**
	 * Method: getIconAssetPath
	 * 
	 * Description: returns the icon
	 * 
	 * @param hasOptions
	 * @return asset path of icon
	 */
	public static AssetPath getIconAssetPath( boolean hasOptions )
	{
		// Picks application_type_option.svg when options exist and application_type.svg otherwise,
		// both in the network plugin namespace.
		if (hasOptions)
			return new AssetPath( NetworkPluginConstants.NAMESPACE, "images/icons/application_type_option.svg");
		else
			return new AssetPath( NetworkPluginConstants.NAMESPACE, "images/icons/application_type.svg");
	}
		
			
	/**
	 * {@inheritDoc}
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString( )
	{
		// Uses the inherited name, so lists and string concatenation show the connection type
		// name.
		return getName( );
	}
	
	/**
	 * 
	 * @param agentVersion
	 * @param connectionTypeMetadataMap
	 * @param connectionTypeMetadataOverridesMap
	 * @param profileChain
	 * @return
	 * @throws Exception
	 */
	public String getFinalEngineXML( AgentVersion agentVersion, Map<Integer, Collection<ConnectionTypeMetadata>> connectionTypeMetadataMap,
		Map<Integer,Collection<ConnectionTypeMetadataOverride>> connectionTypeMetadataOverridesMap, LinkedList<Integer> profileChain ) throws Exception
	{		
		List<ConnectionTypeMetadata> connectionTypeMetadatas = new ArrayList<ConnectionTypeMetadata>( );
		
		String clearEngineXML = getEngineXML( );
		
		// Metadata and overrides are gathered only for an authoritative type with a TBUID whose
		// decoded rule contains rule script; otherwise the list stays empty and the private
		// overload returns the clear rule unchanged.
		if ( isAuthoritative( ) && getTBUID( ).length( ) > 0 && RuleScriptReader.containsRuleScript( clearEngineXML ) )
		{
			// The metadata for this type is looked up by ConnectionTypeID; a null map or a missing
			// entry leaves the list empty, and then no overrides can be collected.
			if ( connectionTypeMetadataMap != null && connectionTypeMetadataMap.containsKey( getConnectionTypeID( ) ) )
				connectionTypeMetadatas.addAll( connectionTypeMetadataMap.get( getConnectionTypeID( ) ) );
			
			if ( connectionTypeMetadataOverridesMap != null )
			{
				Collection<ConnectionTypeMetadataOverride> applicableOverrides = new ArrayList<ConnectionTypeMetadataOverride>( );
				
				// Overrides are keyed by metadata ID, so only overrides of this type's own
				// metadata are collected; for example, metadata IDs 7 and 9 pull in the override
				// collections stored under keys 7 and 9.
				for ( ConnectionTypeMetadata connectionTypeMetadata : connectionTypeMetadatas )
				{
					if ( connectionTypeMetadataOverridesMap.containsKey( connectionTypeMetadata.getConnectionTypeMetadataID( ) ) )
					{
						applicableOverrides.addAll( connectionTypeMetadataOverridesMap.get( connectionTypeMetadata.getConnectionTypeMetadataID( ) ) );
					}
				}
				
				// The collected overrides and the profile chain go to
				// ConnectionTypeMetadataOverridePeer.apply with the metadata list before the
				// values are handed to the rule script parser.
				ConnectionTypeMetadataOverridePeer.apply( connectionTypeMetadatas, applicableOverrides, profileChain );
			}
		}
				
		return getFinalEngineXML( clearEngineXML , connectionTypeMetadatas, agentVersion );
	}
	
	/**
	 * @param connectionTypeMetadatas
	 * @param agentVersion
	 * @return
	 * @throws ValidationException 
	 */
	public String getFinalEngineXML( List<ConnectionTypeMetadata> connectionTypeMetadatas, AgentVersion agentVersion ) throws ValidationException
	{
		// Uses the caller's metadata list as given; no override lookup happens on this path.
		String clearEngineXML = getEngineXML( );
		return getFinalEngineXML( clearEngineXML , connectionTypeMetadatas, agentVersion );
	}
	
	private String getFinalEngineXML( String clearRuleXML , List<ConnectionTypeMetadata> connectionTypeMetadatas, AgentVersion agentVersion ) throws ValidationException
	{
		try
		{
			// Repeats the authoritative, TBUID and rule-script test on the decoded stored rule;
			// when the test fails, the clearRuleXML argument is returned untouched.
			if ( isAuthoritative( ) && getTBUID( ).length( ) > 0 && RuleScriptReader.containsRuleScript( getEngineXML( ) ) )
			{
				List<Metadata> metadatas = new ArrayList<Metadata>( );
				
				for ( ConnectionTypeMetadata connectionTypeMetadata : connectionTypeMetadatas )
				{
					// Only the name and value of each metadata entry reach the parser.
					metadatas.add( new Metadata( connectionTypeMetadata.getName( ), connectionTypeMetadata.getValue( ) ) );
				}
	
				// This method will parse JS, which can throw an exception			
				return RuleScriptReader.parse( clearRuleXML, metadatas, true, agentVersion );
			}
		}
		catch ( RuleScriptException e )
		{
			// A parse failure becomes a ValidationException that carries the script line number,
			// the message and the cause's message, or an empty string when there is no cause.
			throw new ValidationException( PlatformResources.ERROR_INVALID_RULE_SCRIPT.setFormatObjects( new Object[]
			{
			    e.getLineNumber( ), e.getMessage( ), e.getCause( ) != null ? e.getCause( ).getMessage( ) : ""
			} ) );
		}
		
		return clearRuleXML;
	}

	/**
	 * @throws ValidationException
	 */

	public void validate( ) throws ValidationException
	{

		// The checks run in a fixed order and the first failure throws, so a record with both a
		// blank name and a bad protocol reports only the name.
		if ( getName( ) == null || getName( ).trim( ).length( ) == 0 )
		{
			throw new ValidationException( new Resource( NetworkPluginConstants.NAMESPACE, "error.connectionTypeNameCanNotBeBlank" ) );
		}

		if ( !ValidationUtilities.isValidName( getName( ) ) )
		{
			// The reported limit of 254 matches the Name column width in initSchemaTable.
			throw new ValidationException( PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects( new Object[]
			{
				254
			} ) );
		}

		if ( !ValidationUtilities.isValidDescription( getDescription( ) ) )
		{
			throw new ValidationException( PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects( new Object[]
			{
				ValidationUtilities.MAX_DESCRIPTION_LENGTH
			} ) );
		}

		if ( !NetworkValidationUtilities.isValidConnectionTypeDirection( getDirection( ) ) )
		{
			throw new ValidationException( new Resource( NetworkPluginConstants.NAMESPACE, "error.connectionTypeDirectionInvalid" ) );
		}

		if ( !NetworkValidationUtilities.isValidConnectionTypeProtocol( getProtocol( ) ) )
		{
			throw new ValidationException( new Resource( NetworkPluginConstants.NAMESPACE, "error.connectionTypeProtocolInvalid" ) );
		}

		if ( !NetworkValidationUtilities.isValidConnectionTypePortType( getPortType( ) ) )
		{
			throw new ValidationException( PlatformResources.ERROR_INVALID_PORT_TYPE );
		}

		// Ports are checked only for PORT_TYPE_PORTS and the list ID only for
		// PORT_TYPE_DEFINED_LIST; for PORT_TYPE_ANY neither field is examined.
		if ( getPortType( ) == PORT_TYPE_PORTS )
		{
			if ( !ValidationUtilities.isValidPortList( getPorts( ), false ) )
			{
				throw new ValidationException( PlatformResources.ERROR_INVALID_PORTS );
			}
			if ( !ValidationUtilities.isPortListFreeOfDuplicates( getPorts( ), false ) )
			{
				throw new ValidationException( PlatformResources.ERROR_INVALID_PORTS_DUPLICATE );
			}
		}
		else if ( getPortType( ) == PORT_TYPE_DEFINED_LIST )
		{
			if ( getPortListID( ) == null )
			{
				throw new ValidationException( PlatformResources.ERROR_INVALID_PORT_LIST_NULL );
			}
		}

		if ( !NetworkValidationUtilities.isValidConnectionTypeICMPFlags( getIcmpType1( ), getIcmpType2( ) ) )
		{
			throw new ValidationException( new Resource( NetworkPluginConstants.NAMESPACE, "error.invalidICMPTypes" ) );
		}

		String engineXMLAsStoredInDB = getEngineXML( );

		// An empty rule skips both the size check and the XML check.
		if ( engineXMLAsStoredInDB.length( ) > 0 )
		{

			if ( !ValidationUtilities.isValidRuleXMLSize( engineXMLAsStoredInDB ) )
			{
				throw new ValidationException( PlatformResources.ERROR_RULE_TOO_LONG.setFormatObjects( new Object[]
				{
					ValidationUtilities.MAX_RULE_XML_LENGTH
				} ) );
			}

			// A rule script is not parsed as XML; any other rule is wrapped in a ctype element so
			// that several top-level elements still form one document with a single root.
			if( !RuleScriptReader.containsRuleScript( getEngineXML( ) ) )
			{
				try
				{
					StringUtilities.parseXmlFile( "<ctype>" + getEngineXML( ) + "</ctype>",false );
				}
				catch ( Exception ex )
				{
					throw new ValidationException( new Resource( NetworkPluginConstants.NAMESPACE, "error.invalidConnectionTypeEngineXml" ) );
				}
			}
		}

		if ( getMinimumAgentVersion( ).length( ) > 0 )
		{
			if ( getEngineXML( ).length( ) <= 0 )
				throw new ValidationException( new Resource( NetworkPluginConstants.NAMESPACE, "error.invalidUseOfMinimumAgentVersion" ) );

			if ( !ValidationUtilities.isValidAgentVersion( getMinimumAgentVersion( ) ) )
				throw new ValidationException( PlatformResources.ERROR_INVALID_MINIMUM_AGENT_VERSION );

			if ( new AgentVersion( "5.0.0.0" ).compareTo( new AgentVersion( getMinimumAgentVersion( ) ) ) > 0 )
				throw new ValidationException( new Resource( NetworkPluginConstants.NAMESPACE, "error.invalidMinimumAgentVersion5" ) );
		}
	}

	/**
	 * Turns a ValidationException from validate into false; other exception types propagate.
	 */
	public boolean isValid( )
	{
		try
		{
			validate( );
			return true;
		}
		catch ( ValidationException ex )
		{
			return false;
		}
	}

	@Override
	public void validateProperties( ) throws Exception
	{
		// Runs the base class checks before this type's own rules.
		super.validateProperties( );
		validate( );
	}

	/**
	 * Method: populateSummaryFields
	 * 
	 * @param portLists
	 * @param checkedOutObjects
	 * @param hostRecommendationContainer
	 * @param context
	 */

	public void populateSummaryFields( List<PortList> portLists, List<CheckedOutObject> checkedOutObjects, HostRecommendationContainer hostRecommendationContainer, ILimitedContext context )
	{
		// The localized Any, N/A and Unknown strings are fetched once; N/A also acts as the marker
		// that keeps protocol details out of the summary text.
		Locale locale = context.getLocale( );
		ResourceManager rm = ResourceManager.getInstance( locale, NetworkPluginConstants.NAMESPACE );
		String any = PlatformResources.ANY.getString( locale );
		String nA = PlatformResources.NA.getString( locale );
		String unknown = PlatformResources.UNKNOWN.getString( locale );
		
		// Newlines are flattened so the description fits on one summary line.
		summaryDescription = getDescription( ).replaceAll( "\n", " " );

		// The icon tooltip is set only when options exist; otherwise summaryIconTooltip keeps its
		// previous value.
		boolean hasOptions = this.hasOptions( );
		
		// icon tooltip for connection types with options
		if (hasOptions)
			summaryIconTooltip = rm.getString( "all.applicationTypeHasOptions" );
		
		summaryDirection = rm.getString( "all.connectionTypes.direction." + String.valueOf( this.getDirection( ) ) );

		// A protocol value other than these four leaves summaryProtocol as it was before the call.
		if ( getProtocol( ) == ConnectionType.PROTOCOL_ICMP )
		{
			summaryProtocol = "ICMP";
		}
		else if ( getProtocol( ) == ConnectionType.PROTOCOL_TCP )
		{
			summaryProtocol = "TCP";
		}
		else if ( getProtocol( ) == ConnectionType.PROTOCOL_UDP )
		{
			summaryProtocol = "UDP";
		}
		else if ( getProtocol( ) == ConnectionType.PROTOCOL_TCP_UDP )
		{
			summaryProtocol = "TCP+UDP";
		}

		// Details are reset on each call; the short form starts as null so that it later defaults
		// to the full text unless a port list supplies a shorter one.
		summaryProtocolDetails = "";
		summaryProtocolDetailsShort = null;
		// A virtual port name takes priority over port and ICMP details and shows the dynamic text
		// whatever the protocol.
		if ( this.getVirtualPortName( ).length( ) > 0 )
		{
			summaryProtocolDetails = rm.getString( "all.dynamic" );
		}
		else if ( isProtocolUsingPorts( getProtocol( ) ) )
		{
			if ( getPortType( ) == ConnectionType.PORT_TYPE_PORTS )
			{
				summaryProtocolDetails = rm.getString( "all.connectionTypes.protocolDetails.ports" ) + " " + String.valueOf( this.getPorts( ) );
			}
			else if ( getPortType( ) == ConnectionType.PORT_TYPE_DEFINED_LIST )
			{
				// Unknown remains when no list is supplied or when no supplied port list has a
				// matching ID.
				summaryProtocolDetails = unknown;
				if ( portLists != null )
				{
					Integer thisPortListID = getPortListID( );
					for ( int i = 0; i < portLists.size( ); i++ )
					{
						PortList portList = portLists.get( i );
						if ( thisPortListID.equals( portList.getPortListID( ) ) )
						{
							// The full text adds the port list details in parentheses, while the
							// short form carries only the list name; a list named Web with details
							// 80,443 gives "<label> Web (80,443)" and "<label> Web".
							summaryProtocolDetails = rm.getString( "all.connectionTypes.protocolDetails.portList" ) + " " + portList.getName( ) + " (" + portList.getDetails( ) + ")";
							summaryProtocolDetailsShort = rm.getString( "all.connectionTypes.protocolDetails.portList" ) + " " + portList.getName( );
							break;
						}
					}
				}
			}
			else
			{
				// Any port type other than PORTS or DEFINED_LIST is summarized as any port.
				summaryProtocolDetails = rm.getString( "all.connectionTypes.protocolDetails.ports" ) + " " + any;
			}
		}
		else if ( isProtocolICMP( getProtocol( ) ) )
		{
			// Only exact request/reply pairs are named; for example, IcmpType1 8 with IcmpType2 13
			// matches none of them and ends as N/A below.
			if ( getIcmpType1( ) == ConnectionType.ICMP_ECHO && getIcmpType2( ) == ConnectionType.ICMP_ECHO_REPLY )
			{
				summaryProtocolDetails = rm.getString( "all.connectionTypes.protocolDetails.icmpType" ) + " Echo & Reply";
			}
			else if ( getIcmpType1( ) == ConnectionType.ICMP_TIMESTAMP && getIcmpType2( ) == ConnectionType.ICMP_TIMESTAMP_REPLY )
			{
				summaryProtocolDetails = rm.getString( "all.connectionTypes.protocolDetails.icmpType" ) + " Timestamp & Reply";
			}
			else if ( getIcmpType1( ) == ConnectionType.ICMP_INFORMATION && getIcmpType2( ) == ConnectionType.ICMP_INFORMATION_REPLY )
			{
				summaryProtocolDetails = rm.getString( "all.connectionTypes.protocolDetails.icmpType" ) + " Information & Reply";
			}
			else if ( getIcmpType1( ) == ConnectionType.ICMP_ADDRESS_MASK && getIcmpType2( ) == ConnectionType.ICMP_ADDRESS_MASK_REPLY )
			{
				summaryProtocolDetails = rm.getString( "all.connectionTypes.protocolDetails.icmpType" ) + " Address Mask & Reply";
			}
			else if ( getIcmpType1( ) == ConnectionType.ICMP_MOBILE_REGISTRATION && getIcmpType2( ) == ConnectionType.ICMP_MOBILE_REGISTRATION_REPLY )
			{
				summaryProtocolDetails = rm.getString( "all.connectionTypes.protocolDetails.icmpType" ) + " Mobile Registration & Reply";
			}
		}

		// Empty details become N/A, and the short form copies the full form when no port list
		// supplied one.
		if ( summaryProtocolDetails.length( ) == 0 )
		{
			summaryProtocolDetails = nA;
		}
		if ( summaryProtocolDetailsShort == null )
		{
			summaryProtocolDetailsShort = summaryProtocolDetails;
		}

		// Unlike getSummaryMinimumAgentVersion, this always re-reads the column before falling
		// back to the default.
		summaryMinimumAgentVersion = getMinimumAgentVersion( );
		if ( summaryMinimumAgentVersion.length( ) == 0 )
		{
			summaryMinimumAgentVersion = MINIMUM_AGENT_VERSION_DEFAULT;
		}

		// Version-control, recommendable and recommendation summary fields are filled by inherited
		// methods; populateSummaryFieldsFromHistory passes null for both the checked-out list and
		// the recommendation container.
		populateSummaryFiledsForVersionControl( locale, checkedOutObjects );
		populateSummaryFieldsForRecommendable( locale );
		populateSummaryFieldsForRecommendations( hostRecommendationContainer, context );
		
		// If the direction text is D and the details are P for TCP, the result is "D TCP, P, "
		// followed by the ignore-recommendations label and its value; the details part is left out
		// when it equals N/A.
		StringBuilder summary = new StringBuilder( summaryDirection ).append( " " ).append( summaryProtocol );

		if ( !summaryProtocolDetails.equals( nA ) )
		{
			summary.append( ", " ).append( summaryProtocolDetails );
		}

		summary.append( ", " ).append( rm.getString( "all.connectionTypes.ignoreRecommendations" ) ).append( " " ).append( getIgnoreRecommendationsString( locale ) );

		summarySummary = summary.toString( );

	}

	/**
	 * TCP, UDP and the combined value use ports; ICMP and every other value do not.
	 */
	public static boolean isProtocolUsingPorts( int protocol )
	{
		if ( protocol == PROTOCOL_TCP || protocol == PROTOCOL_UDP || protocol == PROTOCOL_TCP_UDP )
			return true;
		return false;
	}
	
	/**
	 * Determines whether the protocol is ICMP.
	 * 
	 * @param protocol
	 * @return boolean
	 */
	public static boolean isProtocolICMP( int protocol )
	{
		if ( protocol == PROTOCOL_ICMP )
			return true;
		return false;
	}

	/**
	 * @param session
	 * @throws SQLException
	 */
	@Override
	public <S extends IDBSession> EffectedIDs deleteObjectAndAllReferences( String tbuid, S session  ) throws SQLException
	{
		// Only TNSession instances are accepted, and this generic entry point always commits the
		// deletes.
		if( !( session instanceof TNSession ) )
			throw new SQLException( "Invalid session" );
		
		return deleteObjectAndAllReferences( tbuid, true, (TNSession) session );
	}
	
	/**
	 * With commit false, the method only reports affected profile and host IDs and deletes
	 * nothing; a TBUID that matches zero rows or more than one row yields an empty result.
	 */
	public EffectedIDs deleteObjectAndAllReferences( String tbuid, boolean commit, TNSession session ) throws SQLException
	{
		EffectedIDs ids = new EffectedIDs( );

		List<ConnectionType> connectionTypes = ConnectionTypePeer.doSelect( new Criteria( ).where( ConnectionType.TBUID, tbuid ), session );
		if( connectionTypes == null || connectionTypes.size( ) != 1 )
			return ids;
		
		ConnectionType connectionTypeToDelete = connectionTypes.get( 0 );
		
		Where where = new Where( CONNECTIONTYPEID, connectionTypeToDelete.getConnectionTypeID( ) );
		Where hostWhere = new Where( CONNECTIONTYPEID, connectionTypeToDelete.getConnectionTypeID( ) );
		Where hostInterfaceWhere = new Where( CONNECTIONTYPEID, connectionTypeToDelete.getConnectionTypeID( ) );

		// First we have to add affected IDs to the list
		List<SecurityProfileConnectionType> securityProfileConnectionTypes = SecurityProfileConnectionTypePeer.doSelect(
				new Criteria( ).setWhere( where ).addPropertyToPopulate( "SecurityProfileID" ), session );
		// IDs are gathered before any delete because the link rows they come from are removed
		// further down.
		for ( SecurityProfileConnectionType securityProfileConnectionType : securityProfileConnectionTypes )
		{
			ids.addSecurityProfileID( securityProfileConnectionType.getSecurityProfileID( ) );
		}

		List<HostConnectionType> hostConnectionTypes = HostConnectionTypePeer.doSelect( new Criteria( ).setWhere( where ).addPropertyToPopulate( "HostID" ), session );
		for ( HostConnectionType hostConnectionType : hostConnectionTypes )
		{
			ids.addHostID( hostConnectionType.getHostID( ) );
		}

		List<HostInterfaceConnectionType> hostInterfaceConnectionTypes = HostInterfaceConnectionTypePeer.doSelect( new Criteria( ).setWhere( where ).addPropertyToPopulate(
				"HostInterfaceID" ), session );
		for ( HostInterfaceConnectionType hostInterfaceConnectionType : hostInterfaceConnectionTypes )
		{
			// An interface link is reported as the owning host's ID, looked up one interface at a
			// time.
			ids.addHostID( HostInterfacePeer.retrieveByPK( hostInterfaceConnectionType.getHostInterfaceID( ), session ).getHostID( ) );
		}

		if( commit )
		{
			// Link rows and stored host recommendations for this object, keyed by the
			// APPLICATIONTYPE element type, are removed before the connection type row itself.
			SecurityProfileConnectionTypePeer.doDelete( where, session );
			HostConnectionTypePeer.doDelete( hostWhere, session );
			HostInterfaceConnectionTypePeer.doDelete( hostInterfaceWhere, session );
			
			HostRecoMemQuery.deleteHostRecommendationOfObjID( NetworkPluginConstants.APPLICATIONTYPE, connectionTypeToDelete.getConnectionTypeID( ), session );
			
			ConnectionTypePeer.doDelete( connectionTypeToDelete, session );
		}
		
		return ids;
	}
	
	@Override
	public boolean isAuthoritative( )
	{
		// Any Type other than TYPE_CUSTOM counts as authoritative, which locks the name, rule and
		// protocol fields in readParameters.
		return ( getType( ) != TYPE_CUSTOM );
	}

	/**
	 * Method: getWebServiceValue
	 * 
	 * @return the untranslated name of the object used in webservices
	 */
	@Override
	public String getWebServiceValue( )
	{
		// A fixed, untranslated identifier.
		return "ConnectionType";
	}

	@Override
	public String getFullDescription( Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session ) throws SQLException
	{
		// Returns an empty description when the DPI module is not visible in this context.
		if ( ManagerGlobals.isVisible( NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext( ) ) )
		{
			Locale locale = session.getLocale( );
			// Summary fields are rebuilt as of the event date so that the audit text shows the
			// port list as it was then.
			populateSummaryFieldsFromHistory( date, session );
			AuditBuilder builder = new AuditBuilder( locale );
			builder.append( AuditBuilder.NAME, getName( ) );
			builder.append( AuditBuilder.DESCRIPTION, getDescription( ) );
			builder.append( AuditBuilder.MINIMUMAGENTVERSION, getSummaryMinimumAgentVersion( ) );
			builder.append( NetworkAuditResources.DIRECTION, getSummaryDirection( ) );
			builder.append( AuditBuilder.PROTOCOL, getSummaryProtocol( ) );
			builder.append( NetworkAuditResources.PROTOCOLDETAILS, getSummaryProtocolDetails( ) );
			builder.append( AuditBuilder.IGNORERECOMMENDATIONS, isIgnoreRecommendations( ) );
			
			return builder.toString( );
		}
		return "";
	}

	@Override
	public String getChangedDescription( Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc,
			TNSession session ) throws SQLException
	{
		// A predecessor that is not a ConnectionType yields an empty change description.
		if ( !( lastObject instanceof ConnectionType ) )
		{
			return "";
		}
		
		if ( ManagerGlobals.isVisible( NetworkPluginConstants.DPI, hideUnlicensedModulesAuditDesc, session.getContext( ) ) )
		{
			Locale locale = session.getLocale( );
			ConnectionType lastConnectionType = (ConnectionType) lastObject;
			// Each side is populated from its own date, so the compared summary values reflect
			// each version's historical port list.
			populateSummaryFieldsFromHistory( date, session );
			lastConnectionType.populateSummaryFieldsFromHistory( lastDate, session );

			AuditBuilder builder = new AuditBuilder( locale );
			builder.appendIfChanged( AuditBuilder.NAME, lastConnectionType.getName( ), getName( ) );
			builder.appendIfChanged( AuditBuilder.DESCRIPTION, lastConnectionType.getDescription( ), getDescription( ) );
			builder.appendIfChanged( AuditBuilder.MINIMUMAGENTVERSION, lastConnectionType.getSummaryMinimumAgentVersion( ), getSummaryMinimumAgentVersion( ) );
			builder.appendIfChanged( NetworkAuditResources.DIRECTION, lastConnectionType.getSummaryDirection( ), getSummaryDirection( ) );
			builder.appendIfChanged( AuditBuilder.PROTOCOL, lastConnectionType.getSummaryProtocol( ), getSummaryProtocol( ) );
			builder.appendIfChanged( NetworkAuditResources.PROTOCOLDETAILS, lastConnectionType.getSummaryProtocolDetails( ), getSummaryProtocolDetails( ) );
			builder.appendIfChanged( AuditBuilder.IGNORERECOMMENDATIONS, lastConnectionType.isIgnoreRecommendations( ), isIgnoreRecommendations( ) );
			return builder.toString( );
		}
		return "";
	}

	@Override
	public void auditCreated( TNSession session ) throws SQLException
	{
		// Each audit event carries this type's metadata rows as related objects.
		SystemEventPeer.savePersistentObjectEvent( NetworkPluginConstants.CONNECTION_TYPE_CREATED, this, getName(), getRelatedForAudit(session), session );
	}

	@Override
	public void auditUpdated( TNSession session ) throws SQLException
	{
		SystemEventPeer.savePersistentObjectEvent( NetworkPluginConstants.CONNECTION_TYPE_UPDATED, this, getName(), getRelatedForAudit(session), session );
	}

	@Override
	public void auditDeleted( TNSession session ) throws SQLException
	{
		SystemEventPeer.savePersistentObjectEvent( NetworkPluginConstants.CONNECTION_TYPE_DELETED, this, getName(), getRelatedForAudit(session), session );
	}

	/**
	 * Method: getRelatedForAudit
	 * 
	 * Returns the metadata objects of this connection type, to be used only during the audit.
	 * 
	 * @param session
	 * @return list of related objects for the audit event
	 */
	@SuppressWarnings( "unchecked" )
	private List<PersistentObject<ITNSession>> getRelatedForAudit( TNSession session ) throws SQLException
	{
		List<PersistentObject<ITNSession>> objects = new ArrayList<PersistentObject<ITNSession>>( );
		
		// A raw cast lets the peer's typed list be added to the generic persistent-object list.
		objects.addAll( (List) ConnectionTypeMetadataPeer.doSelect( new Criteria( ).where( CONNECTIONTYPEID, getConnectionTypeID( ) ), session ) );
				
		return objects;
	}

	public void readParameters( IParameters parameters )
	{
		// if authoritative, then name and engineXML cannot be changed.
		boolean authoritative = isAuthoritative( );
		// An authoritative type keeps its name, description, direction, protocol, rule, virtual
		// port name and ICMP types; only the port selection and the recommendation mode are read
		// from the parameters.
		if ( !authoritative )
		{
			setName( parameters.getParameterAsString( "name" ) );
			setDescription( parameters.getParameterAsString( "description" ) );
			setDirection( parameters.getParameterAsInt( "direction" ) );
			setProtocol( parameters.getParameterAsInt( "protocol" ) );
			setEngineXML( parameters.getParameterAsString( "engineXML" ) );
			setVirtualPortName( parameters.getParameterAsString( "virtualPortName" ) );

			// A single "icmp" parameter is mapped to both ICMP type columns.
			final int icmpType1 = ConnectionTypeBeanConstantMap.icmpToIcmpType1( parameters.getParameterAsInt( "icmp" ) );
			final int icmpType2 = ConnectionTypeBeanConstantMap.icmpToIcmpType2( parameters.getParameterAsInt( "icmp" ) );

			setIcmpType1( icmpType1 );
			setIcmpType2( icmpType2 );
		}

		// Port fields are cleared on every call, so a type switched to ICMP loses stale ports; for
		// an authoritative type, the stored protocol decides whether ports are read back.
		setPortType( PORT_TYPE_ANY );
		setPorts( "" );
		setPortListID( null );

		if ( isProtocolUsingPorts( getProtocol( ) ) )
		{
			setPortType( parameters.getParameterAsInt( "portType" ) );

			if ( getPortType( ) == ConnectionType.PORT_TYPE_PORTS )
			{
				// Spaces are stripped, so "80, 443" is stored as "80,443".
				setPorts( parameters.getParameterAsString( "ports" ).replaceAll( " ", "" ) );
			}
			else if ( getPortType( ) == ConnectionType.PORT_TYPE_DEFINED_LIST )
			{
				setPortListID( parameters.getParameterAsInteger( "portListID" ) );
			}
		}
		
		// The mode changes only when the inherited check allows recommendations to be ignored.
		if ( isRecommendationsIgnorable( ) )
		{
			setRecommendationsMode( parameters.getParameterAsBoolean( "ignoreRecommendations" ) );
		}
	}
	
	@Override
	public void populateSummaryFieldsFromHistory( Date date, TNSession session ) throws SQLException
	{
		// Only the one port list this type references is loaded, as it existed at the given date;
		// if history holds no copy, the list stays empty and the details show Unknown.
		List<PortList> portLists = new ArrayList<PortList>();
		if ( getPortListID() != null )
		{
			Object portListObject = SystemEventPeer.getPersistentObjectFromHistory( PortList.class, getPortListID(), date, session );		
			if( portListObject != null )
			{
				portLists.add( (PortList)portListObject );
			}
		}

		populateSummaryFields( portLists, null, null, session.getContext() );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSummaryAnyOverrideTooltip( )
	{
		// The tooltip text is returned only while an override flag is set; otherwise the result is
		// an empty string.
		if ( isSummaryAnyOverride( ) )
		{
			return summaryAnyOverrideTooltip;
		}
		
		return "";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSummaryAnyOverrideTooltip( String summaryAnyOverrideTooltip )
	{
		this.summaryAnyOverrideTooltip = summaryAnyOverrideTooltip;		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSummaryAnyOverride( )
	{
		// True when the protocol details flag, the metadata flag or the inherited recommendable
		// flag is set.
		return summaryProtocolDetailsOverride || summaryMetadataOverride || summaryRecommendableOverride;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSummaryProtocolDetailsOverride( )
	{
		return summaryProtocolDetailsOverride;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSummaryProtocolDetailsOverride( boolean summaryProtocolDetailsOverride )
	{
		this.summaryProtocolDetailsOverride = summaryProtocolDetailsOverride;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSummaryMetadataOverride( )
	{
		return summaryMetadataOverride;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSummaryMetadataOverride( boolean summaryMetadataOverride )
	{
		this.summaryMetadataOverride = summaryMetadataOverride;
	}	
	
	public SecurityConfigurationElementAssignmentAction.ElementType getElementType( )
	{
		// Reports the APPLICATIONTYPE element type, the same key used when host recommendations
		// are deleted.
		return NetworkPluginConstants.APPLICATIONTYPE;
	}
	
	@Override
	public String getObjectName( ITimeZoneAndLocaleProvider provider )
	{
		// Gives the localized display name of the object kind, not this instance's name.
		ResourceManager rm = ResourceManager.getInstance( provider.getLocale(), NetworkPluginConstants.NAMESPACE );
		return rm.getString( "all.objects.ConnectionType" );
	}
	
	/**
	 * Method: createDuplicate
	 * 
	 * @param session
	 * @throws Exception
	 */
	public void createDuplicate( TNSession session ) throws Exception
	{
		// Setting TYPE_CUSTOM first makes the copy non-authoritative and editable. The rule, GDL,
		// version, virtual port name, minimum agent version, tags and TBUID are then cleared, the
		// object is flagged as new, and the name is replaced by the unique variant that
		// ConnectionTypePeer returns for the current name.
		setType( TYPE_CUSTOM );
		setEngineXML( "" );
		setGDL( "" );
		setVersion( "" );
		setVirtualPortName( "" );
		setMinimumAgentVersion( "" );
		setTags( "" );
		setNew( true );
		setName( ConnectionTypePeer.getUniqueName( getName( ), session ) );
		setTBUID( "" );
	}
	
	/**
	 * @return Id for the object
	 */
	public Integer getID( )
	{
		return getConnectionTypeID( );
	}	

}
