<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ApplicationBean" %><%
	ApplicationBean model = (ApplicationBean) request.getAttribute("model");
	String goToHash = model.getGoToHash();
	String redirectTarget = model.isRedirect() ? model.getRedirectArea() + ".screen?filters=" + java.net.URLEncoder.encode(model.getRedirectFilters(), "UTF-8") : "";
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title><%= h(model.getTitle()) %></title>
<link rel="stylesheet" type="text/css" href="styles/common.css"/>
<script type="text/javascript" src="scripts/common.js"></script>
<script type="text/javascript">
/*
 * The application frame: the top areas, a menu frame ("menu", the menu screens of an area) and a
 * content frame ("content_iframe", the screen shown). The address' hash keeps the screen shown.
 */
function showArea(menuScreen, contentScreen) {
	var menuFrame = document.getElementById('menu');
	menuFrame.style.display = menuScreen ? '' : 'none';
	menuFrame.src = menuScreen ? menuScreen : 'about:blank';
	if (contentScreen) { showScreen(contentScreen); }
}
function showScreen(path) {
	document.getElementById('content_iframe').src = path;
	window.location.hash = path;
}
/*
 * The status bar: the alert totals and the running jobs of /rest/statusbar/get, each job with its
 * cancel link when it has a cancel path (under rest/statusbar); read again after reloadIn ms, and at
 * once when a page calls doStatusRefresh(). A timed-out session returns to the sign-in screen.
 */
var statusTimer = null, statusReloadIn = 0;
function refreshStatus() {
	window.clearTimeout(statusTimer);
	var x = new XMLHttpRequest();
	x.open('GET', 'rest/statusbar/get?t=' + new Date().getTime(), true);
	x.setRequestHeader('Accept', 'application/json');
	x.onreadystatechange = function () {
		if (x.readyState != 4) { return; }
		var s = null;
		try { s = x.status == 200 ? JSON.parse(x.responseText).statusbar : null; } catch (e) { dsmErrorLog(e); }
		if (s && s.timedout) { doSignOut({ session: 'timeout', goToHash: window.location.hash.replace('#', '') }); return; }
		if (s) { statusReloadIn = s.reloadIn; showStatus(s); }
		if (statusReloadIn > 0) { statusTimer = window.setTimeout(refreshStatus, statusReloadIn); }
	};
	x.send();
}
function showStatus(s) {
	var bar = document.getElementById('statusBar');
	bar.textContent = <%= js(rm.getString("application.status.critical")) %> + ' ' + s.critical + ' ' + <%= js(rm.getString("application.status.warnings")) %> + ' ' + s.warnings;
	for (var i = 0; s.jobs && i < s.jobs.length; i++) {
		var job = document.createElement('span');
		job.textContent = ' | ' + s.jobs[i].text + ' ';
		bar.appendChild(job);
		if (s.jobs[i].cancelPath) {
			var cancel = document.createElement('a');
			cancel.href = 'javascript:void(0)';
			cancel.setAttribute('data-cancel', s.jobs[i].cancelPath);
			cancel.onclick = function () { cancelStatusJob(this.getAttribute('data-cancel')); };
			cancel.textContent = <%= js(rm.getString("application.status.cancel")) %>;
			bar.appendChild(cancel);
		}
	}
}
function cancelStatusJob(cancelPath) {
	var x = new XMLHttpRequest();
	x.open('GET', 'rest/statusbar' + cancelPath, true);
	x.onreadystatechange = function () { if (x.readyState == 4) { refreshStatus(); } };
	x.send();
}
function applicationLoad() {
	refreshStatus();
	var redirect = <%= js(redirectTarget) %>;
	var goTo = <%= js(goToHash) %> || window.location.hash.replace('#', '');
	if (redirect) {
		showArea(null, redirect);
	} else if (/^[A-Za-z0-9.\-]+\.screen/.test(goTo)) {
		showArea(null, goTo);
	} else {
		showArea(null, 'Dashboard.screen');
	}
<% if (model.showPasswordExpiryReminder()) { %>
	windowOpen('PasswordExpiryReminder.screen', 'PasswordExpiryReminder', 500, 300);
<% } %>
<% for (ApplicationBean.LoginModalProvider provider : model.getLoginModalProviders()) {
	if (provider.isVisible()) { %>
	windowOpen(<%= js(provider.getUrl()) %>, null, <%= provider.getWidth() %>, <%= provider.getHeight() %>);
<%	}
} %>
}
</script>
</head>
<body onload="applicationLoad();<%= h(model.getOnload()) %>">
<div id="header">
<% if (model.getLogoPath() != null && model.getLogoPath().length() > 0) { %><img src="<%= h(model.getLogoPath()) %>" alt="" height="24"/> <% } %>
<b><%= h(model.getTitle()) %></b>
 | <a href="javascript:void(0)" onclick="showArea(null,'Dashboard.screen');"><%= h(rm.getString("application.dashboard")) %></a>
 | <a href="javascript:void(0)" onclick="showArea(null,'AlertsView.screen');"><%= h(rm.getString("application.alerts")) %></a>
 | <a href="javascript:void(0)" onclick="showArea('EventsMenu.screen?goToPreferred=true',null);"><%= h(rm.getString("application.events")) %></a>
 | <a href="javascript:void(0)" onclick="showArea('ComputersMenu.screen?goToPreferred=true',null);"><%= h(rm.getString("application.computers")) %></a>
 | <a href="javascript:void(0)" onclick="showArea('PoliciesMenu.screen?goToPreferred=true',null);"><%= h(rm.getString("application.policies")) %></a>
