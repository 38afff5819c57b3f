<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.APIKeyWizardBean" %><%
	APIKeyWizardBean model = (APIKeyWizardBean) request.getAttribute("model");
	int step = model.getStep();
	boolean isNew = model.isNew();
	List<String> timeZones = new ArrayList<String>(Arrays.asList(java.util.TimeZone.getAvailableIDs()));
	Collections.sort(timeZones);
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("mode", model.getMode()) %>
<%= hidden("administratorID", model.getAdministratorID()) %>
<% if (step == APIKeyWizardBean.SCREEN_PROPERTIES) { %>
<% if (!isNew) { %>
<div class="toolbar">
<% if (model.canSave()) { %>
<%= model.isActive() ? button(rm.getString("apiKeyWizard.lock"), "LOCK", "") : button(rm.getString("apiKeyWizard.unlock"), "UNLOCK", "") %>
<%= scriptButton(rm.getString("apiKeyWizard.newSecret"), "confirmPost(" + js(rm.getString("apiKeyWizard.newSecret.confirm")) + ",'NEWSECRET','');") %>
<% } %>
<% if (model.canDelete()) { %>
<%= scriptButton(rm.getString("apiKeyWizard.delete"), "confirmPost(" + js(rm.getString("apiKeyWizard.delete.confirm")) + ",'DELETE','');") %>
<% } %>
</div>
<% } %>
<table>
<%= field(rm.getString("apiKeyWizard.name"), isNew ? text("keyName", model.getKeyName()) : h(model.getKeyName())) %>
<%= field(rm.getString("apiKeyWizard.description"), area("description", model.getDescription())) %>
<%= field(rm.getString("apiKeyWizard.role"), select("roleID", model.getAdministratorRoles(), "administratorRoleID", "name", model.getRoleID(), null)) %>
<%= field(rm.getString("apiKeyWizard.language"), "<select name=\"locale\" onchange=\"setChanged();\">" + model.getLanguageOptions() + "</select>") %>
<%= field(rm.getString("apiKeyWizard.timezone"), select("timezone", timeZones, model.getTimeZoneID())) %>
<%= field(rm.getString("apiKeyWizard.expiryDate"), text("expiryDate", model.getExpiryDate()) + " " + h(rm.getString("apiKeyWizard.expiryDate.never"))) %>
<% if (!isNew) { %>
<%= show(rm.getString("apiKeyWizard.status"), rm.getString(model.isActive() ? "all.active" : "apiKeyWizard.locked")) %>
<%= show(rm.getString("apiKeyWizard.created"), model.getCreated()) %>
<% } %>
</table>
<% } else if (step == APIKeyWizardBean.SCREEN_SECRET) { %>
<p><%= h(rm.getString("apiKeyWizard.secret")) %></p>
<p><input type="text" id="secretKey" value="<%= h(model.getSecretKey()) %>" size="80" readonly="readonly"/></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
