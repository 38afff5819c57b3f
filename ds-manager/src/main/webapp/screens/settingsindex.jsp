<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SettingsIndexBean" %><%
	SettingsIndexBean model = (SettingsIndexBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<ul>
<li><a href="javascript:void(0)" onclick="navigateTo('Settings.screen');"><%= h(rm.getString("settingsIndex.systemSettings")) %></a></li>
<li><a href="javascript:void(0)" onclick="navigateTo('ScheduledTasks.screen');"><%= h(rm.getString("settingsIndex.scheduledTasks")) %></a></li>
<li><a href="javascript:void(0)" onclick="navigateTo('ScheduledTasks.screen?eventBased=true');"><%= h(rm.getString("settingsIndex.eventBasedTasks")) %></a></li>
<li><a href="javascript:void(0)" onclick="navigateTo('Administrators.screen');"><%= h(rm.getString("settingsIndex.administrators")) %></a></li>
<li><a href="javascript:void(0)" onclick="navigateTo('Contacts.screen');"><%= h(rm.getString("settingsIndex.contacts")) %></a></li>
</ul>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
