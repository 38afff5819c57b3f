/*
 * REST endpoints that report and change the license state of modules for the calling tenant.
 * describeLicenseStatus builds a map from module to license details using ModuleStatus and
 * ActivationCode rows, and reduces each entry to a licensed flag when the caller lacks
 * LICENSE_VIEW or the tenant inherits its license from the primary tenant.
 * updateLicenseActivationCodes normalizes and checks the submitted codes and activates them in one
 * transaction. A second pass covers codes whose prerequisites come later in the request, then
 * doNewLicenseTasks runs and the method returns a fresh describeLicenseStatus result. The
 * deprecated endpoints add, retrieve and list license data by module number, or by module name
 * through moduleNameToModuleNumberMap.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.alerts.Alerts;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.command.LicenseUpdateCommand;
import com.dranotix.manager.core.db.ActivationCode;
import com.dranotix.manager.core.db.ActivationCodePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.ModuleStatus;
import com.dranotix.manager.core.db.ModuleStatusPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.license.LicenseException;
import com.dranotix.manager.core.license.LicenseUtilities;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.WidgetUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.LicenseCode;
import com.pelsavio.ds.platform.objects.ModuleCode;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.MultiTenantLicenseModeType;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.api.ILicenseAPI;
import com.pelsavio.ds.platform.rest.object.AddActivationCodeResponse;
import com.pelsavio.ds.platform.rest.object.DescribeLicenseStatusResponse;
import com.pelsavio.ds.platform.rest.object.LicenseInfo;
import com.pelsavio.ds.platform.rest.object.UpdateLicenseActivationCodesRequest;
import com.pelsavio.ds.platform.rest.object.util.LicenseInfoElement;
import com.pelsavio.ds.platform.rest.object.util.ListLicenseResponse;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * updateLicenseActivationCodes relies on the inherited authorize(...) helper. The other endpoints
 * authenticate through AuthenticateHelper with AllowType.ANY and check rights themselves with
 * Security.can.
 */
public class LicenseAPI extends AuthorizedAPI implements ILicenseAPI {
	protected static final Log log = LogFactory.getLog(LicenseAPI.class);
	
	/**
	 * listLicenseInfo writes this value into both the module-code-name identifier and the status
	 * identifier of the placeholder entry it makes for a module that is licensed without any
	 * activation code.
	 */
	public static final int MODULE_CODE_NAME_INDENTIFIER_ACTIVATED = 2;
	
	/**
	 * Maps the module names accepted by listLicenseInfo to module numbers. Several names share a
	 * number: "firewall" and "intrusion-prevention" both map to 1, so filtering by either name
	 * selects the same ModuleStatus rows. Collectors.toMap throws on a duplicate key, so every key
	 * here must stay distinct.
	 */
	@Deprecated
	protected static Map<String, Integer> moduleNameToModuleNumberMap = Collections.unmodifiableMap(
			Stream
				.of(new AbstractMap.SimpleEntry<>("anti-malware", new Integer(0)),
					new AbstractMap.SimpleEntry<>("web-reputation", new Integer(0)), 
					new AbstractMap.SimpleEntry<>("firewall", new Integer(1)), 
					new AbstractMap.SimpleEntry<>("intrusion-prevention", new Integer(1)), 
					new AbstractMap.SimpleEntry<>("integrity-monitoring", new Integer(2)), 
					new AbstractMap.SimpleEntry<>("application-control", new Integer(2)), 
					new AbstractMap.SimpleEntry<>("log-inspection", new Integer(3)), 
					new AbstractMap.SimpleEntry<>("sap", new Integer(4)))
			.collect(Collectors.toMap(
					entry -> entry.getKey(),
					entry -> entry.getValue())));

