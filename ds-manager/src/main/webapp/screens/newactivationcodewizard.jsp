<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.NewActivationCodeWizardBean,
 com.dranotix.manager.core.db.ModuleStatus,
 com.pelsavio.ds.platform.objects.LicenseCode" %><%!
/** An activation code's seven parts: <prefix>1 .. <prefix>7, shown as fields or carried hidden. */
static String acFields(NewActivationCodeWizardBean model, String prefix, boolean shown) {
	StringBuilder sb = new StringBuilder();
	for (int i = 1; i <= 7; i++) {
		String name = prefix + i;
		if (shown) {
			sb.append("<input type=\"text\" name=\"").append(name).append("\" value=\"").append(h(model.getACPart(name)))
				.append("\" size=\"6\" maxlength=\"6\"/>").append(i < 7 ? " - " : "");
		} else {
			sb.append(hidden(name, model.getACPart(name)));
		}
	}
	return sb.toString();
}
%><%
	NewActivationCodeWizardBean model = (NewActivationCodeWizardBean) request.getAttribute("model");
	String k = "newActivationCodeWizard.";
	boolean intro = model.isPage(NewActivationCodeWizardBean.PAGE_INTRODUCTION);
	boolean single = model.getACType() == NewActivationCodeWizardBean.SINGLE_AC;
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("errors", model.getErrors()) %>
<%= hidden("summaryErrorMessage", model.getSummaryErrorMessage()) %>
<% if (intro) { %>
<p><%= h(rm.getString(k + "intro")) %></p>
<div><%= radio("ACType", NewActivationCodeWizardBean.SINGLE_AC, single, rm.getString(k + "singleAC")).replace("onclick=\"setChanged();\"", "onclick=\"post('','');\"") %></div>
<% if (single) { %><p><%= acFields(model, "single_ac", true) %></p><% } %>
<div><%= radio("ACType", NewActivationCodeWizardBean.MULTI_AC, !single, rm.getString(k + "multiAC")).replace("onclick=\"setChanged();\"", "onclick=\"post('','');\"") %></div>
<% if (!single) { %>
<table>
<% for (LicenseCode lc : model.getLicenseCodesBySection(NewActivationCodeWizardBean.UISection.PROTECTIONMODULES)) { %>
<%= field(lc.getResource().getString(uiLocale), acFields(model, "lc_" + lc.getCode() + "_ac", true)) %>
<% } %>
</table>
<% } %>
<fieldset><legend><%= h(rm.getString(k + "additionalFeatures")) %></legend>
<table>
<% for (LicenseCode lc : model.getLicenseCodesBySection(NewActivationCodeWizardBean.UISection.ADDITIONALFEATURES)) { %>
<%= field(lc.getResource().getString(uiLocale), acFields(model, "lc_" + lc.getCode() + "_ac", true)) %>
<% } %>
</table>
</fieldset>
<% } else { %>
<%= hidden("ACType", model.getACType()) %>
<% if (single) { %><%= acFields(model, "single_ac", false) %><% } else {
	for (LicenseCode lc : model.getLicenseCodesBySection(NewActivationCodeWizardBean.UISection.PROTECTIONMODULES)) { %><%= acFields(model, "lc_" + lc.getCode() + "_ac", false) %><% } } %>
<% for (LicenseCode lc : model.getLicenseCodesBySection(NewActivationCodeWizardBean.UISection.ADDITIONALFEATURES)) { %><%= acFields(model, "lc_" + lc.getCode() + "_ac", false) %><% } %>
<% if (model.isPage(NewActivationCodeWizardBean.PAGE_PROGRESS)) { %>
<p><%= h(rm.getString(k + "validating")) %></p>
<p id="progress"></p>
<% } else if (model.isPage(NewActivationCodeWizardBean.PAGE_SUMMARY_ERROR)) { %>
<pre><%= h(model.getSummaryErrorMessage()) %></pre>
<% } else if (model.isPage(NewActivationCodeWizardBean.PAGE_SUMMARY)) { %>
<table class="list">
<tr><th><%= h(rm.getString(k + "column.module")) %></th><th><%= h(rm.getString(k + "column.status")) %></th><th><%= h(rm.getString(k + "column.type")) %></th><th><%= h(rm.getString(k + "column.expires")) %></th></tr>
<% if (model.getModuleStatuses() != null) { for (ModuleStatus status : model.getModuleStatuses()) { %>
<tr><td><%= h(status.getSummaryModuleName()) %></td><td><%= h(status.getSummaryModuleStatus()) %></td><td><%= h(status.getSummaryVersionType()) %></td><td><%= h(status.getSummaryExpires()) %></td></tr>
<% } } %>
</table>
<% } else if (model.isPage(NewActivationCodeWizardBean.PAGE_RESULTS)) { %>
<p><%= h(rm.getString(k + "results")) %></p>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
