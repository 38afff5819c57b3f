<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AssignSecurityProfileBean" %><%
	AssignSecurityProfileBean model = (AssignSecurityProfileBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%= refreshOpener(model) %>
<%= hidden("ids", model.getIds()) %>
<%= hidden("type", model.getType()) %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<p><%= h(rm.getString("assignSecurityProfile.assignTo")) %> <b><%= h(model.getAssign()) %></b></p>
<%= treeRadios(model.getSecurityProfileTreeRoot(), "securityProfileID", model.getSecurityProfileID()) %>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
