<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SyslogPropertiesBean,
 com.dranotix.manager.core.db.SyslogConfiguration,
 com.dranotix.commoncore.util.KeyUtilities,
 java.security.cert.X509Certificate" %><%
	SyslogPropertiesBean model = (SyslogPropertiesBean) request.getAttribute("model");
	SyslogConfiguration configuration = model.getConfiguration();
	StringBuilder chain = new StringBuilder();
	if (configuration != null && configuration.getCertificateChain() != null) {
		for (X509Certificate c : configuration.getCertificateChain()) {
			chain.append(KeyUtilities.writeCertToPEM(c));
		}
	}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
function doAcceptCertificate() {
	windowOpen('CertificatePrompt.screen?certificateGUID=' + encodeURIComponent(<%= js(model.getServerCertificateGUID()) %>), 'CertificatePrompt', 800, 500);
}
</script>
<%= hidden("syslogConfigurationID", configuration == null ? null : configuration.getSyslogConfigurationID()) %>
<%= hidden("syslogConfigurationGUID", model.getSyslogConfigurationGUID()) %>
<%= hidden("serverCertificateGUID", model.getServerCertificateGUID()) %>
<%= hidden("lastTestResult", model.getLastTestResult()) %>
<% if (configuration != null) { %>
<table>
<%= field(rm.getString("syslogProperties.name"), text("name", configuration.getName())) %>
<%= field(rm.getString("syslogProperties.description"), area("description", configuration.getDescription())) %>
<%= field(rm.getString("syslogProperties.serverName"), text("serverName", configuration.getServerName())) %>
<%= field(rm.getString("syslogProperties.serverPort"), number("serverPort", configuration.getServerPort())) %>
<%= field(rm.getString("syslogProperties.transport"), select("transport", configuration.getTransport(),
	SyslogConfiguration.TRANSPORT_UDP, rm.getString("syslogProperties.transport.udp"),
	SyslogConfiguration.TRANSPORT_TCP, rm.getString("syslogProperties.transport.tcp"),
	SyslogConfiguration.TRANSPORT_TLS, rm.getString("syslogProperties.transport.tls"))) %>
<%= field(rm.getString("syslogProperties.eventFormat"), select("eventFormat", configuration.getEventFormat(),
	0, rm.getString("syslogProperties.eventFormat.0"), 1, rm.getString("syslogProperties.eventFormat.1"), 3, rm.getString("syslogProperties.eventFormat.3"))) %>
<%	List<Object> facilities = new ArrayList<Object>();
	for (int f = 0; f < 24; f++) { facilities.add(f); facilities.add(rm.getString("syslogProperties.facility." + f)); } %>
<%= field(rm.getString("syslogProperties.facility"), select("facility", configuration.getFacility(), facilities.toArray())) %>
<%= field("", check("direct", Boolean.TRUE.equals(configuration.getDirect()), rm.getString("syslogProperties.direct"))) %>
</table>
<fieldset><legend><%= h(rm.getString("syslogProperties.tls")) %></legend>
<table>
<%= field(rm.getString("syslogProperties.privateKey"), area("privateKey", model.getPrivateKeyPEM())) %>
<%= field(rm.getString("syslogProperties.certificate"), area("certificate", configuration.getCertificate() == null ? "" : KeyUtilities.writeCertToPEM(configuration.getCertificate()))) %>
<%= field(rm.getString("syslogProperties.certificateChain"), area("certificateChain", chain)) %>
</table>
</fieldset>
<p><%= button(rm.getString("syslogProperties.testConnection"), "TEST_CONNECTION", "") %></p>
<%= usedBy(coreRM, null, model.getSecurityProfileList(), model.getHostList(), model.getSettingsList()) %>
<% } %>
<%= saveButtons(uiLocale, configuration != null) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
