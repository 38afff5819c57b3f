<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AlertsViewBean" %><%--
  AlertsView redirects to the summary or the list view (the administrator's choice), so this page
  is only shown if the model lets it through: it offers both views.
--%><%
	AlertsViewBean model = (AlertsViewBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p><a href="AlertsSummary.screen"><%= h(rm.getString("alerts.summaryView")) %></a> | <a href="AlertsList.screen"><%= h(rm.getString("alerts.listView")) %></a></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
