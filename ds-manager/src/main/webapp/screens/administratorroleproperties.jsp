<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AdministratorRolePropertiesBean,
 com.pelsavio.ds.platform.objects.security.Rights,
 com.pelsavio.ds.platform.objects.security.RightsGroup" %><%!
/** A group of rights: a checkbox a right (right_<id>), checked as the role has it. */
static String rightsGroup(AdministratorRolePropertiesBean model, RightsGroup group, Locale locale, boolean disabled) {
	if (group == null) {
		return "";
	}
	StringBuilder sb = new StringBuilder("<fieldset><legend>").append(h(group.getDescription() == null ? "" : group.getDescription().getString(locale))).append("</legend>");
	for (Rights right : group.getMembers()) {
		String name = "right_" + right.getID();
		sb.append("<div><input type=\"checkbox\" name=\"").append(h(name)).append("\" id=\"").append(h(name)).append("\" value=\"true\"")
			.append(model.isChecked(right) ? " checked=\"checked\"" : "").append(disabled ? " disabled=\"disabled\"" : "")
			.append(" onclick=\"setChanged();\"/><label for=\"").append(h(name)).append("\">")
			.append(h(right.getDescription() == null ? right.getID() : right.getDescription().getString(locale))).append("</label></div>");
	}
	return sb.append("</fieldset>\n").toString();
}
%><%
	AdministratorRolePropertiesBean model = (AdministratorRolePropertiesBean) request.getAttribute("model");
	String k = "administratorRoleProperties.";
	boolean disabled = !model.canEdit();
	int adminRadio = model.getAdministratorRadio();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("administratorRoleID", model.getAdministratorRoleID()) %>
<% if (model.getMissingRoleRights() != null) { for (String missing : model.getMissingRoleRights()) { %><input type="hidden" name="missingRoleRights" value="<%= h(missing) %>"/><% } } %>
<fieldset><legend><%= h(rm.getString(k + "general")) %></legend>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName(), disabled)) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field("", check("allowGUI", model.isAllowGUI(), rm.getString(k + "allowGUI"))) %>
<%= field("", check("allowWebService", model.isAllowWebService(), rm.getString(k + "allowWebService"))) %>
<%= hidden("readOnly", model.isReadOnly()) %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "computers")) %></legend>
<div><%= check("allhosts", model.isAllHosts(), rm.getString(k + "allHosts")) %></div>
<%= treeChecks(model.getHostTreeRoot(), disabled) %>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "policies")) %></legend>
<div><%= check("allSecurityProfiles", model.isAllSecurityProfiles(), rm.getString(k + "allSecurityProfiles")) %></div>
<%= treeChecks(model.getProfileTreeRoot(), disabled) %>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "rights")) %></legend>
<% if (model.getRightGroups() != null) { for (RightsGroup group : model.getRightGroups()) { %><%= rightsGroup(model, group, uiLocale, disabled) %><% } } %>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "userRights")) %></legend>
<div><%= radio("adminRightsRadio", AdministratorRolePropertiesBean.ADMIN_RIGHTS_SELF, adminRadio == AdministratorRolePropertiesBean.ADMIN_RIGHTS_SELF, rm.getString(k + "adminRights.self")) %></div>
<div><%= radio("adminRightsRadio", AdministratorRolePropertiesBean.ADMIN_RIGHTS_LESS, adminRadio == AdministratorRolePropertiesBean.ADMIN_RIGHTS_LESS, rm.getString(k + "adminRights.less")) %></div>
<div><%= radio("adminRightsRadio", AdministratorRolePropertiesBean.ADMIN_AND_API_RIGHTS_LESS, adminRadio == AdministratorRolePropertiesBean.ADMIN_AND_API_RIGHTS_LESS, rm.getString(k + "adminRights.apiLess")) %></div>
<div><%= radio("adminRightsRadio", AdministratorRolePropertiesBean.ADMIN_RIGHTS_FULL, adminRadio == AdministratorRolePropertiesBean.ADMIN_RIGHTS_FULL, rm.getString(k + "adminRights.full")) %></div>
<div><%= radio("adminRightsRadio", AdministratorRolePropertiesBean.ADMIN_RIGHTS_CUSTOM, adminRadio == AdministratorRolePropertiesBean.ADMIN_RIGHTS_CUSTOM, rm.getString(k + "adminRights.custom")) %></div>
<%= rightsGroup(model, model.getRightGroupAdministrators(), uiLocale, disabled) %>
<%= rightsGroup(model, model.getRightGroupAdministratorRoles(), uiLocale, disabled) %>
<%= rightsGroup(model, model.getRightGroupApiKeys(), uiLocale, disabled) %>
<div><%= check("delegate", model.isDelegate(), rm.getString(k + "delegate")) %></div>
</fieldset>
<% if (!model.isNew()) { %>
<fieldset><legend><%= h(rm.getString(k + "assignedTo")) %></legend><ul>
<% if (model.getAdministrators() != null) { for (Object a : model.getAdministrators()) { %><li><%= h(prop(a, "username")) %></li><% } } %>
<% if (model.getContacts() != null) { for (Object c : model.getContacts()) { %><li><%= h(prop(c, "name")) %></li><% } } %>
</ul></fieldset>
<% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
