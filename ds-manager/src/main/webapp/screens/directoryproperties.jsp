<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DirectoryPropertiesBean" %><%
	DirectoryPropertiesBean model = (DirectoryPropertiesBean) request.getAttribute("model");
	String k = "directoryProperties.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("directoryID", model.getDirectoryID()) %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "serverAddress"), text("serverAddress", model.getServerAddress())) %>
<%= field(rm.getString(k + "serverPort"), number("serverPort", model.getServerPort())) %>
<%= field(rm.getString(k + "accessMethod"), "<select name=\"accessMethod\" id=\"accessMethod\" onchange=\"setChanged();\">" + model.getAccessMethodSelectOptions() + "</select>") %>
<%= field(rm.getString(k + "userName"), text("userName", model.getUserName())) %>
<%= field(rm.getString(k + "userPass"), password("userPass", model.getPassword())) %>
<%= show(rm.getString(k + "directoryType"), model.getDirectoryTypeString()) %>
<%= show(rm.getString(k + "namingContext"), model.getNamingContext()) %>
<%= show(rm.getString(k + "searchFilter"), model.getSearchFilter()) %>
<%= show(rm.getString(k + "hostNameAttribute"), model.getHostNameAttribute()) %>
<%= show(rm.getString(k + "hostUniqueAttribute"), model.getHostUniqueAttribute()) %>
<%= show(rm.getString(k + "hostDescriptionAttribute"), model.getHostDescriptionAttribute()) %>
</table>
<p><%= button(rm.getString(k + "synchronizeNow"), "SYNCHRONIZE_NOW", "") %></p>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
