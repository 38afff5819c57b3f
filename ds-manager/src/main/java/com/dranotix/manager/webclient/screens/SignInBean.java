package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Administrator;
import com.dranotix.manager.core.db.AdministratorPeer;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.AccessTypeException;
import com.dranotix.manager.core.security.LDAPCertificateException;
import com.dranotix.manager.core.security.MaxSessionsException;
import com.dranotix.manager.core.security.PasswordExpiredException;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.LocaleUtilities;
import com.dranotix.manager.core.util.LogoUtilities;
import com.dranotix.manager.core.webservice.util.DSRVersionCheckBanner;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ScreenPath;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.MultiTenantConfigurationType;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.rest.BadRequestException;
import com.pelsavio.ds.platform.rest.NotFoundException;
import com.pelsavio.ds.platform.rest.impl.TenantAPI;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.naming.CommunicationException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Sign-In page
 */
public class SignInBean extends ScreenBean
{
	/**
	 * Messages can be one of three types:
	 * ERROR, WARNING, or INFO.
	 * This is used so the JSP output can alter the content output depending
	 * on what kind of message type we have.
	 * If a type is not specified, it is an error by default.
	 */
	public enum SigninMessageTextType { ERROR, WARNING, INFO};
	
	/**
	 * We use this object to save the things people have registered to do in the SignIn page.
	 */
	private static final ThingsByNamespace<ScreenPath> registeredSignInLoad = new ThingsByNamespace<ScreenPath>();	
	/**
	 * Each SignInBean copies every path registered here at the end of processRequest, so a
	 * registration affects all later sign-in page loads.
	 */
	public static void registerSignInLoad(Namespace namespace, ScreenPath screenPath) {
		registeredSignInLoad.addTo(namespace, screenPath);
	}

	/**
	 * Removes every path registered under the namespace; sign-in loads that start afterwards no
	 * longer include them.
	 */
	public static void deregisterAllSignInLoads(Namespace namespace) {
		registeredSignInLoad.removeAllFrom(namespace);
	}
	
	// Returns true if we should skip the sign in page and go straight to the landing page.
	// Only applies to GET requests when we already have a valid session.
	public static boolean canSkipSignInScreen(AdvancedHttpServletRequest request, HttpServletResponse response) 
	{
		// Only GET qualifies, so a submitted sign-in form is never short-circuited by an existing
		// session.
		return request.isGet() && Security.hasValidGuiSession(request, response);
	}

	
	protected String tenantAccount = "";
	protected String username = "";
	protected String confirmation = "";
	protected String signInMessageText = "";
	/**
	 * Stays ERROR unless checkSessionEvents sets WARNING or INFO for a specific session event.
	 */
	protected SigninMessageTextType signInMessageTextType = SigninMessageTextType.ERROR;
	protected String hiddenText = "";
	protected boolean lockout = false;
	protected boolean focusonPassword = false;
	protected boolean highlightUsernamePassword = false;
	private ArrayList<ScreenPath> registered = new ArrayList<ScreenPath>();
	private String startupCommand = "";
	private boolean showRememberMe = false;
	private boolean rememberMePrechecked = false;
	private boolean showForgotPassword = false;
	private boolean haveMfa = false;
	protected String area	= "";
	private MultiTenantConfigurationType multiTenantConfiguration = MultiTenantConfigurationType.NONE;