	@Override
	public DescribeLicenseStatusResponse describeLicenseStatus(@CookieParam("sID") String sessionID) throws Exception {
		// Any authenticated session is accepted. Rights only decide how much detail each entry
		// carries.
		UserContext context = AuthenticateHelper.getUserContext(sessionID, AllowType.ANY, true);
		
		DescribeLicenseStatusResponse describeLicenseStatusResponse = new DescribeLicenseStatusResponse();
		Map<String, LicenseInfo> moduleTypeToLicense = new HashMap<String, LicenseInfo>();
		
		Collection<ModuleCode> moduleCodes = null;
		// A T0 context reports every module code. Any other tenant reports only the protection
		// module codes.
		if (context.isT0()) {
			moduleCodes = ModuleCode.getAll();
		} else {
			moduleCodes = ModuleCode.getAllProtection();
		}
		boolean hasLicenseViewRight = Security.can(context, Rights.Right.LICENSE_VIEW);
		
		//If in multi-tenant mode, it should return the license status based on license mode.
		boolean isMTlicenseInherited = !context.isT0() && ManagerGlobals.isMultiTenant(context) && 
				Settings.loadSystemSettingAsInt(SystemSettingEditable.systemMultiTenantLicenseModeType, context) == 
				MultiTenantLicenseModeType.PRIMARY_TENANT_INHERITANCE.getTypeCode();
		
		// Full details require both the view right and a non-inherited license. Otherwise the else
		// branch reports just the licensed flag for each module.
		if (hasLicenseViewRight && !isMTlicenseInherited) {	
			try (TNConnection connection = context.beginConnection()) {
				List<ModuleStatus> moduleStatusList = null;
				List<ActivationCode> activationCodeList = null;
				Map<Integer, String> activationIDToActivationCodeMap = null;

				// Both tables are read in full on one connection. ModuleStatus rows are later
				// matched to modules by license code.
				moduleStatusList = ModuleStatusPeer.doSelect(new Criteria(), connection);
				activationCodeList = ActivationCodePeer.doSelect(new Criteria(), connection);
				// The map is left null when there are no codes, so the lookup below checks for
				// null. toMap throws IllegalStateException if two rows share an activation code
				// ID.
				if (!activationCodeList.isEmpty()) {
					activationIDToActivationCodeMap = activationCodeList.stream().collect(
							Collectors.toMap(ActivationCode::getActivationCodeID, ActivationCode::getActivationCode));
				}

				// With no activation codes stored but at least one module licensed, only licensed
				// flags are reported and no ModuleStatus row is required. With no codes and
				// nothing licensed, the detailed branch runs instead.
				if (activationCodeList.isEmpty() && isAnyModuleLicensed(moduleCodes, context)) {
					for (ModuleCode moduleCode : moduleCodes) {
						moduleTypeToLicense.put(moduleCode.getModuleCodeAPIName(),
								new LicenseInfo().withLicensed(ManagerGlobals.isLicensed(moduleCode, context)));
					}
				} else {
					for (ModuleCode moduleCode : moduleCodes) {
						String moduleName = moduleCode.getModuleCodeAPIName();

						LicenseInfo license = new LicenseInfo();
						license.setLicensed(ManagerGlobals.isLicensed(moduleCode, context));

						ModuleStatus thisModuleStatus = null;
						// Linear search for the first ModuleStatus whose license code equals the
						// module's license code integer. Two modules with the same license code
						// therefore share one row.
						for (ModuleStatus moduleStatus : moduleStatusList) {
							if (moduleStatus.getLicenseCode().equals(new Integer(moduleCode.getLicenseCode().getCode()))) {
								thisModuleStatus = moduleStatus;
								break;
							}
						}
						// One module without a matching row fails the whole response. This
						// exception is thrown inside the try, so the catch below wraps it again in
						// a new InternalServerErrorException.
						if (thisModuleStatus == null) {
							log.error("Unable to find license info for module: " + moduleName);
							throw new InternalServerErrorException("Unable to find license info for module: " + moduleName);
						}

						// Must run before the getSummary* getters, which read the fields it fills.
						thisModuleStatus.populateSummaryFields(context);
						license.setLicenseStatus(thisModuleStatus.getSummaryModuleStatus());
						// The license type is left unset when the summary version type identifier
						// is 4.
						if (thisModuleStatus.getSummaryVersionTypeIdentifier() != 4) {
							license.setLicenseType(thisModuleStatus.getSummaryVersionType());
						}

						String activationCode = null;
						// The activation code, expiry and grace dates are reported only for rows
						// linked to an activation code. Dates are sent as epoch milliseconds.
						if (thisModuleStatus.getActivationCodeID() != null) {
							if (activationIDToActivationCodeMap != null) {
								activationCode = activationIDToActivationCodeMap
										.get(thisModuleStatus.getActivationCodeID());
								if (activationCode != null) {
									license.setActivationCode(activationCode);
								}
							}
							if (thisModuleStatus.getExpirationDate() != null) {
								license.setExpiryDate(new Long(thisModuleStatus.getExpirationDate().getTime()));
							}
							if (thisModuleStatus.getGraceDate() != null) {
								license.setGraceDate(new Long(thisModuleStatus.getGraceDate().getTime()));
							}
						}
						moduleTypeToLicense.put(moduleName, license);
					}
				}

			} catch (Exception ex) {
				log.error("Error getting license information", ex);
				throw new InternalServerErrorException(ex);
			}
		} else {
			for (ModuleCode moduleCode : moduleCodes) {
				moduleTypeToLicense.put(moduleCode.getModuleCodeAPIName(), new LicenseInfo().withLicensed(ManagerGlobals.isLicensed(moduleCode, context)));
			}
		}
		describeLicenseStatusResponse.setModules(moduleTypeToLicense);
		return describeLicenseStatusResponse;
	}

