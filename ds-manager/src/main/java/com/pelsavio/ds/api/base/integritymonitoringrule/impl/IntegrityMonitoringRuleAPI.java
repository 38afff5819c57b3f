/*
 * Serves integrity monitoring rules through the API: list and search, describe, create, modify and
 * delete. Every entry point reads the UserContext from a request attribute. Reads open a
 * TNConnection only around the database query, then turn each IntegrityRule into an
 * IntegrityMonitoringRule with convert. Create and modify send the request body through save,
 * which merges its non-null fields into the row and runs IntegrityRuleSaveCommand. A user-defined
 * rule keeps its settings as template parameters inside its rule XML; save rebuilds that XML from
 * the merged parameters, and convert reads them back out.
 */
package com.pelsavio.ds.api.base.integritymonitoringrule.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.integritymonitoringrule.contract.IIntegrityMonitoringRuleAPI;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRule;
import com.pelsavio.ds.api.base.integritymonitoringrule.objects.IntegrityMonitoringRules;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ForbiddenException;
import com.pelsavio.ds.api.utils.RecommendationsModeUtility;
import com.pelsavio.ds.integrity.IntegrityPluginConstants;
import com.pelsavio.ds.integrity.core.command.IntegrityRuleDeleteCommand;
import com.pelsavio.ds.integrity.core.command.IntegrityRuleSaveCommand;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

/**
 * Keyed by Integer rule IDs, the same type the describe, modify and delete methods take.
 */
public class IntegrityMonitoringRuleAPI extends API<Integer> implements IIntegrityMonitoringRuleAPI {

  /**
   * Registers the fields a SearchFilter may use, each API name paired with a second name. Some
   * pairs differ in a way that matches convert: "lastUpdated" goes with "Issued", which convert
   * fills from getIssued, and "realTimeMonitoringEnabled" goes with "AllowOnChange", which convert
   * fills from getAllowOnChange.
   */
  public IntegrityMonitoringRuleAPI() {
    super(IntegrityRule.getSchemaTableStatic());
    
    addStringSearchColumn("name", "Name");
    addStringSearchColumn("description", "Description");
    addStringSearchColumn("minimumAgentVersion", "MinimumAgentVersion");
    addStringSearchColumn("minimumManagerVersion", "MinimumManagerVersion");
    addChoiceSearchColumn("severity", "Severity", APIEnum.getValueMap(IntegrityMonitoringRule.Severity.class));
    
    addStringSearchColumn("type", "Type");
    addDateSearchColumn("originalIssue", "OriginalIssue");
    addDateSearchColumn("lastUpdated", "Issued");
    addStringSearchColumn("identifier", "Identifier");
    
    addBooleanSearchColumn("alertEnabled", "Alert");
    addBooleanSearchColumn("realTimeMonitoringEnabled", "AllowOnChange");
    addChoiceSearchColumn("recommendationsMode", "RecommendationsMode", APIEnum.getValueMap(IntegrityMonitoringRule.RecommendationsMode.class));
  }

  @Override
  public IntegrityMonitoringRules listIntegrityMonitoringRules(HttpServletRequest request) throws Exception {
    // Delegates with a null filter, so listing shares search's query, counters and conversion.
    return searchIntegrityMonitoringRules(request, null);
  }

  @Override
  public IntegrityMonitoringRules searchIntegrityMonitoringRules(HttpServletRequest request, SearchFilter searchFilter) throws Exception {
    UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
    
    List<IntegrityRule> integrityRuleList = new ArrayList<IntegrityRule>();
    try (TNConnection connection = context.beginConnection()) {
      Criteria criteria = getFilteredCriteria(searchFilter, context);
      integrityRuleList.addAll(IntegrityRulePeer.doSelect(criteria, connection));

      // Set before filterPostProcess gets the same list, while ResponseItemCount is read from the
      // converted list at the end. If post-processing changes the list, the two counts differ.
      request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", integrityRuleList.size());
      filterPostProcess(searchFilter, integrityRuleList);
    }

    IntegrityMonitoringRules responseList = new IntegrityMonitoringRules();
    // Conversion runs after the connection is closed, because convert works from the row and the
    // context and needs no connection.
    for (IntegrityRule integrityRule : integrityRuleList) {
      responseList.add(convert(integrityRule, context));
    }
    
    request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
    return responseList;
  }

  @Override
  public IntegrityMonitoringRule createIntegrityMonitoringRule(HttpServletRequest request, IntegrityMonitoringRule requestIntegrityMonitoringRule) throws Exception {
    UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
    
    // Checked first because save reads the body's fields right away.
    if (requestIntegrityMonitoringRule == null) {
      throw new BadRequestException();
    }
    
    // save fills a fresh IntegrityRule entirely from the request, so a user-defined rule must
    // carry a template here.
    return save(new IntegrityRule(), requestIntegrityMonitoringRule, context);
  }

