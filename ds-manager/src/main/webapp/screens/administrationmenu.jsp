<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AdministrationMenuBean" %><%
	AdministrationMenuBean model = (AdministrationMenuBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/menu.jspf" %><%@ include file="/WEB-INF/jspf/menuend.jspf" %>
