<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/policystatus.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SecurityProfileStatusBean" %><%
	SecurityProfileStatusBean model = (SecurityProfileStatusBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= policyStatusHtml(model.getSecurityProfileStatus(), model.getContext(), uiLocale) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
