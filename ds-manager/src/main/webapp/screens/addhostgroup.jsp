<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AddHostGroupBean" %><%
	AddHostGroupBean model = (AddHostGroupBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%= refreshOpener(model) %>
<table>
<%= field(rm.getString("addHostGroup.name"), text("name", model.getName())) %>
<%= field(rm.getString("addHostGroup.description"), area("description", model.getDescription())) %>
<%= field(rm.getString("addHostGroup.parent"), treeRadios(model.getAddToRoot(), "parentGroupID", model.getParentGroupID())) %>
</table>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