	@Override
	public DescribeLicenseStatusResponse updateLicenseActivationCodes(String sessionID, UpdateLicenseActivationCodesRequest updateLicenseActivationCodesRequest, Boolean update) throws Exception {
		// Requires LICENSE_CHANGE. The inherited-license check below uses the same condition as
		// describeLicenseStatus.
		UserContext context = authorize(sessionID, Rights.Right.LICENSE_CHANGE);

		//If in multi-tenant mode, don't allow updates when the tenant is inheriting the license
		boolean isMTlicenseInherited = !context.isT0() && ManagerGlobals.isMultiTenant(context) && 
				Settings.loadSystemSettingAsInt(SystemSettingEditable.systemMultiTenantLicenseModeType, context) ==
				MultiTenantLicenseModeType.PRIMARY_TENANT_INHERITANCE.getTypeCode();
		// An inheriting tenant is refused before any update or activation starts.
		if (isMTlicenseInherited) {
			throw new AuthorizationException();
		}

		// A null flag counts as false. When true, the license update command runs before any new
		// codes are processed, and again at the end if codes were added.
		if (update != null && update) {
			doLicenseUpdate(context);
		}

		if (updateLicenseActivationCodesRequest != null) {
			List<String> activationCodes = updateLicenseActivationCodesRequest.getActivationCodes();
			if (activationCodes != null && !activationCodes.isEmpty()) {
				List<String> normalizedCodes = new ArrayList<String>();
				for (String activationCode : activationCodes) {
					if (activationCode != null && !activationCode.isEmpty()) {
						// Codes are upper-cased and then stripped of every character outside A-Z
						// and 0-9; for example "ab-12 cd" becomes "AB12CD". A null or empty entry
						// rejects the whole request.
						normalizedCodes.add(activationCode.toUpperCase().replaceAll("[^A-Z0-9]+", ""));
					} else {
						throw new BadRequestException("Activation code cannot be null or empty.");
					}
				}
				activationCodes = normalizedCodes;

				// Duplicates are checked after normalization, so "ab-12" and "AB12" in one request
				// count as the same code and are rejected.
				List<String> noDuplicatesACs = new ArrayList<String>(new HashSet<String>(activationCodes));
				if (activationCodes.size() != noDuplicatesACs.size()) {
					throw new BadRequestException("Activation codes must be unique within the request.");
				}

				List<ActivationCode> activationCodesToRetry = new ArrayList<ActivationCode>();
				List<String> activatedApplicationNames = new ArrayList<String>();
				List<ActivationCode> activatedACs = new ArrayList<ActivationCode>();
				boolean hadNoACsBefore = false;
				boolean someACAdded = false;

				try (TNConnection connection = context.beginConnection()) {
					// Counted on a separate connection before the transaction opens.
					// doNewLicenseTasks uses it to run first-license setup only for a tenant that
					// had no codes.
					hadNoACsBefore = (ActivationCodePeer.doCount(new Criteria(), connection) == 0);
				} catch (Exception ex) {
					log.error("Error checking database for activation codes", ex);
					throw new InternalServerErrorException(ex);
				}

				// Holds the code being processed, so the exception handlers below can name it in
				// their messages.
				String currentAC = null;
				try (TNTransaction transaction = context.beginTransaction()) {
					// First pass in request order. activate receives the application names
					// activated so far, so an earlier code can satisfy a later one's prerequisite.
					// A null result defers the code to the retry list; a success is saved and
					// logged as a license-changed system event.
					for (String activationCode : activationCodes) {
						currentAC = activationCode;
						ActivationCode activationCodeObject = new ActivationCode();
						activationCodeObject.setActivationCode(LicenseUtilities.composeACDash(activationCode));
						String result = LicenseUtilities.activate(activationCodeObject, true, true,
								activatedApplicationNames, transaction);
						if (result == null) {
							activationCodesToRetry.add(activationCodeObject);
						} else {
							activatedApplicationNames.add(result);
							activatedACs.add(activationCodeObject);
							activationCodeObject.save(transaction);
							SystemEventPeer.saveEventLogOnException(SystemEvent.Type.LICENSE_CHANGED,
									new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.licenseChanged",
											new Object[] { activationCodeObject.getActivationCode() }),
									transaction);
						}
					}

					// A single retry for each deferred code against the names gathered in the
					// first pass. A second null aborts the request before commit. Codes saved here
					// are not added to activatedACs or activatedApplicationNames, so someACAdded
					// reflects only the first pass.
					for (ActivationCode activationCodeObject : activationCodesToRetry) {
						currentAC = activationCodeObject.getActivationCode();
						String result = LicenseUtilities.activate(activationCodeObject, true, true,
								activatedApplicationNames, transaction);
						if (result == null) {
							throw new BadRequestException("The activation code " + currentAC
									+ " is for a module with one or more prerequisite modules not currently licensed.");
						} else {
							activationCodeObject.save(transaction);
						}
					}

					// Nothing activated in this request is committed unless both passes finish
					// without an exception.
					transaction.commit();
					if (!activatedApplicationNames.isEmpty()) {
						someACAdded = true;
					}
				} catch (LicenseException ex) {
					// Error code 12 gets a message pointing the caller to the multi-tenant
					// configuration API. Every other code becomes a localized ValidationException
					// naming the current code.
					if (ex.getErrorCode() == 12) {
						throw new BadRequestException("The Activation code " + currentAC
								+ " is for multi-tenancy. Please use the /multitenantconfiguration API.");
					} else {
						ValidationException ve = new ValidationException(
								PlatformResources.getLicenseErrorResource(ex.getErrorCode(), currentAC));
						throw ve;
					}
				} catch (Exception ex) {
					// Other failures, including the prerequisite BadRequestException above, are
					// logged and rethrown unchanged.
					log.error("Adding license activation code failed: ", ex);
					throw ex;
				}

				// Runs after a successful commit even when no code was added, so license status is
				// always recalculated.
				doNewLicenseTasks(activatedACs, hadNoACsBefore, someACAdded, context);

				// The second license update runs only when codes were added and an update was
				// requested.
				if (someACAdded && update != null && update) {
					doLicenseUpdate(context);
				}
			}
		}
		// Calls describeLicenseStatus with the same session, which authenticates again and returns
		// the post-change state.
		return describeLicenseStatus(sessionID);
	}
	
	@Deprecated
	@Override
	@POST
	@Path("/addActivationCode")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public AddActivationCodeResponse addActivationCode(@QueryParam("moduleNumber") int moduleNumber, @QueryParam("activationCode") String activationCode, @QueryParam("sID") String sID) throws Exception {
		// Authenticates any session type, then requires LICENSE_CHANGE explicitly.
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		if (!Security.can(context, Rights.Right.LICENSE_CHANGE)) {
			throw new AuthorizationException();
		}
		if (null != activationCode && !activationCode.isEmpty()) {
			try (TNConnection connection = context.beginConnection()){
				Set<String> validApplicationNames = new HashSet<String>();
				ActivationCode activationCodeObject = new ActivationCode();
				// Spaces are trimmed only at the ends; inner spaces stay. Dashes are inserted only
				// when the input has none.
				activationCode = activationCode.contains(" ") ? activationCode.trim() : activationCode;
				activationCode = activationCode.contains("-") ? activationCode
						: LicenseUtilities.composeACDash(activationCode);
				activationCodeObject.setActivationCode(activationCode);
				
				// A module number of -1 uses a fixed application name and mask 1. Any other number
				// must resolve to a LicenseCode, whose application names and mask are used.
				if (moduleNumber == -1) {
					validApplicationNames.add("3A");
					activationCodeObject.setModuleMask(new Integer(1));
				} else {
					LicenseCode lc = ModuleCode.getLicenseCode(moduleNumber);
					if (lc == null) {
						// Raised inside the try, so the catch below turns it into a
						// ValidationException for this code.
						throw new LicenseException(7);
					}
					for (String applicationName : lc.getApplicationNames()) {
						validApplicationNames.add(applicationName);
					}
					activationCodeObject.setModuleMask(new Integer(lc.getMask()));
				}
				// Activated and saved on a plain connection, outside an explicit transaction.
				LicenseUtilities.activate(activationCodeObject, validApplicationNames, true, true, connection);
				activationCodeObject.save(connection);
			} catch (LicenseException ex) {
				ValidationException ve = new ValidationException(
						PlatformResources.getLicenseErrorResource(ex.getErrorCode(), activationCode));
				throw ve;
			} catch (Exception ex) {
				log.error("Adding license activation code failed: ", ex);
				throw ex;
			}
			// Runs only after a successful save. If recalculation fails the client gets a server
			// error, but the code remains saved.
			try {
				ManagerGlobals.recalculateLicenseStatus(context);
			} catch (Exception ex) {
				log.error("Error adding license activation code", ex);
				throw new InternalServerErrorException(ex);
			}
			return new AddActivationCodeResponse();
		} else {
			throw new BadRequestException("Activation Code cannot be null or empty.");
		}
	}
	
	@Override
	@Deprecated
	@GET
	@Path("/retrieveActivationCode")
	@Produces(MediaType.TEXT_PLAIN)
	public String retrieveActivationCode(@QueryParam("moduleNumber") int moduleNumber, @QueryParam("sID") String sID) throws Exception {
		// Requires LICENSE_VIEW after authenticating any session type.
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		if (!Security.can(context, Rights.Right.LICENSE_VIEW)) {
			throw new AuthorizationException();
		}
		try (TNConnection connection = context.beginConnection()) {
			Criteria criteria = new Criteria();
			criteria.where("Module", new Integer(moduleNumber));
			// Only the first row for the module number is used. It returns null when that row has
			// no activation code.
			List<ModuleStatus> moduleStatus = ModuleStatusPeer.doSelect(criteria, connection);
			if (moduleStatus.size() > 0) {
				ActivationCode activationCode = null;
				if (moduleStatus.get(0).getActivationCodeID() != null) {
					activationCode = ActivationCodePeer.retrieveByPK(moduleStatus.get(0).getActivationCodeID(), connection);
					return activationCode.getActivationCode();
				}
				return null;
			} else {
				// An unknown module number gives a BadRequestException, which the first catch
				// rethrows as is rather than wrapping it as a server error.
				throw BadRequestException.createRetrieveActivationCodeInvalidModuleNumberException(context);
			}
		} catch (BadRequestException ex) {
			throw ex;
		} catch (Exception ex) {
			log.error("Error retrieving license activation code", ex);
			throw new InternalServerErrorException(ex);
		}
	}

	@Override
	@Deprecated
	@GET
	@Path("/retrieveLicenseInfo")
	@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
	public LicenseInfoElement retrieveLicenseInfo(@QueryParam("moduleNumber") int moduleNumber,
			@QueryParam("sID") String sID) throws Exception {
		LicenseInfoElement licenseInfo = new LicenseInfoElement();
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		// No right is required. Without LICENSE_VIEW the element carries only the module name and
		// status identifier.
		boolean showLicenseDetails = Security.can(context, Rights.Right.LICENSE_VIEW);

		try (TNConnection connection = context.beginConnection()) {
			Criteria criteria = new Criteria();
			criteria.setWhere(new Where("Module", Where.EQUAL, Types.INTEGER, Integer.valueOf(moduleNumber)));
			List<ModuleStatus> moduleStatusList = ModuleStatusPeer.doSelect(criteria, connection);
			// With no row for the module number, an empty element is returned.
			ModuleStatus moduleStatus = moduleStatusList.isEmpty() ? null : moduleStatusList.get(0);
			if (null != moduleStatus) {
				LicenseCode lc = ModuleCode.getLicenseCode(moduleStatus.getLicenseCode().intValue());
				licenseInfo.setModuleCodeName(lc.getResource().getString(context.getLocale()));
				// Expiry and grace dates are read only when the row has an activation code ID.
				if (showLicenseDetails && moduleStatus.getActivationCodeID() != null) {
					licenseInfo.setActivationCode(ActivationCodePeer
							.retrieveByPK(moduleStatus.getActivationCodeID(), connection).getActivationCode());
					licenseInfo.setExpireDate(moduleStatus.getExpirationDate().getTime());
					licenseInfo.setGraceDate(moduleStatus.getGraceDate().getTime());
				}
				// Fills the summary fields before any getSummary* call below.
				moduleStatus.populateSummaryFields(context);
				if (showLicenseDetails) {
					licenseInfo.setLicenseType(moduleStatus.getSummaryVersionType());
					licenseInfo.setLicenseStatus(moduleStatus.getSummaryModuleStatus());
				}
				// The status identifier is set whatever the caller's rights.
				licenseInfo.setLicenseStatusIdentifier(moduleStatus.getSummaryModuleStatusIdentifier());	
			}
		} catch (Exception ex) {
			log.error("Error retrieving license information", ex);
			throw new InternalServerErrorException(ex);
		}
		return licenseInfo;
	}

	@Override
	@Deprecated
	@GET
	@Path("/listLicenseInfo")
	@Produces(MediaType.APPLICATION_JSON)
	public ListLicenseResponse listLicenseInfo(@QueryParam("sID") String sessionID, @QueryParam("module") String module) throws Exception {
		UserContext context = AuthenticateHelper.getUserContext(sessionID, AllowType.ANY, true);
		boolean showLicenseDetails = Security.can(context, Rights.Right.LICENSE_VIEW);

		List<LicenseInfoElement> licenseInfoElements = new ArrayList<LicenseInfoElement>();

		Criteria criteria = null;
		Integer moduleNumber = null;

		// A blank module name lists all rows. An unrecognized name returns an empty list instead
		// of an error.
		if (module != null && !module.trim().isEmpty()) {
			moduleNumber = moduleNameToModuleNumberMap.get(module);
			if (moduleNumber == null) {
				ListLicenseResponse listLicenseResponse = new ListLicenseResponse();
				listLicenseResponse.setLicenseInfoElements(licenseInfoElements);
				return listLicenseResponse;
			} else {
				criteria = new Criteria();
				criteria.setWhere(new Where("Module", Where.EQUAL, Types.INTEGER, moduleNumber));
			}
		} else {
			criteria = new Criteria();
		}

		List<ModuleStatus> moduleStatusList = null;
		List<ActivationCode> activationCodeList = null;
		Map<Integer, String> activationIDToActivationCodeMap = null;

		// Inheriting tenants get entries without activation codes, dates or status identifier; see
		// the else branch below.
		boolean is_multi_tenant_license_inherited = !context.isT0() && ManagerGlobals.isMultiTenant(context)
				&& Settings.loadSystemSettingAsInt(SystemSettingEditable.systemMultiTenantLicenseModeType,
						context) == MultiTenantLicenseModeType.PRIMARY_TENANT_INHERITANCE.getTypeCode();

        try (TNConnection connection = context.beginConnection()) {			
			// Activation codes are keyed by ID for lookup. The map stays null when the table is
			// empty.
			activationCodeList = ActivationCodePeer.doSelect(new Criteria(), connection);
			if (!activationCodeList.isEmpty()) {
				activationIDToActivationCodeMap = activationCodeList.stream().collect(
						Collectors.toMap(ActivationCode::getActivationCodeID, ActivationCode::getActivationCode));
			}

			moduleStatusList = ModuleStatusPeer.doSelect(criteria, connection);
			
			// Licensed flag per LicenseCode across all module codes. Modules sharing a LicenseCode
			// overwrite one entry, so the last one wins.
			Map<LicenseCode, Boolean> licenseCodeToIsLicensed = new HashMap<LicenseCode, Boolean>();
			Collection<ModuleCode> moduleCodes = ModuleCode.getAll();
			for (ModuleCode moduleCode : moduleCodes) {
				licenseCodeToIsLicensed.put(moduleCode.getLicenseCode(), ManagerGlobals.isLicensed(moduleCode, context));
			}
			
			// Each ModuleStatus row yields at most one entry. Rows whose license code is not in
			// the map are skipped.
			for (ModuleStatus moduleStatus : moduleStatusList) {
				LicenseCode lc = ModuleCode.getLicenseCode(moduleStatus.getLicenseCode().intValue());
				if(licenseCodeToIsLicensed.get(lc) == null){
					log.debug("license code " + lc + " (" + moduleStatus.getLicenseCode().intValue() + ") doesn't exist in licese code map " + licenseCodeToIsLicensed.toString() + ",so ignoring it");
					continue;
				}else if(licenseCodeToIsLicensed.get(lc) && activationCodeList.isEmpty()){ 
					//Module is licensed without any activation code (e.g. marketplace installs): report it as activated.
					log.debug("License API: Module is Licensed but Activation code is empty, it can be Marketplace,Azure...");
					LicenseInfoElement licenseInfo = new LicenseInfoElement();
					licenseInfo.setModuleCodeNameIdentifier(MODULE_CODE_NAME_INDENTIFIER_ACTIVATED);
					licenseInfo.setLicenseStatusIdentifier(MODULE_CODE_NAME_INDENTIFIER_ACTIVATED);
					licenseInfoElements.add(licenseInfo);
					continue;
				}

				// Regular licensing: the activation code and dates require the view right and a
				// linked code ID, while both identifiers are always set.
				if (!is_multi_tenant_license_inherited) {
					log.debug("License API: this is Regular licencing and activation code exist");
					LicenseInfoElement licenseInfo = new LicenseInfoElement();
					licenseInfo.setModuleCodeName(lc.getResource().getString(context.getLocale()));

					String activationCode = null;
					if (showLicenseDetails && moduleStatus.getActivationCodeID() != null) {
						if (activationIDToActivationCodeMap != null) {
							activationCode = activationIDToActivationCodeMap.get(moduleStatus.getActivationCodeID());
							if (activationCode != null) {
								licenseInfo.setActivationCode(activationCode);
							}
						}
						if (moduleStatus.getExpirationDate() != null) {
							licenseInfo.setExpireDate(moduleStatus.getExpirationDate().getTime());
						}
						if (moduleStatus.getGraceDate() != null) {
							licenseInfo.setGraceDate(moduleStatus.getGraceDate().getTime());
						}
					}
					moduleStatus.populateSummaryFields(context);
					if (showLicenseDetails) {
						licenseInfo.setLicenseType(moduleStatus.getSummaryVersionType());
						licenseInfo.setLicenseTypeIdentifier(moduleStatus.getSummaryVersionTypeIdentifier());
						licenseInfo.setLicenseStatus(moduleStatus.getSummaryModuleStatus());
					}

					licenseInfo.setModuleCodeNameIdentifier(moduleStatus.getSummaryModuleCodeNameIdentifier());
					licenseInfo.setLicenseStatusIdentifier(moduleStatus.getSummaryModuleStatusIdentifier());
					licenseInfoElements.add(licenseInfo);
				} else { // multi-tenant and license is inherited
					log.debug("License API: this multi-tenant license inherited mode");
					// Inherited mode reads the summary from the tenant's own row. The entry gets
					// the module name, the code-name identifier and, with the view right, the
					// status and type.
					SystemContext t0Context = Tenants.getT0SystemContext();
					try (TNConnection con = t0Context.beginConnection()) {
						LicenseInfoElement licenseInfo = new LicenseInfoElement();
						licenseInfo.setModuleCodeName(lc.getResource().getString(context.getLocale()));
						moduleStatus.populateSummaryFields(context);
						if (showLicenseDetails) {
							licenseInfo.setLicenseStatus(moduleStatus.getSummaryModuleStatus());
							licenseInfo.setLicenseType(moduleStatus.getSummaryVersionType());
							licenseInfo.setLicenseTypeIdentifier(moduleStatus.getSummaryVersionTypeIdentifier());
						}
						licenseInfo.setModuleCodeNameIdentifier(moduleStatus.getSummaryModuleCodeNameIdentifier());
						licenseInfoElements.add(licenseInfo);
					}
				}
			}
        } catch (Exception ex) {
			log.error("Error getting license information", ex);
			throw new InternalServerErrorException(ex);
		}
		return new ListLicenseResponse(licenseInfoElements);
	}	

	/**
	 * Wakes the given job scheduler for the caller's tenant.
	 */
	private void pokeScheduler(UserContext context, JobScheduler.Type jobSchedulerToRun) {
		Scheduler.poke(jobSchedulerToRun, null, context.getTenantInfo());
	}
	
	/**
	 * Returns at the first licensed module. An empty collection gives false.
	 */
	private boolean isAnyModuleLicensed(Collection<ModuleCode> moduleCodes,UserContext context) {
		for (ModuleCode moduleCode : moduleCodes) {
			if(ManagerGlobals.isLicensed(moduleCode, context)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Runs the license update command for the context. Any failure is logged and rethrown as a
	 * server error.
	 */
	private void doLicenseUpdate(UserContext context) throws Exception{
		try {
			Command licenseUpdateCommand = new LicenseUpdateCommand(true, context);
			licenseUpdateCommand.execute();
		} catch (Exception e) {
			log.error("Error while updating licenses: ", e);
			throw new InternalServerErrorException(e);
		}
	}
	
	/**
	 * Follow-up after activation. Failed status recalculation, host updates and first-license
	 * setup are only logged, so the request still succeeds.
	 */
	private void doNewLicenseTasks(List<ActivationCode> addedACs, boolean hadNoACsBefore, boolean someACAdded, UserContext context) throws Exception{
		try {
			ManagerGlobals.recalculateLicenseStatus(context);
		} catch (Exception ex) {
			log.error("Error updating license status in DB", ex);
		}

		// When codes were added, every host is marked as needing an update, the HOST job scheduler
		// is poked for the tenant, and alerts are poked.
		if (someACAdded) {
			try (TNConnection connection = context.beginConnection()) {
				HostPeer.requireUpdateOnAllHosts(connection);
			} catch (SQLException ex) {
				log.error("Error while updating all hosts: ", ex);
			}
			pokeScheduler(context, JobScheduler.Type.HOST);
			Alerts.poke(context);
		}
		
		// Only for a non-T0 tenant receiving its first codes: the initial dashboard layout is
		// created and the administrator settings are reset.
		if (hadNoACsBefore && someACAdded && !context.isT0()) {
			try (TNConnection connection = context.beginConnection()) {
				WidgetUtilities.createInitialLayout(connection);
				Security.resetAdministratorSettingsFor(connection);
			} catch (Exception ex) {
				log.warn("Failed to set default dashboard widget layout for newly licensed tenant", ex);
			}
		}
	}
}
