<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.AssignRuleContextBean" %><%
	AssignRuleContextBean model = (AssignRuleContextBean) request.getAttribute("model");
	String k = "assignRuleContext.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("isOverride", model.getIsOverride()) %>
<%= hidden("mode", model.getMode()) %>
<%= hidden("ruleIDs", model.getRuleIDsString()) %>
<%= hidden("securityProfileID", model.getSecurityProfileID()) %>
<%= hidden("hostID", model.getHostID()) %>
<p><%= h(model.getRuleName()) %></p>
<% if (model.getIsOverride()) { %>
<div><%= radio("inherit", "true", model.getInherit(), model.getInheritedString()) %></div>
<div><%= radio("inherit", "false", !model.getInherit(), rm.getString(k + "override")) %></div>
<% } else { %><%= hidden("inherit", "false") %><% } %>
<p><%= h(rm.getString(k + "ruleContext")) %> <%= select("ruleContextID", model.getRuleContexts(), "ruleContextID", "name", model.getRuleContextID(), rm.getString(k + "none")) %></p>
<p class="buttons"><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "", "") %><%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
