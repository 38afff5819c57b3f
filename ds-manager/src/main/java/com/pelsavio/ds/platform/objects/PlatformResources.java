/*
 * Declares the shared core strings as Resource constants, each pairing CoreNamespace.CNS with a
 * dotted key. Three static methods build Resources whose key ends in a number the caller supplies.
 * The constants are created once, when the class initialises, and every user shares them; the
 * methods create a new Resource on every call. This class never reads string text: it only pairs
 * the namespace with a key and, for licence errors, with format objects.
 */
package com.pelsavio.ds.platform.objects;

/**
 * The core namespace's strings that the whole manager and its plug-ins share: buttons, common
 * labels, fallback error messages and validation errors. Each constant is the key
 * {@code <group>.<name>} of the core strings, where the group is the first word of the constant's
 * name (ERROR_NAME_TOO_LONG is "error.nameTooLong"); single-word constants are in the "all" group.
 * Resources are immutable, so {@code setFormatObjects} on a constant gives a new Resource.
 */
public final class PlatformResources {

    /**
     * Private and empty, so the class is never instantiated; every member is static.
     */
    private PlatformResources() {
    }

    /**
     * After the group, the key is the rest of the constant's name in lower camel case. The first
     * remaining word is lower-cased, each later word starts with a capital, and digits stay where
     * they are. So ASSIGN_SHOW_RECOMMENDED_ASSIGNMENTS gives assign.showRecommendedAssignments,
     * and REPORTS_COMMON_PAST30DAYS gives reports.commonPast30days.
     */
    public static final Resource ALL = new Resource(CoreNamespace.CNS, "all.all");
    public static final Resource ANY = new Resource(CoreNamespace.CNS, "all.any");
    /**
     * Names that differ by one word give keys that differ by that word alone.
     * ASSIGN_ALL_INTERFACES is assign.allInterfaces and ASSIGN_ALL_INTERFACE_TYPES is
     * assign.allInterfaceTypes, and the from and to variants below follow the same pattern. They
     * are separate keys, and one cannot stand in for the other.
     */
    public static final Resource ASSIGN_ALL_INTERFACES = new Resource(CoreNamespace.CNS, "assign.allInterfaces");
    public static final Resource ASSIGN_ALL_INTERFACE_TYPES = new Resource(CoreNamespace.CNS, "assign.allInterfaceTypes");
    public static final Resource ASSIGN_ASSIGN_RULES = new Resource(CoreNamespace.CNS, "assign.assignRules");
    public static final Resource ASSIGN_FROM_ALL_INTERFACES = new Resource(CoreNamespace.CNS, "assign.fromAllInterfaces");
    public static final Resource ASSIGN_FROM_ALL_INTERFACE_TYPES = new Resource(CoreNamespace.CNS, "assign.fromAllInterfaceTypes");
    /**
     * The three show filters (showAll, showAssigned, showNotAssigned) and the two
     * recommended-change filters are all separate keys in the assign group.
     */
    public static final Resource ASSIGN_SHOW_ALL = new Resource(CoreNamespace.CNS, "assign.showAll");
    public static final Resource ASSIGN_SHOW_ASSIGNED = new Resource(CoreNamespace.CNS, "assign.showAssigned");
    public static final Resource ASSIGN_SHOW_NOT_ASSIGNED = new Resource(CoreNamespace.CNS, "assign.showNotAssigned");
    public static final Resource ASSIGN_SHOW_RECOMMENDED_ASSIGNMENTS = new Resource(CoreNamespace.CNS, "assign.showRecommendedAssignments");
    public static final Resource ASSIGN_SHOW_RECOMMENDED_UNASSIGNMENTS = new Resource(CoreNamespace.CNS, "assign.showRecommendedUnassignments");
    public static final Resource ASSIGN_TO_ALL_INTERFACES = new Resource(CoreNamespace.CNS, "assign.toAllInterfaces");
    public static final Resource ASSIGN_TO_ALL_INTERFACE_TYPES = new Resource(CoreNamespace.CNS, "assign.toAllInterfaceTypes");
    public static final Resource ASSIGN_UNASSIGN_RULES = new Resource(CoreNamespace.CNS, "assign.unassignRules");
    /**
     * BLANK sits among the A and B constants because declarations follow the ASCII order of
     * constant names. Its key is still all.blank, because a single-word name goes to the all
     * group. A constant's place in the file says nothing about its group.
     */
    public static final Resource BLANK = new Resource(CoreNamespace.CNS, "all.blank");
    /**
     * Button captions, all in the button group. BUTTON_NEW_DOTS follows the camel-case rule and
     * becomes button.newDots.
     */
    public static final Resource BUTTON_APPLY = new Resource(CoreNamespace.CNS, "button.apply");
    public static final Resource BUTTON_BACK = new Resource(CoreNamespace.CNS, "button.back");
    public static final Resource BUTTON_CANCEL = new Resource(CoreNamespace.CNS, "button.cancel");
    public static final Resource BUTTON_CLOSE = new Resource(CoreNamespace.CNS, "button.close");
    public static final Resource BUTTON_FINISH = new Resource(CoreNamespace.CNS, "button.finish");
    public static final Resource BUTTON_FROM = new Resource(CoreNamespace.CNS, "button.from");
    public static final Resource BUTTON_NEW_DOTS = new Resource(CoreNamespace.CNS, "button.newDots");
    public static final Resource BUTTON_NEXT = new Resource(CoreNamespace.CNS, "button.next");
    public static final Resource BUTTON_OK = new Resource(CoreNamespace.CNS, "button.ok");
    public static final Resource BUTTON_SAVE = new Resource(CoreNamespace.CNS, "button.save");
    public static final Resource BUTTON_SUBMIT = new Resource(CoreNamespace.CNS, "button.submit");
    public static final Resource BUTTON_TO = new Resource(CoreNamespace.CNS, "button.to");
    /**
     * Weekday names are declared in alphabetical order, with Friday first, not in week order. Code
     * that needs them in week order has to arrange them itself.
     */
    public static final Resource DAY_FRIDAY = new Resource(CoreNamespace.CNS, "day.friday");
    public static final Resource DAY_MONDAY = new Resource(CoreNamespace.CNS, "day.monday");
    public static final Resource DAY_SATURDAY = new Resource(CoreNamespace.CNS, "day.saturday");
    public static final Resource DAY_SUNDAY = new Resource(CoreNamespace.CNS, "day.sunday");
    public static final Resource DAY_THURSDAY = new Resource(CoreNamespace.CNS, "day.thursday");
    public static final Resource DAY_TUESDAY = new Resource(CoreNamespace.CNS, "day.tuesday");
    public static final Resource DAY_WEDNESDAY = new Resource(CoreNamespace.CNS, "day.wednesday");
    /**
     * DEFAULT and DEFAULT_FORMAT fall into different groups. The single-word DEFAULT is
     * all.default, while DEFAULT_FORMAT takes DEFAULT as its group and gives default.format.
     * INHERITED and INHERITED_FORMAT further down split the same way.
     */
    public static final Resource DEFAULT = new Resource(CoreNamespace.CNS, "all.default");
    public static final Resource DEFAULT_FORMAT = new Resource(CoreNamespace.CNS, "default.format");
    public static final Resource DIFFERENCE = new Resource(CoreNamespace.CNS, "all.difference");
    /**
     * The error group is the largest. An abbreviation in a name counts as one word and is
     * capitalised only on its first letter, so ERROR_DEPLOYMENT_SCRIPT_AIA_OFF gives
     * error.deploymentScriptAiaOff.
     */
    public static final Resource ERROR_DEPLOYMENT_SCRIPT_AIA_OFF = new Resource(CoreNamespace.CNS, "error.deploymentScriptAiaOff");
    public static final Resource ERROR_DESCRIPTION_TOO_LONG = new Resource(CoreNamespace.CNS, "error.descriptionTooLong");
    /**
     * The ERROR_FALLBACK_ entries keep Fallback inside the key name, as in error.fallbackRights
     * and error.fallbackUnableToSave. They are ordinary error keys with a shared prefix, not a
     * group of their own.
     */
    public static final Resource ERROR_FALLBACK_ENABLE_TO_BLANK_NSX = new Resource(CoreNamespace.CNS, "error.fallbackEnableToBlankNsx");
    public static final Resource ERROR_FALLBACK_FILE_NOT_ALLOWED = new Resource(CoreNamespace.CNS, "error.fallbackFileNotAllowed");
    public static final Resource ERROR_FALLBACK_RIGHTS = new Resource(CoreNamespace.CNS, "error.fallbackRights");
    public static final Resource ERROR_FALLBACK_RIGHTS_GROUP = new Resource(CoreNamespace.CNS, "error.fallbackRightsGroup");
    public static final Resource ERROR_FALLBACK_RIGHTS_HOST = new Resource(CoreNamespace.CNS, "error.fallbackRightsHost");
    public static final Resource ERROR_FALLBACK_RIGHTS_HOST_UPDATE = new Resource(CoreNamespace.CNS, "error.fallbackRightsHostUpdate");
    public static final Resource ERROR_FALLBACK_RIGHTS_SECURITY_PROFILE = new Resource(CoreNamespace.CNS, "error.fallbackRightsSecurityProfile");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_CHECK_IN = new Resource(CoreNamespace.CNS, "error.fallbackUnableToCheckIn");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_CREATE_NEW = new Resource(CoreNamespace.CNS, "error.fallbackUnableToCreateNew");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_DELETE = new Resource(CoreNamespace.CNS, "error.fallbackUnableToDelete");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_LOAD = new Resource(CoreNamespace.CNS, "error.fallbackUnableToLoad");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_PERFORM = new Resource(CoreNamespace.CNS, "error.fallbackUnableToPerform");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_PERFORM_NSX = new Resource(CoreNamespace.CNS, "error.fallbackUnableToPerformNsx");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_PROCESS_FILE = new Resource(CoreNamespace.CNS, "error.fallbackUnableToProcessFile");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemove");
    /**
     * Several removal messages come in pairs: a base key and the same key with a Timeout suffix,
     * as in error.fallbackUnableToRemoveDsva and error.fallbackUnableToRemoveDsvaTimeout. Each
     * half of a pair is a separate key.
     */
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_DSVA = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveDsva");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_DSVA_TIMEOUT = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveDsvaTimeout");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_ENDPOINT_RULE = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveNsxtEndpointRule");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_ENDPOINT_RULE_TIMEOUT = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveNsxtEndpointRuleTimeout");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_SERVICE_CHAIN = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveNsxtServiceChain");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_SERVICE_CHAIN_TIMEOUT = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveNsxtServiceChainTimeout");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_SERVICE_PROFILE = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveNsxtServiceProfile");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_NSXT_SERVICE_PROFILE_TIMEOUT = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveNsxtServiceProfileTimeout");
    /**
     * The NSX_POLICY and NSX_SERVICE_DEPLOYMENT pairs sort after the NSXT_ entries because the
     * underscore comes after T in ASCII. Their keys use NsxPolicy and NsxtEndpointRule exactly as
     * the names spell them.
     */
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_NSX_POLICY = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveNsxPolicy");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_NSX_POLICY_TIMEOUT = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveNsxPolicyTimeout");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_NSX_SERVICE_DEPLOYMENT = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveNsxServiceDeployment");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_REMOVE_NSX_SERVICE_DEPLOYMENT_TIMEOUT = new Resource(CoreNamespace.CNS, "error.fallbackUnableToRemoveNsxServiceDeploymentTimeout");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_SAVE = new Resource(CoreNamespace.CNS, "error.fallbackUnableToSave");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_SAVE_NSX = new Resource(CoreNamespace.CNS, "error.fallbackUnableToSaveNsx");
    public static final Resource ERROR_FALLBACK_UNABLE_TO_UPDATE = new Resource(CoreNamespace.CNS, "error.fallbackUnableToUpdate");
    public static final Resource ERROR_GDL_VALIDATION_FAILED = new Resource(CoreNamespace.CNS, "error.gdlValidationFailed");
    /**
     * The three dependency errors are separate keys: error.invalidDependency,
     * error.invalidDependencyBlank and error.invalidDependencySelf.
     */
    public static final Resource ERROR_INVALID_DEPENDENCY = new Resource(CoreNamespace.CNS, "error.invalidDependency");
    public static final Resource ERROR_INVALID_DEPENDENCY_BLANK = new Resource(CoreNamespace.CNS, "error.invalidDependencyBlank");
    public static final Resource ERROR_INVALID_DEPENDENCY_SELF = new Resource(CoreNamespace.CNS, "error.invalidDependencySelf");
    public static final Resource ERROR_INVALID_EMAIL_ADDRESS = new Resource(CoreNamespace.CNS, "error.invalidEmailAddress");
    public static final Resource ERROR_INVALID_HOST_FILTER_HOST = new Resource(CoreNamespace.CNS, "error.invalidHostFilterHost");
    public static final Resource ERROR_INVALID_INPUT = new Resource(CoreNamespace.CNS, "error.invalidInput");
    public static final Resource ERROR_INVALID_LOCALE = new Resource(CoreNamespace.CNS, "error.invalidLocale");
    /**
     * The agent and the manager minimum-version errors are separate keys,
     * error.invalidMinimumAgentVersion and error.invalidMinimumManagerVersion.
     */
    public static final Resource ERROR_INVALID_MINIMUM_AGENT_VERSION = new Resource(CoreNamespace.CNS, "error.invalidMinimumAgentVersion");
    public static final Resource ERROR_INVALID_MINIMUM_MANAGER_VERSION = new Resource(CoreNamespace.CNS, "error.invalidMinimumManagerVersion");
    /**
     * The port errors are four separate keys: invalidPorts, invalidPortsDuplicate,
     * invalidPortListNull and invalidPortType. PORT_LIST sorts after PORTS_DUPLICATE because S
     * comes before the underscore in ASCII.
     */
    public static final Resource ERROR_INVALID_PORTS = new Resource(CoreNamespace.CNS, "error.invalidPorts");
    public static final Resource ERROR_INVALID_PORTS_DUPLICATE = new Resource(CoreNamespace.CNS, "error.invalidPortsDuplicate");
    public static final Resource ERROR_INVALID_PORT_LIST_NULL = new Resource(CoreNamespace.CNS, "error.invalidPortListNull");
    public static final Resource ERROR_INVALID_PORT_TYPE = new Resource(CoreNamespace.CNS, "error.invalidPortType");
    /**
     * RECOMMENDATIONSMODE is one word in the name, so the key is error.invalidRecommendationsmode
     * with a lower-case m. ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE spells it the same way in
     * its key.
     */
    public static final Resource ERROR_INVALID_RECOMMENDATIONSMODE = new Resource(CoreNamespace.CNS, "error.invalidRecommendationsmode");
    public static final Resource ERROR_INVALID_RULE_SCRIPT = new Resource(CoreNamespace.CNS, "error.invalidRuleScript");
    /**
     * V4 counts as one word, so the key is error.ipInvalidV4, with the V capitalised and the digit
     * after it.
     */
    public static final Resource ERROR_IP_INVALID_V4 = new Resource(CoreNamespace.CNS, "error.ipInvalidV4");
    public static final Resource ERROR_LICENSE_PROCEED = new Resource(CoreNamespace.CNS, "error.licenseProceed");
    public static final Resource ERROR_METADATA_NAME_MUST_BE_VARIABLE = new Resource(CoreNamespace.CNS, "error.metadataNameMustBeVariable");
    public static final Resource ERROR_METADATA_NAME_UNIQUE = new Resource(CoreNamespace.CNS, "error.metadataNameUnique");
    public static final Resource ERROR_MISSING_REPORT_PDF_PASSWORD = new Resource(CoreNamespace.CNS, "error.missingReportPdfPassword");
    public static final Resource ERROR_MISSING_TEMPLATE_PARAMETER = new Resource(CoreNamespace.CNS, "error.missingTemplateParameter");
    public static final Resource ERROR_MULTITENANT_MODE_NOT_ENABLED = new Resource(CoreNamespace.CNS, "error.multitenantModeNotEnabled");
    public static final Resource ERROR_NAME_CANNOT_BE_BLANK = new Resource(CoreNamespace.CNS, "error.nameCannotBeBlank");
    public static final Resource ERROR_NAME_TOO_LONG = new Resource(CoreNamespace.CNS, "error.nameTooLong");
    /**
     * The two SMTP errors are separate keys, and SMTP becomes Smtp in each: error.noSmtpConnect
     * and error.noSmtpSetting.
     */
    public static final Resource ERROR_NO_SMTP_CONNECT = new Resource(CoreNamespace.CNS, "error.noSmtpConnect");
    public static final Resource ERROR_NO_SMTP_SETTING = new Resource(CoreNamespace.CNS, "error.noSmtpSetting");
    public static final Resource ERROR_PACKAGE_NOT_SIGNED = new Resource(CoreNamespace.CNS, "error.packageNotSigned");
    public static final Resource ERROR_PASSWORD_RESET_NOT_AVAILABLE = new Resource(CoreNamespace.CNS, "error.passwordResetNotAvailable");
    /**
     * Like every constant here, this one is built with the two-argument constructor and so carries
     * no format objects. Any values a message needs have to be attached to a Resource derived from
     * it.
     */
    public static final Resource ERROR_RESULTS_TRUNCATED = new Resource(CoreNamespace.CNS, "error.resultsTruncated");
    public static final Resource ERROR_RESULTS_TRUNCATED_NO_TOTAL = new Resource(CoreNamespace.CNS, "error.resultsTruncatedNoTotal");
    public static final Resource ERROR_RULE_TOO_LONG = new Resource(CoreNamespace.CNS, "error.ruleTooLong");
    /**
     * The tenant errors stay in the error group, as in error.tenantNameInUse, rather than forming
     * a tenant group, because only the first word of the name picks the group.
     */
    public static final Resource ERROR_TENANT_ID_DOES_NOT_EXIST = new Resource(CoreNamespace.CNS, "error.tenantIdDoesNotExist");
    public static final Resource ERROR_TENANT_NAME_CAN_NOT_BE_BLANK = new Resource(CoreNamespace.CNS, "error.tenantNameCanNotBeBlank");
    public static final Resource ERROR_TENANT_NAME_DOES_NOT_EXIST = new Resource(CoreNamespace.CNS, "error.tenantNameDoesNotExist");
    public static final Resource ERROR_TENANT_NAME_IN_USE = new Resource(CoreNamespace.CNS, "error.tenantNameInUse");
    public static final Resource ERROR_TENANT_NAME_RESERVED = new Resource(CoreNamespace.CNS, "error.tenantNameReserved");
    public static final Resource ERROR_TENANT_NAME_TOO_LONG = new Resource(CoreNamespace.CNS, "error.tenantNameTooLong");
    /**
     * The ERROR_UNABLE_TO_ keys are distinct from the ERROR_FALLBACK_UNABLE_TO_ ones above.
     * error.unableToUpdateComponent and error.fallbackUnableToUpdate are different keys, so
     * swapping one constant for the other changes which text is looked up.
     */
    public static final Resource ERROR_UNABLE_TO_AUTHENTICATE_AS = new Resource(CoreNamespace.CNS, "error.unableToAuthenticateAs");
    public static final Resource ERROR_UNABLE_TO_CANCEL_RECOMMENDATION_SCAN = new Resource(CoreNamespace.CNS, "error.unableToCancelRecommendationScan");
    public static final Resource ERROR_UNABLE_TO_CLEAR_RECOMMENDATIONS = new Resource(CoreNamespace.CNS, "error.unableToClearRecommendations");
    public static final Resource ERROR_UNABLE_TO_COMPILE_XML = new Resource(CoreNamespace.CNS, "error.unableToCompileXml");
    public static final Resource ERROR_UNABLE_TO_COMPLETE_WIZARD = new Resource(CoreNamespace.CNS, "error.unableToCompleteWizard");
    public static final Resource ERROR_UNABLE_TO_ROLLBACK_COMPONENT = new Resource(CoreNamespace.CNS, "error.unableToRollbackComponent");
    public static final Resource ERROR_UNABLE_TO_SCAN_FOR_RECOMMENDATIONS = new Resource(CoreNamespace.CNS, "error.unableToScanForRecommendations");
    public static final Resource ERROR_UNABLE_TO_UPDATE_COMPONENT = new Resource(CoreNamespace.CNS, "error.unableToUpdateComponent");
    public static final Resource ERROR_USERNAME_CAN_NOT_BE_BLANK = new Resource(CoreNamespace.CNS, "error.usernameCanNotBeBlank");
    public static final Resource ERROR_USERNAME_LENGTH = new Resource(CoreNamespace.CNS, "error.usernameLength");
    public static final Resource ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE = new Resource(CoreNamespace.CNS, "error.userDefinedRuleRecommendationsmode");
    /**
     * Severity labels in the event group: severityError, severityInfo and severityWarning.
     */
    public static final Resource EVENT_SEVERITY_ERROR = new Resource(CoreNamespace.CNS, "event.severityError");
    public static final Resource EVENT_SEVERITY_INFO = new Resource(CoreNamespace.CNS, "event.severityInfo");
    public static final Resource EVENT_SEVERITY_WARNING = new Resource(CoreNamespace.CNS, "event.severityWarning");
    public static final Resource EXPORTTEXT_ICON = new Resource(CoreNamespace.CNS, "exporttext.icon");
    /**
     * FORMAT_DATETIMEWS_24HOUR gives format.datetimews24hour. The underscore before 24 is dropped,
     * and because a digit has no case the letters after it stay lower-case.
     */
    public static final Resource FORMAT_DATETIMEWS_24HOUR = new Resource(CoreNamespace.CNS, "format.datetimews24hour");
    /**
     * Even long names give one camel-case key with no nesting below the group, for example
     * hostbar.hostsUsingSecurityProfileAndAllSubprofiles.
     */
    public static final Resource HOSTBAR_ALL_HOSTS = new Resource(CoreNamespace.CNS, "hostbar.allHosts");
    public static final Resource HOSTBAR_HOST = new Resource(CoreNamespace.CNS, "hostbar.host");
    public static final Resource HOSTBAR_HOSTS_IN_GROUP = new Resource(CoreNamespace.CNS, "hostbar.hostsInGroup");
    public static final Resource HOSTBAR_HOSTS_IN_GROUP_AND_ALL_SUBGROUPS = new Resource(CoreNamespace.CNS, "hostbar.hostsInGroupAndAllSubgroups");
    public static final Resource HOSTBAR_HOSTS_IN_SECURITY_PROFILE = new Resource(CoreNamespace.CNS, "hostbar.hostsInSecurityProfile");
    public static final Resource HOSTBAR_HOSTS_IN_SMART_FOLDER = new Resource(CoreNamespace.CNS, "hostbar.hostsInSmartFolder");
    public static final Resource HOSTBAR_HOSTS_USING_SECURITY_PROFILE_AND_ALL_SUBPROFILES = new Resource(CoreNamespace.CNS, "hostbar.hostsUsingSecurityProfileAndAllSubprofiles");
    public static final Resource HOSTBAR_LABEL = new Resource(CoreNamespace.CNS, "hostbar.label");
    public static final Resource HOSTBAR_MY_HOSTS = new Resource(CoreNamespace.CNS, "hostbar.myHosts");
    /**
     * The key is hostgroup.null; null here is only a word in the key, not a Java null.
     */
    public static final Resource HOSTGROUP_NULL = new Resource(CoreNamespace.CNS, "hostgroup.null");
    /**
     * HOUR is a single word, so its key is all.hour. The single-word constants further down
     * (LOADING, MULTIPLE, NA, NEVER and the rest) follow the same rule.
     */
    public static final Resource HOUR = new Resource(CoreNamespace.CNS, "all.hour");
    public static final Resource INHERITED = new Resource(CoreNamespace.CNS, "all.inherited");
    public static final Resource INHERITED_FORMAT = new Resource(CoreNamespace.CNS, "inherited.format");
    /**
     * The install-state keys are install.notInstalled, install.notSupported and
     * install.noAgentPackage. install.notSupported is a different key from not.supported below.
     */
    public static final Resource INSTALL_NOT_INSTALLED = new Resource(CoreNamespace.CNS, "install.notInstalled");
    public static final Resource INSTALL_NOT_SUPPORTED = new Resource(CoreNamespace.CNS, "install.notSupported");
    public static final Resource INSTALL_NO_AGENT_PACKAGE = new Resource(CoreNamespace.CNS, "install.noAgentPackage");
    public static final Resource LOADING = new Resource(CoreNamespace.CNS, "all.loading");
    public static final Resource MULTIPLE = new Resource(CoreNamespace.CNS, "all.multiple");
    public static final Resource NA = new Resource(CoreNamespace.CNS, "all.na");
    public static final Resource NEVER = new Resource(CoreNamespace.CNS, "all.never");
    /**
     * NO, NOLIMIT, NONE and NOTE all go to the all group. NO_ALERTS and NOT_ACTIVATED take NO and
     * NOT as their groups, giving no.alerts and not.activated, so all.no and no.alerts are
     * unrelated keys.
     */
    public static final Resource NO = new Resource(CoreNamespace.CNS, "all.no");
    public static final Resource NOLIMIT = new Resource(CoreNamespace.CNS, "all.nolimit");
    public static final Resource NONE = new Resource(CoreNamespace.CNS, "all.none");
    public static final Resource NOTE = new Resource(CoreNamespace.CNS, "all.note");
    public static final Resource NOT_ACTIVATED = new Resource(CoreNamespace.CNS, "not.activated");
    public static final Resource NOT_LICENSED = new Resource(CoreNamespace.CNS, "not.licensed");
    public static final Resource NOT_SUPPORTED = new Resource(CoreNamespace.CNS, "not.supported");
    /**
     * not.supportedDockerNotInstalled and not.supportedNsxLicenseLimited are separate keys in the
     * not group. They share the word supported with not.supported but are not nested under it.
     */
    public static final Resource NOT_SUPPORTED_DOCKER_NOT_INSTALLED = new Resource(CoreNamespace.CNS, "not.supportedDockerNotInstalled");
    public static final Resource NOT_SUPPORTED_NSX_LICENSE_LIMITED = new Resource(CoreNamespace.CNS, "not.supportedNsxLicenseLimited");
    /**
     * NO_ALERTS comes after the NOT_ entries, and NOTE before them, because the underscore sorts
     * after every capital letter in ASCII.
     */
    public static final Resource NO_ALERTS = new Resource(CoreNamespace.CNS, "no.alerts");
    public static final Resource OFF = new Resource(CoreNamespace.CNS, "all.off");
    public static final Resource ON = new Resource(CoreNamespace.CNS, "all.on");
    public static final Resource OVERRIDE_SECURITY_PROFILE_FEATURE = new Resource(CoreNamespace.CNS, "override.securityProfileFeature");
    /**
     * Paging texts. The start and end pieces for groups and items are separate keys, such as
     * paging.groupStringStart and paging.groupStringEnd.
     */
    public static final Resource PAGING_BACK = new Resource(CoreNamespace.CNS, "paging.back");
    public static final Resource PAGING_FIRST = new Resource(CoreNamespace.CNS, "paging.first");
    public static final Resource PAGING_GROUP_STRING_END = new Resource(CoreNamespace.CNS, "paging.groupStringEnd");
    public static final Resource PAGING_GROUP_STRING_START = new Resource(CoreNamespace.CNS, "paging.groupStringStart");
    public static final Resource PAGING_ITEM_STRING_END = new Resource(CoreNamespace.CNS, "paging.itemStringEnd");
    public static final Resource PAGING_ITEM_STRING_START = new Resource(CoreNamespace.CNS, "paging.itemStringStart");
    public static final Resource PAGING_LAST = new Resource(CoreNamespace.CNS, "paging.last");
    public static final Resource PAGING_NEXT = new Resource(CoreNamespace.CNS, "paging.next");
    /**
     * The password group holds two sets, error messages (errorCannotBeBlank and the rest) and rule
     * texts (ruleHeader and the rest). PASSWORD_ERROR_REQUIRE_MIX and PASSWORD_RULE_REQUIRE_MIXED
     * use different words, so their keys end errorRequireMix and ruleRequireMixed.
     */
    public static final Resource PASSWORD_ERROR_CANNOT_BE_BLANK = new Resource(CoreNamespace.CNS, "password.errorCannotBeBlank");
    public static final Resource PASSWORD_ERROR_CANNOT_REUSE = new Resource(CoreNamespace.CNS, "password.errorCannotReuse");
    public static final Resource PASSWORD_ERROR_DO_NOT_MATCH = new Resource(CoreNamespace.CNS, "password.errorDoNotMatch");
    public static final Resource PASSWORD_ERROR_MUST_MATCH = new Resource(CoreNamespace.CNS, "password.errorMustMatch");
    public static final Resource PASSWORD_ERROR_NOT_LONG_ENOUGH = new Resource(CoreNamespace.CNS, "password.errorNotLongEnough");
    public static final Resource PASSWORD_ERROR_REQUIRE_CASE = new Resource(CoreNamespace.CNS, "password.errorRequireCase");
    public static final Resource PASSWORD_ERROR_REQUIRE_MIX = new Resource(CoreNamespace.CNS, "password.errorRequireMix");
    public static final Resource PASSWORD_ERROR_REQUIRE_NOT_SAME_AS_USER = new Resource(CoreNamespace.CNS, "password.errorRequireNotSameAsUser");
    public static final Resource PASSWORD_ERROR_REQUIRE_SPECIAL = new Resource(CoreNamespace.CNS, "password.errorRequireSpecial");
    public static final Resource PASSWORD_ERROR_TOO_LONG = new Resource(CoreNamespace.CNS, "password.errorTooLong");
    public static final Resource PASSWORD_ERROR_TRIM = new Resource(CoreNamespace.CNS, "password.errorTrim");
    public static final Resource PASSWORD_RULE_HEADER = new Resource(CoreNamespace.CNS, "password.ruleHeader");
    public static final Resource PASSWORD_RULE_LENGTH = new Resource(CoreNamespace.CNS, "password.ruleLength");
    public static final Resource PASSWORD_RULE_REQUIRE_CASE = new Resource(CoreNamespace.CNS, "password.ruleRequireCase");
    public static final Resource PASSWORD_RULE_REQUIRE_MIXED = new Resource(CoreNamespace.CNS, "password.ruleRequireMixed");
    public static final Resource PASSWORD_RULE_REQUIRE_NOT_SAME_AS_USER = new Resource(CoreNamespace.CNS, "password.ruleRequireNotSameAsUser");
    public static final Resource PASSWORD_RULE_REQUIRE_SPECIAL = new Resource(CoreNamespace.CNS, "password.ruleRequireSpecial");
    /**
     * PERCENT_OF_TOTAL and REAL_TIME each split at the first underscore, giving percent.ofTotal
     * and real.time.
     */
    public static final Resource PERCENT_OF_TOTAL = new Resource(CoreNamespace.CNS, "percent.ofTotal");
    public static final Resource REAL_TIME = new Resource(CoreNamespace.CNS, "real.time");
    /**
     * The scan and clear action labels here, such as recommendation.scanForRecommendations, are
     * different keys from the error keys for the same actions, such as
     * error.unableToScanForRecommendations.
     */
    public static final Resource RECOMMENDATION_AUTO_APPLY_RECOMMENDED = new Resource(CoreNamespace.CNS, "recommendation.autoApplyRecommended");
    public static final Resource RECOMMENDATION_AUTO_APPLY_UNASSIGNED = new Resource(CoreNamespace.CNS, "recommendation.autoApplyUnassigned");
    public static final Resource RECOMMENDATION_CANCEL_RECOMMENDATION_SCAN = new Resource(CoreNamespace.CNS, "recommendation.cancelRecommendationScan");
    public static final Resource RECOMMENDATION_CLEAR_RECOMMENDATIONS = new Resource(CoreNamespace.CNS, "recommendation.clearRecommendations");
    public static final Resource RECOMMENDATION_CURRENT_STATUS = new Resource(CoreNamespace.CNS, "recommendation.currentStatus");
    public static final Resource RECOMMENDATION_LAST_RECOMMENDATION_DATE = new Resource(CoreNamespace.CNS, "recommendation.lastRecommendationDate");
    /**
     * There are two no-recommendation texts, recommendation.noRecommendations and
     * recommendation.noUnresolvedRecommendations, alongside the recommendations and
     * unresolvedRecommendations labels.
     */
    public static final Resource RECOMMENDATION_NO_RECOMMENDATIONS = new Resource(CoreNamespace.CNS, "recommendation.noRecommendations");
    public static final Resource RECOMMENDATION_NO_UNRESOLVED_RECOMMENDATIONS = new Resource(CoreNamespace.CNS, "recommendation.noUnresolvedRecommendations");
    public static final Resource RECOMMENDATION_RECOMMENDATIONS = new Resource(CoreNamespace.CNS, "recommendation.recommendations");
    public static final Resource RECOMMENDATION_RECOMMENDATIONS_NOT_AVAILABLE = new Resource(CoreNamespace.CNS, "recommendation.recommendationsNotAvailable");
    public static final Resource RECOMMENDATION_RECOMMENDATIONS_OUT_OF_DATE = new Resource(CoreNamespace.CNS, "recommendation.recommendationsOutOfDate");
    public static final Resource RECOMMENDATION_SCAN_FOR_RECOMMENDATIONS = new Resource(CoreNamespace.CNS, "recommendation.scanForRecommendations");
    public static final Resource RECOMMENDATION_UNRESOLVED_RECOMMENDATIONS = new Resource(CoreNamespace.CNS, "recommendation.unresolvedRecommendations");
    public static final Resource REPORTS_COMMON_PAST30DAYS = new Resource(CoreNamespace.CNS, "reports.commonPast30days");
    /**
     * RULE and RULES are all.rule and all.rules. RULES_ASSIGNED_FROM_PARENT and RULE_HAS_OPTIONS
     * fall into two different groups, rules and rule, because the first words of their names
     * differ.
     */
    public static final Resource RULE = new Resource(CoreNamespace.CNS, "all.rule");
    public static final Resource RULES = new Resource(CoreNamespace.CNS, "all.rules");
    public static final Resource RULES_ASSIGNED_FROM_PARENT = new Resource(CoreNamespace.CNS, "rules.assignedFromParent");
    public static final Resource RULE_HAS_OPTIONS = new Resource(CoreNamespace.CNS, "rule.hasOptions");
    public static final Resource RULE_REQUIRES_CONFIGURATION = new Resource(CoreNamespace.CNS, "rule.requiresConfiguration");
    /**
     * SETTINGS and SETTING are different first words, so SETTING_YES_DONTSAVE gives
     * setting.yesDontsave in a setting group, while the three entries above it use settings.
     * VIAHEATBEAT is one word in the name, giving settings.yesViaheatbeat.
     */
    public static final Resource SETTINGS_GLOBAL = new Resource(CoreNamespace.CNS, "settings.global");
    public static final Resource SETTINGS_WARNING_INVALID_PARAMETER = new Resource(CoreNamespace.CNS, "settings.warningInvalidParameter");
    public static final Resource SETTINGS_YES_JUSTAGGREGATE = new Resource(CoreNamespace.CNS, "settings.yesJustaggregate");
    public static final Resource SETTINGS_YES_VIAHEATBEAT = new Resource(CoreNamespace.CNS, "settings.yesViaheatbeat");
    public static final Resource SETTING_YES_DONTSAVE = new Resource(CoreNamespace.CNS, "setting.yesDontsave");
    public static final Resource SYSTEM = new Resource(CoreNamespace.CNS, "all.system");
    /**
     * The four calculated-similar-objects texts (Max, None, Plural, Single) are separate keys, so
     * the caller picks one for each case.
     */
    public static final Resource TAGGING_CALCULATED_SIMILAR_OBJECTS_MAX = new Resource(CoreNamespace.CNS, "tagging.calculatedSimilarObjectsMax");
    public static final Resource TAGGING_CALCULATED_SIMILAR_OBJECTS_NONE = new Resource(CoreNamespace.CNS, "tagging.calculatedSimilarObjectsNone");
    public static final Resource TAGGING_CALCULATED_SIMILAR_OBJECTS_PLURAL = new Resource(CoreNamespace.CNS, "tagging.calculatedSimilarObjectsPlural");
    public static final Resource TAGGING_CALCULATED_SIMILAR_OBJECTS_SINGLE = new Resource(CoreNamespace.CNS, "tagging.calculatedSimilarObjectsSingle");
    /**
     * TAGFILTER is one word in the name, so the help key is tagging.tagfilterHelp, while the
     * states are tagging.tagged and tagging.notTagged.
     */
    public static final Resource TAGGING_NOT_TAGGED = new Resource(CoreNamespace.CNS, "tagging.notTagged");
    public static final Resource TAGGING_TAGFILTER_HELP = new Resource(CoreNamespace.CNS, "tagging.tagfilterHelp");
    public static final Resource TAGGING_TAGGED = new Resource(CoreNamespace.CNS, "tagging.tagged");
    /**
     * TAGHISTORYTAB on its own is all.taghistorytab. With a further word it becomes the
     * taghistorytab group, as in taghistorytab.addComment.
     */
    public static final Resource TAGHISTORYTAB = new Resource(CoreNamespace.CNS, "all.taghistorytab");
    public static final Resource TAGHISTORYTAB_ADD_COMMENT = new Resource(CoreNamespace.CNS, "taghistorytab.addComment");
    public static final Resource TAGHISTORYTAB_ADD_TAGS = new Resource(CoreNamespace.CNS, "taghistorytab.addTags");
    public static final Resource TAGHISTORYTAB_FIELDSET_HISTORY = new Resource(CoreNamespace.CNS, "taghistorytab.fieldsetHistory");
    public static final Resource TAGHISTORYTAB_FIELDSET_TAGS = new Resource(CoreNamespace.CNS, "taghistorytab.fieldsetTags");
    public static final Resource TAGHISTORYTAB_REMOVE_TAGS = new Resource(CoreNamespace.CNS, "taghistorytab.removeTags");
    /**
     * TAG, TAGGING, TAGHISTORYTAB, TAGS and TAGWIZARD are five distinct groups.
     * TAG_UPDATE_IS_DEFINED_TAG_TYPE is declared after every TAGWIZARD_ entry because the
     * underscore sorts last.
     */
    public static final Resource TAGS_NO_TAGS = new Resource(CoreNamespace.CNS, "tags.noTags");
    public static final Resource TAGS_NO_TAGS_APPLIED = new Resource(CoreNamespace.CNS, "tags.noTagsApplied");
    public static final Resource TAGWIZARD_ADD_SUMMARY = new Resource(CoreNamespace.CNS, "tagwizard.addSummary");
    public static final Resource TAGWIZARD_AUTO_TAG_RULE_SUCCESSFULLY_CREATED = new Resource(CoreNamespace.CNS, "tagwizard.autoTagRuleSuccessfullyCreated");
    public static final Resource TAGWIZARD_DELETE_SUMMARY = new Resource(CoreNamespace.CNS, "tagwizard.deleteSummary");
    public static final Resource TAGWIZARD_ERROR_COMMENT_REQUIRED = new Resource(CoreNamespace.CNS, "tagwizard.errorCommentRequired");
    public static final Resource TAGWIZARD_ERROR_MESSAGE = new Resource(CoreNamespace.CNS, "tagwizard.errorMessage");
    public static final Resource TAGWIZARD_ERROR_MUST_CHOOSE_PAST_OR_FUTURE = new Resource(CoreNamespace.CNS, "tagwizard.errorMustChoosePastOrFuture");
    public static final Resource TAGWIZARD_ERROR_NO_RIGHT_TO_DELETE_TAGS = new Resource(CoreNamespace.CNS, "tagwizard.errorNoRightToDeleteTags");
    public static final Resource TAGWIZARD_ERROR_NO_RIGHT_TO_TAG = new Resource(CoreNamespace.CNS, "tagwizard.errorNoRightToTag");
    public static final Resource TAGWIZARD_ERROR_NO_SIMILAR_PROPERIES_SELECTED = new Resource(CoreNamespace.CNS, "tagwizard.errorNoSimilarProperiesSelected");
    public static final Resource TAGWIZARD_ERROR_NO_TAGS_SELECTED_FOR_REMOVE = new Resource(CoreNamespace.CNS, "tagwizard.errorNoTagsSelectedForRemove");
    public static final Resource TAGWIZARD_ERROR_TAG_CAN_NOT_DELETE_IN_USE = new Resource(CoreNamespace.CNS, "tagwizard.errorTagCanNotDeleteInUse");
    public static final Resource TAGWIZARD_ERROR_TAG_DOES_NOT_EXIST_FOR_DELETE = new Resource(CoreNamespace.CNS, "tagwizard.errorTagDoesNotExistForDelete");
    /**
     * The past and future choices and their preamble are separate keys.
     * TAGWIZARD_ERROR_MUST_CHOOSE_PAST_OR_FUTURE is the matching error in the same group.
     */
    public static final Resource TAGWIZARD_FUTURE = new Resource(CoreNamespace.CNS, "tagwizard.future");
    public static final Resource TAGWIZARD_JUST_IDS = new Resource(CoreNamespace.CNS, "tagwizard.justIds");
    public static final Resource TAGWIZARD_PAST = new Resource(CoreNamespace.CNS, "tagwizard.past");
    public static final Resource TAGWIZARD_PAST_FUTURE_PREAMBLE = new Resource(CoreNamespace.CNS, "tagwizard.pastFuturePreamble");
    /**
     * The tag wizard's add, delete and remove flows each have a getting-ready progress text, a
     * progress header, a summary and a success text. All of them are separate keys, such as
     * tagwizard.progressHeaderAdd and tagwizard.successfullyRemoved.
     */
    public static final Resource TAGWIZARD_PROGRESS_GETTING_READY_TO_ADD = new Resource(CoreNamespace.CNS, "tagwizard.progressGettingReadyToAdd");
    public static final Resource TAGWIZARD_PROGRESS_GETTING_READY_TO_DELETE = new Resource(CoreNamespace.CNS, "tagwizard.progressGettingReadyToDelete");
    public static final Resource TAGWIZARD_PROGRESS_GETTING_READY_TO_REMOVE = new Resource(CoreNamespace.CNS, "tagwizard.progressGettingReadyToRemove");
    public static final Resource TAGWIZARD_PROGRESS_HEADER_ADD = new Resource(CoreNamespace.CNS, "tagwizard.progressHeaderAdd");
    public static final Resource TAGWIZARD_PROGRESS_HEADER_DELETE = new Resource(CoreNamespace.CNS, "tagwizard.progressHeaderDelete");
    public static final Resource TAGWIZARD_PROGRESS_HEADER_REMOVE = new Resource(CoreNamespace.CNS, "tagwizard.progressHeaderRemove");
    public static final Resource TAGWIZARD_REMOVE_SUMMARY = new Resource(CoreNamespace.CNS, "tagwizard.removeSummary");
    public static final Resource TAGWIZARD_SIMILAR_EXPLANATION = new Resource(CoreNamespace.CNS, "tagwizard.similarExplanation");
    public static final Resource TAGWIZARD_SIMILAR_PAST_FUTURE = new Resource(CoreNamespace.CNS, "tagwizard.similarPastFuture");
    public static final Resource TAGWIZARD_SUCCESS = new Resource(CoreNamespace.CNS, "tagwizard.success");
    public static final Resource TAGWIZARD_SUCCESSFULLY_ADDED = new Resource(CoreNamespace.CNS, "tagwizard.successfullyAdded");
    public static final Resource TAGWIZARD_SUCCESSFULLY_DELETED = new Resource(CoreNamespace.CNS, "tagwizard.successfullyDeleted");
    public static final Resource TAGWIZARD_SUCCESSFULLY_REMOVED = new Resource(CoreNamespace.CNS, "tagwizard.successfullyRemoved");
    public static final Resource TAG_UPDATE_IS_DEFINED_TAG_TYPE = new Resource(CoreNamespace.CNS, "tag.updateIsDefinedTagType");
    /**
     * PREVIOUSMONTH is one word in the name, so the key is timebar.previousmonth, all lower-case.
     */
    public static final Resource TIMEBAR_PREVIOUSMONTH = new Resource(CoreNamespace.CNS, "timebar.previousmonth");
    /**
     * UNKNOWN is all.unknown, while UNKNOWN_ADMINISTRATOR and UNKNOWN_HOSTNAME use unknown as
     * their group.
     */
    public static final Resource UNKNOWN = new Resource(CoreNamespace.CNS, "all.unknown");
    public static final Resource UNKNOWN_ADMINISTRATOR = new Resource(CoreNamespace.CNS, "unknown.administrator");
    public static final Resource UNKNOWN_HOSTNAME = new Resource(CoreNamespace.CNS, "unknown.hostname");
    /**
     * Both alert-status texts share the alertStatus prefix within the widget group:
     * widget.alertStatusAgo and widget.alertStatusLatestAlerts.
     */
    public static final Resource WIDGET_ALERT_STATUS_AGO = new Resource(CoreNamespace.CNS, "widget.alertStatusAgo");
    public static final Resource WIDGET_ALERT_STATUS_LATEST_ALERTS = new Resource(CoreNamespace.CNS, "widget.alertStatusLatestAlerts");
    public static final Resource WIDGET_NO_INFORMATION = new Resource(CoreNamespace.CNS, "widget.noInformation");
    /**
     * YES ends the ASCII-ordered run and belongs to the all group, with NO, ON and OFF.
     */
    public static final Resource YES = new Resource(CoreNamespace.CNS, "all.yes");

    /**
     * @return the name of an event origin (where an event was produced), as the event lists show it
     */
    public static Resource getOriginResource(int origin) {
        // Builds the key from the number on every call. Origin 3 gives all.eventOrigin.3 and -1
        // gives all.eventOrigin.-1, a third dotted part under the all group. The method accepts
        // any int and creates a new Resource on each call.
        return new Resource(CoreNamespace.CNS, "all.eventOrigin." + origin);
    }

    /**
     * @return the message of a licence error code, formatted with what it names (the activation
     *         code, or the module and the module it requires)
     */
    public static Resource getLicenseErrorResource(int errorCode, Object... formatObjects) {
        // The key is error.license.<code>, so code 5 gives error.license.5. The format objects go
        // to the three-argument constructor unchanged. Calling with no extra arguments passes an
        // empty array, while an explicit null argument passes null.
        return new Resource(CoreNamespace.CNS, "error.license." + errorCode, formatObjects);
    }

    /**
     * @return the message of a licence error code that several activation codes share (they are
     *         listed after it)
     */
    public static Resource getLicenseErrorMultipleResource(int errorCode) {
        // The same code gives a different key here than in the single-code variant: 5 gives
        // error.license.multiple.5 rather than error.license.5. This uses the two-argument
        // constructor, so no format objects are attached.
        return new Resource(CoreNamespace.CNS, "error.license.multiple." + errorCode);
    }
}
