<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.NewHostWizardBean" %><%
	NewHostWizardBean model = (NewHostWizardBean) request.getAttribute("model");
	String k = "newHostWizard.";
	int step = model.getStep();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
function doNextStep() { }
function doOpenProperties(hostID) {
	var w = window.opener || window;
	w.open('ComputerEditor.screen?hostID=' + hostID, '_blank', 'width=1000,height=700,resizable=yes,scrollbars=yes');
}
</script>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<%= hidden("agentState", model.getAgentState()) %>
<% if (step == 0) { %>
<table>
<%= field(rm.getString(k + "hostname"), text("hostname", model.getHostname())) %>
<% if (model.isRelayVisible()) { %><%= field(rm.getString(k + "relayList"), select("relayListID", model.getRelayLists(), "relayListID", "relayListName", model.getRelayListID(), rm.getString(k + "relayList.default"))) %><% } else { %><%= hidden("relayListID", model.getRelayListID()) %><% } %>
</table>
<fieldset><legend><%= h(rm.getString(k + "policy")) %></legend><%= treeRadios(model.getSecurityProfileTreeRoot(), "securityProfileID", model.getSecurityProfileID()) %></fieldset>
<% } else { %>
<%= hidden("hostname", model.getHostname()) %>
<%= hidden("securityProfileID", model.getSecurityProfileID()) %>
<%= hidden("relayListID", model.getRelayListID()) %>
<% if (step == 1) { %>
<p><%= h(rm.getString(k + "detecting")) %></p>
<p id="progress"></p>
<% } else if (step == 2) { %>
<p><% if (model.getSummaryIcon() != null && model.getSummaryIcon().length() > 0) { %><img src="<%= h(model.getSummaryIcon()) %>" alt=""/> <% } %><%= h(model.getShortSummary()) %></p>
<pre><%= h(model.getSummary()) %></pre>
<% } else { %>
<p><%= h(rm.getString(k + "created")) %></p>
<p><%= check("showProperties", model.showProperties(), rm.getString(k + "showProperties")) %></p>
<% if (model.getCustomNextOnclick().length() > 0) { %><script type="text/javascript">wizardClose = (function (base) { return function () { <%= model.getCustomNextOnclick() %> base(); }; })(wizardClose);</script><% } %>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
