<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ComponentUpdateWizardBean,
 com.dranotix.manager.core.au.ComponentSelector" %><%
	ComponentUpdateWizardBean model = (ComponentUpdateWizardBean) request.getAttribute("model");
	String k = "componentUpdateWizard.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("ids", model.getHostIDs()) %>
<% if (model.isPage(ComponentUpdateWizardBean.PAGE_INTRODUNCTION)) { %>
<p><%= h(model.getIntroducationMessage()) %></p>
<% } else if (model.isPage(ComponentUpdateWizardBean.PAGE_RELAY_UPDATING) || model.isPage(ComponentUpdateWizardBean.PAGE_UPDATING) || model.isPage(ComponentUpdateWizardBean.PAGE_CHECK_UPDATE)) { %>
<p><%= h(rm.getString(k + "updating")) %></p>
<p id="progress"></p>
<% } else if (model.isPage(ComponentUpdateWizardBean.PAGE_RELAYUPDATE_RESULT)) { %>
<p><%= h(model.getRelayUpdateMsg()) %></p>
<p><%= h(model.getRelayUpdateMessage()) %></p>
<p><%= h(model.getAgentUpdateMessage()) %></p>
<p><%= h(model.getUpdateStatusNote()) %></p>
<% if (model.displayApplyUpdate()) { %>
<p><input type="checkbox" id="applyRelayDSRU" checked="checked"/><label for="applyRelayDSRU"><%= h(rm.getString(k + "applyRelayDSRU")) %></label></p>
<% } %>
<% if (model.getCustomNextOnclick() != null && model.getCustomNextOnclick().length() > 0) { %>
<script type="text/javascript">
/* The rule update that came with the relays' update is applied by its own wizard. */
function applyDSRU(event, vulnerabilityShieldUpdateID) {
	var opener = window.opener || window;
	opener.open('ApplyUpdateWizard.screen?vulnerabilityShieldUpdateID=' + vulnerabilityShieldUpdateID, '_blank', 'width=750,height=485,resizable=yes,scrollbars=yes');
}
function componentUpdateCustom(base) { return function () { var o = document.getElementById('applyRelayDSRU'); if (o) { <%= model.getCustomNextOnclick() %> } base(); }; }
wizardNext = componentUpdateCustom(wizardNext);
wizardClose = componentUpdateCustom(wizardClose);
</script>
<% } %>
<% } else if (model.isPage(ComponentUpdateWizardBean.PAGE_AVAILABLE_UPDATE) || model.isPage(ComponentUpdateWizardBean.PAGE_RESULTS)) { %>
<% if (model.isPage(ComponentUpdateWizardBean.PAGE_RESULTS)) { %><p><%= h(model.getResultMsg()) %></p><% } %>
<table class="list">
<tr><th><%= h(rm.getString(k + "column.name")) %></th><th><%= h(rm.getString(k + "column.currentVer")) %></th><th><%= h(rm.getString(k + "column.lastUpdate")) %></th><th><%= h(rm.getString(k + "column.needUpdate")) %></th></tr>
<% if (model.getPatternSelectorList() != null) { for (ComponentSelector c : model.getPatternSelectorList()) { %>
<tr><td><%= h(c.getName()) %></td><td><%= h(c.getCurrentVer()) %></td><td><%= h(c.getLastUpdate()) %></td><td><%= c.isNeedUpdate() ? h(rm.getString(k + "needUpdate")) : "" %></td></tr>
<% } } %>
</table>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
