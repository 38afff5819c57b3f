<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AssignHostAssetImportanceBean" %><%
	AssignHostAssetImportanceBean model = (AssignHostAssetImportanceBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%= refreshOpener(model) %>
<%= hidden("ids", model.getIds()) %>
<%= hidden("type", model.getType()) %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<p><%= h(rm.getString("assignHostAssetImportance.assignTo")) %> <b><%= h(model.getAssign()) %></b></p>
<table>
<%= field(rm.getString("assignHostAssetImportance.assetImportance"), select("hostAssetImportanceID", model.getAssetValues(), "hostAssetImportanceID", "name", model.getHostAssetImportanceID(), rm.getString("assignHostAssetImportance.none"))) %>
</table>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
