<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ReportHeaderBean" %><%
	ReportHeaderBean model = (ReportHeaderBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("report", model.getReport()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
