<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/eventdetail.jspf" %><%@
 page import="com.pelsavio.ds.appcontrol.models.AppControlEventViewerBean" %><%
	AppControlEventViewerBean model = (AppControlEventViewerBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("appControlEventID", model.getAppControlEventID()) %>
<%= hidden("list", model.getList()) %>
<p><% if (model.getHostLink() != null && model.getHostLink().length() > 0) { %><a href="javascript:void(0)" onclick="<%= h(model.getHostLink()) %>"><%= h(rm.getString("eventViewer.computer")) %></a><% } %>
<%= openButton(rm.getString("appControlEventViewer.changeRule"), "com.pelsavio.ds.appcontrol--AppControlEventChangeRuleViewer.screen?appControlEventID=" + model.getAppControlEventID()) %></p>
<%= eventHistory(model.getHistoryObjects(), coreRM) %>
<%= eventDetails(model.getAppControlEvent(), rm, "appControlEventViewer.") %>
<p><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
