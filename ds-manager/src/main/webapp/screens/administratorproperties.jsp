<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AdministratorPropertiesBean" %><%
	AdministratorPropertiesBean model = (AdministratorPropertiesBean) request.getAttribute("model");
	boolean identityLocked = model.isDirectory();
	boolean canUpdate = model.canUpdate();
	List<String> timeZones = new ArrayList<String>(Arrays.asList(java.util.TimeZone.getAvailableIDs()));
	Collections.sort(timeZones);
	String[] rates = { "statusRefreshRate", "hostsRefreshRate", "alertsRefreshRate", "hostGeneralRefreshRate" };
	String[] rateValues = { model.getStatusRefreshRate(), model.getHostsRefreshRate(), model.getAlertsRefreshRate(), model.getHostGeneralRefreshRate() };
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("administratorID", model.getAdministratorID()) %>
<% if (model.isDirectory()) { %><p><%= h(model.getSynchronizedMessage()) %></p><% } %>
<fieldset><legend><%= h(rm.getString("administratorProperties.general")) %></legend>
<table>
<%= field(rm.getString("administratorProperties.username"), model.isExternal() || identityLocked ? h(model.getUsername()) : text("adminAcct", model.getUsername())) %>
<% if (model.isNew()) { %>
<%= field(rm.getString("administratorProperties.password"), password("adminPass", model.getPassword())) %>
<%= field(rm.getString("administratorProperties.confirmPassword"), password("adminPass2", model.getPassword2())) %>
<%= field("", hbr(model.getPasswordRules())) %>
<% } else if (!model.isExternal()) { %>
<%= field(rm.getString("administratorProperties.password"), h(model.getPasswordMessage()) + " " + openButton(rm.getString("administratorProperties.setPassword"), "SetPassword.screen?administratorID=" + model.getAdministratorID())) %>
<% } %>
<%= field(rm.getString("administratorProperties.name"), text("name", model.getName(), identityLocked)) %>
<%= field(rm.getString("administratorProperties.description"), area("description", model.getDescription())) %>
<% if (!model.isSingleUser()) { %>
<%= field(rm.getString("administratorProperties.role"), (canUpdate && !model.isExternal() ? select("administratorRoleID", model.getAdministratorRoles(), "administratorRoleID", "name", model.getAdministratorRoleID(), null)
	: select("administratorRoleID", model.getAdministratorRoles(), "administratorRoleID", "name", model.getAdministratorRoleID(), null).replace("<select ", "<select disabled=\"disabled\" "))
	+ (canUpdate && !model.isExternal() ? " " + openButton(rm.getString("administratorProperties.newRole"), "AdministratorRoleProperties.screen?administratorRoleID=0") : "")) %>
<% } %>
<%= field("", check("active", !model.isActive(), rm.getString("administratorProperties.locked"))) %>
<% if (!model.isExternal()) { %>
<%= field("", check("passwordNeverExpires", model.getPasswordNeverExpires(), rm.getString("administratorProperties.passwordNeverExpires"))) %>
<% } %>
<%= field(rm.getString("administratorProperties.mfa"), h(rm.getString(model.getMfaEnabled() ? "administratorProperties.mfa.enabled" : "administratorProperties.mfa.disabled"))
	+ " " + (model.getMfaEnabled() ? scriptButton(rm.getString("administratorProperties.disableMfa"), "confirmPost(" + js(rm.getString("administratorProperties.disableMfa.confirm")) + ",'DISABLEMFA','');")
		: (model.isSelf() ? openButton(rm.getString("administratorProperties.enableMfa"), "EnableMfaWizard.screen?administratorID=" + model.getAdministratorID()) : ""))) %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString("administratorProperties.contact")) %></legend>
<table>
<%= field(rm.getString("administratorProperties.emailAddress"), text("emailAddress", model.getEmailAddress(), identityLocked)) %>
<%= field(rm.getString("administratorProperties.phoneNumber"), text("phoneNumber", model.getPhoneNumber(), identityLocked)) %>
<%= field(rm.getString("administratorProperties.mobileNumber"), text("mobileNumber", model.getMobileNumber(), identityLocked)) %>
<%= field(rm.getString("administratorProperties.pagerNumber"), text("pagerNumber", model.getPagerNumber(), identityLocked)) %>
<%= field("", check("receiveNotifications", model.isReceiveNotifications(), rm.getString("administratorProperties.receiveNotifications"))) %>
<%= field("", check("primaryContact", model.isPrimaryContact(), rm.getString("administratorProperties.primaryContact"))) %>
<% if (model.showAlertNote()) { %><%= field("", h(model.getAlertNoteMessage())) %><% } %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString("administratorProperties.settings")) %></legend>
<table>
<%= field(rm.getString("administratorProperties.language"), "<select name=\"locale\" onchange=\"setChanged();\">" + model.getLanguageOptions() + "</select>") %>
<%= field(rm.getString("administratorProperties.timezone"), select("timezone", timeZones, model.getTimeZoneID())) %>
<%= field(rm.getString("administratorProperties.timeFormat"), select("timeFormat", model.getTimeFormat(), 12, rm.getString("administratorProperties.timeFormat.12"), 24, rm.getString("administratorProperties.timeFormat.24"))) %>
<% for (int i = 0; i < rates.length; i++) { %>
<%= field(rm.getString("administratorProperties." + rates[i]), number(rates[i], rateValues[i])) %>
<% } %>
<%= field(rm.getString("administratorProperties.pageSize"), number("pageSize", model.getPageSize())) %>
<%= field(rm.getString("administratorProperties.maxDatabaseRows"), number("maxDatabaseRows", model.getMaxDatabaseRows())) %>
<%= field("", check("persistHostFilter", model.getPersistHostFilter(), rm.getString("administratorProperties.persistHostFilter"))) %>
<%= field("", check("persistTimeFilter", model.getPersistTimeFilter(), rm.getString("administratorProperties.persistTimeFilter"))) %>
<%= field("", check("persistTagFilter", model.getPersistTagFilter(), rm.getString("administratorProperties.persistTagFilter"))) %>
<%= field("", check("persistAdvancedSearch", model.getPersistAdvancedSearch(), rm.getString("administratorProperties.persistAdvancedSearch"))) %>
<%= field("", check("showTotalEventNumInSearch", model.isShowTotalEventNumInSearch(), rm.getString("administratorProperties.showTotalEventNumInSearch"))) %>
<% if (model.isShowHideUnlicensedModules()) { %>
<%= field("", check("hideUnlicensedModules", model.isHideUnlicensedModules(), rm.getString("administratorProperties.hideUnlicensedModules"))) %>
<% } %>
<%= field("", check("enableReportPDFPassword", model.getEnableReportPDFPassword(), rm.getString("administratorProperties.enableReportPDFPassword"))) %>
<%= field(rm.getString("administratorProperties.reportPDFPassword"), password("reportPDFPassword", model.getReportPDFPassword())) %>
</table>
<%= button(rm.getString("administratorProperties.resetSettings"), "RESETSETTINGS", "") %>
</fieldset>
<%= saveButtons(uiLocale, model.canOrSelf()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
