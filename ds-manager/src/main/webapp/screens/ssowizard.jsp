<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/certificate.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SSOWizardBean,
 com.dranotix.manager.core.db.SSOGroup" %><%
	SSOWizardBean model = (SSOWizardBean) request.getAttribute("model");
	String k = "ssoWizard.";
	int step = model.getStep();
	int mode = model.getMode();
	String certificate = model.getServerCertificate();
	String customNext = model.getCustomNextOnclick();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
/* Updating the directory's certificate is the certificate wizard's work. */
function doUpdateCertificate() {
	var m = document.querySelector('input[name="mode"]:checked');
	if (m && m.value == '<%= SSOWizardBean.MODE_CERT %>') {
		var w = window.opener || window;
		w.open('CertificateWizard.screen?directoryID=<%= model.getDirectoryID() %>', '_blank', 'width=750,height=485,resizable=yes,scrollbars=yes');
	}
}
</script>
<%= hidden("hasSettings", model.hasSettings()) %>
<%= hidden("directoryID", model.getDirectoryID()) %>
<%= hidden("syncAllowedFlag", model.getSyncAllowedFlag()) %>
<%= hidden("serverCertificate", step == 1 ? certificate : "") %>
<%= hidden("newAdminRoleTarget", "") %>
<% if (step == 0) { %>
<% if (model.hasSettings()) { %>
<div><%= radio("mode", SSOWizardBean.MODE_OLD, mode == SSOWizardBean.MODE_OLD, rm.getString(k + "mode.old")) %></div>
<div><%= radio("mode", SSOWizardBean.MODE_NEW, mode == SSOWizardBean.MODE_NEW, rm.getString(k + "mode.new")) %></div>
<div><%= radio("mode", SSOWizardBean.MODE_STOP, mode == SSOWizardBean.MODE_STOP, rm.getString(k + "mode.stop")) %></div>
<div><%= radio("mode", SSOWizardBean.MODE_CERT, mode == SSOWizardBean.MODE_CERT, rm.getString(k + "mode.cert")) %></div>
<% } else { %><%= hidden("mode", SSOWizardBean.MODE_NEW) %><% } %>
<table>
<%= field(rm.getString(k + "serverAddress"), text("serverAddrexx", model.getServerAddress())) %>
<%= field(rm.getString(k + "serverPort"), number("serverPort", model.getServerPort())) %>
<%= field(rm.getString(k + "accessMethod"), "<select name=\"accessMethod\" id=\"accessMethod\">" + model.getAccessMethodSelectOptions() + "</select>") %>
<%= field(rm.getString(k + "serverAcct"), text("serverAcct", model.getServerAcct())) %>
<%= field(rm.getString(k + "serverPass"), password("serverPass", model.getServerPass())) %>
</table>
<% } else { %>
<%= hidden("mode", mode) %>
<%= hidden("serverAddrexx", model.getServerAddress()) %>
<%= hidden("serverPort", model.getServerPort()) %>
<%= hidden("accessMethod", model.getAccessMethod()) %>
<%= hidden("serverAcct", model.getServerAcct()) %>
<%= hidden("serverPass", model.getServerPass()) %>
<% } %>
<% if (step == 3) { %>
<div><%= radio("syncRoleMode", 0, model.getSyncRoleMode() == 0, rm.getString(k + "syncRoleMode.single")) %></div>
<table style="margin-left:20px">
<%= field(rm.getString(k + "administratorRole"), select("administratorRoleID", model.getAdministratorRoles(), "administratorRoleID", "name", model.getAdministratorRoleID(), "")) %>
<%= field("", check("administratorLocked", model.isAdministratorLocked(), rm.getString(k + "administratorLocked"))) %>
</table>
<div><%= radio("syncRoleMode", 1, model.getSyncRoleMode() == 1, rm.getString(k + "syncRoleMode.perGroup")) %></div>
<table style="margin-left:20px">
<%= field(rm.getString(k + "defaultAdminRole"), select("defaultAdminRoleID", model.getAdministratorRoles(), "administratorRoleID", "name", model.getDefaultAdminRoleID(), "")) %>
</table>
<script type="text/javascript">mainForm().onchange = function () { post('', ''); };</script>
<% } else { %>
<%= hidden("syncRoleMode", model.getSyncRoleMode()) %>
<%= hidden("administratorRoleID", model.getAdministratorRoleID()) %>
<%= hidden("defaultAdminRoleID", model.getDefaultAdminRoleID()) %>
<%= hidden("administratorLocked", model.isAdministratorLocked()) %>
<% } %>
<% if (step == 1) { %>
<% if (certificate.length() > 0) { %>
<p><%= h(rm.getString(k + "acceptCertificate")) %></p>
<%= certificateTable(model.getServerCertificateDecoder(), coreRM) %>
<% } else { %>
<p><%= h(rm.getString(k + "connecting")) %></p>
<p id="progress"></p>
<% } %>
<% } else if (step == 2) { %>
<%= hidden("selectedGUIDs", "") %>
<p><input type="text" name="searchFilter" id="searchFilter" value="<%= h(model.getSearchKey()) %>" size="30"/> <input type="button" value="<%= h(rm.getString(k + "search")) %>" onclick="ssoPost('SEARCH');"/> <span id="progress"></span></p>
<table><tr>
<td><%= h(rm.getString(k + "searchResults")) %><br/><select id="searchedGroups" multiple="multiple" size="12" style="min-width:250px"><%= model.getSearchResultGroupList() == null ? "" : model.getSearchedGroupOptions() %></select></td>
<td><input type="button" value="&gt;&gt;" onclick="ssoMove('searchedGroups','selectedGroups');"/><br/><input type="button" value="&lt;&lt;" onclick="ssoMove('selectedGroups','searchedGroups');"/></td>
<td><%= h(rm.getString(k + "selectedGroups")) %><br/><select id="selectedGroups" multiple="multiple" size="12" style="min-width:250px"><%= model.getSelectedGroupOptions() %></select></td>
</tr></table>
<script type="text/javascript">
/* The chosen groups (the right list) go back as selectedGUIDs; a search ends with SEARCHFINISH. */
function ssoSelected() {
	var s = document.getElementById('selectedGroups');
	var ids = [];
	for (var i = 0; i < s.options.length; i++) { ids.push(s.options[i].value); }
	mainForm().elements['selectedGUIDs'].value = ids.join(',');
	var n = document.getElementById('wizardNextButton');
	if (n) { n.disabled = ids.length === 0; }
}
function ssoMove(from, to) {
	var f = document.getElementById(from), t = document.getElementById(to);
	for (var i = f.options.length - 1; i >= 0; i--) { if (f.options[i].selected) { t.appendChild(f.options[i]); } }
	ssoSelected();
}
function ssoPost(command) { ssoSelected(); post(command, ''); }
function onProgressComplete() { ssoPost('SEARCHFINISH'); }
wizardNext = (function (base) { return function () { ssoSelected(); base(); }; })(wizardNext);
window.setTimeout(ssoSelected, 0);
</script>
<% } else if (step == 4) { %>
<table class="list">
<tr><th><%= h(rm.getString(k + "group")) %></th><th><%= h(rm.getString(k + "priority")) %></th><th><%= h(rm.getString(k + "syncType")) %></th><th><%= h(rm.getString(k + "role")) %></th><th><%= h(rm.getString(k + "lock")) %></th></tr>
<% if (model.getGroupList() != null) { for (SSOGroup group : model.getGroupList()) { if (!group.getSelected()) { continue; }
	String uid = group.getUniqueIDString(); %>
<tr><td><%= h(group.getName()) %></td>
<td><%= number("group_priority_" + uid, group.getPriority()) %></td>
<td><select name="group_sync_type_<%= h(uid) %>"><%= model.getSyncOptions(group) %></select></td>
<td><select name="group_role_<%= h(uid) %>"><%= model.getRoleOptions(group) %></select></td>
<td><%= check("group_lock_" + uid, group.isLockAccount()) %></td></tr>
<% } } %>
</table>
<% } else if (step == 5 || step == 7) { %>
<p><%= h(rm.getString(step == 5 ? k + "previewing" : k + "importing")) %></p>
<p id="progress"></p>
<% } else if (step == 6) { %>
<pre><%= h(model.getPreview()) %></pre>
<% if (model.isDeleteSelf()) { %><p class="warning"><%= h(rm.getString(k + "deleteSelf")) %></p><% } %>
<% } else if (step == 8) { %>
<p><%= h(model.getSummary()) %></p>
<p><input type="checkbox" id="syncTaskFlag"<%= Boolean.TRUE.equals(model.getSyncAllowedFlag()) ? "" : " disabled=\"disabled\"" %>/><label for="syncTaskFlag"><%= h(rm.getString(k + "syncTaskFlag")) %></label></p>
<% } %>
<% if (customNext != null && customNext.length() > 0 && (step == 0 || step == 8)) { %>
<script type="text/javascript">
wizardNext = (function (base) { return function () { <%= customNext %> base(); }; })(wizardNext);
wizardClose = (function (base) { return function () { <%= customNext %> base(); }; })(wizardClose);
</script>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
