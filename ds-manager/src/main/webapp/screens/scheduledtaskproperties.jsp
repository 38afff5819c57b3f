<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ScheduledTaskPropertiesBean" %><%
	ScheduledTaskPropertiesBean model = (ScheduledTaskPropertiesBean) request.getAttribute("model");
	String k = "scheduledTaskProperties.";
	String stScheduleStyle = "";
	String stDetailsStyle = "";
	String stSubscribersStyle = "";
	java.util.function.BiPredicate<String, Integer> stChecked = (prefix, id) -> prefix.toLowerCase().contains("contact") ? model.isContactChecked(prefix, id) : model.isAdministratorChecked(prefix, id);
	ScheduledTaskPropertiesBean.TargetHost stReportTarget = model.getTargetHost();
	int stReportHostFilter = stReportTarget == null ? 0 : stReportTarget.getHostFilter();
	Integer stReportHostID = stReportTarget == null ? null : stReportTarget.getHostID();
	Object stReportSmartFolderID = stReportTarget == null ? null : stReportTarget.getSmartFolderID();
	Integer stReportHostGroupID = stReportTarget == null ? null : stReportTarget.getHostGroupID();
	Integer stReportSecurityProfileID = stReportTarget == null ? null : stReportTarget.getSecurityProfileID();
	boolean stReportIncludeSubGroups = stReportTarget != null && stReportTarget.isIncludeSubGroups();
	boolean stReportIncludeSubPolicies = stReportTarget != null && stReportTarget.isIncludeSubPolicies();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("scheduledTaskID", model.getScheduledTaskID()) %>
<%= hidden("guid", model.getGuid()) %>
<%= hidden("typePartsString", model.getTypePartsString()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= show(rm.getString(k + "type"), model.getTypeName()) %>
<%= field("", check("enabled", model.isEnabled(), rm.getString(k + "enabled"))) %>
<%= show(rm.getString(k + "schedule"), model.getSummarySchedule()) %>
<%= show(rm.getString(k + "nextRun"), model.getSummaryNextRun()) %>
<%= show(rm.getString(k + "details"), model.getSummaryDetails()) %>
</table>
<%@ include file="/WEB-INF/jspf/scheduledtask.jspf" %>
<%= saveButtons(uiLocale, true) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