	@Override
	public boolean processRequest() throws ModelException
	{
		showRememberMe = Settings.loadT0SystemSettingFromT0AsBoolean(
				SystemSettingEditable.showRememberMeOption);
		showForgotPassword = Settings.loadT0SystemSettingFromT0AsBoolean(
				SystemSettingEditable.showForgotPassword);
		multiTenantConfiguration = MultiTenantConfigurationType.getType(
				Settings.loadT0SystemSettingFromT0AsInt(SystemSettingEditable.systemMultiTenantConfigurationType));

		// When secure transport is required but the request is not secure, return before any
		// cookie, parameter or credential is read; the page shows only the lockout message.
		lockout = (ManagerGlobals.isRequireSecure() && !request.isSecure());
		if (lockout) 
		{
			signInMessageText = rm.getString("error.signIn.lockout");
			return true;
		}
		
		// Set on an earlier sign-in postback, so the MFA checkbox keeps its last state.
		String preCheckMFACookie = getCookie("preCheckMFA");
		
		if (preCheckMFACookie != null)
		{
			haveMfa = Boolean.parseBoolean(preCheckMFACookie);
		}
		
		// Situation where the user has requested to change the locale
		// i.e. they have updated the language dropdown on the sign-in screen
		if (getParameterAsString("requestedLocale").length() > 0)
		{
			// The parameter may use underscores, such as "en_US", which become "en-US" for the tag
			// parser; Locale.toString gives back "en_US" for the supported-locale lookup.
			Locale requestedLocale = Locale.forLanguageTag(getParameterAsString("requestedLocale").replaceAll("_", "-"));

			Cookie cookie;

			if (ManagerGlobals.getSupportedLocales().containsKey(requestedLocale.toString()))
			{
				cookie = new Cookie("unsecureLocale", requestedLocale.toString().replaceAll("-", "_"));
			}
			else
			{
				// An empty value with max age 0 asks the browser to delete any existing
				// unsecureLocale cookie, so an unsupported locale is dropped.
				cookie = new Cookie("unsecureLocale", "");
				cookie.setMaxAge(0);
			}

			response.addCookie(cookie);

			// Redirect as a get request, to make sure that the screen is reinitialized
			try
			{
				// Redirects to a plain GET so the page reloads with the new cookie. A failed
				// redirect is ignored, and false is still returned as on every path that sends a
				// redirect.
				response.sendRedirect("SignIn.screen?");
			}
			catch (IOException e)
			{
				// Do nothing
			}

			return false;
		}

		if (isPostback()) 
		{
			// This is the postback from the user clicking sign-in
			
			//Saving information regarding the preCheckMFA into a cookie
			haveMfa = getParameterAsBoolean("haveMfa");
			Cookie haveMfaCookie = new Cookie("preCheckMFA", Boolean.toString(haveMfa));
			//Number of seconds in one year for Expiry of the cookie
			haveMfaCookie.setMaxAge(31622400);
			response.addCookie(haveMfaCookie);
			
			username = getParameterAsString("username");
			// Not trimmed, so leading and trailing spaces stay part of the password.
			String password = getParameterAsStringNoTrim("password");
			tenantAccount = getParameterAsString("tenantAccount");
			String mfaCode = getParameterAsString("mfaCode");
			area = getParameterAsString("area");
			
			// Subclasses may return true, and the postback then falls through to the session
			// checks and re-renders the page.
			if(!shouldSkipSignIn())
			{
				// Remember-me counts only when the option is enabled. Returning here skips
				// checkSessionEvents and the registered-load list.
				return signIn(tenantAccount, username, password, (getParameterAsBoolean("rememberMe") && showRememberMe), mfaCode);
			}
		}
		else 
		{
			// This is a GET request to the sign in page
			
			username = getParameterAsString("username");
			tenantAccount = getParameterAsString("tenantAccount");
			confirmation = getParameterAsString("confirmation");
			
			// Confirmation links are handled only in multi-tenant setups. A bad request stops with
			// an error; not-found is ignored and the lookup below still runs.
			if (multiTenantConfiguration != MultiTenantConfigurationType.NONE && StringUtils.isNotEmpty(confirmation)) {
				TenantAPI tenantAPI = new TenantAPI();
				try {
					tenantAPI.confirmTenant(confirmation, username, tenantAccount, context, request);
				} catch (BadRequestException ex) {
					signInMessageText = rm.getString("error.signIn.confirmationError");
					return true;
				} catch (NotFoundException ignored) { }
				
				// When a tenant matches, this overwrites tenantAccount and possibly username taken
				// from the query.
				findAccountNameAndUsernameByConfirmation();
			}
			
			// Cookies prefill the form only when the query gave no username. Values are
			// Base64-encoded UTF-8, and any non-empty value pre-checks remember-me.
			if (showRememberMe && StringUtils.isEmpty(username)) {
				// Only get cookies on GET requests and also only if checkbox is enabled
				Cookie[] cookies = request.getCookies();
				if (cookies != null)
				{
					for (int i = 0; i < cookies.length; i++)
					{
						Cookie c = cookies[i];
						String name = c.getName();
						if (c.getValue() != null)
						{
							if ("lastAccountName".equals(name))
							{
								tenantAccount = cookieBase64ValueToUTF8String(c);
								if (tenantAccount.length() > 0)
								{
									rememberMePrechecked = true;
								}
							}
							if ("lastUsername".equals(name))
							{
								username = cookieBase64ValueToUTF8String(c);
								if (username.length() > 0)
								{
									rememberMePrechecked = true;
								}
							}
						}
					}
				}
			}
			if ((username != null) && (username.length() > 0))
			{
	        	focusonPassword = true;
	        }
			String modalCommand = getParameterAsString("modalCommand");

			// A malformed command, for example a non-numeric width, is logged at debug level and
			// dropped so the page still renders.
			if(!modalCommand.isEmpty()){

				try
				{
					setModalCommand(modalCommand);
				}
				catch(Exception ex)
				{

					log.debug("invalid modal command "+ ex.getMessage());

				}
			}
		}
		
		// Check for various session timeouts and other errors
		checkSessionEvents();
		
		// Always make sure we get all the SignIn load events each times.
		registered.addAll(registeredSignInLoad.getAll());

		return true;
	}
	
