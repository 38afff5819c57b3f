<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/eventbasedtask.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.EventBasedTaskWizardBean" %><%
	EventBasedTaskWizardBean model = (EventBasedTaskWizardBean) request.getAttribute("model");
	String k = "eventBasedTaskWizard.";
	int step = model.getStep();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("scheduledTaskID", model.getScheduledTaskID()) %>
<%= hidden("typeDisabled", model.isTypeDisabled()) %>
<%= hidden("skipDetails", model.isSkipDetails()) %>
<%= hidden("hostListGuid", model.getHostListGuid()) %>
<%= hidden("securityProfileListGuid", model.getSecurityProfileListGuid()) %>
<%= hidden("hostGroupListGuid", model.getHostGroupListGuid()) %>
<%= hidden("targetHostGuid", model.getTargetHostGuid()) %>
<% if (step == 0) { %>
<p><%= h(rm.getString(k + "chooseType")) %></p>
<p><select name="typePartsString" id="typePartsString"<%= model.isTypeDisabled() ? " disabled=\"disabled\"" : "" %>><%= model.getTypeSelectOptions() == null ? "" : model.getTypeSelectOptions() %></select></p>
<% if (model.isTypeDisabled()) { %><script type="text/javascript">mainForm().appendChild((function(){var s=document.getElementById('typePartsString');var i=document.createElement('input');i.type='hidden';i.name='typePartsString';i.value=s.value;return i;})());</script><% } %>
<% } else { %>
<%= hidden("typePartsString", model.getTypePartsString()) %>
<% } %>
<% if (step == 1) { %>
<p><%= h(model.getTypeName()) %></p>
<%= eventTaskActions(coreRM, model.isDelayActivated(), model.getDelayTime(), model.isDeactivateComputer(),
	model.isAssignSecurityProfile(), model.getSecurityProfileTreeRoot(), model.getSecurityProfile(),
	model.isAssignRelayList(), model.getRelayLists(), model.getRelayListID(), model.isRelayVisible(),
	model.isAssignHostGroup(), model.getHostGroupTreeRoot(), model.getHostGroupID()) %>
<% } else { %>
<%= hidden("delayActivated", model.isDelayActivated()) %>
<%= hidden("delayTime", model.getDelayTime()) %>
<%= hidden("deactivateComputer", model.isDeactivateComputer()) %>
<%= hidden("assignSecurityProfile", model.isAssignSecurityProfile()) %>
<%= hidden("securityProfile", model.getSecurityProfile()) %>
<%= hidden("assignRelayList", model.isAssignRelayList()) %>
<%= hidden("relayListID", model.getRelayListID()) %>
<%= hidden("assignHostGroup", model.isAssignHostGroup()) %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<% } %>
<% if (step == 2) { %>
<p><%= h(rm.getString(k + "conditions")) %></p>
<%= eventTaskConditions(model.getConditions(), coreRM) %>
<% } else { %>
<%= hidden("conditionTag", "-1") %>
<% AdvancedSearch2.SearchCriteria[] criteria = model.getConditions().getSearchCriterias();
for (int i = 0; i < criteria.length && i < 10; i++) { if (criteria[i].isActive()) { %>
<%= hidden("searchColumn_" + i, criteria[i].getColumn()) %><%= hidden("searchQuery_" + i, criteria[i].getQuery()) %><%= hidden("searchQueryMapKey_" + i, criteria[i].getQueryMapKey()) %>
<% } } %>
<% } %>
<% if (step == 3) { %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field("", check("enabled", model.isEnabled(), rm.getString(k + "enabled"))) %>
<%= show(rm.getString(k + "summary"), model.getSummaryDetails()) %>
</table>
<% } else { %>
<%= hidden("name", model.getName()) %>
<%= hidden("enabled", model.isEnabled()) %>
<% } %>
<% if (step == 0 || step == 1) { %>
<script type="text/javascript">
/* The model decides whether Next is possible from the choices: each change goes back to it. */
mainForm().onchange = function () { post('', ''); };
</script>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
