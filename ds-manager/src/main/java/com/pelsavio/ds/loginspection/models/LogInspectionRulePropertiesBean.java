/*
 * Drives the properties screen for one log inspection rule. processRequest loads or creates the
 * rule in a transaction, fills default additional parameters and works out whether the screen is
 * editable from rights and license. On a postback it rebuilds the file list from the request and
 * runs the SAVE, ADDFILE, REMOVEFILE or TOCUSTOM command; on first display it reads the stored
 * rule XML and files instead. It then loads the metadata, the stored copy of the rule and, for
 * existing rules, the linked security profiles and hosts. For authoritative stored rules it parses
 * the GDL into a document whose controls read values through MetadataValueProvider. Most getters
 * read fields set by processRequest, so it must run first.
 */
package com.pelsavio.ds.loginspection.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.view.LightHost;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.db.view.LightSecurityProfile;
import com.dranotix.manager.core.db.view.LightSecurityProfilePeer;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.util.IMetadataValueProvider;
import com.dranotix.manager.core.util.OverrideUtilities;
import com.dranotix.manager.core.util.OverrideUtilities.OverrideCounter;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Joins;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.ui1.gdl.exceptions.GDLValidationException;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.core.command.LogInspectionRuleSaveCommand;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRule.LocalFile;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleOverridePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.util.LogInspectionGDLUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class LogInspectionRulePropertiesBean extends ScreenBean {

  public static final String SCREEN_SETTING_KEY = "logInspectionRuleProperties.";

  /**
   * The rule being edited, carrying posted values. Most getters delegate to it, so they throw
   * NullPointerException until processRequest has set it.
   */
  private LogInspectionRule theLogInspectionRule = null;
  /**
   * Recreated and filled with defaults on each processRequest. On the first display of an existing
   * non-authoritative rule it is replaced by the parameters parsed from the stored rule XML.
   */
  private ParametersImpl additionalParameters = null;

  /**
   * Set in processRequest for authoritative rules with GDL, or by getToSaveMetaDatas during a
   * save; otherwise stays null.
   */
  private Document gDLDocument = null;
  /**
   * Filled together with gDLRadioGroups and gDLRadioGroupLengths by GDLUtilities.prepairGDL, so
   * the three lists describe the same parsed document.
   */
  private List <String> gDLNamedControls = new ArrayList<String>();
  private List <String> gDLRadioGroups = new ArrayList<String>();
  private List <Integer> gDLRadioGroupLengths = new ArrayList<Integer>();
  /**
   * Rebuilt on postback from the parallel request arrays "location" and "logFormat"; replaced by
   * the stored list on the first display of an existing non-authoritative rule.
   */
  private List<LocalFile> files = new ArrayList<LocalFile>();
  /**
   * Null means not loaded yet, which lets loadLogInspectionRuleMetadatas query the database at
   * most once for this bean.
   */
  private List<LogInspectionRuleMetadata> logInspectionRuleMetadatas = null;
  /**
   * Left null for new rules and for closing screens, as is hosts.
   */
  private List<LightSecurityProfile> securityProfiles = null;
  private List<LightHost> hosts = null;
  /**
   * Each processRequest call appends the update right to this list.
   */
  private List<Rights> rightlist = new ArrayList<Rights>();
  /**
   * The stored copy of the rule, kept apart from theLogInspectionRule so posted edits and saved
   * state can both be read. It starts as a blank rule for new rules.
   */
  private LogInspectionRule currentLogInspectionRule = null;
  private boolean autoAssign = false;
  private boolean editable = false;
  /**
   * Parsed from gDLDocument by GDLUtilities.parseDetails; non-null only for authoritative rules
   * with non-empty GDL.
   */
  private Document details = null;

  /**
   * Constructor
   */
  public LogInspectionRulePropertiesBean() {
  }

  /**
   * @see com.dranotix.manager.webclient.ScreenBean#processRequest()
   */
  @Override
  public boolean processRequest() throws ModelException {
    // Loading the rule, naming a new one and building the override warning share one transaction.
    TNTransaction tran = null;

    try {
      tran = context.beginTransaction();
      // Must run before any isNew call, because isNew delegates to this rule.
      theLogInspectionRule = LogInspectionRulePeer.createOrRetrieveLogInspectionRule(this, tran);

      // Only the first display of a new rule gets a default name, made unique through
      // getUniqueName. On postback the posted name is kept.
      if (!isPostback() && isNew()) {
        theLogInspectionRule.setName(LogInspectionRulePeer.getUniqueName(rm
            .getString("logInspectionRuleProperties.new.name"), tran));
      }

      //get warning about any overridden fields
      String overrideWarning =
        OverrideUtilities.getOverrideWarning(rm.getString("all.objects.LogInspectionRule"),
          "LogInspectionRuleID", getParameterAsInteger("logInspectionRuleID"),
          "HostID", getParameterAsInteger("hostID"),
          "SecurityProfileID", getParameterAsInteger("securityProfileID"),
          locale, COUNTER_INSTANCE, tran);

      // getOverrideWarning receives the rule, host and security profile IDs from the request, plus
      // COUNTER_INSTANCE to count overrides. A null result means no warning is shown.
      if (overrideWarning != null) {
        setMessage(ScreenBean.Severity.WARNING, overrideWarning);
      }

      context.commit(tran);
    } catch (Exception ex) {
      // Any load failure is wrapped, so the screen reports one ModelException.
      throw new ModelException("Error loading data", ex);
    } finally{
      context.rollback(tran);
    }

    //populate missing fields
    additionalParameters = new ParametersImpl();

    // Defaults come from the database. A SQL failure is only logged, and the screen still renders
    // with whatever parameters were set.
    try (TNConnection connection = context.beginConnection()) {
      LogInspectionRule.populateDefaultAdditionalParameters(additionalParameters, connection);
    } catch (SQLException ex) {
      log.warn("SQL error while attempting to populate Log Inspection Data", ex);
    }

    // Creating a rule needs the create right; changing an existing one needs the update right.
    Rights right = isNew() ? LogInspectionPluginConstants.LOG_INSPECTION_RULE_CREATE
        : LogInspectionPluginConstants.LOG_INSPECTION_RULE_UPDATE;

    // Both the right and the LI license are needed. SAVE checks this flag before doing anything.
    editable = can(right)
        && ManagerGlobals.isLicensed(LogInspectionPluginConstants.LI, context);

    rightlist.add(LogInspectionPluginConstants.LOG_INSPECTION_RULE_UPDATE);

    // When the request has no autoAssign parameter, the flag stays false.
    if (!isParameterNull("autoAssign")) {
      autoAssign = getParameterAsBoolean("autoAssign");
    }

    if (isPostback()) {
      boolean validInputs = true;
      String[] location = getParameterValues("location");
      String[] logFormat = getParameterValues("logFormat");

      // Entries are paired by index. For example, location ["/var/log/a", "/var/log/b"] with
      // logFormat ["syslog", "apache"] gives two LocalFile entries. If either array is null, no
      // files are added.
      if (location != null && logFormat != null) {
        for (int i = 0; i < location.length; i++) {
            files.add(new LocalFile(location[i], logFormat[i]));
        }
      }

      // Copies the posted values into the rule and additionalParameters so the form redisplays
      // them. A ValidationException is ignored here; on SAVE the values are read again and its
      // errors are reported.
      try (TNConnection connection = context.beginConnection()) {
        theLogInspectionRule.readParameters(this, additionalParameters, connection);
      } catch (ValidationException v) {
      } catch (SQLException ex) {
        log.warn("SQL error while attempting to read Log Inspection Data", ex);
      }

      if (isCommand("SAVE")) {
        if (editable) {
          try {
            try (TNConnection connection = context.beginConnection()) {
              // Read again inside SAVE so that a ValidationException reaches the handlers below
              // and its message is shown.
              theLogInspectionRule.readParameters(this, additionalParameters, connection);

              // The first file with an empty location, or failing that an empty format, stops the
              // save with a matching message. Location is checked before format for each file.
              for (LocalFile file: files) {
                if (file.getLocation().isEmpty()) {
                  throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE,
                      "error.logInspectionRuleMissingFileName"));
                } else if (file.getLogFormat().isEmpty()) {
                  throw new ValidationException(new Resource(LogInspectionPluginConstants.NAMESPACE,
                      "error.logInspectionRuleMissingFileFormat"));
                }
              }

              // Metadata must be loaded before getToSaveMetaDatas, which returns an empty list
              // while it is null.
              loadLogInspectionRuleMetadatas(connection);
            }

            List<LogInspectionRuleMetadata> toSaveMetadatas = getToSaveMetaDatas(theLogInspectionRule);

            // Only non-authoritative rules get their file XML rebuilt from the posted list;
            // authoritative rules keep their stored file XML.
            if (!theLogInspectionRule.isAuthoritative()) {
              StringBuilder fileXML = new StringBuilder();

              for (LocalFile localFile : files) {
                fileXML.append("<localfile>\n");
                // Values are escaped so user text cannot break the element structure. For example,
                // "a<b&c" is written as "a&lt;b&amp;c".
                fileXML.append("  <location>").append(escapeXml(localFile.getLocation())).append("</location>\n");
                fileXML.append("  <log_format>").append(escapeXml(localFile.getLogFormat())).append("</log_format>\n");
                fileXML.append("</localfile>\n");
              }

              theLogInspectionRule.setFileXML(fileXML.toString(), context);
            }

            // The command gets the edited rule, the chosen metadata subset and the editor-mode
            // flag. Any exception from execute falls into the handlers below, and nothing after it
            // in this block runs.
            LogInspectionRuleSaveCommand saveCommand = new LogInspectionRuleSaveCommand(
              theLogInspectionRule, toSaveMetadatas, isEditorMode(), context);

            saveCommand.execute();

            //Ask the opener to assign the log inspection rule automatically
            if (autoAssign) {
              // The opener receives the rule ID, which is assigned once the rule is saved.
              onloadPostOpener("AUTOASSIGNLOGINSPECTIONRULE",
                  String.valueOf(theLogInspectionRule.getLogInspectionRuleID()));
            } else {
              onloadPostOpener();
            }

            // The "CLOSE" argument closes the window after a successful save.
            if ("CLOSE".equals(getArgumentsAsString())) {
              onloadClose();
            } else {
              //Saved, but don't close. Leave the screen in a "unchanged" state.
              setChanged(false);
            }

          } catch (AuthorizationException ae) {
            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS
                .getString(locale));
          } catch (ValidationException ex) {
            setMessage(ScreenBean.Severity.ERROR, ex.getMessage(locale));
          } catch (GDLValidationException ex) {
            // The validator's own message is preferred; an empty one falls back to the generic GDL
            // failure text.
            if (ex.getGDLValidatorMessage().length() > 0) {
              setMessage(ScreenBean.Severity.ERROR, ex.getGDLValidatorMessage());
            } else {
              setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_GDL_VALIDATION_FAILED.getString(locale));
            }
          } catch (Exception e) {
            // A constraint violation is reported as a name already in use, shown as a warning
            // rather than an error.
            if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
              setMessage(ScreenBean.Severity.WARNING,
                  rm.getString("error.logInspectionRuleNameInUse"));
            } else {
              log.error("Unable to save: ", e);
              // The generic message differs for creating and saving, chosen by isNew.
              if (isNew()) {
                setMessage(ScreenBean.Severity.ERROR,
                    PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
              } else {
                setMessage(ScreenBean.Severity.ERROR,
                    PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
              }
            }
          }
        } else {
          // Without the right or the license nothing is saved, and the rights error is shown.
          setMessage(ScreenBean.Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
        }
      } else if (isCommand("ADDFILE")) {
        // Adds a row with an empty location and the syslog format. It is skipped when
        // files.contains reports an equal entry already in the list.
        LocalFile temp = new LocalFile("", "syslog");

        if (!(files.contains(temp))) {
          files.add(temp);
          setChanged(true);
        }
      } else if (isCommand("REMOVEFILE")) {
        files.remove(getArgumentsAsInt());
        setChanged(true);
      } else if (isCommand("TOCUSTOM")) {
        // Converts to custom rule XML only when the previous template was not TEMPLATE_OFF;
        // getRuleXML applies the same test for this command.
        if (validInputs && getParameterAsInt("previousTemplate") != TEMPLATE_OFF) {
          LogInspectionRule.toCustomXML(additionalParameters);
        }
      }
    } else {
      //first time into screen
      if (!isNew() && !theLogInspectionRule.isAuthoritative()) {
        // Only on the first display of an existing non-authoritative rule do the stored parameters
        // and files replace the defaults. New and authoritative rules keep the defaults and an
        // empty file list.
        try (TNConnection connection = context.beginConnection()) {
          additionalParameters = LogInspectionRule.getAdditionalParameters(theLogInspectionRule.getRuleXML(connection), connection);
          files = theLogInspectionRule.getFiles(connection);
        } catch (Exception ex) {
          throw new ModelException("Error loading data", ex);
        }
      }
    }

    try (TNConnection connection = context.beginConnection()) {
      // Starts as a blank rule, so getters such as isCurrentDranoTixRule and getFileXML have
      // an object to read from for new rules and closing screens.
      currentLogInspectionRule = new LogInspectionRule();

      // Closing screens skip all loading, so the metadata, hosts and securityProfiles stay null.
      if (!isClosing()) {
        loadLogInspectionRuleMetadatas(connection);

        if (!isNew()) {
          // Replaces the blank rule with the stored copy for existing rules.
          currentLogInspectionRule = LogInspectionRulePeer.retrieveByPK(
            theLogInspectionRule.getLogInspectionRuleID(), connection);
        }
        currentLogInspectionRule.populateSummaryFields(null, null, context);

        // The requires-configuration warning is shown only for rules the user has not edited, and
        // only when no other message is set, so it never hides a save error or override warning.
        if (currentLogInspectionRule.getRequiresConfiguration()
            && !currentLogInspectionRule.getUserEdited()
            && getMessageText().length() == 0) {
          setMessage(ScreenBean.Severity.WARNING,
            rm.getString("logInspectionRuleProperties.requiresConfigurationWarning"));
        }

        // For authoritative rules the shown fields come from the stored copy, overwriting any
        // posted values, and the rule XML is emptied.
        if (isCurrentDranoTixRule()) {
          theLogInspectionRule.setName(currentLogInspectionRule.getName());
          theLogInspectionRule.setDescription(currentLogInspectionRule.getDescription());
          theLogInspectionRule.setAlertMinSeverity(currentLogInspectionRule.getAlertMinSeverity());
          theLogInspectionRule.setRecommendationsMode(currentLogInspectionRule.getRecommendationsMode());
          additionalParameters.put("ruleXML", "");

          // The GDL text is wrapped in one <GDL> root so it parses as a single XML document.
          if (currentLogInspectionRule.getGDL().length() > 0) {
            MetadataValueProvider vp = new MetadataValueProvider(this);
            this.gDLDocument = StringUtilities.parseXmlFile("<GDL>"
                + currentLogInspectionRule.getGDL() + "</GDL>", false);
            // This local rm shadows the field and reads from the plugin's namespace bundle.
            ResourceManager rm = ResourceManager.getInstance(LogInspectionPluginConstants.NAMESPACE.getResourceBundleKey());
            LogInspectionGDLUtilities.expandCustomControls(gDLDocument, rm);
            // prepairGDL reads control values through vp and fills the named-control and
            // radio-group lists.
            GDLUtilities.prepairGDL(gDLDocument, vp, gDLNamedControls,
                gDLRadioGroups, gDLRadioGroupLengths, "");
            details = GDLUtilities.parseDetails(gDLDocument);
          }
        }

        if (!isNew()) {
          Criteria crit = new Criteria();

          // Security profiles are reached through the link table and filtered to this rule's ID,
          // without duplicates, and ordered by profile name.
          crit.join(Joins.LEFT, SecurityProfileLogInspectionRule.class,
            "SecurityProfileID", "securityprofiles", "SecurityProfileID");

          crit.where(SecurityProfileLogInspectionRule.TABLE_NAME, "LogInspectionRuleID", Where.EQUAL,
            Types.INTEGER, theLogInspectionRule.getLogInspectionRuleID());

          crit.setDistinct();
          crit.orderBy("securityprofiles", SecurityProfile.getSchemaTableStatic()
              .get("Name"), true);
          securityProfiles = LightSecurityProfilePeer.doSelect(crit, connection);

          // The same Criteria is cleared and reused for the host query, which joins through the
          // host link table and orders by hostname.
          crit.clear();
          crit.join(Joins.LEFT, HostLogInspectionRule.class, "HostID", "hosts", "HostID");

          Where w1 = new Where("hostloginspectionrules", "LogInspectionRuleID",
              Where.EQUAL, Types.INTEGER, theLogInspectionRule.getLogInspectionRuleID());

          crit.setWhere(w1);

          crit.setDistinct();
          crit.orderBy("hosts", Host.getSchemaTableStatic().get("Hostname"), true);
          hosts = LightHostPeer.doSelectNoHidden(crit, connection);
        }
      }
    } catch (Exception ex) {
      throw new ModelException("Error loading data", ex);
    }

    return true;
  }

  //Escape text placed inside an XML element
  private static String escapeXml(String value) {
    // value must be non-null, because value.length() is read at once. For example, x>'y' becomes
    // x&gt;&apos;y&apos;.
    StringBuilder escaped = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&':
          escaped.append("&amp;");
          break;
        case '<':
          escaped.append("&lt;");
          break;
        case '>':
          escaped.append("&gt;");
          break;
        case '"':
          escaped.append("&quot;");
          break;
        case '\'':
          escaped.append("&apos;");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  public Integer getLogInspectionRuleID() {
    return theLogInspectionRule.getLogInspectionRuleID();
  }

  public String getName() {
    return theLogInspectionRule.getName();
  }

  public String getDescription() {
    return theLogInspectionRule.getDescription();
  }

  public String getSummaryMinimumAgentVersion() {
    return theLogInspectionRule.getSummaryMinimumAgentVersion();
  }

    public String getSummaryMinimumManagerVersion() {
    return theLogInspectionRule.getSummaryMinimumManagerVersion();
  }

  @Override
  public String getTitle() {
    return rm.format("logInspectionRuleProperties.title",
        new Object[] { theLogInspectionRule.getName() });
  }

  /**
   * Delegates to the edited rule, so it depends on processRequest having set it.
   */
  public boolean isNew() {
    return theLogInspectionRule.isNew();
  }

  public List<LightHost> getHosts() {
    return hosts;
  }

  public List<LightSecurityProfile> getSecurityProfiles() {
    return securityProfiles;
  }

  /**
   * For TOCUSTOM from a template, the rule XML is returned with text between <!-- and --> removed
   * and then trimmed. In all other cases it is returned unchanged.
   */
  public String getRuleXML() {
    if (isCommand("TOCUSTOM")) {
      if (getParameterAsInt("previousTemplate") != TEMPLATE_OFF) {
        return StringUtilities.removeBetweenMarkersComments(additionalParameters
          .getParameterAsString("ruleXML"), "<!--", "-->").trim();
      }
    }

    return additionalParameters.getParameterAsString("ruleXML");
  }

  public String getFileXML(ITenantInfoProvider contextOrSession) {
    // Reads the stored copy, not the edited rule, so for a new rule it reads a blank rule.
    return currentLogInspectionRule.getFileXML(contextOrSession);
  }

  public LocalFile[] getFiles() {
    // Returns a new array, so changes to the array leave files unchanged; the LocalFile elements
    // themselves are shared.
    return files.toArray(new LocalFile[0]);
  }

  public LogInspectionRule getCurrentLogInspectionRule() {
    return currentLogInspectionRule;
  }

  public boolean isCurrentDranoTixRule() {
    // Reads the stored copy. New rules use the blank rule from processRequest.
    return (currentLogInspectionRule.isAuthoritative());
  }

  public int getAlertMinSeverity() {
    return theLogInspectionRule.getAlertMinSeverity();
  }

  public int getSortOrder() {
    return theLogInspectionRule.getSortOrder();
  }

  private void loadLogInspectionRuleMetadatas(TNSession connection) throws Exception {
    // Loads only on the first call; later calls keep the first result, even if the rule ID has
    // changed since.
    if (logInspectionRuleMetadatas == null) {
      logInspectionRuleMetadatas = LogInspectionRuleMetadataPeer.doSelectWhereLogInspectionRuleID(
          theLogInspectionRule.getLogInspectionRuleID(), connection);
    }
  }

  public List<LogInspectionRuleMetadata> getLogInspectionRuleMetadatas() {
    return logInspectionRuleMetadatas;
  }

  public Document getGDLDocument() {
    return gDLDocument;
  }

  public List <String> getGDLNamedControls() {
    return this.gDLNamedControls;
  }

  public List <Integer> getGDLRadioGroupLengths() {
    return this.gDLRadioGroupLengths;
  }

  public List <String> getGDLRadioGroups() {
    return this.gDLRadioGroups;
  }

  /////////////////////////////////////////////////////////////////////////////////
  //Collect the log inspection rule metadata to save
  //A metadata is saved if it was modified and the GDL uses it
  private List<LogInspectionRuleMetadata> getToSaveMetaDatas(LogInspectionRule
      logInspectionRule) throws Exception {
    List<LogInspectionRuleMetadata> toSaveMetadatas =
      new ArrayList<LogInspectionRuleMetadata>();

    // Parses the edited rule's GDL when it is non-empty. Otherwise the earlier gDLDocument is
    // kept, which may be null.
    if (logInspectionRule.getGDL().length() > 0) {
      this.gDLDocument = StringUtilities.parseXmlFile("<GDL>"
          + logInspectionRule.getGDL() + "</GDL>", false);
    }

    if (logInspectionRuleMetadatas != null) {
      // isModified is read after validateAndTranscribeMetadata has run on the list with the
      // provider's values.
      GDLUtilities.validateAndTranscribeMetadata(gDLDocument,
          new MetadataValueProvider(this), logInspectionRuleMetadatas);

      for (LogInspectionRuleMetadata m: logInspectionRuleMetadatas) {
        // A metadata entry is kept only when it is both modified and used in the GDL. An entry
        // that is modified but not referenced is dropped.
        if (m.isModified() && GDLUtilities.inUseInGDL(gDLDocument, m.getName())) {
          toSaveMetadatas.add(m);
        }
      }
    }

    return toSaveMetadatas;
  }

  public boolean isAlert() {
    return theLogInspectionRule.getAlert();
  }

  /**
   * Adapts the bean to IMetadataValueProvider so the GDL utilities can read values and editability
   * from it.
   */
  public class MetadataValueProvider implements IMetadataValueProvider {
    LogInspectionRulePropertiesBean b = null;

    public MetadataValueProvider(LogInspectionRulePropertiesBean b) {
      this.b = b;
    }

    public String getMetadataValue(String metadataName) {
      return b.getMetadataValue(metadataName);
    }

    public boolean isUserEditable(String metadataName) {
      return b.isMetadataEditable(metadataName);
    }

  }

  public String getMetadataValue(String name) {
    // On postback the value always comes from the request, even when that parameter is absent. For
    // example, the name "port" reads "metadata_port".
    if (isPostback()) {
      return getParameterAsString("metadata_" + name);
    }

    // Outside a postback, the first stored entry with a matching name supplies the value. If no
    // entry matches or none are loaded, "" is returned.
    if (logInspectionRuleMetadatas != null) {
      for (LogInspectionRuleMetadata meta: logInspectionRuleMetadatas) {
        if (meta.getName().equals(name)) {
          return meta.getValue();
        }
      }
    }

    return "";
  }

  public boolean isMetadataEditable(String name) {
    // An unknown name, or metadata that has not been loaded, counts as editable.
    if (logInspectionRuleMetadatas != null) {
      for (LogInspectionRuleMetadata meta: logInspectionRuleMetadatas) {
        if (meta.getName().equals(name)) {
          return meta.getUserEditable();
        }
      }
    }

    return true;
  }

  public boolean isAutoAssign() {
    return autoAssign;
  }

  public boolean canEdit() {
    return editable;
  }

  public boolean isRecommendationsIgnored() {
      return (theLogInspectionRule.isIgnoreRecommendations());
    }

  public boolean isRecommendationsIgnorable() {
    return (theLogInspectionRule.isRecommendationsIgnorable());
  }

  public String getRuleID() {
    return additionalParameters.getParameterAsString("ruleID");
  }

  public int getLevel() {
    // The parameter must hold a decimal integer, or parseInt throws NumberFormatException;
    // getPatternType and getDependency have the same rule.
    return Integer.parseInt(additionalParameters.getParameterAsString("level"));
  }

  public String getGroup() {
    return additionalParameters.getParameterAsString("group");
  }

  public String getRuleDescription() {
    return additionalParameters.getParameterAsString("ruleDescription");
  }

  public String getPatterns() {
    return additionalParameters.getParameterAsString("patterns");
  }

  public int getPatternType() {
    return Integer.parseInt(additionalParameters.getParameterAsString("patternType"));
  }

  public String getFrequency() {
    return additionalParameters.getParameterAsString("frequency");
  }

  public String getTimeFrame() {
    return additionalParameters.getParameterAsString("timeFrame");
  }

  public int getDependency() {
    return Integer.parseInt(additionalParameters.getParameterAsString("dependency"));
  }

  public String getDependencyRuleID() {
    return additionalParameters.getParameterAsString("dependencyRuleID");
  }

  public String getDependencyGroupName() {
    return additionalParameters.getParameterAsString("dependencyGroupName");
  }

  public Document getDetails() {
    return details;
  }

  public List<Rights> getRightlist() {
    return rightlist;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////
  //Constants
  public static final int DIALOG_DEFAULT_WIDTH = 650;
  public static final int DIALOG_DEFAULT_HEIGHT = 540;

  /**
   * previousTemplate is compared against this value to decide whether a TOCUSTOM conversion
   * applies.
   */
  public static final int TEMPLATE_OFF = 0;
  public static final int TEMPLATE_BASICRULE = 1;
  
  //Templates
  public static final String TEMPLATE_NAME_BASICRULE = "BASICRULE";

  ///////////////////////////////////////////////////////////////////////////////////////////
  //Counter
  static class LogInspectionRuleOverrideCounter extends OverrideCounter {
    /**
     * Counts override rows matching the criteria that OverrideUtilities builds for this rule.
     */
    public int doCount(Criteria criteria, TNSession session) throws SQLException {
      return LogInspectionRuleOverridePeer.doCount(criteria, session);
    }
  }

  /**
   * One shared counter, passed to getOverrideWarning on every request.
   */
  private static final OverrideCounter COUNTER_INSTANCE = new LogInspectionRuleOverrideCounter();
}
