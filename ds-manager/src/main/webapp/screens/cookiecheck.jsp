<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.CookieCheckBean" %><%--
  CookieCheck keeps the address the user asked for and redirects to the application, so this page
  is shown only if the redirect did not happen.
--%><%
	CookieCheckBean model = (CookieCheckBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p><a href="Application.screen" target="_top"><%= h(rm.getString("cookieCheck.continue")) %></a></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
