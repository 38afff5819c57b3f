/*
 * Backs the properties dialog for one syslog configuration. On the first request it loads or
 * creates the configuration and caches it under a newly generated GUID. Each postback reads that
 * GUID, the server-certificate GUID and the last test result back from the request. It then
 * applies the form fields and parses the PEM key, certificate and chain, and runs SAVE or
 * TEST_CONNECTION. A test opens a socket from SyslogServer's factory and sends three test events.
 * It either reports a localized failure reason or captures the server certificate so the page can
 * ask the user to accept it.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.util.SecurityUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.SyslogConfigurationSaveCommand;
import com.dranotix.manager.core.db.HostSystemSetting;
import com.dranotix.manager.core.db.HostSystemSettingPeer;
import com.dranotix.manager.core.db.SecurityProfileSystemSetting;
import com.dranotix.manager.core.db.SecurityProfileSystemSettingPeer;
import com.dranotix.manager.core.db.SyslogConfiguration;
import com.dranotix.manager.core.db.SyslogConfigurationPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemSetting;
import com.dranotix.manager.core.db.SystemSettingPeer;
import com.dranotix.manager.core.db.general.DSMSocketFactory;
import com.dranotix.manager.core.db.settings.ISettingInfo;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.settings.TNSettingInfo;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.db.view.LightSecurityProfilePeer;
import com.dranotix.manager.core.notifications.SystemEventNotificationSender;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.OpenSSLUtilities;
import com.dranotix.manager.core.util.SyslogServer;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.binary.Base64;

public class SyslogPropertiesBean extends ScreenBean {

	public final static int DIALOG_DEFAULT_WIDTH = 1020;
	public final static int DIALOG_DEFAULT_HEIGHT = 710;

	/**
	 * Sent to the form instead of the real key whenever a key exists; when it comes back unchanged
	 * on postback, the stored key is left untouched.
	 */
	private static final String PRIVATE_KEY_PLACEHOLDER = "******";

	private SyslogConfiguration syslogConfiguration = null;
	/**
	 * Cache key for the configuration object; generated on the first load, then round-tripped as
	 * the request parameter "syslogConfigurationGUID".
	 */
	private String syslogConfigurationGUID = "";
	/**
	 * Labels of global system settings that point at this configuration, filled by findReferences.
	 */
	private List<String> settingsList = new ArrayList<String>();
	/**
	 * Stays null unless findReferences finds at least one profile, so the getter can return null.
	 */
	private List<LightSecurityProfile> securityProfileList = null;
	/**
	 * Stays null unless findReferences finds at least one host, so the getter can return null.
	 */
	private List<LightHost> hostList = null;
	/**
	 * Set by testConnection only when the handshake failed on a certificate that could be
	 * recovered; non-null after an empty test result means the certificate needs user acceptance.
	 */
	private X509Certificate serverCertificate = null;
	private String serverCertificateGUID = "";
	/**
	 * -1 for no test, 1 for success (including a captured certificate), 0 for failure;
	 * round-tripped as a parameter so SAVE can store it as the status.
	 */
	private int lastTestResult = -1;
	
    static {
    	// initialise the secure random source early
    	SecurityUtilities.getSecureRandom();
	}

	public SyslogPropertiesBean() {
		super();
	}

	/**
	 * Handles both the initial load and postbacks, then gathers references for saved
	 * configurations; always returns true, reporting errors through setMessage except load
	 * failures, which throw ModelException.
	 */
	@Override
	public boolean processRequest() throws ModelException {

		if (isPostback()) {
			try {
				// read DataGUID parameter
				syslogConfigurationGUID = getParameterAsString("syslogConfigurationGUID");
				serverCertificateGUID = getParameterAsString("serverCertificateGUID");
				lastTestResult = getParameterAsInt("lastTestResult");

				// retrieve Config object from datacache
				syslogConfiguration = (SyslogConfiguration) Security.getCachedObject(context, syslogConfigurationGUID);

				// Copies the ordinary form fields first; key, certificate and chain are parsed
				// separately below because they need PEM decoding and their own error messages.
				syslogConfiguration.readParameters(this);

				// private key (special handling/validation)
				String privateKeyPEM = getParameterAsString("privateKey");
				// Empty text clears the key, the placeholder keeps the current key, and anything
				// else must parse as PEM or a ValidationException ends the request with the
				// invalid-key message.
				if (privateKeyPEM.isEmpty()) {
					syslogConfiguration.setPrivateKey(null, context);
				} else if (!privateKeyPEM.equals(PRIVATE_KEY_PLACEHOLDER)) {
					try {
						PrivateKey privateKey = KeyUtilities.privateKeyFromPEM(privateKeyPEM);
						syslogConfiguration.setPrivateKey(privateKey, context);
					} catch (Exception ex) {
						log.error("Could not read private key", ex);
						throw new ValidationException(new Resource(CoreNamespace.CNS, "all.syslogConfiguration.error.invalidPrivateKey"));
					}					
				}
				
				// certificate (special handling/validation)
				String certificatePEM = getParameterAsString("certificate");
				// Unlike the key there is no placeholder here, so any non-empty text is reparsed
				// on every postback.
				if (certificatePEM.isEmpty()) {
					syslogConfiguration.setCertificate(null);
				} else {
					try {
						X509Certificate certificate = KeyUtilities.certFromPEM(certificatePEM);
						syslogConfiguration.setCertificate(certificate);
					} catch (Exception ex) {
						log.error("Could not read certificate", ex);
						throw new ValidationException(new Resource(CoreNamespace.CNS, "all.syslogConfiguration.error.invalidCertificate"));
					}
				}
				
				// certificate chain (special handling/validation)
				String certificateChainPEM = getParameterAsString("certificateChain");
				if (certificateChainPEM.isEmpty()) {
					syslogConfiguration.setCertificateChain(null);
				} else {
					try {
						// Example: text holding two BEGIN/END blocks yields a two-element chain;
						// text with no BEGIN marker leaves the list empty and the check below
						// rejects it.
						List<X509Certificate> certificateList = new ArrayList<X509Certificate>();

						// try to walk through the PEM certs
						int beginIndex = certificateChainPEM.indexOf("-----BEGIN CERTIFICATE-----");
						while (beginIndex >= 0) {
							int endIndex = certificateChainPEM.indexOf("-----END CERTIFICATE-----", beginIndex);
							// indexOf returns -1 when the END marker is missing after this BEGIN,
							// which is rejected here and reported as an invalid chain.
							if (endIndex <= 0) {
								throw new Exception();
							}

							// Moves past the END marker so the substring includes it and the next
							// BEGIN search starts after this block.
							endIndex += "-----END CERTIFICATE-----".length();
							X509Certificate certificate = KeyUtilities.certFromPEM(certificateChainPEM.substring(beginIndex, endIndex));
							certificateList.add(certificate);

							beginIndex = certificateChainPEM.indexOf("-----BEGIN CERTIFICATE-----", endIndex);
						}
						if (certificateList.isEmpty()) {
							throw new Exception();
						}

						syslogConfiguration.setCertificateChain(certificateList.toArray(new X509Certificate[0]));
					} catch (Exception ex) {
						log.error("Could not read certificate chain", ex);
						throw new ValidationException(new Resource(CoreNamespace.CNS, "all.syslogConfiguration.error.invalidCertificateChain"));
					}
				}
				
				// handle commands

				// SAVE
				if (isCommand("SAVE")) {

					// check to see if the status should be reset
					SyslogConfiguration oldConfiguration = syslogConfiguration;
					try (TNConnection tncon = context.beginConnection()) {
						// Loads the stored copy of the configuration so the edited one can be
						// compared against it and so its isNew flag shows whether this save
						// creates the record.
						oldConfiguration = SyslogConfigurationPeer.createOrRetrieveConfiguration(this, tncon);
					} catch (Exception ex) {
						throw new ModelException("Error loading data", ex);
					}
					// Any change to the settings discards the stored status (-1); an unchanged
					// configuration keeps the result of a test run in this dialog, e.g.
					// lastTestResult 1 is saved as status 1.
					if (!syslogConfiguration.matches(oldConfiguration, false))
					{
						syslogConfiguration.setLastStatus(-1);
					}
					// unchanged configuration keeps the last test result
					else if (lastTestResult != -1)
					{
						syslogConfiguration.setLastStatus(lastTestResult);
					}

					// close open sockets
					SyslogServer.resetAllSockets(context.getTenantInfo(), false);

					// save the Configuration object
					new SyslogConfigurationSaveCommand(syslogConfiguration, context).execute();

					// Only a newly created configuration passes its new ID to the opener page.
					if (oldConfiguration.isNew())
					{
						// new configuration
						onloadPostOpener("SYSLOG_CONFIGURATION_CREATED", String.valueOf(syslogConfiguration.getSyslogConfigurationID()));
					} else {
						// existing configuration
						onloadPostOpener();
					}

					// An argument of "CLOSE" closes the dialog; otherwise the saved object is
					// re-cached so later postbacks keep working on it, and the changed flag is
					// cleared.
					if ("CLOSE".equals(getArgumentsAsString())) {
						onloadClose();
					} else {
						// refresh datacache object
						Security.setCachedObject(context, syslogConfigurationGUID, syslogConfiguration);
						setChanged(false);
					}
				}
				if (isCommand("TEST_CONNECTION"))
				{
					// close any existing sockets before testing
					SyslogServer.resetAllSockets(context.getTenantInfo(), false);
					
					// An empty result covers both a clean connection and a server certificate
					// captured for acceptance; both count as success.
					String testResult = testConnection();
					if (testResult.isEmpty())
					{
						if (serverCertificate == null)
						{
							// successful test, no certificate issues
							setMessage(SEVERITY_CHECK, rm.getString("syslogProperties.testConnection.success"));
						}
						else
						{
							// Caches the captured certificate under serverCertificateGUID and runs
							// the client script doAcceptCertificate(), so the page can fetch the
							// certificate by that key.
							Security.setCachedObject(context, serverCertificateGUID, serverCertificate);
							onloadCustom("doAcceptCertificate();");
						}
						lastTestResult = 1;
					}
					else
					{
						// failed test
						setMessage(SEVERITY_ERROR, testResult);
						lastTestResult = 0;
					}

					// save the Configuration object
					Security.setCachedObject(context, syslogConfigurationGUID, syslogConfiguration);
				}

			} catch (ValidationException ex) {
				// ValidationException carries a resource, so it is localized with the request
				// locale; other exceptions show their raw message.
				setMessage(SEVERITY_ERROR, ex.getMessage(locale));
			} catch (Exception ex) {
				setMessage(SEVERITY_ERROR, ex.getMessage());
			}
		} else {
			// not postback
			// retrieve the selected Configuration
			syslogConfigurationGUID = new GUIDGenerator().toString();
			serverCertificateGUID = new GUIDGenerator().toString();

			try (TNConnection tncon = context.beginConnection()) {
				syslogConfiguration = SyslogConfigurationPeer.createOrRetrieveConfiguration(this, tncon);
				// A new configuration gets a default name made unique against existing names.
				if (syslogConfiguration.isNew())
				{
					// default a new name
					syslogConfiguration.setName(SyslogConfigurationPeer.getUniqueName(rm.getString("syslogProperties.new.name"), tncon));
				}
			} catch (Exception ex) {
				throw new ModelException("Error loading data", ex);
			}
			// A stored status of 0 means the last test failed, so the dialog opens with a warning.
			if (syslogConfiguration.getLastStatus() == 0)
			{
				setMessage(SEVERITY_ERROR, rm.getString("syslogProperties.warning.status"));
			}
			// we should put the Configuration object into datacache
			Security.setCachedObject(context, syslogConfigurationGUID, syslogConfiguration);
		}

		// only saved configurations can be referenced
		if (!isClosing() && !syslogConfiguration.isNew()) {
			findReferences();
		}
		
		return true;
	}

	/**
	 * Finds the Settings, Hosts and Security Profiles that reference this Configuration.
	 * @throws ModelException
	 */
	private void findReferences() throws ModelException
	{
		// Sets collapse duplicate bridge rows to one ID per host or profile before the IN query.
		Set<Integer> hostIDs = new HashSet<Integer>();
		Set<Integer> securityProfileIDs = new HashSet<Integer>();
		
		try (TNConnection tncon = context.beginConnection()) {
			// system-level
			String prefixedSystemSettingString = TNSettingInfo.TNSettingInfoSyslogConfiguration.getPrefixedSystemSettingString(syslogConfiguration.getSyslogConfigurationID());
			List<SystemSetting> systemSettings = SystemSettingPeer.doSelect(new Criteria(), tncon);
			for (SystemSetting systemSetting : systemSettings)
			{
				if (systemSetting.getValue().equals(prefixedSystemSettingString))
				{
					// get label of SystemSetting
					String key = systemSetting.getUniqueKey();
					ISettingInfo settingInfo = SystemSetting.getInfoForUniqueKey(key);
					String label = settingInfo.getFullLabel(tncon.getLocale());
					settingsList.add(PlatformResources.SETTINGS_GLOBAL.format(tncon.getLocale(), new Object[] {label}));
				}
			}

			// host bridges
			List<HostSystemSetting> hostSystemSettings = HostSystemSettingPeer.doSelect(new Criteria(), tncon);
			for (HostSystemSetting hostSystemSetting : hostSystemSettings)
			{
				if (hostSystemSetting.getValue().equals(prefixedSystemSettingString))
				{
					hostIDs.add(hostSystemSetting.getHostID());
				}
			}
			// host objects
			if (!hostIDs.isEmpty())
			{
				Criteria criteria = new Criteria().where("hosts", "HostID", Where.IN, Types.INTEGER, hostIDs.toArray());
				hostList = LightHostPeer.doSelectNoHidden(criteria, tncon);
			}

			// security profile bridges
			List<SecurityProfileSystemSetting> securityProfileSystemSettings = SecurityProfileSystemSettingPeer.doSelect(new Criteria(), tncon);
			for (SecurityProfileSystemSetting securityProfileSystemSetting : securityProfileSystemSettings)
			{
				if (securityProfileSystemSetting.getValue().equals(prefixedSystemSettingString))
				{
					securityProfileIDs.add(securityProfileSystemSetting.getSecurityProfileID());
				}
			}
			// security profile objects
			if (!securityProfileIDs.isEmpty())
			{
				Criteria criteria = new Criteria().where("SecurityProfileID", Where.IN, Types.INTEGER, securityProfileIDs.toArray());
				securityProfileList = LightSecurityProfilePeer.doSelect(criteria, tncon);
			}
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		}
	}

	/**
	 * Returns "" on success or when a server certificate was captured into serverCertificate;
	 * otherwise returns a localized reason or the exception's own message. The socket is closed in
	 * finally on every path, even after being handed to SyslogServer.
	 */
	private String testConnection()
	{
		String reason = "";
		SSLSocket socket = null;
		try
		{
			DSMSocketFactory socketFactory = SyslogServer.getSocketFactory(syslogConfiguration, context);
			socket = (SSLSocket) socketFactory.createSocket();
			if (log.isDebugEnabled()) { log.debug("socket = " + socket); }
			// The same hidden setting, in seconds, serves as both read timeout and connect
			// timeout; e.g. 10 becomes 10000 ms.
			socket.setSoTimeout(Settings.loadSystemSettingAsInt(SystemSettingHidden.syslogConnectTimeout, context) * 1000);

			// this step connects synchronously with timeout
			InetSocketAddress addr = new InetSocketAddress(syslogConfiguration.getServerName(), syslogConfiguration.getServerPort());
			socket.connect(addr, Settings.loadSystemSettingAsInt(SystemSettingHidden.syslogConnectTimeout, context) * 1000);
			if (log.isDebugEnabled()) { log.debug("connected"); }

			// this command conducts the handshake
			if (syslogConfiguration.getTransport() == 2)
			{
				socket.startHandshake();
				if (log.isDebugEnabled()) { log.debug("handshake complete"); }
			}

			// cache the connection
			SyslogServer syslogServer = new SyslogServer(syslogConfiguration, context);
			// Caching the socket lets processEvents send the test events over this same
			// connection.
			syslogServer.cacheSocket(socket);

			// use the system event notificiation sender to send test messages
			SystemEventNotificationSender systemEventNotificationSender = new SystemEventNotificationSender(context, DSTelemetry.getInstance());
			List<SystemEvent> systemEvents = new ArrayList<SystemEvent>();
			systemEvents.add(new SyslogPropertiesBean.TestSystemEvent());

			// Sends the event three times with one-second pauses, so a successful test takes at
			// least three seconds.
			for (int i = 0; i < 3; i++)
			{
				try (TNConnection tncon = context.beginConnection()) {
					systemEventNotificationSender.processEvents(systemEvents, syslogConfiguration, context, syslogServer, false, tncon);
				}
				// throttle the test messages
				Thread.sleep(1000);
			}
			if (log.isDebugEnabled()) { log.debug("test messages sent"); }
		}
		catch (Exception ex)
		{
			log.info("Connection test failed", ex);
			// A CommunicationException is classified by its root cause; a bare
			// SSLHandshakeException below gets the same certificate handling.
			if (ex instanceof CommunicationException)
			{
				Throwable rootCause = ((CommunicationException) ex).getRootCause();
				if (rootCause instanceof UnknownHostException)
				{
					reason = rm.getString("error.unknownHostException");
				}
				else if (rootCause instanceof ConnectException)
				{
					reason = rm.getString("error.connectException");
				}
				else if (rootCause instanceof SSLHandshakeException)
				{
					reason = rm.getString("error.sslHandshakeException");
					if (rootCause.getCause() instanceof CertificateException)
					{
						// get the certificate that was included in the message
						String serverCertificateBase64 = rootCause.getCause().getMessage();
						// A CertificateException message starting with "CERTIFICATE=" carries the
						// server certificate as Base64; it is decoded and the test reports success
						// so the user can accept it.
						if (serverCertificateBase64.startsWith("CERTIFICATE="))
						{
							// read certificate from the message
							serverCertificateBase64 = serverCertificateBase64.substring("CERTIFICATE=".length());
							serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(serverCertificateBase64.getBytes()));
							return "";
						}
						else
						{
							// no embedded certificate; in FIPS mode ask OpenSSL for the server certificate
							if (ManagerGlobals.isFIPSMode())
							{
								X509Certificate certificate = OpenSSLUtilities.getX509Certificate(syslogConfiguration.getServerName(), syslogConfiguration.getServerPort(), false, context);
								if (certificate != null)
								{
									serverCertificate = certificate;
									return "";
								}
							}

							log.error("Unexpected certificateException: ", rootCause.getCause());
						}
					}
				}
			}
			else if (ex instanceof SSLHandshakeException)
			{
				reason = rm.getString("error.sslHandshakeException");
				if (ex.getCause() instanceof CertificateException)
				{
					// get the certificate that was included in the message
					String serverCertificateBase64 = ex.getCause().getMessage();
					// Same certificate handling as above, applied to the exception's direct cause.
					if (serverCertificateBase64.startsWith("CERTIFICATE="))
					{
						// read certificate from the message
						serverCertificateBase64 = serverCertificateBase64.substring("CERTIFICATE=".length());
						serverCertificate = KeyUtilities.certFromBytes(Base64.decodeBase64(serverCertificateBase64.getBytes()));
						return "";
					}
					else
					{
						// no embedded certificate; in FIPS mode ask OpenSSL for the server certificate
						if (ManagerGlobals.isFIPSMode())
						{
							X509Certificate certificate = OpenSSLUtilities.getX509Certificate(syslogConfiguration.getServerName(), syslogConfiguration.getServerPort(), false, context);
							if (certificate != null)
							{
								serverCertificate = certificate;
								return "";
							}
						}

						log.error("Unexpected certificateException: ", ex.getCause());
					}
				}
			}
			else if (ex instanceof AuthenticationException)
			{
				reason = rm.getString("error.authenticationException");
			}
			else if (ex instanceof SocketTimeoutException)
			{
				reason = rm.getString("error.socketTimeoutException");
			}
			else
			{
				// Any other exception reports its own message.
				reason = ex.getMessage();
			}
			if (log.isDebugEnabled()) { log.debug("reason = " + reason); }
		}
		finally
		{
			// The socket is closed here on every path once it was created.
			if (socket != null)
			{
				try
				{
					// clean up socket here
					socket.close();
				}
				catch (Exception ex)
				{
					log.warn("could not close socket", ex);
				}
			}
		}

		return reason;
	}

	public String getTitle() {
		// Fills the name of the current configuration into the localized title pattern.
		return rm.format("syslogProperties.title", new Object[] {syslogConfiguration.getName()});
	}

	/**
	 * Minimal event for the connection test: number 0, severity 1, title and description from
	 * resources, the current user as actor, and no target.
	 */
	class TestSystemEvent extends SystemEvent
	{
		public Integer getNumber()
		{
			return 0;
		}
		public int getSeverity()
		{
			return 1;
		}
		public String getSummaryTitle()
		{
			return rm.getString("syslogProperties.testTitle");
		}
		public String getSummaryActionBy()
		{
			// Reads the current user from the bean's context, which is reachable because this is
			// an inner class.
			return context.getUserInfo().getUsername();
		}
		public String getTargetName()
		{
			return "";
		}
		public Long getTargetID()
		{
			return null;
		}
		public String getTargetType()
		{
			return "";
		}
		public String getSummaryDescription()
		{
			return rm.getString("syslogProperties.testMessage");
		}
		public String getSummaryTags()
		{
			return "";
		}
	}

	public SyslogConfiguration getConfiguration() {
		return syslogConfiguration;
	}

	/**
	 * Never exposes the key itself, only "" or the placeholder that processRequest recognizes on
	 * postback.
	 */
	public String getPrivateKeyPEM() {
		if (syslogConfiguration.getPrivateKey(context) == null)
		{
			return "";
		}
		else
		{
			return PRIVATE_KEY_PLACEHOLDER;
		}
	}
	
	/**
	 * The screen requires the syslog-configuration update right.
	 */
	public List<Rights> getRightList() {
		List<Rights> list = new ArrayList<Rights>();
		list.add(Rights.Right.SYSLOG_CONFIGURATION_UPDATE);
		return list;
	}

	public List<String> getSettingsList() {
		return settingsList;
	}

	public List<LightHost> getHostList() {
		return hostList;
	}
	
	public List<LightSecurityProfile> getSecurityProfileList() {
		return securityProfileList;
	}
	
	public String getSyslogConfigurationGUID() {
		return syslogConfigurationGUID;
	}

	public String getServerCertificateGUID() {
		// HTML-encoded before it is written into the page.
		return EncodingUtilities.encodeHTML(serverCertificateGUID);
	}

	public int getLastTestResult() {
		return lastTestResult;
	}
}
