<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.MoveToHostGroupBean" %><%
	MoveToHostGroupBean model = (MoveToHostGroupBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%= refreshOpener(model) %>
<%= hidden("ids", model.getIds()) %>
<%= hidden("type", model.getType()) %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<p><%= h(rm.getString("moveToHostGroup.move")) %> <b><%= h(model.getMove()) %></b></p>
<%= treeRadios(model.getMoveToRoot(), "moveToHostGroupID", model.getMoveToHostGroupID()) %>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
