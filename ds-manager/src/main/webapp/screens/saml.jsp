<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SAMLBean,
 com.dranotix.manager.core.util.SAMLIdentity" %><%
	SAMLBean model = (SAMLBean) request.getAttribute("model");
	String k = "sAML.";
	Map<Integer, Map<String, SAMLIdentity>> identities = model.getIdentities();
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title><%= h(model.getTitle()) %></title>
<link rel="stylesheet" type="text/css" href="styles/common.css"/>
<script type="text/javascript" src="scripts/common.js"></script>
</head>
<body>
<% if (model.getLogoPath() != null && model.getLogoPath().length() > 0) { %><img src="<%= h(model.getLogoPath()) %>" alt=""/><% } %>
<h1><%= h(model.getTitle()) %></h1>
<% if (model.getSignInMessageHTML() != null && model.getSignInMessageHTML().length() > 0) { %>
<div id="signInMessage" class="signin_<%= h(model.getSignInMessageType().name().toLowerCase()) %>"><%= model.getSignInMessageHTML() %></div>
<% } %>
<% if (model.isLockout()) { %>
<p><%= link("SignIn.screen", rm.getString(k + "signIn")) %></p>
<% } else if (!identities.isEmpty()) {
	Map<Integer, String> tenantNames = model.getTenantNameMap(); %>
<form id="mainForm" name="mainForm" method="post" action="SAML.screen">
<%
	Map<String, String> formHidden = new LinkedHashMap<String, String>();
	model.formHiddenInputs(formHidden);
	for (Map.Entry<String, String> e : formHidden.entrySet()) {
		out.print(hidden(e.getKey(), e.getValue()));
	}
%>
<%= hidden("SAMLResponse", model.getSAMLResponseEncoded()) %>
<p><%= h(rm.getString(k + "chooseIdentity")) %></p>
<% boolean first = true;
for (Map.Entry<Integer, Map<String, SAMLIdentity>> tenant : identities.entrySet()) { %>
<fieldset><legend><%= h(tenantNames.containsKey(tenant.getKey()) ? tenantNames.get(tenant.getKey()) : String.valueOf(tenant.getKey())) %></legend>
<% for (Map.Entry<String, SAMLIdentity> identity : tenant.getValue().entrySet()) { %>
<div><%= radio("identityInfo", identity.getValue().getAttributeValue(), first, identity.getKey()) %></div>
<% first = false; } %>
</fieldset>
<% } %>
<% if (model.isTermsAndConditionsEnforced()) { %>
<div><%= model.getTermsAndConditionsMessageText() %></div>
<p><input type="checkbox" name="termsAndConditionsCheckBox" id="termsAndConditionsCheckBox" value="true"/><label for="termsAndConditionsCheckBox"><%= h(rm.getString(k + "termsAndConditions")) %></label></p>
<% } %>
<p><input type="button" value="<%= h(rm.getString(k + "signIn")) %>" onclick="post('SIGNIN','');"/></p>
</form>
<% } %>
<% if (model.getMOTDText() != null && model.getMOTDText().length() > 0) { %><div class="motd"><%= h(model.getMOTDText()) %></div><% } %>
<% if (model.hasSupportLink()) { %><p><%= link(model.getSupportLink(), rm.getString(k + "support")) %></p><% } %>
</body>
</html>
