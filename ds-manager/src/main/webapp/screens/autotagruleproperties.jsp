<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AutoTagRulePropertiesBean,
 com.dranotix.manager.core.util.HostFilter" %><%
	AutoTagRulePropertiesBean model = (AutoTagRulePropertiesBean) request.getAttribute("model");
	int hostType = model.getHostType();
	int baseType = hostType == HostFilter.HOST_GROUP_AND_SUBGROUPS ? HostFilter.HOST_GROUP : hostType == HostFilter.SECURITY_PROFILE_AND_DESCENDANTS ? HostFilter.SECURITY_PROFILE : hostType;
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("autoTagRuleID", model.getAutoTagRuleID()) %>
<table>
<%= field(rm.getString("autoTagRuleProperties.name"), text("name", model.getName(), !model.canEdit())) %>
<%= field(rm.getString("autoTagRuleProperties.criteria"), h(model.getCriteriaTypeDescription())) %>
<% if (model.getCriteriaType() == 1) { %><%= field("", model.getXMLCriteriaHTML()) %><% } %>
<%= field(rm.getString("autoTagRuleProperties.priority"), number("priority", model.getPriority())) %>
<%= field(rm.getString("autoTagRuleProperties.addTags"), text("addTagString", model.getAddTagString())) %>
<%= field(rm.getString("autoTagRuleProperties.removeTags"), text("removeTagString", model.getRemoveTagString())) %>
<%= field(rm.getString("autoTagRuleProperties.runAs"), h(model.getRunAsAdministrator())) %>
<%= field(rm.getString("autoTagRuleProperties.comment"), area("comment", model.getComment())) %>
<%= field("", check("applyToFutureEvents", request.getParameter("applyToFutureEvents") == null || "true".equals(request.getParameter("applyToFutureEvents")), rm.getString("autoTagRuleProperties.applyToFutureEvents"))) %>
<%= field("", check("pauseTESCollection", "true".equals(request.getParameter("pauseTESCollection")), rm.getString("autoTagRuleProperties.pauseTESCollection"))) %>
</table>
<fieldset><legend><%= h(rm.getString("autoTagRuleProperties.computers")) %></legend>
<select name="hostType">
<% if (model.showAllHostsForUserAssigned()) { %><%= option(HostFilter.ALL_HOSTS, PlatformResources.HOSTBAR_ALL_HOSTS.getString(uiLocale), baseType == HostFilter.ALL_HOSTS) %><% } %>
<% if (model.showMyHostsForUserAssigned()) { %><%= option(HostFilter.MY_HOSTS, PlatformResources.HOSTBAR_MY_HOSTS.getString(uiLocale), baseType == HostFilter.MY_HOSTS) %><% } %>
<%= option(HostFilter.HOST_GROUP, PlatformResources.HOSTBAR_HOSTS_IN_GROUP.getString(uiLocale), baseType == HostFilter.HOST_GROUP) %>
<%= option(HostFilter.SECURITY_PROFILE, PlatformResources.HOSTBAR_HOSTS_IN_SECURITY_PROFILE.getString(uiLocale), baseType == HostFilter.SECURITY_PROFILE) %>
<%= option(HostFilter.HOST, PlatformResources.HOSTBAR_HOST.getString(uiLocale), baseType == HostFilter.HOST) %>
<%= option(HostFilter.SMART_FOLDER, PlatformResources.HOSTBAR_HOSTS_IN_SMART_FOLDER.getString(uiLocale), baseType == HostFilter.SMART_FOLDER) %>
</select>
<table>
<%= field(rm.getString("autoTagRuleProperties.group"), select("hostGroupID", model.getHostGroups(), "hostGroupID", "name", model.getHostGroupID(), "")
	+ " <input type=\"checkbox\" name=\"includeSubGroups\" value=\"true\"" + (hostType == HostFilter.HOST_GROUP_AND_SUBGROUPS ? " checked=\"checked\"" : "") + "/>" + h(rm.getString("autoTagRuleProperties.includeSubGroups"))) %>
<%= field(rm.getString("autoTagRuleProperties.policy"), select("hostSecurityProfileID", model.getSecurityProfiles(), "securityProfileID", "name", model.getHostSecurityProfileID(), "")
	+ " <input type=\"checkbox\" name=\"includeSubPolicies\" value=\"true\"" + (hostType == HostFilter.SECURITY_PROFILE_AND_DESCENDANTS ? " checked=\"checked\"" : "") + "/>" + h(rm.getString("autoTagRuleProperties.includeSubPolicies"))) %>
<%= field(rm.getString("autoTagRuleProperties.computer"), select("hostID", model.getHosts(), "hostID", "displayName", model.getHostID(), "")) %>
<%= field(rm.getString("autoTagRuleProperties.smartFolder"), select("smartFolderID", model.getSmartFolders(), "smartFolderID", "name", model.getSmartFolderID(), "")) %>
</table>
</fieldset>
<% if (model.canRun()) { %><p><%= button(rm.getString("autoTagRuleProperties.runNow"), "RUNNOW", "") %></p><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
