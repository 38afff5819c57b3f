<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.LicensesBean" %><%
	LicensesBean model = (LicensesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%@ include file="/WEB-INF/jspf/licenses.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
