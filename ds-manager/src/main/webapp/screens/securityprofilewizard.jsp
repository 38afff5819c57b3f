<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/settings.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SecurityProfileWizardBean,
 com.dranotix.manager.webclient.screens.objects.SecurityProfileStatus,
 com.dranotix.manager.core.db.SecurityProfile,
 com.dranotix.manager.core.db.status.ModuleStatusProvider,
 com.dranotix.manager.core.db.view.LightHost,
 com.dranotix.manager.core.command.SecurityProfileSaveCommand" %><%
	SecurityProfileWizardBean model = (SecurityProfileWizardBean) request.getAttribute("model");
	String k = "securityProfileWizard.";
	int step = model.getStep();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
function doOpenProperties(securityProfileID) {
	var w = window.opener || window;
	w.open('PolicyEditor.screen?securityProfileID=' + securityProfileID, '_blank', 'width=1000,height=700,resizable=yes,scrollbars=yes');
}
</script>
<%= hidden("modulePageDisplayed", model.wasModulePageDisplayed()) %>
<%= hidden("hostListGuid", model.getHostListGuid()) %>
<%= hidden("hostsWithPagingGuid", model.getHostsWithPagingGuid()) %>
<%= hidden("checkedHostListGuid", model.getCheckedHostListGuid()) %>
<% if (step == SecurityProfileWizardBean.STEP_NAME_AND_PARENT) { %>
<table>
<%= field(rm.getString(k + "name"), text("profileName", model.getProfileName())) %>
</table>
<fieldset><legend><%= h(rm.getString(k + "parent")) %></legend><%= treeRadios(model.getTreeRoot(), "parentProfileID", model.getParentProfileID()) %></fieldset>
<%= hidden("basedOnHost", model.isBasedOnHost()) %>
<% } else { %>
<%= hidden("profileName", model.getProfileName()) %>
<%= hidden("parentProfileID", model.getParentProfileID()) %>
<% if (step == SecurityProfileWizardBean.STEP_BASED_ON_HOSTS) { %>
<div><%= radio("basedOnHost", "false", !model.isBasedOnHost(), rm.getString(k + "basedOnHost.no")) %></div>
<div><%= radio("basedOnHost", "true", model.isBasedOnHost(), rm.getString(k + "basedOnHost.yes")) %></div>
<% } else { %>
<%= hidden("basedOnHost", model.isBasedOnHost()) %>
<% } %>
<% if (step == SecurityProfileWizardBean.STEP_LIST_OF_HOSTS) {
	Set<String> checkedHosts = new HashSet<String>(Arrays.asList(model.getCheckedHostsArray() == null ? new String[0] : model.getCheckedHostsArray())); %>
<p><%= h(rm.getString(k + "chooseComputer")) %></p>
<table class="list">
<% if (model.getHostsWithPaging() != null) { for (LightHost host : model.getHostsWithPaging()) { String id = String.valueOf(host.getHostID()); %>
<tr><td><input type="checkbox" name="hostselected" id="hostselected_<%= id %>" value="<%= id %>"<%= checkedHosts.contains(id) ? " checked=\"checked\"" : "" %>/></td><td><label for="hostselected_<%= id %>"><%= h(host.getDisplayName()) %></label></td></tr>
<% } } %>
</table>
<% if (model.getPaging() != null) { %><lt:pagingBar paging="<%= model.getPaging() %>"/><% } %>
<% } %>
<% if (step == SecurityProfileWizardBean.STEP_MODULE_STATUS) {
	SecurityProfileStatus status = model.getSecurityProfileStatus(); %>
<p><%= h(rm.getString(k + "modules")) %></p>
<table>
<% for (ModuleStatusProvider<SecurityProfile> module : SecurityProfileStatus.getProviders()) {
	if (status == null || !module.isVisible(status.hideUnlicensedModules(), model.getContext())) { continue; }
	String label = module.getTitle() == null ? module.getSettingInfo().getLabel(uiLocale) : module.getTitle().getString(uiLocale); %>
<%= field(label, settingField(module.getSettingInfo(), model.getElementID(module.getSettingInfo()), model.getString(module.getSettingInfo()), model.getInheritedString(module.getSettingInfo()), true, false, uiLocale)) %>
<% } %>
</table>
<% } %>
<% if (step == SecurityProfileWizardBean.STEP_FILTERS_TO_COPY) { %>
<p><%= h(rm.getString(k + "copy")) %></p>
<% for (SecurityProfileSaveCommand.SecurityProfileCheckbox box : model.getCheckboxList()) {
	if (!box.isVisible()) { continue; } %>
<div><%= box.isDisabled() ? "<input type=\"checkbox\" disabled=\"disabled\"" + (box.isChecked() ? " checked=\"checked\"" : "") + "/> " + h(box.getLabel().getString(uiLocale)) + hidden(box.getName(), box.isChecked())
	: check(box.getName(), box.isChecked(), box.getLabel().getString(uiLocale)) %></div>
<% } %>
<% for (SecurityProfileSaveCommand.SecurityProfileHidden value : model.getHiddenList()) { %><%= hidden(value.getName(), value.getValue()) %><% } %>
<% } else if (step == SecurityProfileWizardBean.STEP_SUMMARY) { %>
<% for (SecurityProfileSaveCommand.SecurityProfileCheckbox box : model.getCheckboxList()) { String posted = request.getParameter(box.getName()); %><%= hidden(box.getName(), posted == null ? String.valueOf(box.isChecked()) : posted) %><% } %>
<% for (SecurityProfileSaveCommand.SecurityProfileHidden value : model.getHiddenList()) { %><%= hidden(value.getName(), value.getValue()) %><% } %>
<p><%= h(rm.getString(k + "summary")) %></p>
<table><%= show(rm.getString(k + "name"), model.getProfileName()) %></table>
<% } else if (step == SecurityProfileWizardBean.STEP_DONE) { %>
<p><% if (model.getSummaryIcon() != null && model.getSummaryIcon().length() > 0) { %><img src="<%= h(model.getSummaryIcon()) %>" alt=""/> <% } %><%= h(model.getShortSummary()) %></p>
<p><%= check("showProperties", model.showProperties(), rm.getString(k + "showProperties")) %></p>
<% if (model.getCustomNextOnclick() != null && model.getCustomNextOnclick().length() > 0) { %><script type="text/javascript">wizardClose = (function (base) { return function () { <%= model.getCustomNextOnclick() %> base(); }; })(wizardClose);</script><% } %>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
