<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ScheduledTaskWizardBean" %><%
	ScheduledTaskWizardBean model = (ScheduledTaskWizardBean) request.getAttribute("model");
	String k = "scheduledTaskWizard.";
	int step = model.getStep();
	String stScheduleStyle = step == 1 ? "" : "display:none";
	String stDetailsStyle = step == 2 ? "" : "display:none";
	String stSubscribersStyle = step == 3 ? "" : "display:none";
	final HttpServletRequest stRequest = request;
	java.util.function.BiPredicate<String, Integer> stChecked = (prefix, id) -> "true".equals(stRequest.getParameter(prefix + id + "_check_box"));
	int stReportHostFilter = model.getReportHostFilter();
	Integer stReportHostID = model.getReportHostID();
	Object stReportSmartFolderID = model.getReportSmartFolderID();
	Integer stReportHostGroupID = model.getReportHostGroupID();
	Integer stReportSecurityProfileID = model.getReportSecurityProfileID();
	boolean stReportIncludeSubGroups = model.getReportIncludeSubGroups();
	boolean stReportIncludeSubPolicies = model.getReportIncludeSubPolicies();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("scheduledTaskID", model.getScheduledTaskID()) %>
<%= hidden("typeDisabled", model.isTypeDisabled()) %>
<%= hidden("skipDetails", model.isSkipDetails()) %>
<%= hidden("hostListGuid", model.getHostListGuid()) %>
<%= hidden("securityProfileListGuid", model.getSecurityProfileListGuid()) %>
<%= hidden("smartFolderListGuid", model.getSmartFolderListGuid()) %>
<%= hidden("hostGroupListGuid", model.getHostGroupListGuid()) %>
<%= hidden("targetHostGuid", model.getTargetHostGuid()) %>
<div id="st_type" style="<%= step == 0 ? "" : "display:none" %>">
<p><%= h(rm.getString(k + "chooseType")) %></p>
<p><select name="typePartsString" id="typePartsString" onchange="post('','');"><option value=""></option><%= model.getTypeSelectOptions() == null ? "" : model.getTypeSelectOptions() %></select></p>
</div>
<% if (step != 0) { %><script type="text/javascript">document.getElementById('typePartsString').value = '<%= js(model.getTypePartsString()) %>';</script><% } %>
<%@ include file="/WEB-INF/jspf/scheduledtask.jspf" %>
<% if (step == 0) { %><script type="text/javascript">document.getElementById('st_schedule').style.display = ''; document.getElementById('freq_1').parentNode.style.display = ''; (function(){ for (var i = 1; i <= 5; i++) { var d = document.getElementById('freq_' + i); if (d) { d.style.display = 'none'; } } })();</script><% } %>
<div id="st_name" style="<%= step == 4 ? "" : "display:none" %>">
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field("", check("enabled", model.isEnabled(), rm.getString(k + "enabled"))) %>
<% if (model.getCanRun()) { %><%= field("", check("runTaskNow", model.getRunTaskNow(), rm.getString(k + "runTaskNow"))) %><% } else { %><%= hidden("runTaskNow", "false") %><% } %>
<% if (step == 4) { %>
<%= show(rm.getString(k + "type"), model.getTypeName()) %>
<%= show(rm.getString(k + "schedule"), model.getSummarySchedule()) %>
<%= show(rm.getString(k + "nextRun"), model.getSummaryNextRun()) %>
<%= show(rm.getString(k + "details"), model.getSummaryDetails()) %>
<% } %>
</table>
</div>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
