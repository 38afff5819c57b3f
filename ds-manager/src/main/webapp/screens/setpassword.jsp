<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SetPasswordBean" %><%
	SetPasswordBean model = (SetPasswordBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("administratorID", model.getAdministratorID()) %>
<% if (model.isCompleted()) { %>
<p><%= h(rm.getString("setPassword.completed")) %></p>
<p><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<% } else if (model.isAllowed() && !model.isExternal()) { %>
<p><%= h(model.getAdminName()) %></p>
<table>
<% if (model.validateOldPassword()) { %>
<%= field(rm.getString("setPassword.oldPassword"), password("oldPassword", "")) %>
<% } %>
<%= field(rm.getString("setPassword.password"), password("password", "")) %>
<%= field(rm.getString("setPassword.confirmPassword"), password("password2", "")) %>
</table>
<p><%= hbr(model.getPasswordRules()) %></p>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<% } else { %>
<p><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
