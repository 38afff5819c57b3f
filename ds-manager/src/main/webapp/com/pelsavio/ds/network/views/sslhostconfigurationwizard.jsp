<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.SSLHostConfigurationWizardBean" %><%!
/** A step's fields: shown at that step, carried hidden (display:none) at the others. */
static String sslStep(int step, int... shownAt) {
	for (int s : shownAt) {
		if (s == step) {
			return "<div>";
		}
	}
	return "<div style=\"display:none\">";
}
%><%
	SSLHostConfigurationWizardBean model = (SSLHostConfigurationWizardBean) request.getAttribute("model");
	String k = "sslHostConfigurationWizard.";
	int step = model.getStep();
	Set<String> checkedInterfaces = new HashSet<String>(model.getCheckedInterfaces() == null ? new ArrayList<String>() : model.getCheckedInterfaces());
	pageContext.setAttribute("enctype", "multipart/form-data");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("wizardMode", model.getWizardMode()) %>
<%= hidden("hostID", model.getHostID()) %>
<%= hidden("sslHostConfigurationID", model.getSslHostConfigurationID()) %>
<%= hidden("sslCredentialID", model.getSSLCredentialID()) %>
<%= hidden("summary", model.getSummary()) %>
<%= hidden("credentialSummary", model.getCredentialSummary()) %>
<%= hidden("showDSMCredential", model.isShowDSMCredentialOption()) %>
<%= hidden("showCAPICredentialOption", model.isShowCAPICredentialOption()) %>
<%= hidden("agentCredentialFilePem", model.getAgentCredentialFilePem()) %>
<%= hidden("agentCredentialFileP12", model.getAgentCredentialFileP12()) %>
<%= sslStep(step, SSLHostConfigurationWizardBean.STEP_INTERFACE) %>
<p><%= h(rm.getString(k + "interfaces")) %></p>
<div><%= radio("interfaceRadio", 0, model.getInterfaceRadio() == 0, rm.getString(k + "interfaces.all")) %></div>
<div><%= radio("interfaceRadio", 1, model.getInterfaceRadio() == 1, rm.getString(k + "interfaces.specific")) %></div>
<% if (model.getHostInterfaces() != null) { for (Object i : model.getHostInterfaces()) { String id = prop(i, "id"); %>
<div style="margin-left:20px"><input type="checkbox" name="<%= h(model.getHostInterfaceListId()) %>" value="<%= h(id) %>"<%= checkedInterfaces.contains(id) ? " checked=\"checked\"" : "" %>/> <%= h(prop(i, "name")) %></div>
<% } } %>
</div>
<%= sslStep(step, SSLHostConfigurationWizardBean.STEP_PORT) %>
<p><%= h(rm.getString(k + "ports")) %></p>
<div><%= radio("portType", 1, model.getPortType() == 1, rm.getString(k + "ports.ports")) %> <%= text("ports", model.getPorts()) %></div>
<div><%= radio("portType", 3, model.getPortType() == 3, rm.getString(k + "ports.portList")) %> <%= select("portListID", model.getPortLists(), "portListID", "name", model.getPortListID(), null) %></div>
</div>
<%= sslStep(step, SSLHostConfigurationWizardBean.STEP_IP) %>
<div><%= radio("ipRadio", 0, model.getIPRadio() == 0, rm.getString(k + "ip.all")) %></div>
<div><%= radio("ipRadio", 1, model.getIPRadio() == 1, rm.getString(k + "ip.specific")) %> <%= text("specificIP", model.getSpecificIP()) %></div>
</div>
<%= sslStep(step, SSLHostConfigurationWizardBean.STEP_CREDENTIALSOURCE) %>
<p><%= h(rm.getString(k + "credentialSource")) %></p>
<div><%= radio("credentialSource", SSLHostConfigurationWizardBean.CREDENTIAL_SOURCE_AGENT, model.getCredentialSource() == SSLHostConfigurationWizardBean.CREDENTIAL_SOURCE_AGENT, rm.getString(k + "credentialSource.agent")) %></div>
<% if (model.isShowDSMCredentialOption()) { %><div><%= radio("credentialSource", SSLHostConfigurationWizardBean.CREDENTIAL_SOURCE_DSMCREDENTIALS, model.getCredentialSource() == SSLHostConfigurationWizardBean.CREDENTIAL_SOURCE_DSMCREDENTIALS, rm.getString(k + "credentialSource.dsmCredentials")) %></div><% } %>
<div><%= radio("credentialSource", SSLHostConfigurationWizardBean.CREDENTIAL_SOURCE_DSM, model.getCredentialSource() == SSLHostConfigurationWizardBean.CREDENTIAL_SOURCE_DSM, rm.getString(k + "credentialSource.dsm")) %></div>
</div>
<%= sslStep(step, SSLHostConfigurationWizardBean.STEP_DSMSOURCE_CREDENTIALINFO) %>
<div><%= radio("dsmCredentialType", "PEM", "PEM".equals(model.getDsmCredentialType()), rm.getString(k + "type.pem")) %> <%= radio("dsmCredentialType", "P12", "P12".equals(model.getDsmCredentialType()), rm.getString(k + "type.p12")) %></div>
<table>
<%= field(rm.getString(k + "credentialFile"), file("dsmCredentialFile")) %>
<%= field(rm.getString(k + "passphrase"), password("dsmCredentialPassphrase", model.getDSMCredentialPassphrase())) %>
</table>
</div>
<%= sslStep(step, SSLHostConfigurationWizardBean.STEP_AGENTSOURCE_CREDENTIALINFO) %>
<div><%= radio("agentCredentialType", "PEM", "PEM".equals(model.getAgentCredentialType()), rm.getString(k + "type.pem")) %></div>
<div><%= radio("agentCredentialType", "P12", "P12".equals(model.getAgentCredentialType()), rm.getString(k + "type.p12")) %></div>
<% if (model.isShowCAPICredentialOption()) { %><div><%= radio("agentCredentialType", "CAPI", "CAPI".equals(model.getAgentCredentialType()), rm.getString(k + "type.capi")) %></div><% } %>
</div>
<%= sslStep(step, SSLHostConfigurationWizardBean.STEP_AGENTSOURCE_CREDENTIALINFO_SPECIFIC) %>
<% if ("CAPI".equals(model.getAgentCredentialType())) { %>
<p><%= h(rm.getString(k + "capiCredential")) %> <select name="capiSelectList">
<% if (model.getCachedCapiCredentials() != null) { for (SSLHostConfigurationWizardBean.CapiSelectElement e : model.getCachedCapiCredentials()) { %><%= option(e.getValue(), e.getName(), Objects.equals(e.getValue(), model.getCapiSelectListValue())) %><% } } %>
</select></p>
<p><%= h(rm.getString(k + "passphrase")) %> <%= password("agentCredentialPassphraseCAPI", model.getAgentCredentialPassphraseCAPI()) %></p>
<% } else if ("P12".equals(model.getAgentCredentialType())) { %>
<p><%= h(rm.getString(k + "agentFile")) %> <%= text("agentCredentialFileP12Shown", model.getAgentCredentialFileP12()).replace("name=\"agentCredentialFileP12Shown\"", "onkeyup=\"mainForm().elements['agentCredentialFileP12'].value=this.value;\"") %></p>
<p><%= h(rm.getString(k + "passphrase")) %> <%= password("agentCredentialPassphraseP12", model.getAgentCredentialPassphraseP12()) %></p>
<% } else { %>
<p><%= h(rm.getString(k + "agentFile")) %> <%= text("agentCredentialFilePemShown", model.getAgentCredentialFilePem()).replace("name=\"agentCredentialFilePemShown\"", "onkeyup=\"mainForm().elements['agentCredentialFilePem'].value=this.value;\"") %></p>
<p><%= h(rm.getString(k + "passphrase")) %> <%= password("agentCredentialPassphrasePem", model.getAgentCredentialPassphrasePem()) %></p>
<% } %>
</div>
<% if (step != SSLHostConfigurationWizardBean.STEP_AGENTSOURCE_CREDENTIALINFO_SPECIFIC) { %>
<%= hidden("capiSelectList", model.getCapiSelectListValue()) %>
<%= hidden("agentCredentialPassphraseCAPI", model.getAgentCredentialPassphraseCAPI()) %>
<%= hidden("agentCredentialPassphraseP12", model.getAgentCredentialPassphraseP12()) %>
<%= hidden("agentCredentialPassphrasePem", model.getAgentCredentialPassphrasePem()) %>
<% } %>
<%= sslStep(step, SSLHostConfigurationWizardBean.STEP_PROPERTIES) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getCredentialName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
</table>
<% if (model.getSinglePortEntered()) { %><p><%= h(model.getSinglePortMessage()) %></p><% } %>
</div>
<% if (model.isProgressStep(step)) { %>
<p><%= h(model.getProgressString()) %></p>
<p id="progress"></p>
<% } else if (model.isErrorStep(step)) { %>
<p class="error"><%= h(model.getErrorString()) %></p>
<pre><%= h(model.getErrorSummary()) %></pre>
<% } else if (step == SSLHostConfigurationWizardBean.STEP_CREDENTIALSUMMARY) { %>
<pre><%= h(model.getCredentialSummary()) %></pre>
<% } else if (step == SSLHostConfigurationWizardBean.STEP_SUMMARY) { %>
<pre><%= h(model.getSummary()) %></pre>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
