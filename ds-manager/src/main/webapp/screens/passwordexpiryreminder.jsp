<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.PasswordExpiryReminderBean" %><%
	PasswordExpiryReminderBean model = (PasswordExpiryReminderBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p><%= h(rm.format("passwordExpiryReminder.message", new Object[] { model.getUserName(), model.getExpiryDays() })) %></p>
<p><%= openButton(rm.getString("passwordExpiryReminder.changePassword"), "SetPassword.screen?administratorID=" + model.getAdministratorID()) %>
<%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
