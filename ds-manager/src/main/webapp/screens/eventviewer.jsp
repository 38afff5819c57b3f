<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.EventViewerBean,
 com.dranotix.manager.core.db.IHistorySummaryObject" %><%
	EventViewerBean model = (EventViewerBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("systemEventID", model.getSystemEventID()) %>
<%= hidden("systemEventCacheID", model.getSystemEventCacheID()) %>
<%= hidden("list", model.getList()) %>
<table>
<%= show(rm.getString("eventViewer.time"), model.getSummaryTime()) %>
<%= show(rm.getString("eventViewer.level"), model.getSummarySeverity()) %>
<%= show(rm.getString("eventViewer.eventID"), model.getNumber()) %>
<%= show(rm.getString("eventViewer.event"), model.getSummaryTitle()) %>
<%= field(rm.getString("eventViewer.target"), model.getTargetLink() != null && model.getTargetLink().length() > 0
	? "<a href=\"javascript:void(0)\" onclick=\"" + h(model.getTargetLink()) + "\">" + h(model.getTargetName()) + "</a>" : h(model.getTargetName())) %>
<%= show(rm.getString("eventViewer.targetType"), model.getTargetType()) %>
<%= show(rm.getString("eventViewer.actionBy"), model.getAdministratorUsername()) %>
<% if (model.isT0Context()) { %><%= show(rm.getString("eventViewer.managerNode"), model.getManagerNodeHostname()) %><% } %>
<%= show(rm.getString("eventViewer.origin"), model.getSummaryOrigin()) %>
<%= field(rm.getString("eventViewer.description"), hbr(model.getSummaryDescription())
	+ (model.showSummaryDescriptionHelpLink() ? " <a href=\"" + h(model.getSummaryDescriptionHelpLink()) + "\" target=\"_blank\">" + h(rm.getString("eventViewer.help")) + "</a>" : "")) %>
<% if (model.getAmazonDetectiveEnabled() && model.getAmazonDetectiveLink() != null && model.getAmazonDetectiveLink().length() > 0) { %>
<%= field("", "<a href=\"" + h(model.getAmazonDetectiveLink()) + "\" target=\"_blank\">" + h(rm.getString("eventViewer.amazonDetective")) + "</a>") %>
<% } %>
</table>
<% if (model.showHistoryTab() && model.getHistoryObjects() != null) { %>
<fieldset><legend><%= h(rm.getString("eventViewer.history")) %></legend>
<table>
<% for (IHistorySummaryObject history : model.getHistoryObjects()) { %>
<tr><td><%= h(history.getHistoryDate()) %></td><td><%= h(history.getAdministratorName()) %></td><td><%= h(history.getComment()) %></td>
<td><%= h(history.getTagsAdded()) %></td><td><%= h(history.getTagsRemoved()) %></td></tr>
<% } %>
</table>
</fieldset>
<% } %>
<p><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
