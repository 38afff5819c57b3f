/*
 * Stores the address and API key of an external service, chosen by the service type string TMCM or
 * DDAN, and contacts that service when the stored pair changes. registerServiceUrlAndAPIKey drives
 * the flow. It authenticates the session, builds the type-to-setting-key map, checks T0 rights and
 * resolves an optional proxy. It then proves the endpoint reachable through autoImportCert and
 * saves both settings in one transaction. Only after the commit does it unregister from the old
 * address and register with the new one; ServiceSystemSettingKey bundles the setting keys and
 * source flag each type uses.
 */
package com.pelsavio.ds.platform.rest.impl;

import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.Locks;
import com.dranotix.manager.core.db.general.DSMTrustManager;
import com.dranotix.manager.core.db.settings.ISystemSettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.settings.T0SettingInfo;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.manager.core.security.AllowType;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.AuthenticateHelper;
import com.pelsavio.ds.platform.rest.api.IServiceRegisterAPI;
import com.pelsavio.ds.platform.rest.object.serviceregister.ServiceInfo;
import com.pelsavio.manager.core.ddan.DDAnAPI;
import com.pelsavio.manager.core.ddan.DDAnAPIService;
import com.pelsavio.manager.core.ddan.DDAnResponseException;
import com.pelsavio.manager.core.ddan.util.SuspiciousObjectUtilities;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceRegisterAPI implements IServiceRegisterAPI{
	public static final Log log = LogFactory.getLog(ServiceRegisterAPI.class);

	private final static String SERVICE_TYPE_TMCM = "TMCM";
	private final static String SERVICE_TYPE_DDAN = "DDAN";
	
	//support TMCM service and DDAN service
	private Map<String, ServiceSystemSettingKey> serviceSystemSettingMap = new HashMap<String, ServiceSystemSettingKey>(); 
	
	public ServiceRegisterAPI(){
		
	}

	@Override
	public void registerServiceUrlAndAPIKey(ServiceInfo serviceInfo) throws Exception {
		String sID = serviceInfo.getSessionId();
		UserContext context = AuthenticateHelper.getUserContext(sID, AllowType.ANY, true);
		if(ManagerGlobals.isEnableConnectedThreatDefense()){
			// The map is rebuilt on every call, so each entry's source flag reflects the current
			// soListSourceTMCM or ddanSource setting rather than a cached one.
			loadSupportTypeSetting(context);
			// A type with no entry in the map, including a null type, gets null here and is
			// rejected just below.
			ServiceSystemSettingKey serviceSystemSettingKey = serviceSystemSettingMap.get(serviceInfo.getServiceType());
			if(serviceSystemSettingKey == null){
				log.error("Unsuppported server service type: "+serviceInfo.getServiceType());
				throw new RuntimeException("Unsuppported server service type: "+serviceInfo.getServiceType());
			}else if((serviceSystemSettingKey.getUrlUniqueKey().isT0() ||  serviceSystemSettingKey.getApiUniqueKey().isT0()) && !context.isT0()){
				// Reaching here means at least one of the two target settings is a T0 setting
				// while the caller's context is not T0.
				log.error("service type:"+serviceInfo.getServiceType()+" need T0 account to update it");
				throw new RuntimeException("service type:"+serviceInfo.getServiceType()+" need T0 account to update it");
			}
			
			boolean useProxy = Settings.loadSystemSettingAsBoolean(serviceSystemSettingKey.getIsUseProxyKey(), context);
			// proxyID stays null when the proxy is off or the stored value cannot be parsed; every
			// DDAnAPI factory call below then takes the no-proxy branch, since that branch needs
			// both useProxy and a non-null ID.
			Integer proxyID = null;
			if (useProxy) {
				ISystemSettingInfo proxyIDKey = serviceSystemSettingKey.getProxyIDKey();
				String proxyIDString = Settings.loadSystemSettingAsString(proxyIDKey, context);
				try {
					// The stored proxy assignment string is parsed by the T0 or TN helper that
					// matches the scope of the key it was read from.
					if (proxyIDKey.isT0()) {
						proxyID = Integer.valueOf(T0SettingInfo.T0SettingInfoGlobalProxyAssignment.getProxyID(proxyIDString));
					} else {
						proxyID = Integer.valueOf(TNSettingInfo.TNSettingInfoGlobalProxyAssignment.getProxyID(proxyIDString));
					}
				} catch (NumberFormatException ex) {
					// invalid proxy ID
					log.error("Invalid proxy ID, but let us continue with no proxy settings.", ex);
				}
			}

			// Runs before anything is saved, so an unreachable or rejected endpoint throws here
			// and leaves the stored settings unchanged.
			autoImportCert(serviceInfo.getServiceUrl(), serviceInfo.getApiKey(), useProxy, proxyID, context);

			// Must be evaluated before the save below; afterwards the stored values would already
			// equal the request and this would report no change.
			boolean sourceChanged = registerdSourceChanged(context,serviceInfo,serviceSystemSettingKey);
			// for TMCM, clear the SO list when the registered source changes
			boolean isClearSOlist = serviceInfo.getServiceType().equals(SERVICE_TYPE_TMCM) && sourceChanged;
						
			//enter db transaction
			TNTransaction tnTransaction = null;
			try{
				tnTransaction = context.beginTransaction();
				// The old address and key are read in the same transaction before being
				// overwritten, so the old registration can still be removed after the commit.
				String previousAddress = Settings.loadSystemSettingAsString(serviceSystemSettingKey.getUrlUniqueKey(), tnTransaction);
				String peviousAPIKey = Settings.loadSystemSettingAsString(serviceSystemSettingKey.getApiUniqueKey(), tnTransaction);
				Settings.saveSystemSetting(serviceSystemSettingKey.getUrlUniqueKey(), serviceInfo.getServiceUrl(), null, tnTransaction);
				Settings.saveSystemSetting(serviceSystemSettingKey.getApiUniqueKey(), serviceInfo.getApiKey(), null, tnTransaction);
				// Clearing uses the same transaction, so it commits or fails together with the new
				// settings.
				if(isClearSOlist){
					clearSOList(context,tnTransaction);
				}
				context.commit(tnTransaction);
				// Nulling the reference makes the finally block pass null to rollback instead of
				// the transaction that was just committed.
				tnTransaction = null;
				//exclude the database operation
				if(sourceChanged){		
					// Unregister errors are only logged, so an unreachable old endpoint does not
					// stop registration with the new one. A registration failure other than a
					// DDAnResponseException reaches the catch below and is rethrown, although the
					// settings are already committed.
					unregisterWebService(previousAddress, peviousAPIKey, useProxy, proxyID, context);					
					registerWebService(serviceInfo.getServiceUrl(), serviceInfo.getApiKey(), useProxy, proxyID, context);
				}
			}catch (Exception ex) {
				log.error("update service api or key setting failed:", ex);
				//rethrow the exception
				throw ex;
	        }finally{
	        	context.rollback(tnTransaction);
	        }
		}else{
			log.debug("Bypass register service api and key setting because Connected Threat Defense Feature is disabled.");
		}
	}

	/**
	 * The last constructor argument is true only when the source setting reads 0. For example,
	 * soListSourceTMCM = 1 gives false, and registerdSourceChanged then reports no change for
	 * TMCM.
	 */
	private void loadSupportTypeSetting(ILimitedContext context){
		serviceSystemSettingMap.put(SERVICE_TYPE_TMCM, new ServiceSystemSettingKey(SystemSettingHidden.registeredTmcmAddress, SystemSettingHidden.registeredTmcmAPIKey, SystemSettingEditable.useProxyForTMCM, SystemSettingEditable.proxyIDForTMCM, 
				Settings.loadSystemSettingAsInt(SystemSettingEditable.soListSourceTMCM, context) == 0 ? true : false));
		
		serviceSystemSettingMap.put(SERVICE_TYPE_DDAN, new ServiceSystemSettingKey(SystemSettingHidden.registeredDdanAddress, SystemSettingHidden.registeredDdanAPIKey, SystemSettingEditable.useProxyForDDAn, SystemSettingEditable.proxyIDForDDAn,
			Settings.loadSystemSettingAsInt(SystemSettingEditable.ddanSource, context) == 0 ? true : false));
	}

	/**
	 * Builds a client the same way as the register calls and tests the connection; only a failure
	 * whose cause is an SSLHandshakeException wrapping a CertificateException gets a second
	 * attempt.
	 */
	private void autoImportCert(String address, String apiKey, boolean useProxy, Integer proxyID, UserContext context) throws Exception {
		DDAnAPIService service = DDAnAPIService.getInstance();
		DDAnAPI ddanAPI = (useProxy && proxyID != null) ? service.getDDAnAPIWithProxy(address, apiKey, proxyID, context) : service.getDDAnAPIWithoutProxy(address, apiKey, context);

		try {
			ddanAPI.testConnection();
		} catch (Exception ex) {
			// If there is any CertificateException, auto import the Certificate and retry testConnection.
			Throwable cause = ex.getCause();

			if(cause instanceof SSLHandshakeException && cause.getCause() instanceof CertificateException){
				log.debug("test connection failed and auto import certificate of service: " + address);

				X509Certificate serverCertificate = null;
				
				// The certificate is expected as Base64 text after a "CERTIFICATE=" prefix in the
				// CertificateException message. The prefix is stripped and the rest is decoded
				// into an X509 certificate, which is passed to DSMTrustManager before the retry; a
				// failure of the retry propagates.
				String certificateString = cause.getCause().getMessage();
				if (certificateString != null && certificateString.startsWith("CERTIFICATE=")) {
					certificateString = certificateString.substring("CERTIFICATE=".length());
					serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(certificateString.getBytes()));
					DSMTrustManager.addCertificate(serverCertificate, true, context);
					ddanAPI.testConnection();
				} else {
					// Any other certificate error rethrows the original exception, not its cause.
					log.error("Unexpected certificate exception: ", cause.getCause());
					throw ex;
				}
			} else {
				throw ex;
			}
		}
	}

	private void clearSOList(ILimitedContext context, TNTransaction tnTransaction) throws Exception{
		try {
			// Runs under the PROCESS_SUSPICIOUS_OJBECTS lock and clears through the caller's
			// transaction, so the clearing becomes final only when that transaction commits;
			// failures are logged and rethrown to the caller's catch.
			Locks.withLock(Locks.LockInstance.PROCESS_SUSPICIOUS_OJBECTS, null, context,
					"Update TMCM settings by RESTful API", () -> {
						SuspiciousObjectUtilities.getInstance().clearSOList(tnTransaction);
				});
		} catch (Exception e){
			log.error("RESTfulAPI unable to clear SO list:",e);
			throw e;
		}
	}

	/**
	 * Reports true if either the stored address or the stored API key differs from the request,
	 * and only when the type's flag says the registered setting is in use. For example, a stored
	 * key K1 against a requested K2 with the same address gives true; the comparison is the
	 * case-sensitive String.equals.
	 */
	private boolean registerdSourceChanged(ILimitedContext context ,ServiceInfo serviceInfo, ServiceSystemSettingKey serviceSystemSettingKey) {
		if(serviceSystemSettingKey.isUseRegisterdSetting()){
			if(!Settings.loadSystemSettingAsString(serviceSystemSettingKey.getUrlUniqueKey(), context).equals(serviceInfo.getServiceUrl()))
				return true;
			if(!Settings.loadSystemSettingAsString(serviceSystemSettingKey.getApiUniqueKey(), context).equals(serviceInfo.getApiKey())){
				return true;
			}
		}
		return false;
	}

	/**
	 * A DDAnResponseException is logged with its status and swallowed; any other exception is
	 * logged with its cause and rethrown.
	 */
	private void registerWebService(String address, String apiKey, boolean useProxy, Integer proxyID, UserContext context) throws Exception {
		DDAnAPIService service = DDAnAPIService.getInstance();

		try {
			DDAnAPI ddanAPI = (useProxy && proxyID != null) ? service.getDDAnAPIWithProxy(address, apiKey, proxyID, context) : service.getDDAnAPIWithoutProxy(address, apiKey, context);
			ddanAPI.register();
			if (log.isDebugEnabled()) {
				log.debug("register to webservice successfully:" + address);
			}
		} catch (DDAnResponseException ex) {
			log.error("register to webservice failed. DDAn returns "+ex.getStatus()+" "+ex.getMessage());
		} catch (Exception ex) {
			log.error("register to webservice failed:" + address, ex.getCause());
			throw ex;
		}
	}

	/**
	 * Unlike registerWebService, no exception leaves this method: response errors are logged with
	 * their status, and all others as warnings.
	 */
	private void unregisterWebService(String address, String apiKey, boolean useProxy, Integer proxyID, UserContext context) throws Exception {
		DDAnAPIService service = DDAnAPIService.getInstance();
		try {
			DDAnAPI ddanAPI = (useProxy && proxyID != null) ? service.getDDAnAPIWithProxy(address, apiKey, proxyID, context) : service.getDDAnAPIWithoutProxy(address, apiKey, context);
			ddanAPI.unregister();
			if (log.isDebugEnabled()) {
				log.debug("unregister to webservice successfully:" + address);
			}
		} catch (DDAnResponseException ex) {
			log.error("unregister to webservice failed. DDAn returns "+ex.getStatus()+" "+ex.getMessage());
		} catch (Exception ex) {
			log.warn("unregister to webservice failed:" + address, ex.getCause());
		}
	}

	/**
	 * Holds the setting keys for one service type; the constructor takes the URL key before the
	 * API key, the reverse of the field order.
	 */
	public static class ServiceSystemSettingKey{
		private ISystemSettingInfo apiUniqueKey;
		private ISystemSettingInfo urlUniqueKey;
		private ISystemSettingInfo isUseProxyKey;
		private ISystemSettingInfo proxyIDKey;
		/**
		 * When true, the stored address and key are compared with a request to decide whether the
		 * service must be re-registered.
		 */
		private boolean useRegisterdSetting = false;
		
		public ServiceSystemSettingKey(ISystemSettingInfo urlUniqueKey, ISystemSettingInfo apiUniqueKey, ISystemSettingInfo isUseProxyKey, ISystemSettingInfo proxyIDKey, boolean useRegisterdSetting){
			this.apiUniqueKey = apiUniqueKey;
			this.urlUniqueKey = urlUniqueKey;
			this.isUseProxyKey = isUseProxyKey;
			this.proxyIDKey = proxyIDKey;
			this.useRegisterdSetting = useRegisterdSetting;
		}
		
		public ISystemSettingInfo getApiUniqueKey() {
			return apiUniqueKey;
		}
		public void setApiUniqueKey(ISystemSettingInfo apiUniqueKey) {
			this.apiUniqueKey = apiUniqueKey;
		}
		public ISystemSettingInfo getUrlUniqueKey() {
			return urlUniqueKey;
		}
		public void setUrlUniqueKey(ISystemSettingInfo urlUniqueKey) {
			this.urlUniqueKey = urlUniqueKey;
		}

		public ISystemSettingInfo getIsUseProxyKey() {
			return isUseProxyKey;
		}

		public void setIsUseProxyKey(ISystemSettingInfo isUseProxyKey) {
			this.isUseProxyKey = isUseProxyKey;
		}

		public ISystemSettingInfo getProxyIDKey() {
			return proxyIDKey;
		}

		public void setProxyIDKey(ISystemSettingInfo proxyIDKey) {
			this.proxyIDKey = proxyIDKey;
		}

		public boolean isUseRegisterdSetting() {
			return useRegisterdSetting;
		}

		public void setUseRegisterdSetting(boolean useRegisterdSetting) {
			this.useRegisterdSetting = useRegisterdSetting;
		}
	}
}
