<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.UpgradeAgentSoftwareBean" %><%!
static String scheduleSelect(String name, Collection<?> schedules, String selected, ResourceManager rm) {
	StringBuilder sb = new StringBuilder("<select name=\"" + h(name) + "\" id=\"" + h(name) + "\">");
	sb.append(option("now", rm.getString("upgradeAgentSoftware.now"), selected == null || "now".equals(selected)));
	if (schedules != null) {
		for (Object s : schedules) {
			String id = prop(s, "scheduleID");
			sb.append(option(id, prop(s, "name"), id.equals(selected)));
		}
	}
	return sb.append("</select>").toString();
}
%><%
	UpgradeAgentSoftwareBean model = (UpgradeAgentSoftwareBean) request.getAttribute("model");
	String k = "upgradeAgentSoftware.";
	int step = model.getStep();
	boolean done = model.getSystemEventList() != null && !model.getSystemEventList().isEmpty();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
/* The CSV of the computers that need (or do not need) a reboot comes from this screen itself. */
function downloadCSV() { window.location = 'UpgradeAgentSoftware.screen?downloadCSV=true&guid=' + encodeURIComponent(mainForm().elements['guid'] ? mainForm().elements['guid'].value : ''); }
</script>
<%= hidden("hostIDsGuid", model.getHostIDsGuid()) %>
<%= hidden("hostIDs", model.getHostIDs()) %>
<%= hidden("agentType", model.getAgentType()) %>
<%= hidden("upgradeAllToLatestWithinSameVersionStream", model.isUpgradeAllToLatestWithinSameVersionStream()) %>
<% if (done) { %>
<table class="list">
<% for (Object event : model.getSystemEventList()) { %><tr><td><%= h(prop(event, "summaryTime")) %></td><td><%= h(prop(event, "summaryTitle")) %></td><td><%= h(prop(event, "summaryDescription")) %></td></tr><% } %>
</table>
<p class="buttons"><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<% } else { %>
<% if (model.hasPre95DSVAForUpgrade()) { %><p class="warning"><%= h(rm.getString(k + "pre95DSVA")) %></p><% } %>
<% if (model.isFilterDriverWarning()) { %><p class="warning"><%= h(model.getFilterDriverWarningText()) %></p><% } %>
<p><%= h(model.getUpgradeTipText()) %></p>
<p><%= h(model.getRestartWarningText()) %></p>
<% if (model.isUpgradeAllToLatestWithinSameVersionStream()) { %>
<%= hidden("version", model.getVersion()) %>
<% } else { %>
<table>
<tr><th align="left"><%= h(rm.getString(k + "version")) %></th><td><select name="version" id="version">
<% if (model.getVersions() != null) { for (UpgradeAgentSoftwareBean.AgentSoftwareVersion v : model.getVersions()) { %><%= option(v.getVersion(), v.getVersion(), v.getVersion().equals(model.getVersion())) %><% } } %>
</select></td></tr>
</table>
<% } %>
<% if (step == UpgradeAgentSoftwareBean.NO_PRECHECK_STEP) { %>
<p><%= h(rm.getString(k + "schedule")) %> <%= scheduleSelect("scheduleID", model.getSchedules(), model.getScheduleID(), rm) %></p>
<% } else if (step == UpgradeAgentSoftwareBean.HAVE_PRECHECK_STEP) { %>
<%= hidden("agentsRebootRequiredHostIDs", model.getAgentRebootRequiredHostIDList()) %>
<%= hidden("agentsUpgradeWithoutRebootHostIDs", model.getAgentUpgradeWithoutRebootHostIDList()) %>
<p><%= check("upgradeRebootRequiredAgents", model.getSelectRebootRequired(), rm.format(k + "rebootRequired", new Object[] { model.getAgentRebootRequiredList() == null ? 0 : model.getAgentRebootRequiredList().size() })) %>
 <%= scheduleSelect("rebootRequiredScheduleID", model.getSchedules(), model.getRebootRequiredScheduleID(), rm) %></p>
<p><%= check("noUpgradeRebootRequiredAgents", model.getSelectNoRebootRequired(), rm.format(k + "noRebootRequired", new Object[] { model.getAgentUpgradeWithoutReboot() == null ? 0 : model.getAgentUpgradeWithoutReboot().size() })) %>
 <%= scheduleSelect("noRebootRequiredScheduleID", model.getSchedules(), model.getNoRebootRequiredScheduleID(), rm) %></p>
<p><%= button(rm.getString(k + "downloadCSV"), "DOWNLOADCSV", "") %></p>
<% } else { %>
<p><%= check("enablePrecheck", false, rm.getString(k + "enablePrecheck")) %></p>
<% } %>
<p class="buttons">
<% if (step != UpgradeAgentSoftwareBean.NO_PRECHECK_STEP && step != UpgradeAgentSoftwareBean.HAVE_PRECHECK_STEP && !model.isUpgradeAllToLatestWithinSameVersionStream()) { %>
<%= button(PlatformResources.BUTTON_NEXT.getString(uiLocale), "NEXT", "") %>
<% } else { %>
<%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "CLOSE") %>
<% } %>
<%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %>
</p>
<% } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