  @Override
  public IntegrityMonitoringRule describeIntegrityMonitoringRule(HttpServletRequest request, Integer integrityMonitoringRuleID) throws Exception {
    UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

    IntegrityRule integrityRule;
    try (TNConnection connection = context.beginConnection()) {
      integrityRule = IntegrityRulePeer.retrieveByPK(integrityMonitoringRuleID, connection);
    }
    
    return convert(integrityRule, context);
  }

  @Override
  public IntegrityMonitoringRule modifyIntegrityMonitoringRule(HttpServletRequest request, Integer integrityMonitoringRuleID, IntegrityMonitoringRule requestIntegrityMonitoringRule)
      throws Exception {
    UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

    IntegrityRule integrityRule;
    // The rule is loaded before the body check, so the lookup for the ID runs even when the body
    // is missing.
    try (TNConnection connection = context.beginConnection()) {
      integrityRule = IntegrityRulePeer.retrieveByPK(integrityMonitoringRuleID, connection);
    }
    
    if (requestIntegrityMonitoringRule == null) {
      throw new BadRequestException();
    }
    
    return save(integrityRule, requestIntegrityMonitoringRule, context);
  }

  @Override
  public void deleteIntegrityMonitoringRule(HttpServletRequest request, Integer integrityMonitoringRuleID) throws Exception {
    UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
    
    // A null ID is rejected before any command is built.
    if (integrityMonitoringRuleID == null) {
      throw new BadRequestException();
    }
    
    try {
      new IntegrityRuleDeleteCommand(integrityMonitoringRuleID, context).execute();
    }
    catch (ObjectNotFoundSQLException e) {
      // It's ok that the object isn't there.
    }
    catch (Exception ex) {
      // A constraint violation is turned into a validation error with the
      // "error.integrityRuleInUse" resource. Any other failure is rethrown unchanged.
      if (ExceptionUtilities.isIntegrityConstraintViolation(ex)) {
        throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.integrityRuleInUse" ));
      }
      throw ex;
    }
  }

