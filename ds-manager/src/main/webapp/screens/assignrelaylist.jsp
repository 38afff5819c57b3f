<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AssignRelayListBean" %><%
	AssignRelayListBean model = (AssignRelayListBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%= refreshOpener(model) %>
<%= hidden("ids", model.getIds()) %>
<%= hidden("type", model.getType()) %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<p><%= h(rm.getString("assignRelayList.assignTo")) %> <b><%= h(model.getAssign()) %></b></p>
<table>
<%= field(rm.getString("assignRelayList.relayList"), select("relayListID", model.getRelayLists(), "relayListID", "relayListName", model.getRelayListID(), null)) %>
<%= field("", check("patternsOnlyUpdates", model.isPatternsOnlyUpdates(), rm.getString("assignRelayList.patternsOnlyUpdates"))) %>
</table>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
