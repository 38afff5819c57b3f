<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/eventdetail.jspf" %><%@
 page import="com.pelsavio.ds.loginspection.models.LogInspectionEventViewerBean" %><%
	LogInspectionEventViewerBean model = (LogInspectionEventViewerBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("logInspectionEventID", model.getLogInspectionEventID()) %>
<%= hidden("list", model.getList()) %>
<p><% if (model.getHostLink() != null && model.getHostLink().length() > 0) { %><a href="javascript:void(0)" onclick="<%= h(model.getHostLink()) %>"><%= h(rm.getString("eventViewer.computer")) %></a><% } %>
<% if (model.getRuleLink() != null && model.getRuleLink().length() > 0) { %> <a href="javascript:void(0)" onclick="<%= h(model.getRuleLink()) %>"><%= h(rm.getString("eventViewer.rule")) %></a><% } %></p>
<p><%= h(rm.getString("eventViewer.rank")) %>: <%= h(model.getRank()) %></p>
<%= eventHistory(model.getHistoryObjects(), coreRM) %>
<%= eventDetails(model.getLogInspectionEvent(), rm, "logInspectionEventViewer.") %>
<p><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
