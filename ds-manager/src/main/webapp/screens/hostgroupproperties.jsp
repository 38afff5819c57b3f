<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HostGroupPropertiesBean" %><%
	HostGroupPropertiesBean model = (HostGroupPropertiesBean) request.getAttribute("model");
	boolean locked = !model.canEdit() || model.isExternal();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<table>
<%= field(rm.getString("hostGroupProperties.name"), text("name", model.getName(), locked)) %>
<%= field(rm.getString("hostGroupProperties.description"), area("description", model.getDescription())) %>
</table>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