	/**
	 * Returns false after successful authentication and redirect, true when the page must
	 * re-render with a message. Password expiry reads the fields username and tenantAccount, which
	 * processRequest sets before calling.
	 */
	protected boolean signIn(String account, String userName, String password, boolean rememberMe, String mfaToken) {
		try 
		{
			UserContext authenticatedContext;
			authenticatedContext = Security.authenticate(request, response, account, userName, password, AccessType.GUI, rememberMe, mfaToken);

			// Follow landing area link
			adjustLandingArea(authenticatedContext);

			if (DSRVersionCheckBanner.isEnableDSRVersionCheckBanner()) {
				log.debug("Try to update the flag of relay version check to run the check.");
				DSRVersionCheckBanner.setRunDSRVersionCheckBannerRefresh(authenticatedContext, true);
			}

			// Goes through CookieCheck first. Each value is URL-encoded as UTF-8 so hashes and
			// filter strings survive as query parameters.
			response.sendRedirect("CookieCheck.screen?goToHash=" + URLEncoder.encode(getParameterAsString("goToHash"), "UTF-8")
					+ "&filters=" + URLEncoder.encode(getParameterAsString("filters"), "UTF-8")
					+ "&area=" + URLEncoder.encode(area, "UTF-8"));
			return false;
		}
		catch (SecurityException ex)
		{
			this.signInMessageText = rm.getString("error.signIn.usernameAndPasswordNotFound");
			this.highlightUsernamePassword = true;
		}
		catch (PasswordExpiredException ex)
		{
			// Show the change password page on sign-in
			forcePasswordReset(username, tenantAccount);
		}
		catch (AccessTypeException ex)
		{
			this.signInMessageText = rm.getString("error.signIn.administratorAccessType");
		}
		catch (MaxSessionsException ex)
		{
			this.signInMessageText = rm.getString("error.signIn.administratorMaxSessions");
		}
		catch (CommunicationException ex)
		{
			this.signInMessageText = rm.getString("error.signIn.directoryOffline");
		}
		catch (LDAPCertificateException ex)
		{
			this.signInMessageText = rm.getString("error.signIn.directoryCert");
		}
		catch (BadRequestException ex)
		{
			this.signInMessageText = rm.getString("error.signIn.confirmationError");
		}
		catch (Exception ex)
		{
			// Only unexpected failures put the exception text in hiddenText; the full stack goes
			// to the log.
			this.signInMessageText = rm.getString("error.signIn.unableToSignIn");
			this.hiddenText = ex.getMessage();
			this.highlightUsernamePassword = true;
			log.warn("Error on sign-in", ex);
		}
		
		return true;
	}
	
