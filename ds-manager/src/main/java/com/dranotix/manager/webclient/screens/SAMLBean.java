/*
 * Runs the SAML sign-in screen: a GET writes the service provider metadata straight to the
 * response, a first visit shows the sign-in page, and a postback decodes the posted SAMLResponse,
 * checks the connection, locale and terms, then signs in one identity or leaves the page to list
 * the asserted identities. Any failure is caught in processRequest and turned into lockout mode
 * with an HTML-encoded message, which getTitle, isLockout and getSignInMessageHTML then expose to
 * the page. signIn adds the sID cookie and redirects, and its exceptions flow back into the same
 * catches. The getters read the fields set by processRequest, so they are meant to be called after
 * it.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Tenant;
import com.dranotix.manager.core.db.TenantPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.security.AccessType;
import com.dranotix.manager.core.security.AccessTypeException;
import com.dranotix.manager.core.security.MaxSessionsException;
import com.dranotix.manager.core.util.LogoUtilities;
import com.dranotix.manager.core.util.SAMLIdentity;
import com.dranotix.manager.core.util.SAMLResponse;
import com.dranotix.manager.core.util.SAMLUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.Stats;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.DSMLog;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SAMLBean extends ScreenBean
{
  public static final Log log = LogFactory.getLog(SAMLBean.class);
  private String samlResponseEncoded;
  private SAMLResponse samlResponse;
  /**
   * Set to true only in the two catch blocks of processRequest; getTitle uses it to switch to the
   * error title.
   */
  private boolean lockout = false;
  /**
   * Holds ready-to-insert HTML: the catch blocks wrap each message in its own paragraph after
   * encoding, while the terms-required text is taken from the resource bundle as it stands.
   */
  private String signInMessageHTML = "";
  private SignInBean.SigninMessageTextType signInMessageType = SignInBean.SigninMessageTextType.ERROR;

  /**
   * Returns false only after the metadata or the not-configured body has been written; every other
   * path returns true, including after a sign-in redirect and after a failure.
   */
  @Override
  public boolean processRequest()
      throws ModelException
  {
    try {

      // GET is tested before the postback check, so a metadata request never reaches the sign-in
      // steps below.
      if (request.isGet()) {
        Stats.get().samlServiceProviderMetadataRequested.incrementAndGet();

        // Return SAML service provider metadata
        response.setContentType("application/xml;charset=UTF-8");
        OutputStream output = response.getOutputStream();

        // An IllegalStateException from the metadata writer is treated as the service provider not
        // being configured.
        try {
          SAMLUtilities.getServiceProviderMetadata(output, context);
          // request has been completed, so we are done
          return false;
        }
        // Service is not configured
        catch (IllegalStateException ex) {

          // Switches to plain text and reports 503 Service Unavailable, with the localized message
          // as the body.
          response.setContentType("text/plain;charset=UTF-8");
          output.write(rm.getString("error.samlServiceProvider.serviceNotConfigured").getBytes(StandardCharsets.UTF_8));
          response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);

          // request has been completed, so we are done
          return false;
        }

      } else if (!request.isPostback()) {

        // Nothing posted yet: show the plain sign-in page
        return true;
      }

      // Sign-in over a non-secure connection is refused when secure web addresses are required.
      if(ManagerGlobals.isRequireSecure() && !request.isSecure()) {
        // The validation exception is built with retry set to false, so the catch below appends
        // the don't-retry text instead of the retry text.
        Stats.get().samlSystemLockedOut.incrementAndGet();
        throw new SAMLResponse.SAMLResponseValidationException(new Resource(CoreNamespace.CNS,
            "error.signIn.lockout"), false);
      }
      
      samlResponseEncoded = getParameterAsString("SAMLResponse");

      // An empty posted SAMLResponse is reported as a validation failure with the missing-response
      // detail.
      if (samlResponseEncoded.isEmpty()) {
        Stats.get().samlResponseMissing.incrementAndGet();
        throw new SAMLResponse.SAMLResponseValidationException(new Resource(CoreNamespace.CNS,
            "error.samlResponse.detail.missingResponse"), false);
      }

      // Decoding and validation happen in this constructor; a SAMLResponseValidationException from
      // it lands in the first catch block.
      samlResponse = new SAMLResponse(samlResponseEncoded, context);

      // If the user has specified language preference in samlResponse, then set SAMLBean's locale
      // as well as the context's locale with the response's language
      if (StringUtils.isNotBlank(samlResponse.getPreferredLanguage())) {
        // The bean locale, the context and both resource managers are all replaced, so the terms
        // message, any later error text and the signed-in context use the asserted language.
        locale = samlResponse.getLocale();
        context = context.cloneAndChangeLocale(locale);
        coreRM = ManagerGlobals.getCoreRM(locale);
        rm = coreRM;
      }

      // Runs before both sign-in paths, so no identity is signed in until the box is ticked;
      // lockout stays false and the page is shown again with the message.
      if (isTermsAndConditionsEnforced() && !getParameterAsBoolean("termsAndConditionsCheckBox")) {

        signInMessageHTML = rm.getString("error.signIn.termsAndConditionsRequired");
        return true;
      }

      // The SIGNIN command comes from the identity selection page: the chosen identity is rebuilt
      // from its posted attribute value alone, while samlResponse is decoded again from the
      // re-posted SAMLResponse.
      if (isCommand("SIGNIN")) {

        // Sign in selectedIdentity

        String identityInfo = getParameterAsString("identityInfo");
        SAMLIdentity identity = new SAMLIdentity();
        identity.setAttributeValue(identityInfo);
        signIn(identity);
        return true;
      }

      // Exactly one asserted identity signs in at once without asking the user to choose.
      if (samlResponse.getIdentityCount() == 1) {

        Stats.get().samlSingleIdentityAsserted.incrementAndGet();

        // If only one identity was asserted, then sign in the default identity.
        signIn(samlResponse.getDefaultIdentity());
        return true;
      }

      // The user needs to select which identity they want to use, so we will display any
      // identities they were able to select.

      Stats.get().samlMultipleIdentitiesAsserted.incrementAndGet();
      // Every identity count other than one, zero included, ends here, and the page lists whatever
      // getIdentities returns.
      return true;

    } catch (SAMLResponse.SAMLResponseValidationException ex) {

      lockout = true;

      // Two messages are built side by side: plain text for the log and encoded paragraphs for the
      // page. For example, overall text, the retry hint and a detail give three paragraphs, the
      // last with id error-detail.
      String logMessage = ex.getOverallResource().getString(locale);
      signInMessageHTML = "<p>" + EncodingUtilities.encodeHTML(logMessage) + "</p>";

      if (ex.isShouldRetrySignIn()) {
        String retry = new Resource(CoreNamespace.CNS, "error.samlResponse.retryLogin").getString(locale);
        logMessage += " " + retry;
        signInMessageHTML += "<p>" + EncodingUtilities.encodeHTML(retry) + "</p>";
      } else {
        String retry = new Resource(CoreNamespace.CNS, "error.samlResponse.dontRetryLogin").getString(locale);
        logMessage += " " + retry;
        signInMessageHTML += "<p>" + EncodingUtilities.encodeHTML(retry) + "</p>";
      }

      if (ex.getDetailResource() != null) {
        String detail = ex.getDetailResource().getString(locale);
        logMessage += " " + detail;
        signInMessageHTML += "<p id='error-detail'>" + EncodingUtilities.encodeHTML(detail) + "</p>";
      }

      log.warn("SAML sign-in failed: " + logMessage);
      Stats.get().samlGUISignInFailed.incrementAndGet();
      return true;

    } catch (Exception ex) {
      // The stack trace is logged only at debug level; the warning below carries just the message.
      if (log.isDebugEnabled()) {
        log.debug("Failed to sign in", ex);
      }

      lockout = true;
      // Clearing the response makes getIdentities return an empty map, so no identity choice is
      // offered after an error.
      samlResponse = null;

      String logMessage = ex.getMessage();

      // Session and access-type failures replace the raw exception message with localized text.
      if (ex instanceof AccessTypeException) {
        logMessage = rm.getString("error.signIn.administratorAccessType");
      }

      if (ex instanceof MaxSessionsException) {
        logMessage = rm.getString("error.signIn.administratorMaxSessions");
      }

      signInMessageHTML = "<p>" + EncodingUtilities.encodeHTML(logMessage) + "</p>";
      log.warn("SAML sign-in failed: " + logMessage);
      Stats.get().samlGUISignInError.incrementAndGet();
      return true;

    }
  }

  /**
   * Counts the attempt before building the user context, and counts success only if getUserContext
   * returns without throwing; any exception propagates to the catches in processRequest.
   */
  private void signIn(SAMLIdentity identity)
      throws Exception
  {
    Stats.get().samlGUISignInAttempted.incrementAndGet();
    UserContext userContext = samlResponse.getUserContext(identity, request, AccessType.GUI);
    Stats.get().samlGUISignInSucceeded.incrementAndGet();

    // add the sID cookie
    Cookie cookie = new Cookie("sID", userContext.getSID());
    // Path "/" makes the browser send the sID cookie with every request to the host, not only to
    // this screen.
    cookie.setPath("/");
    response.addCookie(cookie);

    // Add the context to the log messages for easier log reading
    DSMLog.setLogContext(userContext);

    // The new user context is stored on the request before redirecting to Application.screen.
    request.setAttribute("context", userContext);
    response.sendRedirect("Application.screen");
  }

  /*********************************************
   * Methods for accessing results for the UI
   *********************************************/

  public String getSAMLResponseEncoded()
  {
    return samlResponseEncoded;
  }

  /**
   * Returns an empty map whenever no response has been decoded or a failure cleared it.
   */
  public Map<Integer, Map<String, SAMLIdentity>> getIdentities()
  {
    if (samlResponse == null) {
      return new HashMap<Integer, Map<String, SAMLIdentity>>();
    }
    return samlResponse.getIdentities();
  }

  public String getLogoPath()
  {
    return LogoUtilities.getPath(context);
  }

  public String getSupportLink()
  {
    // A non-empty supportURL system setting takes precedence; otherwise the resource text is used.
    if (StringUtils.isNotEmpty(Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.supportURL)))
      return Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.supportURL);
    else 
      return rm.getString("signIn.SupportLink");
  }

  public boolean hasSupportLink() {
    return !rm.getString("signIn.SupportLink").isEmpty();
  }

  public boolean isLockout()
  {
    return lockout;
  }

  public String getMOTDText()
  {
    return Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.motdText);
  }

  /**
   * @return the text string that can contain raw HTML as well as formatted HTML
   */
  public String getTermsAndConditionsMessageText()
  {
    return Settings.loadT0SystemSettingFromT0AsString(SystemSettingEditable.termsAndConditionsMessageText);
  }

  /**
   * Whether the terms and conditions checkbox is present in signin.jsp
   */
  public boolean isTermsAndConditionsEnforced()
  {
    return Settings.loadT0SystemSettingFromT0AsBoolean(SystemSettingEditable.enforceTermsAndConditions);
  }

  public String getSignInMessageHTML()
  {
    return signInMessageHTML;
  }

  public SignInBean.SigninMessageTextType getSignInMessageType()
  {
    return signInMessageType;
  }

  @Override
  public String getTitle()
  {
    // The title follows the lockout flag, so it changes to the error title after any failed
    // sign-in.
    if (lockout)
      return rm.getString("saml.error");
    else
      return rm.getString("sAML.title");
  }

  /**
   * @return map key for tenant id. value for tenant name
   * @throws SQLException
   */
  public Map<Integer, String> getTenantNameMap()
      throws SQLException
  {
    // Loads only the ID and name columns of each tenant; the connection is closed by
    // try-with-resources before the primary tenant entry is added.
    Map<Integer, String> tenantNameMap = new HashMap<>();
    try (T0Connection connection = Tenants.getT0SystemContext().beginT0Connection()) {
      Criteria criteria = new Criteria();
      criteria.addPropertiesToPopulate(new SchemaColumn[] { Tenant.TENANTID, Tenant.NAME });
      TenantPeer.doStream(criteria, connection)
          .forEach(t -> tenantNameMap.put(t.getTenantID(), t.getName()));
    }
    // Key 0 is always mapped to the localized primary tenant name, replacing any value a streamed
    // row put under 0.
    tenantNameMap.put(0, new Resource(CoreNamespace.CNS, "all.tenant.primaryTenantName").getString(locale));

    return tenantNameMap;
  }

}
