<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/eventbasedtask.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.EventBasedTaskPropertiesBean" %><%
	EventBasedTaskPropertiesBean model = (EventBasedTaskPropertiesBean) request.getAttribute("model");
	String k = "eventBasedTaskProperties.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("scheduledTaskID", model.getScheduledTaskID()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "type"), "<select name=\"typePartsString\" id=\"typePartsString\">" + (model.getTypeSelectOptions() == null ? "" : model.getTypeSelectOptions()) + "</select>") %>
<%= field("", check("enabled", model.isEnabled(), rm.getString(k + "enabled"))) %>
<% if (model.canUpdateDSRU()) { %><%= field("", check("auto_applyDSRU", model.getAutoApplyDSRU(), rm.getString(k + "autoApplyDSRU"))) %><% } else { %><%= hidden("auto_applyDSRU", model.getAutoApplyDSRU()) %><% } %>
<%= show(rm.getString(k + "summary"), model.getSummaryDetailsFull()) %>
</table>
<% if (model.isCoreEventBasedTaskType()) { %>
<fieldset><legend><%= h(rm.getString(k + "actions")) %></legend>
<%= eventTaskActions(coreRM, model.isDelayActivated(), model.getDelayTime(), model.isDeactivateComputer(),
	model.isAssignSecurityProfile(), model.getSecurityProfileTreeRoot(), model.getSecurityProfile(),
	model.isAssignRelayList(), model.getRelayLists(), model.getRelayListID(), model.isRelayVisible(),
	model.isAssignHostGroup(), model.getHostGroupTreeRoot(), model.getHostGroupID()) %>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "conditions")) %></legend>
<%= eventTaskConditions(model.getConditions(), coreRM) %>
</fieldset>
<% } else { %><%= hidden("conditionTag", "-1") %><% } %>
<%= saveButtons(uiLocale, true) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