	/**
	 * Utility method for decoding a Base64 cookie value as a UTF-8 string.
	 */
	private String cookieBase64ValueToUTF8String(Cookie c) 
	{
		try 
		{
			// Every Java platform supports UTF-8, so the fallback is not reached in practice.
			return new String(Base64.decodeBase64(c.getValue()), "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			// this is an extremely unlikely case:
			return "";
		}
	}


	/**
	 * set the modal start up command, if there is one to be had
	 */
	private void setModalCommand(String modalCommand) 
	{
		// Decoded with the platform default charset, unlike the cookie values.
		modalCommand = new String(Base64.decodeBase64(modalCommand));

		String[] parts = modalCommand.split("\\|");

		// Five pipe-separated parts keep only the last three; for example "a|b|p|600|400" becomes
		// params "p", width 600, height 400. Any other count leaves startupCommand unchanged.
		if (parts.length == 5) parts = Arrays.copyOfRange(parts, 2, 5);
		if (parts.length == 3) {
			// Escaped as a single-quoted JavaScript literal; any &amp; in the result is turned
			// back into &.
			final String modalParams = EncodingUtilities.encodeJavascriptSingleQuoteLiteral(parts[0]).replace("&amp;", "&");
			final int modalWidth = Integer.parseInt(parts[1]);
			final int modalHeight = Integer.parseInt(parts[2]);
			
			// Width and height are parsed ints, so only numbers reach the script beyond the
			// escaped params.
			startupCommand = "modalOpenScreen('', 'PasswordUpdate', " + modalParams + ", false, " + modalWidth + ", " + modalHeight + ", function() {});";
		}
	}

	
	/**
	 * This method will alter the link to force the user to change the 
	 * password form then attempt to sign in.
	 */
	private void forcePasswordReset(String administratorName, String tenantName)
	{
		// On any failure nothing is set, and the page shows the message state left by signIn
		// without a modal.
		try
		{
			PasswordResetBean.GetSignInModalCommandResult signInModalCommand =
				PasswordResetBean.getSignInModalCommand(administratorName, tenantName, context, rm, true);
			setModalCommand(signInModalCommand.getLink());
		}
		catch (Exception e)
		{
			// Not much we can do here
			log.error("Unable to get Modal command for resetting password", e);
		}
	}
	
	
	protected void checkSessionEvents()
	{
		// Unknown values and noSession keep whatever message was already set.
		String session = getParameterAsString("session");
		
		if ("cookieNotFound".equals(session)) {
			signInMessageText = rm.getString("error.signIn.cookies");
			signInMessageTextType = SigninMessageTextType.WARNING;
		}
		else if ("security".equals(session)) {
			signInMessageText = rm.getString("error.signIn.sessionInvalid");
			signInMessageTextType = SigninMessageTextType.INFO;
		}
		else if ("timeout".equals(session)) {
			signInMessageText = rm.getString("error.signIn.sessionTimeout");
			signInMessageTextType = SigninMessageTextType.INFO;
		}
		else if ("noSession".equals(session)) {
			// No message needed for this event.
		}
	}
	
	
	public String getTenantAccount() {
		return tenantAccount;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getSignInMessageText() {
		return signInMessageText;
	}

	public SigninMessageTextType getSignInMessageTextType() {
		return signInMessageTextType;
	}

	public boolean isHighlightUsernamePassword() {
		return highlightUsernamePassword;
	}
	
	public String getHiddenText() {
		return hiddenText;
	}
	
	public boolean isLockout() {
		return lockout;
	}
	
	/**
	 * These settings are loaded on every call, not cached in the bean.
	 */
	public String getMOTDText() {
		return Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.motdText);
	}
	
	public String getTermsAndConditionsMessageText() {
		return Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.termsAndConditionsMessageText);
	}
	
