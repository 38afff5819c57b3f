<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ModulePropertiesBean" %><%
	ModulePropertiesBean model = (ModulePropertiesBean) request.getAttribute("model");
	String k = "moduleProperties.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("moduleID", model.getModuleID()) %>
<%= hidden("guid", model.getGuid()) %>
<script type="text/javascript">
function onProgressComplete() { post('UPDATECOMPLETE', ''); }
</script>
<table>
<%= field(rm.getString(k + "module"), (model.getModuleLightIcon() == null || model.getModuleLightIcon().isEmpty() ? "" : "<img src=\"" + h(model.getModuleLightIcon()) + "\" alt=\"\"/> ") + h(model.getModuleName())) %>
<%= show(rm.getString(k + "status"), model.getModuleStatus()) %>
<%= show(rm.getString(k + "versionType"), model.getVersionType()) %>
<%= show(rm.getString(k + "expires"), model.getExpires()) %>
<% if (model.hasActivationCode()) { %><%= show(rm.getString(k + "activationCode"), model.getActivationCode()) %><% } %>
<%= show(rm.getString(k + "lastUpdated"), model.getLastUpdated()) %>
</table>
<% if (model.isUpdateRunning()) { %><p><%= h(rm.getString(k + "updating")) %> <span id="progress"></span></p><% } %>
<% if (model.isUpdateFinished() && model.getErrorString() != null && model.getErrorString().length() > 0) { %><p class="error"><%= h(model.getErrorString()) %></p><% } %>
<p class="buttons">
<% if (model.canAddLicense()) { %>
<%= openButton(rm.getString(k + "newActivationCode"), "NewActivationCodeWizard.screen") %>
<input type="button" value="<%= h(rm.getString(k + "updateInformation")) %>" onclick="post('UPDATE','');"<%= model.isUpdateRunning() ? " disabled=\"disabled\"" : "" %>/>
<% } %>
<%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %>
</p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
