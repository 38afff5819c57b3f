<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.PasswordResetBean" %><%
	PasswordResetBean model = (PasswordResetBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<% if (model.getErrorMessage() != null && model.getErrorMessage().length() > 0) { %>
<div class="signin_<%= h(String.valueOf(model.getErrorMessageTextType()).toLowerCase()) %>"><%= h(model.getErrorMessage()) %></div>
<% } %>
<% if (model.isPage(PasswordResetBean.PAGE_INPUT)) { %>
<p><%= h(rm.getString("passwordReset.instructions")) %></p>
<table>
<%= field(rm.getString("passwordReset.account"), text("account", model.getAccount())) %>
<%= field(rm.getString("passwordReset.username"), text("username", model.getUsername())) %>
</table>
<% } else if (model.isPage(PasswordResetBean.PAGE_RESULTS)) { %>
<p><%= h(rm.getString("passwordReset.results")) %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
