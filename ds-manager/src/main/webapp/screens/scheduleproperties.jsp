<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SchedulePropertiesBean" %><%
	SchedulePropertiesBean model = (SchedulePropertiesBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("scheduleID", model.getScheduleID()) %>
<table>
<%= field(rm.getString("scheduleProperties.name"), text("name", model.getName())) %>
<%= field(rm.getString("scheduleProperties.description"), area("description", model.getDescription())) %>
</table>
<%-- hourOfWeek: one character a hour of the week (168, from Sunday 00:00), 1 when the schedule is on --%>
<fieldset><legend><%= h(rm.getString("scheduleProperties.schedule")) %></legend>
<%= hidden("hourOfWeek", model.getHourOfWeek()) %>
<table id="hourOfWeekGrid">
<tr><th></th><% for (int hour = 0; hour < 24; hour++) { %><th><%= hour %></th><% } %></tr>
<%	String[] days = { "DAY_SUNDAY", "DAY_MONDAY", "DAY_TUESDAY", "DAY_WEDNESDAY", "DAY_THURSDAY", "DAY_FRIDAY", "DAY_SATURDAY" };
	com.pelsavio.ds.platform.objects.Resource[] dayNames = { PlatformResources.DAY_SUNDAY, PlatformResources.DAY_MONDAY, PlatformResources.DAY_TUESDAY,
		PlatformResources.DAY_WEDNESDAY, PlatformResources.DAY_THURSDAY, PlatformResources.DAY_FRIDAY, PlatformResources.DAY_SATURDAY };
	String hours = model.getHourOfWeek() == null ? "" : model.getHourOfWeek();
	for (int day = 0; day < 7; day++) { %>
<tr><th align="left"><%= h(dayNames[day].getString(uiLocale)) %></th>
<%	for (int hour = 0; hour < 24; hour++) {
		int i = day * 24 + hour; %><td><input type="checkbox" data-hour="<%= i %>"<%= i < hours.length() && hours.charAt(i) == '1' ? " checked=\"checked\"" : "" %> onclick="hourOfWeekChanged();"/></td><%
	} %></tr>
<% } %>
</table>
<script type="text/javascript">
function hourOfWeekChanged() {
	var boxes = document.querySelectorAll('#hourOfWeekGrid input[data-hour]');
	var value = [];
	for (var i = 0; i < 168; i++) { value.push('0'); }
	for (var j = 0; j < boxes.length; j++) { if (boxes[j].checked) { value[parseInt(boxes[j].getAttribute('data-hour'), 10)] = '1'; } }
	document.getElementById('hourOfWeek').value = value.join('');
	setChanged();
}
</script>
</fieldset>
<% if (!model.isNew()) { %><%= usedBy(coreRM, model.getReferringObjects(), model.getSecurityProfiles(), model.getHosts(), model.getSettingsList()) %><% } %>
<%= saveButtons(uiLocale, true) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
