<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AlertViewerBean" %><%
	AlertViewerBean model = (AlertViewerBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("alertID", model.getAlertID()) %>
<%= hidden("hostID", model.getHostID()) %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<%= hidden("administratorID", model.getAdministratorID()) %>
<script type="text/javascript"><%= model.getBindIDJavaScript() == null ? "" : model.getBindIDJavaScript() %></script>
<table>
<%= show(rm.getString("alertViewer.time"), model.getTime()) %>
<%= show(rm.getString("alertViewer.severity"), model.getSeverity()) %>
<% if (model.getHost() != null) { %><%= show(rm.getString("alertViewer.computer"), model.getHost().getDisplayname()) %><% } %>
<% if (model.getHostGroup() != null) { %><%= show(rm.getString("alertViewer.group"), model.getHostGroup().getName()) %><% } %>
<% if (model.getAdministrator() != null) { %><%= show(rm.getString("alertViewer.administrator"), model.getAdministrator().getUsername()) %><% } %>
<%= field(rm.getString("alertViewer.description"), hbr(model.getDescription())) %>
<% if (model.getBindIDHtml() != null && model.getBindIDHtml().length() > 0) { %><%= field("", model.getBindIDHtml()) %><% } %>
</table>
<% if (model.getBindIDRelatedList() != null && model.getBindIDRelatedList().length() > 0) { %>
<fieldset><legend><%= h(model.getBindIDRelatedTitle()) %></legend><%= model.getBindIDRelatedList() %></fieldset>
<% } %>
<% if (model.getHostErrors() != null && !model.getHostErrors().isEmpty()) { %>
<fieldset><legend><%= h(rm.getString("alertViewer.hostErrors")) %></legend><ul>
<% for (Object error : model.getHostErrors()) { %><li><%= h(prop(error, "activeHostErrorType")) %> <%= h(prop(error, "startTime")) %></li><% } %>
</ul></fieldset>
<% } %>
<p>
<% if (model.canDismiss()) { %><%= button(rm.getString("alertViewer.dismiss"), "DISMISS", "") %><% } %>
<%= button(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "CLOSE", "") %>
</p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
