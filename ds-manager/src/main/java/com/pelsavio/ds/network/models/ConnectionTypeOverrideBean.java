/*
 * Backs the screen that shows and edits one connection type's override for a host or a security
 * profile. processRequest first builds two views with one connection: an inherited view, with only
 * the ancestor profiles' overrides applied, and an effective view, which also includes overrides
 * stored at the level being edited. It then reads the form on postback and, on the SAVE command,
 * writes or deletes the ConnectionTypeOverride row and the metadata override rows in one
 * transaction. The two inner value providers feed these views to GDLUtilities when the GDL form is
 * built. The getters below read state set by processRequest, so they are meaningful only after it
 * has run.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.util.IMetadataValueProvider;
import com.dranotix.manager.core.util.OverrideUtilities;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.gdl.exceptions.GDLValidationException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeBeanConstantMap;
import com.pelsavio.ds.network.db.ConnectionTypeMetadata;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataOverride;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataPeer;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.util.NetworkOverrideUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;

public class ConnectionTypeOverrideBean extends ScreenBean {

	public static final String SCREEN_SETTING_KEY = "connectionTypeOverride.";
	
	/**
	 * Only one of hostID and securityProfileID is expected per request; canEdit checks hostID
	 * first, so a request with both is treated as a host override.
	 */
	private Integer connectionTypeID = null;
	private Integer hostID = null;
	private Integer securityProfileID = null;
	/**
	 * Drives the title, the info message, the host-or-profile branching (isForHost) and the audit
	 * step after saving.
	 */
	private OverrideUtilities.OverrideDetails overrideDetails = null;
	/**
	 * After loading, this holds the type with ancestor overrides applied, not the raw database
	 * row, so its port and flag values are the inherited ones.
	 */
	private ConnectionType currentConnectionType = null;
	/**
	 * These fields mirror the override being edited; they come from the stored row on first load
	 * and from the form on postback.
	 */
	private boolean overridePorts = false;
	private int portType = 0;
	private String ports = "";
	private Integer portListID = null;
	private boolean overrideMetadata = false;
	/**
	 * Null means no recommendations override; a submitted 0 is normalized to null, and
	 * getRecommendationsMode turns null back into 0.
	 */
	private Integer recommendationsMode = null;
	/**
	 * Built from the inherited metadata for the read-only view; details comes from the editable
	 * document.
	 */
	private Document currentGDLDocument = null; 
	private Document details = null;
	/**
	 * Switched to DEFAULT when a profile override has no ancestor profile left to inherit from.
	 */
	private Resource inheritedString = PlatformResources.INHERITED; 
	/**
	 * Metadata with only ancestor overrides applied, the values this level would inherit.
	 */
	private List<ConnectionTypeMetadata> currentConnectionTypeMetadatas = new ArrayList<ConnectionTypeMetadata>();
	private Document gDLDocument = null;
	/**
	 * These three lists are filled by prepairGDL for the editable document only.
	 */
	private List<String> gDLNamedControls = new ArrayList<String>();
	private List<String> gDLRadioGroups = new ArrayList<String>();
	private List<Integer> gDLRadioGroupLengths = new ArrayList<Integer>();
	/**
	 * Metadata with every override in the chain applied, plus the host's own overrides for a host;
	 * these are the values edited and saved.
	 */
	private List<ConnectionTypeMetadata> connectionTypeMetadatas = new ArrayList<ConnectionTypeMetadata>();
	
	/**
	 * All port lists, sorted by Name, for the port list choice.
	 */
	private List<PortList> portLists = null;
	
	public static final int DIALOG_DEFAULT_WIDTH = 700;
	public static final int DIALOG_DEFAULT_HEIGHT = 540;

	public boolean processRequest() throws ModelException {
		// The permission check runs before any database access, so a host the user cannot view
		// fails with a ModelException.
		this.connectionTypeID = getParameterAsInteger("connectionTypeID");
		this.hostID = getParameterAsInteger("hostID");
		this.securityProfileID = getParameterAsInteger("securityProfileID");
		if (this.hostID != null && !this.canViewHost(this.hostID)) {
			throw new ModelException("Security Violation");
		}
		TNConnection con = null;
		try {
			con = this.context.beginConnection();
			this.currentConnectionType = ConnectionTypePeer.retrieveByPK(this.connectionTypeID, con);
			this.overrideDetails = OverrideUtilities.getOverrideForString(this.currentConnectionType.getName(), "connectionTypeOverride", this.rm, this.hostID, this.securityProfileID, con);
			LinkedList<Integer> profileChainIDsLessLeaf = null;
			// For a host, the whole chain of the host's profile counts as inherited; for a
			// profile, the chain's first entry is dropped and only the rest counts as inherited.
			if(this.overrideDetails.isForHost()) {
				profileChainIDsLessLeaf = SecurityProfileChainUtils.getProfileInheritanceChain(this.overrideDetails.getSecurityProfile(), con);
			} else {
				profileChainIDsLessLeaf = SecurityProfileChainUtils.getProfileInheritanceChain(this.securityProfileID, con);
				if(profileChainIDsLessLeaf.size() > 0) {
					profileChainIDsLessLeaf.removeFirst();
				}
				// For example, a profile whose chain has one entry ends with an empty list, so the
				// label shows DEFAULT and no ancestor overrides are applied.
				if(profileChainIDsLessLeaf.isEmpty()) {
					this.inheritedString = PlatformResources.DEFAULT;
				}
			}
			if(profileChainIDsLessLeaf.size() > 0) {
				List<ConnectionTypeOverride> overrides = ConnectionTypeOverridePeer.getConnectionTypeOverridesFor(null, profileChainIDsLessLeaf, this.connectionTypeID, con);
				// Applies ancestor overrides onto currentConnectionType in place, so later reads
				// of its ports and flags see inherited values.
				ConnectionTypeOverridePeer.apply(this.currentConnectionType, overrides, true, profileChainIDsLessLeaf);
			}
			this.portLists = PortListPeer.doSelect(new Criteria().orderBy(PortList.getSchemaTableStatic().get("Name"), true), con);
			
			// The metadata is selected twice, into separate lists, so that applying overrides to
			// one list leaves the other untouched.
			this.currentConnectionTypeMetadatas = ConnectionTypeMetadataPeer.doSelectWhereConnectionTypeID(this.currentConnectionType.getConnectionTypeID(), con);
			if(profileChainIDsLessLeaf.size() > 0) {
				List<ConnectionTypeMetadataOverride> overrides = ConnectionTypeMetadataOverridePeer.getConnectionTypeMetadataOverridesFor(null, profileChainIDsLessLeaf, this.connectionTypeID, con);
				ConnectionTypeMetadataOverridePeer.apply(this.currentConnectionTypeMetadatas, overrides, profileChainIDsLessLeaf);
			}
			
			this.connectionTypeMetadatas = ConnectionTypeMetadataPeer.doSelectWhereConnectionTypeID(this.currentConnectionType.getConnectionTypeID(), con);
			LinkedList<Integer> profileChain = null;
			if(this.overrideDetails.isForHost()) {
				// host, check both host and profile
				profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(this.overrideDetails.getHost().getSecurityProfileID(), con);
				// Passing hostID also picks up overrides stored directly on the host, not just
				// those along its profile chain.
				List<ConnectionTypeMetadataOverride> overrides = ConnectionTypeMetadataOverridePeer.getConnectionTypeMetadataOverridesFor(this.hostID, profileChain, this.connectionTypeID, con);
				ConnectionTypeMetadataOverridePeer.apply(this.connectionTypeMetadatas, overrides, profileChain);
				
			} else {
				// security profile, just check profile
				profileChain = SecurityProfileChainUtils.getProfileInheritanceChain(this.securityProfileID, con);
				// This uses the full chain, including the edited profile itself, unlike the
				// inherited view above.
				List<ConnectionTypeMetadataOverride> overrides = ConnectionTypeMetadataOverridePeer.getConnectionTypeMetadataOverridesFor(null, profileChain, this.connectionTypeID, con);
				ConnectionTypeMetadataOverridePeer.apply(this.connectionTypeMetadatas, overrides, profileChain);
			}
			// GDL documents are built only for authoritative types with GDL text; otherwise
			// gDLDocument stays null, and SAVE never writes metadata overrides.
			if (this.currentConnectionType.isAuthoritative() && this.currentConnectionType.getGDL().length() > 0) {
				CurrentMetadataValueProvider currentVP = new CurrentMetadataValueProvider(this);
				// Wrapping the GDL text in a GDL root lets a fragment with several top-level
				// elements parse as one XML document.
				this.currentGDLDocument =  StringUtilities.parseXmlFile( "<GDL>" + this.currentConnectionType.getGDL() + "</GDL>", false );
				// Fresh lists are passed here and discarded, so only the editable document's named
				// controls and radio groups reach the fields.
				GDLUtilities.prepairGDL( this.currentGDLDocument, currentVP, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<Integer>(), "current" );
				GDLUtilities.parseDetails(this.currentGDLDocument);
				
				if(this.isPostback()) {
					// Must be set before the editable document is prepared: MetadataValueProvider
					// returns the submitted form values only when overrideMetadata is true on
					// postback, so the form shows what the user entered.
					this.overrideMetadata = !getParameterAsBoolean("useInheritedMetadata");
				} 
				MetadataValueProvider vp = new MetadataValueProvider(this);
				this.gDLDocument =  StringUtilities.parseXmlFile( "<GDL>" + this.currentConnectionType.getGDL() + "</GDL>", false );
				GDLUtilities.prepairGDL( this.gDLDocument, vp, this.gDLNamedControls, this.gDLRadioGroups, this.gDLRadioGroupLengths, "" );
				this.details = GDLUtilities.parseDetails(this.gDLDocument);
			}
			this.setMessage(Severity.INFO, this.overrideDetails.getMessage());
			
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		} finally {
			// The load connection is closed before the postback handling, which opens its own
			// connection and transaction.
			this.context.close(con);
		}
		
		if(this.isPostback()) {
			this.overridePorts = !getParameterAsBoolean("inheritPorts");
			if(this.overridePorts) {
				this.portType = getParameterAsInt("portType");
				// Spaces are stripped, so "80, 443" is stored as "80,443".
				this.ports = getParameterAsString("ports").replaceAll(" ", "");
				this.portListID = getParameterAsInteger("portListID");
			} else {
				// Clearing these values keeps stale port data out of the row when ports are
				// inherited.
				this.portType = 0;
				this.ports = "";
				this.portListID = null;
			}
			// Recomputed here with a stricter rule: the type must also report options, whatever
			// the earlier assignment set.
			this.overrideMetadata = false; 
			if (this.currentConnectionType.isAuthoritative() && this.currentConnectionType.hasOptions()) {
				this.overrideMetadata = !getParameterAsBoolean("useInheritedMetadata");
			} 
			this.recommendationsMode = null;
			if (!this.isParameterNull("recommendationsMode")) {
				this.recommendationsMode = getParameterAsInteger("recommendationsMode");
				// For example, a submitted 0 becomes null, so it does not by itself keep an
				// override row alive.
				if (this.recommendationsMode.intValue() == 0) {
					this.recommendationsMode = null;
				}
			}
			
			if (isCommand("PORT_LIST_CREATED")) {
				// The command argument replaces the chosen port list, so the id it carries becomes
				// selected.
				this.portListID = getArgumentsAsInteger();
			}
			
			if (isCommand("SAVE")) {
				TNTransaction t = null;
				TNConnection c = null;
				try {
					// Edit rights and the license are checked again on save, since the page may be
					// posted without the controls.
					if (!this.canEdit()) {
						throw new Exception("Invalid request");
					}
					c = this.context.beginConnection();
					// The existing row is read on a short-lived connection that is closed before
					// the transaction opens.
					ConnectionTypeOverride override = NetworkOverrideUtilities.getDirectlyAssignedConnectionTypeOverride(this.connectionTypeID, this.securityProfileID, this.hostID, c);
					this.context.close(c);
					
					t = this.context.beginTransaction();
					
					// A row is kept only if at least one of ports, metadata or recommendations is
					// overridden.
					boolean overridesExist = false;
					
					if (this.overridePorts) {
						overridesExist = true;
					}
					if (this.overrideMetadata) {
						overridesExist = true;
					}
					if (this.recommendationsMode != null) {
						overridesExist = true;
					}
					
					if (overridesExist) {
						// A new row gets its keys only when none exists; an existing row keeps its
						// identity and is updated.
						if (override == null) {
							override = new ConnectionTypeOverride();
							override.setConnectionTypeID(this.connectionTypeID);
							override.setHostID(this.hostID);
							override.setSecurityProfileID(this.securityProfileID);
						}
						// Every field is written, even when ports are not overridden, so cleared
						// values replace old ones.
						override.setOverridePorts(this.overridePorts);
						override.setPortType(this.portType);
						override.setPorts(this.ports);
						override.setPortListID(this.portListID);
						override.setOverrideMetadata(this.overrideMetadata);
						override.setRecommendationsMode(this.recommendationsMode);
						override.validate();
						override.save(t);
					} else {
						// With nothing overridden, an existing row is deleted so this level
						// inherits everything again.
						if (override != null) {
							override.delete(t);
						}
					}
					
					// Metadata
					List<Integer> metadataIDs = new ArrayList<Integer>();
					// The deletes below are limited to this type's metadata ids, so overrides for
					// other connection types at this host or profile stay.
					for (ConnectionTypeMetadata ctm : this.connectionTypeMetadatas) {
						metadataIDs.add(ctm.getConnectionTypeMetadataID());
					}
					if ( this.overrideMetadata && this.gDLDocument != null) {
						List<ConnectionTypeMetadata> toSaveMetadatas = new ArrayList<ConnectionTypeMetadata>();
						// A freshly parsed document is validated against, so the prepared editable
						// document is left as it is.
						Document baseGdlDocument =  StringUtilities.parseXmlFile( "<GDL>" + this.currentConnectionType.getGDL() + "</GDL>", false );
						
						// This will cause metadata values to be updated
						if(this.connectionTypeMetadatas != null) {
							// On this path the provider reads the submitted metadata_ fields, and
							// the comment above says the list values are updated from them.
							GDLUtilities.validateAndTranscribeMetadata(baseGdlDocument, new MetadataValueProvider(this), this.connectionTypeMetadatas);
							
							for (ConnectionTypeMetadata m: this.connectionTypeMetadatas) {
								// Only values that were modified and are referenced by the GDL are
								// saved; others fall back to inheritance.
								if(m.isModified() && GDLUtilities.inUseInGDL(baseGdlDocument, m.getName())) {
									toSaveMetadatas.add(m);
								}
							}
						}
						
						// Existing overrides at this level are deleted first, then the saved set
						// is inserted, so the stored rows exactly replace the previous ones.
						if (this.overrideDetails.isForHost()) {
							ConnectionTypeMetadataOverridePeer.doDelete(new Where(new Where("HostID", this.hostID), Where.AND, new Where("ConnectionTypeMetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), t );
						} else {
							ConnectionTypeMetadataOverridePeer.doDelete(new Where(new Where("SecurityProfileID", this.securityProfileID), Where.AND, new Where("ConnectionTypeMetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), t );
						}
						
						for (ConnectionTypeMetadata m : toSaveMetadatas) {
							ConnectionTypeMetadataOverride mo = new ConnectionTypeMetadataOverride();
							// Metadata overrides are keyed by host or by profile alone, based on
							// overrideDetails rather than on which ids were passed.
							if (this.overrideDetails.isForHost()) {
								mo.setHostID(this.hostID);
							} else {
								mo.setSecurityProfileID(this.securityProfileID);
							}
							mo.setConnectionTypeMetadataID(m.getConnectionTypeMetadataID());
							mo.setValue(m.getValue());
							mo.validate();
							mo.save(t);
						}
					} else {
						// When metadata is not overridden, every metadata override for this type
						// at this level is removed.
						if (this.overrideDetails.isForHost()) {
							ConnectionTypeMetadataOverridePeer.doDelete(new Where(new Where("HostID", this.hostID), Where.AND, new Where("ConnectionTypeMetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), t );
						} else {
							ConnectionTypeMetadataOverridePeer.doDelete(new Where(new Where("SecurityProfileID", this.securityProfileID), Where.AND, new Where("ConnectionTypeMetadataID", Where.IN, Types.INTEGER, metadataIDs.toArray())), t );
						}
					}
					
					// Notification and auditing run inside the transaction, so they are part of
					// the commit.
					OverrideUtilities.notifyAndAuditOverride(this.overrideDetails, t);
					
					onloadPostOpenerOpener();
					onloadPostOpener();
					// The CLOSE argument closes the dialog after saving; otherwise the page stays
					// open and is marked unchanged.
					if ("CLOSE".equals(getArgumentsAsString())) {
						onloadClose();
					} else {
						this.setChanged(false);
					}
					
					this.context.commit(t);
					// Scheduler and alert pokes happen only after the commit, so they see the
					// saved data.
					this.pokeScheduler(JobScheduler.Type.HOST);
					Alerts.poke(this.context);
					OverrideUtilities.cleanup(this.overrideDetails, this.context);
					
				} catch (ValidationException ex) {
					setMessage(Severity.ERROR, ex.getMessage(this.locale));
				} catch (GDLValidationException ex) {
					// The validator's own message is preferred when present, with a generic GDL
					// failure text as fallback.
					if (ex.getGDLValidatorMessage().length() > 0) {
						setMessage(Severity.ERROR, ex.getGDLValidatorMessage());
					} else {
						setMessage(Severity.ERROR, PlatformResources.ERROR_GDL_VALIDATION_FAILED.getString(this.locale));
					}
				} catch (Exception e) {
					log.error("Unable to save: ", e);
					setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(this.locale));
				} finally {
					// Runs on every path, so any failure before the commit discards the partial
					// writes.
					this.context.rollback(t);
					// Covers an exception thrown before the early close of the read connection.
					if (c != null && !c.isConnectionClear()) {
						this.context.close(c);
					}
				}
			}
		} else {
			TNConnection loadCon = null;
			try {
				loadCon = this.context.beginConnection();
				// Defaults are reset first, so with no stored row everything shows as inherited.
				this.overridePorts = false;
				this.portType = 0;
				this.ports = "";
				this.portListID = null;
				this.overrideMetadata = false;
				this.recommendationsMode = null;
				ConnectionTypeOverride override = NetworkOverrideUtilities.getDirectlyAssignedConnectionTypeOverride(this.connectionTypeID, this.securityProfileID, this.hostID, loadCon);
				if (override != null) {
					// Port values are copied only when the row overrides ports; otherwise the
					// stored port columns are ignored.
					if (override.getOverridePorts()) {
						this.overridePorts = true;
						this.portType = override.getPortType();
						this.ports = override.getPorts();
						this.portListID = override.getPortListID();
					}
					this.overrideMetadata = override.getOverrideMetadata();
					this.recommendationsMode = override.getRecommendationsMode();
				}
			} catch (Exception ex) {
				throw new ModelException("Error loading data", ex);
			} finally {
				this.context.close(loadCon);
			}
		}
		
		return true;
	}

	public Integer getConnectionTypeID() {
		return this.connectionTypeID;
	}

	public Integer getHostID() {
		return this.hostID;
	}

	public Integer getSecurityProfileID() {
		return this.securityProfileID;
	}

	public boolean isNew() {
		return false;
	}

	public ConnectionType getCurrentConnectionType() {
		return this.currentConnectionType;
	}
	
	@Override
	public String getTitle() {
		// Depends on overrideDetails, which is set only by processRequest.
		return this.overrideDetails.getTitle();
	}

	public List<PortList> getPortLists() {
		return this.portLists;
	}

	public int getCurrentConnectionTypeIcmp() {
		// Merges the two ICMP fields of the inherited type into the single value the form uses.
		return ConnectionTypeBeanConstantMap.icmpType1and2toIcmp(this.currentConnectionType.getIcmpType1(), this.currentConnectionType.getIcmpType2());
	}

	public boolean canEdit() {
		if (this.hostID != null) {
			// A host needs the host update right, a profile needs the profile update right, and
			// both need the DPI license; with neither id, editing is refused.
			return this.canWithHost(Rights.QualifiedRight.HOST_UPDATE, this.hostID) && ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, this.context);
		} else if (this.securityProfileID != null) {
			return this.canWithSecurityProfile(Rights.QualifiedRight.SECURITY_PROFILE_UPDATE, this.securityProfileID) && ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, this.context);
		}
		return false;
	}

	public boolean canEditPorts() {
		// Ports are editable only when the type has no virtual port name and its protocol uses
		// ports; isPorts applies the same test without the permission check.
		return this.canEdit() && (this.currentConnectionType.getVirtualPortName().length() == 0) && ConnectionType.isProtocolUsingPorts(this.currentConnectionType.getProtocol());
	}

	public boolean isPorts() {
		return (this.currentConnectionType.getVirtualPortName().length() == 0) && ConnectionType.isProtocolUsingPorts(this.currentConnectionType.getProtocol());
	}
	
	public boolean getOverridePorts() {
		return this.overridePorts;
	}

	public int getPortType() {
		return this.portType;
	}

	public String getPorts() {
		return this.ports;
	}

	public Integer getPortListID() {
		return this.portListID;
	}

	// Metadata
	// Overrides
	public String getMetadataValue(String name) {
		// On an override postback the value comes from the form field, for example name "timeout"
		// reads "metadata_timeout"; otherwise it is the first match in the effective list, or ""
		// when the name is unknown.
		if (this.isPostback() && this.overrideMetadata) {
			return getParameterAsString("metadata_" + name);
		} else {
			if(this.connectionTypeMetadatas != null) {
				for(ConnectionTypeMetadata meta: this.connectionTypeMetadatas) {
					if(meta.getName().equals(name)) {
						return meta.getValue();
					}
				}
			}
		}
		return "";
	}
	
	public boolean isMetadataEditable(String name) {
		if(this.connectionTypeMetadatas != null) {
			for(ConnectionTypeMetadata meta: this.connectionTypeMetadatas) {
				if(meta.getName().equals(name)) {
					return meta.getUserEditable();
				}
			}
		}
		// Unknown names count as editable.
		return true;
	}
	
	/**
	 * Adapts the bean's effective values for GDLUtilities, so the editable form and save
	 * validation read from the same source.
	 */
	public class MetadataValueProvider implements IMetadataValueProvider{
		ConnectionTypeOverrideBean b = null;
		public MetadataValueProvider(ConnectionTypeOverrideBean b) {
			this.b = b;
		}
		public String getMetadataValue(String metadataName) {
			return this.b.getMetadataValue(metadataName);
		}

		public boolean isUserEditable(String metadataName) {
			return b.isMetadataEditable(metadataName);
		}
	}
	
	public Document getGDLDocument() {
		return this.gDLDocument;
	}
	
	public List<String> getGDLNamedControls() {
		return this.gDLNamedControls;
	}

	public List<Integer> getGDLRadioGroupLengths() {
		return this.gDLRadioGroupLengths;
	}

	public List<String> getGDLRadioGroups() {
		return this.gDLRadioGroups;
	}
	
	// Actuals
	public String getCurrentMetadataValue(String name) {
		// Reads the inherited list and never the request, so the read-only view shows what this
		// level would inherit.
		if(this.currentConnectionTypeMetadatas != null) {
			for(ConnectionTypeMetadata meta: this.currentConnectionTypeMetadatas) {
				if(meta.getName().equals(name)) {
					return meta.getValue();
				}
			}
		}
		return "";
	}

	public boolean isCurrentMetadataEditable(String name) {
		if(this.currentConnectionTypeMetadatas != null) {
			for(ConnectionTypeMetadata meta: this.currentConnectionTypeMetadatas) {
				if(meta.getName().equals(name)) {
					return meta.getUserEditable();
				}
			}
		}
		return true;
	}

	/**
	 * Same adapter as MetadataValueProvider, but over the inherited values, used for the read-only
	 * current document.
	 */
	public class CurrentMetadataValueProvider implements IMetadataValueProvider{
		ConnectionTypeOverrideBean b = null;
		public CurrentMetadataValueProvider(ConnectionTypeOverrideBean b) {
			this.b = b;
		}
		public String getMetadataValue(String metadataName) {
			return this.b.getCurrentMetadataValue(metadataName);
		}

		public boolean isUserEditable(String metadataName) {
			return b.isCurrentMetadataEditable(metadataName);
		}
	}
	
	public Document getCurrentGDLDocument() {
		return this.currentGDLDocument;
	}

	// Metadata
	public boolean isOverrideMetadata() {
		return this.overrideMetadata;
	}

	public List<ConnectionTypeMetadata> getConnectionTypeMetadatas() {
		return this.connectionTypeMetadatas;
	}

	public List<ConnectionTypeMetadata> getCurrentConnectionTypeMetadatas() {
		return this.currentConnectionTypeMetadatas;
	}
	
	public int getRecommendationsMode() {
		// Null is reported as 0, matching the normalization done on postback.
		if (this.recommendationsMode == null) {
			return 0;
		}
		return this.recommendationsMode;
	}

	public boolean isRecommendationsIgnorable() {
		return this.currentConnectionType.isRecommendationsIgnorable();
	}

	public Document getDetails() {
		return this.details;
	}
	
	public String getInheritedString() {
		// Localized text of the inherited or default label chosen during loading.
		return this.inheritedString.getString(this.locale);
	}
}
