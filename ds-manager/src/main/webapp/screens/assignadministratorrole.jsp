<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AssignAdministratorRoleBean" %><%
	AssignAdministratorRoleBean model = (AssignAdministratorRoleBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= refreshOpener(model) %>
<%= hidden("mode", model.getMode()) %>
<%= hidden("ids", model.getIds()) %>
<p><%= h(model.getAssign()) %></p>
<table>
<%= field(rm.getString("assignAdministratorRole.role"), select("administratorRoleID", model.getAdministratorRoles(), "administratorRoleID", "name", model.getAdministratorRoleID(), null)) %>
</table>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