  /**
   * Partial-update merge. A null request field leaves the stored value as it is, so clients send
   * only what changes. Severity and rule XML are edited only for rules that are not authoritative.
   * Alert, real-time monitoring and recommendations mode are handled for both kinds, and the
   * result is the saved row converted back.
   */
  private IntegrityMonitoringRule save(IntegrityRule integrityRule, IntegrityMonitoringRule integrityMonitoringRule, UserContext context) throws Exception {
    if (integrityMonitoringRule.getName() != null) {
      integrityRule.setName(integrityMonitoringRule.getName());
    }

    if (integrityMonitoringRule.getDescription() != null) {
      integrityRule.setDescription(integrityMonitoringRule.getDescription());
    }

    if (!integrityRule.isAuthoritative()) {
      if (integrityMonitoringRule.getSeverity() != null) {
          integrityRule.setSeverity(integrityMonitoringRule.getSeverity().getValue());
      }
      
      // The parameters already stored in the rule XML are the defaults for every template field
      // the request leaves out.
      ParametersImpl additionalParameters = IntegrityRule.getAdditionalParameters(integrityRule.getRuleXML(context));
      // The stored template is used unless the request names one. For a new rule, the next block
      // either replaces it or throws.
      IntegrityMonitoringRule.Template template = IntegrityMonitoringRule.Template.forValue(additionalParameters.getParameterAsInt("template"));
      
      // Tracks whether any template field came from the request. FILE and REGISTRY rebuild their
      // XML only when it is true. CUSTOM does not read it.
      boolean modified = false;
      
      // Naming a template counts as a change by itself. For FILE or REGISTRY, sending only the
      // template regenerates the XML from the stored parameters.
      if (integrityMonitoringRule.getTemplate() != null) {
        template = integrityMonitoringRule.getTemplate();
        modified = true;
      } else {
        if (integrityRule.isNew()) {
          throw new ValidationException(PlatformResources.ERROR_MISSING_TEMPLATE_PARAMETER);
        }
      }
      
      switch(template) {
        case CUSTOM:
          // Without customXML the stored XML stays as it is. The content arrives Base64-encoded
          // and is decoded with the platform default charset, the same charset convert uses to
          // encode it.
          if (integrityMonitoringRule.getCustomXML() != null) {
            try {
              byte[] decoded = Base64.getDecoder().decode(integrityMonitoringRule.getCustomXML());
              integrityRule.setRuleXML(new String(decoded), context);
            }
            catch (IllegalArgumentException ex) {
              // Malformed Base64 makes the decoder throw IllegalArgumentException, which is
              // reported as invalid rule content.
              throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.invalidIntegrityRuleContentInvalid" ));
            }
          }
          break;
        case FILE:
          // The blank check runs after the merge. A request with an empty string fails, and so
          // does switching a rule to FILE when no directory is stored.
          String fileBaseDirectory = additionalParameters.getParameterAsString("baseDirectory");
          if (integrityMonitoringRule.getFileBaseDirectory() != null) {
            fileBaseDirectory = integrityMonitoringRule.getFileBaseDirectory();
            modified = true;
          }
          
          if (fileBaseDirectory == null || fileBaseDirectory.isEmpty()) {
            throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.baseDirectoryCanNotBeBlank"));
          }
          
          // A request value of null keeps the stored boolean. Both true and false count as a
          // change.
          boolean fileIncludeSubDirectories = additionalParameters.getParameterAsBoolean("includeSubDirectories");
          if (integrityMonitoringRule.isFileIncludeSubDirectories() != null) {
            fileIncludeSubDirectories = integrityMonitoringRule.isFileIncludeSubDirectories();
            modified = true;
          }
          
          String fileIncludedValues = additionalParameters.getParameterAsString("includePatterns");
          if (integrityMonitoringRule.getFileIncludedValues() != null) {
            // Null and empty entries are dropped and the rest are joined one per line. For
            // example, {"*.exe", "", null, "*.dll"} becomes "*.exe\n*.dll". An empty array gives
            // "" and still marks a change, which clears the stored patterns.
            fileIncludedValues = Stream.of(integrityMonitoringRule.getFileIncludedValues()).filter(s -> s != null && !s.isEmpty() ).collect(Collectors.joining("\n"));
            modified = true;
          }
          
          String fileExcludedValues = additionalParameters.getParameterAsString("excludePatterns");
          if (integrityMonitoringRule.getFileExcludedValues() != null) {
            fileExcludedValues = Stream.of(integrityMonitoringRule.getFileExcludedValues()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining("\n"));
            modified = true;
          }
          
          String fileAttributes = additionalParameters.getParameterAsString("attributesToMonitor");
          if (integrityMonitoringRule.getFileAttributes() != null) {
            fileAttributes = Stream.of(integrityMonitoringRule.getFileAttributes()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining("\n"));
            modified = true;
          }
          
          if (modified) {
            // The whole XML is regenerated from the merged values, so fields missing from the
            // request keep their stored values in the new XML.
            String templatedXML = IntegrityRule.getBaseDirectoryRule(fileBaseDirectory, fileIncludeSubDirectories, fileIncludedValues, fileExcludedValues, fileAttributes);
            integrityRule.setRuleXML(templatedXML, context);
          }
          break;
        case REGISTRY:
          // Only the key root is checked for blank. The key value may stay null or empty.
          String registryKeyRoot = additionalParameters.getParameterAsString("baseKeyRoot");
          if (integrityMonitoringRule.getRegistryKeyRoot() != null) {
            registryKeyRoot = integrityMonitoringRule.getRegistryKeyRoot();
            modified = true;
          }
          
          if (registryKeyRoot == null || registryKeyRoot.isEmpty()) {
            throw new ValidationException(new Resource(IntegrityPluginConstants.NAMESPACE, "error.baseKeyRootCanNotBeBlank"));
          }
          
          String registryKeyValue = additionalParameters.getParameterAsString("baseKey");
          if (integrityMonitoringRule.getRegistryKeyValue() != null) {
            registryKeyValue = integrityMonitoringRule.getRegistryKeyValue();
            modified = true;
          }
          
          boolean registryIncludeSubKeys = additionalParameters.getParameterAsBoolean("includeSubKeys");
          if (integrityMonitoringRule.isRegistryIncludeSubKeys() != null) {
            registryIncludeSubKeys = integrityMonitoringRule.isRegistryIncludeSubKeys();
            modified = true;
          }
          
          String registryIncludedValues = additionalParameters.getParameterAsString("registryIncludePatterns");
          if (integrityMonitoringRule.getRegistryIncludedValues() != null) {
            // Same filtering and newline joining as the file patterns, so empty entries never
            // reach the stored parameters.
            registryIncludedValues = Stream.of(integrityMonitoringRule.getRegistryIncludedValues()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining("\n"));
            modified = true;
          }
          
          boolean registryIncludeDefaultValue = additionalParameters.getParameterAsBoolean("includeDefaultValue");
          if (integrityMonitoringRule.isRegistryIncludeDefaultValue() != null) {
            registryIncludeDefaultValue = integrityMonitoringRule.isRegistryIncludeDefaultValue();
            modified = true;
          }
          
          String registryExcludedValues = additionalParameters.getParameterAsString("registryExcludePatterns");
          if (integrityMonitoringRule.getRegistryExcludedValues() != null) {
            registryExcludedValues = Stream.of(integrityMonitoringRule.getRegistryExcludedValues()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining("\n"));
            modified = true;
          }
          
          String registryAttributes = additionalParameters.getParameterAsString("registryAttributesToMonitor");
          if (integrityMonitoringRule.getRegistryAttributes() != null) {
            registryAttributes = Stream.of(integrityMonitoringRule.getRegistryAttributes()).filter(s -> s != null && !s.isEmpty()).collect(Collectors.joining("\n"));
            modified = true;
          }
          
          if (modified) {
            // As for FILE, the XML is rebuilt only when at least one registry field or the
            // template came from the request.
            String templatedXML = IntegrityRule.getRegistryValueRule(registryKeyRoot, registryKeyValue, registryIncludeSubKeys, registryIncludeDefaultValue, registryIncludedValues, registryExcludedValues, registryAttributes);
            integrityRule.setRuleXML(templatedXML, context);
          }
          break;
      }
    }
    
    // Applied to authoritative and user-defined rules alike.
    if (integrityMonitoringRule.isAlertEnabled() != null) {
      integrityRule.setAlert(integrityMonitoringRule.isAlertEnabled());
    }
    
    if (integrityMonitoringRule.isRealTimeMonitoringEnabled() != null) {
      integrityRule.setAllowOnChange(integrityMonitoringRule.isRealTimeMonitoringEnabled());
    }
    
    if (integrityMonitoringRule.getRecommendationsMode() != null) {
      // Recommendations mode can only be set on existing authoritative rules
      if ((integrityRule.isNew() || !integrityRule.isAuthoritative())) {
        throw new ValidationException(PlatformResources.ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE);
      }
      
      // For a rule that is not recommendations-ignorable, a requested mode passes the check above
      // but is not applied.
      if (integrityRule.isRecommendationsIgnorable()) {
        if (!RecommendationsModeUtility.isValidMode(integrityMonitoringRule.getRecommendationsMode().getValue())) {
          // The message carries the lowercased enum name that was rejected and the list of valid
          // modes.
          throw new ValidationException(PlatformResources.ERROR_INVALID_RECOMMENDATIONSMODE
              .setFormatObjects(integrityMonitoringRule.getRecommendationsMode().toString().toLowerCase(), RecommendationsModeUtility.getValidModesString()));
        }
        
        integrityRule.setRecommendationsMode(integrityMonitoringRule.getRecommendationsMode().getValue());
      }
    }
    
    try {
      // An authorization failure becomes a ForbiddenException. Every other failure from the
      // command propagates unchanged.
      new IntegrityRuleSaveCommand(integrityRule, false, context).execute();
    }
    catch(AuthorizationException ex) {
      throw new ForbiddenException();
    }
    // The response comes from the row as saved, not from the request body.
    return convert(integrityRule, context);
  }

