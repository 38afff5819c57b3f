<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/eventdetail.jspf" %><%@
 page import="com.pelsavio.ds.network.models.PacketLogViewerBean" %><%
	PacketLogViewerBean model = (PacketLogViewerBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("packetLogID", model.getPacketLogID()) %>
<%= hidden("list", model.getList()) %>
<% if (model.hasData()) { %><fieldset><legend><%= h(rm.getString("agentLogViewer.data")) %></legend><pre><%= h(model.getHexWindowString()) %></pre><pre><%= h(model.getASCIIWindowString()) %></pre></fieldset><% } %>
<% if (model.showNote()) { %><p><%= h(model.getNoteString()) %></p><% } %>
<p><%= h(rm.getString("agentLogViewer.rank")) %>: <%= h(model.getRank()) %></p>
<%= eventHistory(model.getHistoryObjects(), coreRM) %>
<%= eventDetails(model.getAgentLog(), rm, "packetLogViewer.") %>
<p><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
