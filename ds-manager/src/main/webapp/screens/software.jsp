<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SoftwareBean" %><%
	SoftwareBean model = (SoftwareBean) request.getAttribute("model");
	String k = "software.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%@ include file="/WEB-INF/jspf/software.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