<% if (model.showAdministration()) { %>
 | <a href="javascript:void(0)" onclick="showArea('AdministrationMenu.screen?goToPreferred=true',null);"><%= h(rm.getString("application.administration")) %></a>
<% } %>
 &nbsp; &nbsp;
<% if (context != null && context.getUserInfo() != null) { %>
 <a href="javascript:void(0)" onclick="windowOpen('AdministratorProperties.screen?administratorID=<%= context.getUserInfo().getID() %>','AdministratorProperties');"><%= h(context.getUserInfo().getUsername()) %></a>
<% } %>
 | <a href="javascript:void(0)" onclick="windowOpen('Help.screen','Help');"><%= h(rm.getString("application.help")) %></a>
<% if (model.getSupportURL() != null && model.getSupportURL().length() > 0) { %>
 | <a href="<%= h(model.getSupportURL()) %>" target="_blank"><%= h(rm.getString("application.support")) %></a>
<% } %>
 | <a href="javascript:void(0)" onclick="doSignOut();"><%= h(rm.getString("application.signOut")) %></a>
</div>
<div id="statusBar"></div>
<div id="alertBars">
<% model.addAlertBar(pageContext); %>
<% if (model.isOneClickUpgradeHappening()) { %><div class="alert-message warning"><%= h(rm.getString("application.upgradeRunning")) %></div><% } %>
<% if (model.isMigrationJobOngoingForMonitor()) { %><div class="alert-message warning"><%= h(rm.getString("application.migrationRunning")) %></div><% } %>
<% if (context != null && ApplicationBean.isShowDSRUpgradeRequiredBanner(context)) { %>
<div class="alert-message warning"><%= h(rm.getString(ApplicationBean.isShowFullDSRUpgradeRequiredMessage(context) ? "application.relayUpgradeRequired.full" : "application.relayUpgradeRequired")) %>
 <a href="javascript:void(0)" onclick="<%= h(ApplicationBean.getRelayManagementURL(context)) %>"><%= h(rm.getString("application.relayManagement")) %></a></div>
<% } %>
</div>
<% for (ApplicationBean.AbstractAreaSection section : model.getSectionList()) { %>
<jsp:include page="<%= section.getJspPath() %>" flush="false"/>
<% } %>
<table width="100%" style="height:90vh" cellspacing="0" cellpadding="0"><tr>
<td width="240" valign="top"><iframe id="menu" name="menu" src="about:blank" style="width:240px;height:88vh;border:0;display:none" title=""></iframe></td>
<td valign="top"><iframe id="content_iframe" name="content_iframe" src="about:blank" style="width:100%;height:88vh;border:0" title=""></iframe></td>
</tr></table>
</body>
</html>
