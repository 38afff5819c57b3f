<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.PasswordUpdateBean" %><%
	PasswordUpdateBean model = (PasswordUpdateBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (model.getErrorMessage() != null && model.getErrorMessage().length() > 0) { %>
<div class="signin_<%= h(String.valueOf(model.getErrorMessageTextType()).toLowerCase()) %>"><%= h(model.getErrorMessage()) %></div>
<% } %>
<% if (model.isPage(PasswordUpdateBean.PAGE_INPUT)) { %>
<p><%= hbr(model.getInstructions()) %></p>
<table>
<% if (model.isMultiTenant()) { %><%= show(rm.getString("passwordUpdate.account"), model.getAccount()) %><% } %>
<%= show(rm.getString("passwordUpdate.username"), model.getUsername()) %>
<%= field(rm.getString("passwordUpdate.newPassword"), password("password1", "")) %>
<%= field(rm.getString("passwordUpdate.confirmPassword"), password("password2", "")) %>
</table>
<p><%= hbr(model.getPasswordRules()) %></p>
<% } else if (model.isPage(PasswordUpdateBean.PAGE_RESULTS)) { %>
<p><%= h(rm.getString("passwordUpdate.results." + model.getResultMSG())) %></p>
<p><a href="SignIn.screen" target="_top"><%= h(rm.getString("passwordUpdate.signIn")) %></a></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
