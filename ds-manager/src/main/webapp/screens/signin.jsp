<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SignInBean,
 com.pelsavio.ds.platform.objects.ScreenPath,
 com.pelsavio.ds.platform.objects.mt.MultiTenantConfigurationType" %><%
	SignInBean model = (SignInBean) request.getAttribute("model");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title><%= h(model.getApplicationTitle()) %></title>
<link rel="stylesheet" type="text/css" href="styles/common.css"/>
<script type="text/javascript" src="scripts/common.js"></script>
<script type="text/javascript">
// the sign-in page is the top window, even when a session ended inside a frame
if (window.top !== window.self) { window.top.location = window.self.location.href; }
function signInLoad() {
	var hash = window.location.hash.replace('#', '');
	if (hash && document.getElementById('goToHash').value === '') { document.getElementById('goToHash').value = hash; }
	var focus = document.getElementById('<%= model.isFocusonPassword() ? "password" : "username" %>');
	if (focus) { focus.focus(); }
	showMfa();
	<%= model.getStartupCommand() %>
}
function showMfa() {
	var box = document.getElementById('haveMfaBox');
	var row = document.getElementById('mfaRow');
	if (box && row) { row.style.display = box.checked ? '' : 'none'; }
}
function signInSubmit() {
	var terms = document.getElementById('termsAccepted');
	if (terms && !terms.checked) {
		alert(<%= js(rm.getString("signIn.termsAndConditions.required")) %>);
		return false;
	}
	return true;
}
function changeLanguage(select) {
	window.location = 'SignIn.screen?requestedLocale=' + encodeURIComponent(select.value);
}
</script>
</head>
<body onload="signInLoad();<%= h(model.getOnload()) %>">
<% if (model.getLogoPath() != null && model.getLogoPath().length() > 0) { %>
<img src="<%= h(model.getLogoPath()) %>" alt="<%= h(model.getApplicationTitle()) %>"/>
<% } %>
<h1><%= h(rm.getString("signIn.title")) %></h1>
<% if (model.getSignInMessageText().length() > 0) { %>
<div id="signInMessage" class="signin_<%= h(model.getSignInMessageTextType().name().toLowerCase()) %>"><%= h(model.getSignInMessageText()) %></div>
<% } %>
<% if (model.getHiddenText().length() > 0) { %>
<!-- <%= h(model.getHiddenText()).replace("--", "- -") %> -->
<% } %>
<% if (!model.isLockout()) { %>
<form id="mainForm" name="mainForm" method="post" action="SignIn.screen" autocomplete="off" onsubmit="return signInSubmit();">
<%
	Map<String, String> formHidden = new LinkedHashMap<String, String>();
	model.formHiddenInputs(formHidden);
	for (Map.Entry<String, String> e : formHidden.entrySet()) {
		out.print(hidden(e.getKey(), e.getValue()));
	}
%>
<%= hidden("goToHash", request.getParameter("goToHash")) %>
<%= hidden("filters", request.getParameter("filters")) %>
<%= hidden("area", request.getParameter("area")) %>
<table>
<% if (model.getMultiTenantConfiguration() != MultiTenantConfigurationType.NONE) { %>
<%= field(rm.getString("signIn.tenantAccount"), "<input type=\"text\" name=\"tenantAccount\" id=\"tenantAccount\" size=\"30\" value=\"" + h(model.getTenantAccount()) + "\"/>") %>
<% } %>
<%= field(rm.getString("signIn.username"), "<input type=\"text\" name=\"username\" id=\"username\" size=\"30\" value=\"" + h(model.getUsername()) + "\"" + (model.isHighlightUsernamePassword() ? " class=\"error\"" : "") + "/>") %>
<%= field(rm.getString("signIn.password"), "<input type=\"password\" name=\"password\" id=\"password\" size=\"30\" value=\"\"" + (model.isHighlightUsernamePassword() ? " class=\"error\"" : "") + "/>") %>
<tr><td></td><td><input type="checkbox" name="haveMfa" id="haveMfaBox" value="true"<%= model.isHaveMfa() ? " checked=\"checked\"" : "" %> onclick="showMfa();"/><label for="haveMfaBox"><%= h(model.getIHaveMfaString()) %></label></td></tr>
<tr id="mfaRow"><th align="left"><%= h(rm.getString("signIn.mfaCode")) %></th><td><input type="text" name="mfaCode" id="mfaCode" size="10" autocomplete="off"/></td></tr>
<% if (model.isShowRememberMe()) { %>
<tr><td></td><td><input type="checkbox" name="rememberMe" id="rememberMe" value="true"<%= model.isRememberMeChecked() ? " checked=\"checked\"" : "" %>/><label for="rememberMe"><%= h(rm.getString("signIn.rememberMe")) %></label></td></tr>
<% } %>
<% if (model.isTermsAndConditionsEnforced()) { %>
<tr><td></td><td><input type="checkbox" id="termsAccepted" value="true"/><label for="termsAccepted"><%= h(rm.getString("signIn.termsAndConditions.accept")) %></label>
 <a href="TermsAndConditions.screen" onclick="windowOpen('TermsAndConditions.screen','TermsAndConditions',520,480);return false;"><%= h(rm.getString("signIn.termsAndConditions.view")) %></a></td></tr>
<% } %>
<tr><td></td><td><input type="submit" id="signInButton" value="<%= h(rm.getString("signIn.signIn")) %>"/></td></tr>
</table>
</form>
<% if (model.isShowForgotPassword()) { %>
<p><a href="PasswordReset.screen" onclick="windowOpen('PasswordReset.screen','PasswordReset',520,400);return false;"><%= h(rm.getString("signIn.forgotPassword")) %></a></p>
<% } %>
<% } %>
<p><%= h(rm.getString("signIn.language")) %>: <select id="requestedLocale" onchange="changeLanguage(this);"><%= model.getLanguageOptions() %></select></p>
<% if (model.getMOTDText() != null && model.getMOTDText().length() > 0) { %>
<div id="motd"><%= h(model.getMOTDText()) %></div>
<% } %>
<% if (model.hasSupportLink()) { %>
<p><a href="<%= h(model.getSupportLink()) %>" target="_blank"><%= h(rm.getString("signIn.SupportLink")) %></a></p>
<% } %>
<% for (ScreenPath load : model.getRegisteredSignInLoad()) { %>
<iframe src="<%= h(load.getEffectivePath()) %>" style="display:none" title=""></iframe>
<% } %>
</body>
</html>
