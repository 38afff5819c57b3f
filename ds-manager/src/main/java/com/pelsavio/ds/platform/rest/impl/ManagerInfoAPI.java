/*
 * Serves manager information over REST: the product GUID and version, a binary logon message, and
 * summaries of update components, host and alert status, and features. Every endpoint except
 * getManagerVersion first resolves the session ID through AuthenticateHelper.getUserContext with
 * AllowType.ANY. The summary endpoints then open a TNConnection from that context, read through
 * it, and close it in a finally block. getMessageInMCPLogon builds a Message field by field
 * between beginBlob and endBlob, using convertLanguageCode to turn the default locale into a
 * numeric language code.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.manager.core.FeatureSummaryDetail;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.ProductInfo;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.alerts.AlertItem;
import com.dranotix.manager.core.alerts.AlertState;
import com.dranotix.manager.core.alerts.AlertUtilities;
import com.dranotix.manager.core.au.ComponentInfo;
import com.dranotix.manager.core.au.ComponentSignature;
import com.dranotix.manager.core.db.Component;
import com.dranotix.manager.core.db.ComponentPeer;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AllowType;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.tagging.TagFilter;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostSummary;
import com.dranotix.manager.core.util.HostUtilities;
import com.dranotix.manager.core.util.TimeFilter;
import com.dranotix.manager.core.webservice.util.FeatureSummaryProvider;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.alerts.AbstractAlertType;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.api.IManagerInfoAPI;
import com.pelsavio.ds.platform.rest.object.au.ComponentInfoElement;
import com.pelsavio.ds.platform.rest.object.util.FeatureSummaryDetailElement;
import com.pelsavio.ds.platform.rest.object.util.FeatureSummaryElement;
import com.pelsavio.ds.platform.rest.object.util.HostStatusSummaryElement;
import com.pelsavio.ds.platform.rest.object.util.StatusSummaryElement;
import com.pelsavio.manager.core.util.mcp.Message;
import com.pelsavio.manager.core.util.mcp.MessageSLF2;
import com.pelsavio.manager.core.util.mcp.MessageSLFID;
import com.pelsavio.manager.core.util.mcp.MessageUniqueID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagerInfoAPI implements IManagerInfoAPI {

	/**
	 * Single static logger shared by every instance; failures are logged here before being
	 * rethrown.
	 */
	protected static final Log log = LogFactory.getLog(ManagerInfoAPI.class);
	
	/**
	 * The returned user context is discarded, so the call serves only to validate the session
	 * before the hidden T0 GUID setting is read and converted with Message.convertGUIDtoTUID.
	 */
	@Override
	public String getProductGUID(String sID) throws Exception {
		AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		// read the T0 system setting
        // format the product GUID (in the format TUID)
        return (Message.convertGUIDtoTUID(Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.dsmGUID)));
	}
	
	/**
	 * Takes no session ID and performs no authentication; it returns the product version string
	 * straight from the ProductInfo singleton.
	 */
	@Override
	public String getManagerVersion() {
		return ProductInfo.getInstance().productVersionString();
	}

	
	/**
	 * Compares the locale with exact equals, so language, country and variant must all match a
	 * listed constant; for example Locale("fr","BE") matches none and falls through to
	 * SLF_LANGUAGE_UNKNOWN. A null locale throws NullPointerException at the first equals call.
	 */
	public static int convertLanguageCode(Locale l){
		// Language-only constants such as ENGLISH match only a locale with no country, so en_US
		// reaches the US branch instead.
		if(l.equals(Locale.ENGLISH)){
			return MessageSLF2.SLF_LANGUAGE_ENGLISH.getCode();
		}
		if(l.equals(Locale.JAPAN)){
			return MessageSLF2.SLF_LANGUAGE_JAPANESE_JAPAN.getCode();
		}
		if(l.equals(Locale.JAPANESE)){
			return MessageSLF2.SLF_LANGUAGE_JAPANESE.getCode();
		}
		if(l.equals(Locale.US)){
			return MessageSLF2.SLF_LANGUAGE_ENGLISH_US.getCode();
		}
		if(l.equals(Locale.CANADA)){
			return MessageSLF2.SLF_LANGUAGE_ENGLISH_CA.getCode();
		}
		if(l.equals(Locale.CANADA_FRENCH)){
			return MessageSLF2.SLF_LANGUAGE_FRENCH_CANADA.getCode();
		}
		if(l.equals(Locale.UK)){
			return MessageSLF2.SLF_LANGUAGE_ENGLISH_GB.getCode();
		}
		if(l.equals(Locale.CHINESE)){
			return MessageSLF2.SLF_LANGUAGE_CHINESE.getCode();
		}
		if(l.equals(Locale.SIMPLIFIED_CHINESE)){
			return MessageSLF2.SLF_LANGUAGE_CHINESE_SIMPLIFIED.getCode();
		}
		if(l.equals(Locale.PRC)){
			return MessageSLF2.SLF_LANGUAGE_CHINESE_SIMPLIFIED.getCode();
		}
		if(l.equals(Locale.CHINA)){
			return MessageSLF2.SLF_LANGUAGE_CHINESE_CHINA.getCode();
		}
		if(l.equals(Locale.FRENCH)){
			return MessageSLF2.SLF_LANGUAGE_FRENCH.getCode();
		}
		if(l.equals(Locale.FRANCE)){
			return MessageSLF2.SLF_LANGUAGE_FRENCH_FRANCE.getCode();
		}
		if(l.equals(Locale.GERMAN)){
			return MessageSLF2.SLF_LANGUAGE_GERMAN.getCode();
		}
		if(l.equals(Locale.GERMANY)){
			return MessageSLF2.SLF_LANGUAGE_GERMAN_GERMANY.getCode();
		}
		if(l.equals(Locale.ITALIAN)){
			return MessageSLF2.SLF_LANGUAGE_ITALIAN.getCode();
		}
		if(l.equals(Locale.ITALY)){
			return MessageSLF2.SLF_LANGUAGE_ITALIAN_ITALY.getCode();
		}
		if(l.equals(Locale.KOREAN)){
			return MessageSLF2.SLF_LANGUAGE_KOREAN.getCode();
		}
		if(l.equals(Locale.KOREA)){
			return MessageSLF2.SLF_LANGUAGE_KOREAN_KOREA.getCode();
		}
		if(l.equals(Locale.TRADITIONAL_CHINESE)){
			return MessageSLF2.SLF_LANGUAGE_CHINESE_TRADITIONAL.getCode();
		}
		if(l.equals(Locale.TAIWAN)){
			return MessageSLF2.SLF_LANGUAGE_CHINESE_TAIWAN.getCode();
		}
		return MessageSLF2.SLF_LANGUAGE_UNKNOWN.getCode();
	}
	
	/**
	 * Builds the logon message as raw bytes, returned as application/octet-stream; the header
	 * integer is checked only for null and its value is never read.
	 */
	@Override
	public Response getMessageInMCPLogon(Integer header, String sID) throws Exception {
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		try{
			// Resources come from the context locale and supply only the display name, while the
			// language code pushed later comes from the default locale.
			ResourceManager rm = ManagerGlobals.getCoreRM(context.getLocale());
	        short timeZoneInMins = 0;
	        short daylightSavingInMins = 0;
	        // Uses the server's default time zone at the current instant; both offsets are
	        // milliseconds, divided by 60000 and negated. At UTC+9 with no daylight saving,
	        // ZONE_OFFSET is 32400000, giving -540 and a DST value of 0.
	        Calendar c = Calendar.getInstance();
	        // store the timezone in minutes, negated
	        timeZoneInMins = (short) (-c.get(Calendar.ZONE_OFFSET) / 60000);
	        
	        // day light savings in minutes, negated
	        daylightSavingInMins = (short) (-c.get(Calendar.DST_OFFSET) / 60000);
	        // read the T0 system setting
	        // format the product GUID (in the format TUID)
	        String productGUID = Message.convertGUIDtoTUID(Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.dsmGUID));

	        // create a MCP
	        Message message = new Message();
	        
	        // With a null header the content starts directly at the blob; otherwise a version
	        // "5.0" logon header carrying the same product GUID comes first.
	        if (null != header) {
	            // add MCP header version 5.0
	            message.pushHeader(Message.ActionType.AC_LOGON, productGUID, "5.0");
	        }

	        //start of BLOB
	        message.beginBlob();
			// The product GUID appears both here and in the optional header, both from the same
			// conversion above.
			message.push(MessageUniqueID.SLF_ProductGUID.getCode(), productGUID);
			
			//no Parent GUID
			message.push(MessageUniqueID.SLF_ParentGUID.getCode(),"");
			
			message.push(MessageUniqueID.SLF_DisplayName.getCode(), rm.getString("application.title"));			
			
			message.push(MessageUniqueID.SLF_FolderPath.getCode(), "");
			
			// The code is narrowed to short to match the short overload of push.
			message.push(MessageUniqueID.SLF_Status.getCode(),
					(short) MessageSLFID.STATUS_PRODUCT_ACTIVE.getCode(), true);
			// Fields with no source in this code are pushed as empty strings or zero shorts, so
			// the field is present but carries no value.
			message.push(MessageUniqueID.SLF_IconName.getCode(), "");
			message.push(MessageUniqueID.SLF_EntityType.getCode(),
					(short) 1, true);
			message.push(MessageUniqueID.SLF_ProductID.getCode(), ProductInfo
					.getInstance().getSLFProductID(), true);
			message.push(MessageUniqueID.SLF_ProductName.getCode(), ProductInfo
					.getInstance().getSLFProductName());
			
			//the Product Version is the major.minor version in string
			message.push(MessageUniqueID.SLF_ProductVersion.getCode(), Integer.toString(ProductInfo
					.getInstance().getProductMajor())
					+ "."
					+ Integer.toString(ProductInfo.getInstance().getProductMinor()));
			
			message.push(MessageUniqueID.SLF_MenuVersion.getCode(), ProductInfo
					.getInstance().getTMCMMenuVersion());

			// Uses getDefaultLocale, not the getLocale used for resources, so the two can differ
			// for the same user.
			message.push(MessageUniqueID.SLF_ProductLanguageCode.getCode(),
					convertLanguageCode(context.getDefaultLocale()),false);
			message.push(MessageUniqueID.SLF_ProductBuildNumber.getCode(), Integer
					.toString((new Version()).getBuildNumber()));
			
			message.push(MessageUniqueID.SLF_ServicePack.getCode(),"");
			message.push(MessageUniqueID.SLF_Hotfix.getCode(), "");
			message.push(MessageUniqueID.SLF_ProtocolName.getCode(), "https");
			// The manager port is narrowed to short, so a port above 32767 would be stored as a
			// negative value.
			message.push(MessageUniqueID.SLF_Port.getCode(), (short) ManagerGlobals
					.getManagerPort(), false);

			//virtual path?
			message.push(MessageUniqueID.SLF_VirtualPath.getCode(), "");
			
			//WS Fully-qualified Domain Name
			message.push(MessageUniqueID.SLF_FQDN.getCode(), "");
			//WS DomainName
			message.push(MessageUniqueID.SLF_DomainName.getCode(), "");
			//WS ComputerName
			message.push(MessageUniqueID.SLF_ComputerName.getCode(), "");
			
			// Pushes the negated minute offsets computed at the start of the method.
			message.push(MessageUniqueID.SLF_TimeZone.getCode(), timeZoneInMins,
					true);
			message.push(MessageUniqueID.SLF_TimeSaving.getCode(),
					daylightSavingInMins, true);

			//TODO: add OS
			message.push(MessageUniqueID.SLF_OSName.getCode(), "");
			message.push(MessageUniqueID.SLF_OSVersion.getCode(), "");
			message.push(MessageUniqueID.SLF_OSServicePackVersion.getCode(), "");
			message.push(MessageUniqueID.SLF_OSLanguage.getCode(),
					MessageSLF2.SLF_LANGUAGE_UNKNOWN.getCode(), false);
			message.push(MessageUniqueID.SLF_OSCountryCode.getCode(), (short) 0,
					true);

			message.push(MessageUniqueID.SLF_CpuType.getCode(), (short) 0, true);
			
			message.push(MessageUniqueID.SLF_ConfigURL.getCode(), "");

			message.push(MessageUniqueID.SLF_UrlAuthID.getCode(), "");
			message.push(MessageUniqueID.SLF_UrlAuthPasswd.getCode(), "");
			// Each group code is pushed twice, first with true and then with false, and nothing is
			// pushed between the pair.
			message.pushGroup(MessageUniqueID.SLF_ScanPatternInfo.getCode(), true);
			message.pushGroup(MessageUniqueID.SLF_ScanPatternInfo.getCode(), false);
			message.pushGroup(MessageUniqueID.SLF_ScanEngineInfo.getCode(), true);
			message.pushGroup(MessageUniqueID.SLF_ScanEngineInfo.getCode(), false);
			message.pushGroup(MessageUniqueID.SLF_ProductRegistrationInfo.getCode(),
					true);
			message
					.pushGroup(MessageUniqueID.SLF_ProductRegistrationInfo
							.getCode(), false);
			// Heartbeat and polling frequencies are both fixed at 300 here and read no setting.
			message.push(MessageUniqueID.SLF_HeartBeatFrequency.getCode(), 300, false);
			message.push(MessageUniqueID.SLF_PollingFrequency.getCode(), 300, false);
			message.push(MessageUniqueID.SLF_MACAddressList.getCode(), "");
			message.push(MessageUniqueID.SLF_IPAddressList.getCode(), "");
			message.push(MessageUniqueID.SLF_AgentVersion.getCode(), "");
			message.push(MessageUniqueID.SLF_AgentBuildNumber.getCode(), "");
			message.push(MessageUniqueID.SLF_AgentServicePack.getCode(), "");
			message.push(MessageUniqueID.SLF_AgentHotfix.getCode(), "");
			message.endBlob();
			return Response.ok(message.getContent(), "application/octet-stream").build();	        
		}catch(NullPointerException ex){
			log.error("Failed to encode MCP for LOGON Message.",ex);
			throw new BadRequestException("An AntiMalware event contains null data.");
		}catch(Exception ex){
			log.warn("Failed to get LOGON Message (MCP).",ex);
			throw ex;
		}
	}

	/**
	 * Loads every Component row, expands it into ComponentInfo with update rates, and converts the
	 * result into transport elements.
	 */
	@Override
	public List<ComponentInfoElement> getComponentSummary(@QueryParam("sID") String sID)
			throws Exception {
		UserContext context = null;
		TNConnection connection = null;

		try {
			context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
			// If authentication throws, context stays null and the finally block has nothing to
			// close; once it is set, the connection is always returned through context.close.
			connection = context.beginConnection();

			List<ComponentInfo> compInfoList = new ArrayList<ComponentInfo>();
			
			// A Criteria with no conditions added is passed, so the selection is not narrowed.
			List<Component> iAuComponents = ComponentPeer.doSelect(new Criteria(), connection);
			List<ComponentInfo> iAuComponentInfoList =  ComponentInfo.getIAuList(iAuComponents, connection, connection);

			//Set up the update rates for the iAu components
			ComponentInfo.populateiAuUpdateRate(iAuComponentInfoList ,connection);
	
			compInfoList.addAll(iAuComponentInfoList);
			
			return converComponentInfo(compInfoList);
		} catch (Exception ex) {
			log.error("Cannot retrieve component summary.", ex);
			throw ex;
		} finally {
			if (context != null) {
				context.close(connection);
			}
		}
	}
	
	/**
	 * Copies each ComponentInfo into a ComponentInfoElement in list order. The name gets a
	 * platform suffix when one exists, for example "Engine" and "Linux" become "Engine (Linux)". A
	 * null or empty current version is shown as "N/A".
	 */
	private List<ComponentInfoElement> converComponentInfo(List<ComponentInfo> compInfoList) {
		List<ComponentInfoElement> compInfoTransports = new ArrayList<ComponentInfoElement>();
		for (ComponentInfo compInfo : compInfoList) {
			ComponentInfoElement compInfoElement = new ComponentInfoElement();
			compInfoElement.setType(compInfo.getType());
			compInfoElement.setId(compInfo.getId());
			compInfoElement.setName(compInfo.getPlatformName().length() == 0 ? compInfo.getName() : compInfo.getName() + " (" + compInfo.getPlatformName() + ")");
			compInfoElement.setShortName(compInfo.getShortName());
			if (compInfo.getCurrentVer() == null || compInfo.getCurrentVer().length() == 0) 
				compInfoElement.setCurrentVersion("N/A");
			else 
				compInfoElement.setCurrentVersion(compInfo.getCurrentVer());
			// The last update date is wrapped in a new GregorianCalendar because the element takes
			// a Calendar.
			Calendar calendar = new  GregorianCalendar();
			calendar.setTime(compInfo.getLastUpdateDate());
			compInfoElement.setLastUpdate(calendar);
			compInfoElement.setDeployed(compInfo.getDeployed());
			compInfoElement.setNeedDeployed(compInfo.getNeedDeployed());
			
			// First tries an exact equals match against each AuComponent and stops at the first
			// hit.
			for (ComponentSignature.AuComponent c : ComponentSignature.AuComponent.values()) {
		        if (compInfo.equals(c)) {
		        	compInfoElement.setNameKey(c.getNameStr().getKey());
		            break;
		        }
		    }
		    // Only when that fails does it fall back to IAuComponent matching on klass and type;
		    // this loop has no break, so the last match wins, and with no match the name key stays
		    // null.
		    if (compInfoElement.getNameKey() == null) {
		        for (Component.IAuComponent comp : Component.IAuComponent.values()) {
		            if (compInfo.getKlass() == comp.getKlass() && compInfo.getType() == comp.getType()) {
		            	compInfoElement.setNameKey(comp.getNameStr().getKey());
		            }
		        }
		    }

	        compInfoTransports.add(compInfoElement);
		}
		return compInfoTransports;
	}

	/**
	 * Combines host status counts and alert counts, both scoped by the same host filter and
	 * connection.
	 */
	@Override
	public StatusSummaryElement getStatusSummary(@QueryParam("sID") String sID) throws Exception {
		UserContext context = null;
		TNConnection connection = null;

		try {
			context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
			connection = context.beginConnection();
			
			StatusSummaryElement statusSummaryElement = new StatusSummaryElement();
			// One filter object is used for both the host summary and the alert query, so both
			// counts cover the same hosts.
			HostFilter hostFilter = new HostFilter(0, null, null, null, context);
			HostSummary s = HostUtilities.getHostSummary(hostFilter, connection);
			statusSummaryElement.setHostStatusSummary(new HostStatusSummaryElement(
					s.getCriticals(), s.getOnlines(), s.getUnmanageds(), s.getWarnings()));
			// The result of Security.canViewNonHost for this context is passed into the alert
			// query, so users with different permissions can get different alert sets.
			AlertState state = AlertUtilities.getAlertState(hostFilter, Security.canViewNonHost(context), null,
					false, false, context.getLocale(), connection);
			List<AlertItem> fullList = AlertItem.convertList(state.getAlerts(), connection);
			int alertErrorsCount = 0;
			int alertWarningCount = 0;
			// Only CRITICAL severity counts as an error; every other severity is counted as a
			// warning. Alerts with severities CRITICAL, WARNING and any third non-critical level
			// give 1 error and 2 warnings.
			for (AlertItem item : fullList) {
				if (item.getSeverity() == AbstractAlertType.Severity.CRITICAL.getValue()) {
					alertErrorsCount++;
				} else {
					alertWarningCount++;
				}
			}
			statusSummaryElement.setAlertErrorNum(alertErrorsCount);
			statusSummaryElement.setAlertWarningNum(alertWarningCount);
			return statusSummaryElement;
		} catch (Exception ex) {
			log.error("Cannot retrieve status summary.", ex);
			throw ex;
		} finally {
			if (context != null) {
				context.close(connection);
			}
		}
	}
	
	/**
	 * Collects a per-feature breakdown for the chosen timescale together with the total host
	 * count.
	 */
	@Override
	public FeatureSummaryElement getFeatureSummary(@QueryParam("timescale") int timescale, @QueryParam("sID") String sID) throws Exception {
		UserContext context = null;
		TNConnection connection = null;

		try {
			context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
			connection = context.beginConnection();
			
			// Reads the administrator setting with a default of false, so modules are shown unless
			// the setting is turned on.
			boolean hideUnlicensedModules = false;
	        hideUnlicensedModules = Security.getAdministratorSettingAsBoolean( context, PlatformSettingsKeys.HIDE_UNLICENSED_MODULES, false);

			HostFilter hostFilter = new HostFilter(0, null, null, null, context);
			TimeFilter timeFilter = null;
			TagFilter tagFilter = new TagFilter();
			// Loads all host groups with an unconditioned Criteria and passes them to the feature
			// provider.
			List<HostGroup> hostGroups = HostGroupPeer.doSelect(new Criteria(), connection);
			
			// Only timescale 1 selects TimeFilter(2, true); any other value, including 0 and
			// negatives, selects TimeFilter(1, true).
			if (timescale == 1) {
				timeFilter = new TimeFilter(2, true);
			} else {
				timeFilter = new TimeFilter(1, true);
			}
			
			FeatureSummaryElement featureSummary = new FeatureSummaryElement();
			// The total uses the same host filter as the feature details, so the two numbers are
			// on the same scope.
			featureSummary.setTotalComputerNum(HostUtilities.getTotalHostNum(hostFilter, connection));
			List<FeatureSummaryDetail> featureSummaryDetails = FeatureSummaryProvider.getFeatureSummaryDetail(hostFilter, timeFilter, tagFilter, hostGroups, hideUnlicensedModules, context);
			// Copies each detail's current and previous-period event counts into a transport
			// element, keeping the provider's order.
			for (FeatureSummaryDetail detail : featureSummaryDetails) {
				featureSummary.addFeatureSummaryDetail(new FeatureSummaryDetailElement(detail.getFeatureName(), 
						detail.getProtectedComputerNum(),
						detail.getTotalEventNum(),
						detail.getPreventedEventNum(),
						detail.getDetectedEventNum(),
						detail.getPreviousTotalEventNum(),
						detail.getPreviousPreventedEventNum(),
						detail.getPreviousDetectedEventNum()));
			}
			return featureSummary;
		} catch (Exception ex) {
			log.error("Cannot retrieve status summary.", ex);
			throw ex;
		} finally {
			if (context != null) {
				context.close(connection);
			}
		}
	}

}
