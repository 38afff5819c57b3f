<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.PoliciesMenuBean" %><%
	PoliciesMenuBean model = (PoliciesMenuBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/menu.jspf" %><%@ include file="/WEB-INF/jspf/menuend.jspf" %>