	public boolean isTermsAndConditionsEnforced() {
		return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.enforceTermsAndConditions);
	}
	
	public List<ScreenPath> getRegisteredSignInLoad() {
		return registered;
	}
	
	public String getStartupCommand() {
		return startupCommand;
	}

	public MultiTenantConfigurationType getMultiTenantConfiguration() {
		return multiTenantConfiguration;
	}
	
	public boolean isFocusonPassword() {
		return focusonPassword;
	}

	public String getLanguageOptions() {
		return LocaleUtilities.getLocaleOptionsByUserLocaleForSignIn(context.getLocale().toString(), context);
	}

	/**
	 * Hook for subclasses to adjust the landing area after authentication.
	 */
	public void adjustLandingArea(UserContext userContext)
	{

	}

    protected boolean shouldSkipSignIn()
    {
        return false;
    }

	/**
	 * Determine whether to show the link to support page.
	 * @return true if the support link label has a value, false otherwise.
	 */
	public boolean hasSupportLink() {
		// Only the bundle label decides visibility; a supportURL setting alone does not show the
		// link.
		return !rm.getString("signIn.SupportLink").isEmpty();
	}

	/**
	 * Retrieves the support page URL from hidden setting or label on language bundle, whichever has value.
	 * @return the support page URL
	 */
	public String getSupportLink(){
		// The hidden setting takes precedence over the bundle label.
		if (StringUtils.isNotEmpty(Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.supportURL))) {
			return Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.supportURL);
		} else {
			return rm.getString("signIn.SupportLink");
		}
	}

	public String getLogoPath() {
		return LogoUtilities.getPath(context);
	}
	
	/**
	 * Looks up the tenant by confirmation GUID, then the username of the administrator with ID 1
	 * in that tenant. Each stage logs failures and leaves the fields as they were.
	 */
	public void findAccountNameAndUsernameByConfirmation() {
		Integer tenantID = null;
		
		try (T0Connection t0Connection = context.beginT0Connection()) {
			List<Tenant> tenantsFromDB = TenantPeer.doSelect(Tenant.GUID.eq(confirmation), t0Connection);
			// Only the first matching tenant is used.
			if (tenantsFromDB.size() > 0) {
				tenantAccount = tenantsFromDB.get(0).getName();
				tenantID = tenantsFromDB.get(0).getTenantID();
			}
		} catch (Exception ex) {
			log.error("Unable to lookup tenant by confirmation GUID", ex);
		}
		
		if (tenantID != null) {
			try {
				Context tenantContext = Tenants.getTenantSystemContext(tenantID);
				if (tenantContext != null) {
					try (TNConnection tenantConnection = tenantContext.beginConnection()) {
						List<Administrator> admin = AdministratorPeer.doSelect(new Criteria().where(
								"AdministratorID", Integer.valueOf(1)), tenantConnection);
						if (admin.size() > 0) {
							username = admin.get(0).getUsername();
						}
					} catch (Exception ex) {
						log.error("Unable to lookup tenant's user by confirmation GUID", ex);
					}
				}
			} catch (Exception ex) {
				log.error("Unable to lookup the tenant context for getting the tenant's user by confirmation GUID", ex);
			}
		}
	}

	public String getIHaveMfaString(){
		return rm.getString("signIn.iHaveMfa");
	}

	public boolean isShowRememberMe() {
		return this.showRememberMe;
	}

	public boolean isRememberMeChecked() {
		// Also checked when the posted form had it checked, so a re-rendered page keeps the
		// choice.
		return this.rememberMePrechecked || getParameterAsBoolean("rememberMe");
	}
		
	public boolean isShowForgotPassword() {
		return this.showForgotPassword;
	}

	public boolean isHaveMfa() {
		return this.haveMfa;
	}
	
	/**
	 * Returns the first cookie with the name, or null when there is none or the request has no
	 * cookies.
	 */
	private String getCookie(String forName)
	{
		String returnValue = null;
		
		Cookie[] cookies = request.getCookies();
		if (cookies != null)
		{
			for (int i = 0; i < cookies.length; i++)
			{
				Cookie c = cookies[i];
				if(forName.equals(c.getName())) 
				{
					returnValue = c.getValue();
					return returnValue;
				}
			}
		}
		
		return returnValue;
	}
}
