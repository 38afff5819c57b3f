<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ReportRecurringBean" %><%
	ReportRecurringBean model = (ReportRecurringBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<iframe src="<%= h(model.getScheduledReportViewPath()) %>" style="width:100%;height:85vh;border:0" title=""></iframe>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
