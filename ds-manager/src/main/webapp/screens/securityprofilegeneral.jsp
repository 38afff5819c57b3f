<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/policystatus.jspf" %><%@ include file="/WEB-INF/jspf/settings.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SecurityProfileGeneralBean" %><%
	SecurityProfileGeneralBean model = (SecurityProfileGeneralBean) request.getAttribute("model");
	boolean editable = model.isEditable();
	SecurityProfileStatus policyStatus = model.getSecurityProfileStatus();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<fieldset><legend><%= h(rm.getString("securityProfileGeneral.general")) %></legend>
<table>
<%= field(rm.getString("securityProfileGeneral.name"), text("name", model.getName(), !editable)) %>
<%= field(rm.getString("securityProfileGeneral.description"), area("description", model.getDescription())) %>
<%= field(rm.getString("securityProfileGeneral.parent"), treeRadios(model.getTreeRoot(), "parentProfileID", model.getParentProfileID())) %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString("securityProfileGeneral.modules")) %></legend>
<table>
<% if (policyStatus != null) { for (ModuleStatusProvider<SecurityProfile> module : SecurityProfileStatus.getProviders()) {
	if (!module.isVisible(policyStatus.hideUnlicensedModules(), model.getContext())) { continue; }
	com.dranotix.manager.core.db.settings.ISettingInfo info = module.getSettingInfo(); %>
<%= field(module.getTitle() == null ? "" : module.getTitle().getString(uiLocale),
	settingField(info, model.getElementID(info), model.getString(info), model.getInheritedString(info), true, !editable, uiLocale)) %>
<% } } %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString("securityProfileGeneral.status")) %></legend>
<%= policyStatusHtml(policyStatus, model.getContext(), uiLocale) %>
</fieldset>
<fieldset><legend><%= h(rm.getString("securityProfileGeneral.computers")) %></legend>
<ul><% if (model.getHosts() != null) { for (Object host : model.getHosts()) { %><li><%= h(prop(host, "displayName")) %></li><% } } %></ul>
</fieldset>
<% if (editable) { %><p><%= button(PlatformResources.BUTTON_SAVE.getString(uiLocale), "SAVE", "") %></p><% } %>
<p><a href="<%= h(model.getEventsViewPath()) %>" target="_blank"><%= h(rm.getString("securityProfileGeneral.events")) %></a></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
