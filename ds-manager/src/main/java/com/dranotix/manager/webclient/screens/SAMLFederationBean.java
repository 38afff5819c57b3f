/*
 * Serves the SAML federation screen, which lists identity providers with sorting, paging and
 * grouping and handles the DELETE and EXPORT commands. processRequest first checks visibility and
 * rights, then resolves sort and paging state from the request and saved administrator settings,
 * runs any posted command, and only then loads the service provider settings and the provider
 * list, so a deletion is already reflected in the list it shows. The isShow* getters combine the
 * configured service provider check with the provider count to choose between the getting-started
 * panels and the data table.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.KeyUtilities;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Grouping2;
import com.dranotix.commoncore.webclient.helpers.Helpers2;
import com.dranotix.commoncore.webclient.helpers.IMultiColumnSearch;
import com.dranotix.commoncore.webclient.helpers.Paging2;
import com.dranotix.commoncore.webclient.helpers.Sorting2;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.SAMLIdentityProviderDeleteCommand;
import com.dranotix.manager.core.db.SAMLIdentityProvider;
import com.dranotix.manager.core.db.SAMLIdentityProviderPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.util.SAMLUtilities;
import com.dranotix.manager.core.util.SAMLVisibilityTester;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.PlatformSettingsKeys;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class SAMLFederationBean extends ScreenBean implements IMultiColumnSearch
{
  /**
   * Prefix for this screen's administrator setting keys, for example "samlFederation.sortAsc".
   */
  public static final String SCREEN_SETTING_KEY = "samlFederation.";

  /**
   * Counted over all providers, independent of paging, in processRequest.
   */
  private boolean hasIDPs = false;
  private List<SAMLIdentityProvider> list = null;
  private Sorting2<SAMLIdentityProvider> sorting = new Sorting2<SAMLIdentityProvider>();
  private Paging2 paging = new Paging2();
  private Grouping2 grouping = new Grouping2();
  private String serviceProviderEntityID = null;
  private String serviceProviderServiceName = null;

  @Override
  public boolean processRequest()
      throws ModelException, AuthenticationException
  {
    // Both the SAML visibility check and the view right are required; failing either stops the
    // request before any state is read.
    if (!SAMLVisibilityTester.getInstance().isVisible(context) ||
        !can(Rights.Right.SAML_IDENTITY_PROVIDER_VIEW))
    {
      throw new AuthenticationException("Invalid access, this user is not allowed to view the screen.");
    }

    SortingDefinitions.setSortingForSAMLIdentityProviders(sorting);

    // Saved administrator settings supply the defaults, falling back to sort column "username",
    // ascending order, the platform page size and grouping by
    // "autoJoinedSAMLIdentityProviderRole".
    Helpers2.processRequest(request, sorting, paging, null, null, "mainTable", getAdministratorSettingAsString(
        new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"),
        "username"), getAdministratorSettingAsBoolean(
            new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), true), getAdministratorSettingAsInt(
                PlatformSettingsKeys.PAGE_SIZE), getAdministratorSettingAsString(new AdminSettingKey(namespace,
                    SCREEN_SETTING_KEY + "groupByColumnName"), "autoJoinedSAMLIdentityProviderRole"), "");

    // Only a changed sort is saved back, so the next visit restores the user's last column and
    // direction.
    if (sorting.isChanged()) {
      setAdministratorSettingAsString(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortColumnName"),
          sorting.getColumnName());
      setAdministratorSettingAsBoolean(new AdminSettingKey(namespace, SCREEN_SETTING_KEY + "sortAsc"), sorting.isAsc());
    }

    if (isPostback()) {
      if (isCommand("DELETE")) {
        try {
          // Each failure type maps to its own message, and none of them stops the list from being
          // loaded below.
          Long[] ids = getArgumentsAsLongs();
          SAMLIdentityProviderDeleteCommand deleteCommand = new SAMLIdentityProviderDeleteCommand(Arrays.asList(ids),
              context);
          deleteCommand.execute();

        } catch (ValidationException ex) {
          setMessage(Severity.ERROR, ex.getMessage(locale));
        } catch (AuthorizationException ae) {
          setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
        } catch (Exception e) {
          log.error("Error unable to delete: ", e);
          setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_DELETE.getString(locale));
        }
      } else if (isCommand("EXPORT")) {
        try {
          // The metadata is written to memory and handed on through the export, exportBytes and
          // exportFilename request attributes.
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          SAMLUtilities.getServiceProviderMetadata(out, context);
          request.setAttribute("export", "xml");
          request.setAttribute("exportBytes", out.toByteArray());
          request.setAttribute("exportFilename", "ServiceProviderMetadata.xml");
        } catch (IllegalStateException ex) {
          log.error("Could not get Service Provider Metadata", ex);
          setMessage(Severity.ERROR, rm.getString("error.samlServiceProvider.serviceNotConfigured"));
        }
      }
    }

    // The connection is closed by try-with-resources, and any loading failure is rethrown as a
    // ModelException.
    try (TNConnection connection = context.beginConnection()) {
      // Load service provider settings if defined
      serviceProviderEntityID = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderEntityID,
          connection);
      serviceProviderServiceName = Settings.loadSystemSettingAsString(SystemSettingEditable.samlServiceProviderServiceName, connection);

      // Determine if any IDPs are configured
      hasIDPs = SAMLIdentityProviderPeer.doCount(new Criteria(), connection) != 0;

      // Load IDPs
      Criteria crit = new Criteria();
      // preSelect must shape the criteria before doSelect, and postSelect runs after the summary
      // fields are filled, for the sorting, paging and grouping helpers to see complete rows.
      Helpers2.preSelect(crit, sorting, paging, null, grouping);
      list = SAMLIdentityProviderPeer.doSelect(crit, connection);
      SAMLIdentityProviderPeer.populateSummaryFields(list, connection);
      Helpers2.postSelect(list, crit, sorting, paging, null, grouping, context);
    } catch (Exception ex) {
      throw new ModelException("Error loading data", ex);
    }

    return true;
  }

  public List<SAMLIdentityProvider> getList()
  {
    return list;
  }

  public Sorting2<SAMLIdentityProvider> getSorting()
  {
    return sorting;
  }

  /**
   * No advanced search is offered, in line with implementsASearchConverter returning false.
   */
  public AdvancedSearch2<SAMLIdentityProvider> getSearch()
  {
    return null;
  }

  public Paging2 getPaging()
  {
    return paging;
  }

  public String getSettingKey()
  {
    return SCREEN_SETTING_KEY;
  }

  public boolean implementsASearchConverter()
  {
    return false;
  }

  public boolean isShowServiceProviderGettingStarted()
  {
    return !SAMLVisibilityTester.getInstance().isServiceProviderConfigured();
  }

  public boolean isShowIDPGettingStarted()
  {
    return !hasIDPs;
  }

  /**
   * The table shows only when both panels are hidden; for example, with the service provider
   * configured but no providers, the provider getting-started panel appears instead.
   */
  public boolean isShowIDPData()
  {
    return !isShowServiceProviderGettingStarted() && !isShowIDPGettingStarted();
  }

  public String getServiceProviderEntityID()
  {
    return serviceProviderEntityID;
  }

  public String getServiceProviderServiceName()
  {
    return serviceProviderServiceName;
  }

  public String getServiceProviderValidUntilDate()
  {
    String certificateString = Settings.loadSystemSettingAsString(
        SystemSettingEditable.samlServiceProviderCertificate, context);

    // An empty stored certificate shows the not-available text.
    if (certificateString.isEmpty()) {
      return PlatformResources.NA.getString(context);
    }

    try {
      // The certificate is stored Base64-encoded; a decode or parse failure is logged and shows
      // the unknown text, and otherwise its notAfter date is formatted for the context.
      byte[] decodedCertificate = Base64.getDecoder().decode(certificateString);
      X509Certificate certificate = KeyUtilities.certFromBytes(decodedCertificate);
      return DateUtilities.getDate(context, certificate.getNotAfter());
    } catch (Exception ex) {
      log.error("Could not decode service provider certificate", ex);
      return PlatformResources.UNKNOWN.getString(context);
    }
  }

}