  /**
   * Builds the API view of a rule. Authoritative rules expose type, issue dates and identifier.
   * User-defined rules expose their template and its parameters instead. The field group that does
   * not apply stays null in the result.
   */
  private IntegrityMonitoringRule convert(IntegrityRule integrityRule, UserContext context) {
    integrityRule.populateSummaryFields(null, null, context);

    String type = null;
    Long originalIssue = null;
    Long lastUpdated = null;
    String identifier = null;
    
    IntegrityMonitoringRule.Template template = null;
    String registryKeyRoot = null;
    String registryKeyValue = null;
    Boolean registryIncludeSubKeys = null;
    String[] registryIncludedValues = null;
    Boolean registryIncludeDefaultValue = null;
    String[] registryExcludedValues = null;
    String[] registryAttributes = null;
    
    String fileBaseDirectory = null;
    Boolean fileIncludeSubDirectories = null;
    String[] fileIncludedValues = null;
    String[] fileExcludedValues = null;
    String[] fileAttributes = null;
    String customXML = null;
    
    // The issue dates are sent as their getTime() values when present, and left null otherwise.
    if (integrityRule.isAuthoritative()) {
      type = integrityRule.getSummaryType();
      
      if (integrityRule.getOriginalIssue() != null) {
        originalIssue = integrityRule.getOriginalIssue().getTime();
      }
      
      if (integrityRule.getIssued() != null) {
        lastUpdated = integrityRule.getIssued().getTime();
      }
      
      identifier = integrityRule.getIdentifier();
    } else {
      // User-defined rule: expose its template parameters
      ParametersImpl additionalParameters = IntegrityRule.getAdditionalParameters(integrityRule.getRuleXML(context));
      template = IntegrityMonitoringRule.Template.forValue(additionalParameters.getParameterAsInt("template"));
      
      switch(template) {
        case CUSTOM:
          // The full rule XML is Base64-encoded with the default charset, the same form that save
          // expects in customXML.
          customXML = Base64.getEncoder().encodeToString(integrityRule.getRuleXML(context).getBytes());
          break;
        case FILE:
          fileBaseDirectory = additionalParameters.getParameterAsString("baseDirectory");
          fileIncludeSubDirectories = additionalParameters.getParameterAsBoolean("includeSubDirectories");
          // The split drops newlines together with any whitespace around them, so "a.txt \n
          // b.txt" gives {"a.txt", "b.txt"}. An empty parameter gives {""}, and save filters that
          // empty entry out again if it is sent back.
          fileIncludedValues = additionalParameters.getParameterAsString("includePatterns").split("\\s*\n\\s*");
          fileExcludedValues = additionalParameters.getParameterAsString("excludePatterns").split("\\s*\n\\s*");
          fileAttributes = additionalParameters.getParameterAsString("attributesToMonitor").split("\\s*\n\\s*");
          break;
        case REGISTRY:
          registryKeyRoot = additionalParameters.getParameterAsString("baseKeyRoot");
          registryKeyValue = additionalParameters.getParameterAsString("baseKey");
          registryIncludeSubKeys = additionalParameters.getParameterAsBoolean("includeSubKeys");
          // Registry patterns and attributes are split the same way as the file patterns above.
          registryIncludedValues = additionalParameters.getParameterAsString("registryIncludePatterns").split("\\s*\n\\s*");
          registryIncludeDefaultValue = additionalParameters.getParameterAsBoolean("includeDefaultValue");
          registryExcludedValues = additionalParameters.getParameterAsString("registryExcludePatterns").split("\\s*\n\\s*");
          registryAttributes = additionalParameters.getParameterAsString("registryAttributesToMonitor").split("\\s*\n\\s*");
          break;
      }
    }
    
    IntegrityMonitoringRule.RecommendationsMode recommendationsMode = null;
    // The mode is shown only for rules whose recommendations can be ignored. Otherwise it stays
    // null, the same rule save uses when deciding whether to apply a mode.
    if (integrityRule.isRecommendationsIgnorable()) {
      recommendationsMode = IntegrityMonitoringRule.RecommendationsMode.forValue(integrityRule.getRecommendationsMode());
    }
    
    // Severity is mapped from its stored value through Severity.forValue, the reverse of the
    // getValue call in save. Alert and real-time monitoring are read straight from the row.
    return new IntegrityMonitoringRule()
        .withID(integrityRule.getIntegrityRuleID())
        .withName(integrityRule.getName())
        .withDescription(integrityRule.getDescription())
        .withMinimumAgentVersion(integrityRule.getSummaryMinimumAgentVersion())
        .withMinimumManagerVersion(integrityRule.getSummaryMinimumManagerVersion())
        .withSeverity(IntegrityMonitoringRule.Severity.forValue(integrityRule.getSeverity()))
        .withType(type)
        .withOriginalIssue(originalIssue)
        .withLastUpdated(lastUpdated)
        .withIdentifier(identifier)
        .withTemplate(template)
        .withRegistryKeyRoot(registryKeyRoot)
        .withRegistryKeyValue(registryKeyValue)
        .withRegistryIncludeSubKeys(registryIncludeSubKeys)
        .withRegistryIncludedValues(registryIncludedValues)
        .withRegistryIncludeDefaultValue(registryIncludeDefaultValue)
        .withRegistryExcludedValues(registryExcludedValues)
        .withRegistryAttributes(registryAttributes)
        .withFileBaseDirectory(fileBaseDirectory)
        .withFileIncludeSubDirectories(fileIncludeSubDirectories)
        .withFileIncludedValues(fileIncludedValues)
        .withFileExcludedValues(fileExcludedValues)
        .withFileAttributes(fileAttributes)
        .withCustomXML(customXML)
        .withAlertEnabled(integrityRule.getAlert())
        .withRealTimeMonitoringEnabled(integrityRule.getAllowOnChange())
        .withRecommendationsMode(recommendationsMode)
        ;
  }
}
