<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TestBean" %><%!
static String setList(Object label, Set<String> values) {
	StringBuilder sb = new StringBuilder("<tr><th align=\"left\" valign=\"top\">").append(h(label)).append("</th><td>");
	if (values != null) {
		for (String v : values) {
			sb.append(h(v)).append("<br/>");
		}
	}
	return sb.append("</td></tr>\n").toString();
}
%><%
	TestBean model = (TestBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p><select name="locale" onchange="post('','');"><%= model.getLanguageOptions() %></select></p>
<p><%= text("testMessage", "") %> <%= button("Test message", "TESTMESSAGE", "") %></p>
<table>
<%= show("number", model.getNumberFormat()) %>
<%= show("percent", model.getPercentFormat()) %>
<%= show("date", model.getDateFormat()) %>
<%= show("dateShort", model.getDateShortFormat()) %>
<%= show("datetime", model.getDatetimeFormat()) %>
<%= show("datetimeWithSeconds", model.getDatetimeWithSecondsFormat()) %>
<%= show("day", model.getDayFormat()) %>
<%= show("dayOfWeek", model.getDayOfWeekFormat()) %>
<%= show("hour", model.getHourFormat()) %>
<%= show("minute", model.getMinuteFormat()) %>
<%= show("monthAndDay", model.getMonthAndDayFormat()) %>
<%= show("shortMonth", model.getShortMonthFormat()) %>
<%= show("time", model.getTimeFormat()) %>
<%= setList("contextMenu", model.getContextMenuSet()) %>
<%= setList("contextMenuLarge", model.getContextMenuLargeSet()) %>
<%= setList("button", model.getButtonSet()) %>
<%= setList("buttonSmall", model.getButtonSmallSet()) %>
<%= setList("buttonLarge", model.getButtonLargeSet()) %>
<%= setList("buttonExtraLarge", model.getButtonExtraLargeSet()) %>
<%= setList("toolbarDropMenu", model.getToolbarDropMenuSet()) %>
<%= setList("toolbarDropMenuLarge", model.getToolbarDropMenuLargeSet()) %>
<%= setList("viewMenu", model.getViewMenuSet()) %>
</table>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
