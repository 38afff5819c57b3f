<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/certificate.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.VirtualWizardBean" %><%!
static String stepSection(int step, int... shownAt) {
	for (int s : shownAt) {
		if (s == step) {
			return "<div>";
		}
	}
	return "<div style=\"display:none\">";
}
%><%
	VirtualWizardBean model = (VirtualWizardBean) request.getAttribute("model");
	String k = "virtualWizard.";
	int step = model.getStep();
	String serverCertificate = model.getServerCertificate();
	String nsxCertificate = model.getNSXCertificate();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("allowOnlyVCenter", model.allowOnlyVCenter()) %>
<%= hidden("dataCenterCount", model.getDataCenterCount()) %>
<%= hidden("physicalHostCount", model.getPhysicalHostCount()) %>
<%= hidden("virtualMachineCount", model.getVirtualMachineCount()) %>
<%= hidden("nsxVersion", model.getNSXVersion()) %>
<%= hidden("serverCertificate", step == 1 ? serverCertificate : "") %>
<%= hidden("nsxCertificate", step == 3 ? nsxCertificate : "") %>
<%= hidden("nameEdited", model.isNameEdited()) %>
<%= stepSection(step, 0) %>
<h2><%= h(model.getStep0Header()) %></h2>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName()).replace("onchange=\"", "onchange=\"mainForm().elements['nameEdited'].value='true';")) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<% if (!model.allowOnlyVCenter()) { %><%= field(rm.getString(k + "serverType"), "<select name=\"serverType\">" + model.getServerTypeSelectOptions() + "</select>") %><% } %>
<%= field(rm.getString(k + "serverAddress"), text("serverAddrexx", model.getServerAddress())) %>
<%= field(rm.getString(k + "serverPort"), number("serverPort", model.getServerPort())) %>
<%= field(rm.getString(k + "serverAcct"), text("serverAcct", model.getUserName())) %>
<%= field(rm.getString(k + "serverPass"), password("serverPass", model.getPassword())) %>
</table>
</div>
<% if (step == 1 || step == 3) {
	String certificate = step == 1 ? serverCertificate : nsxCertificate; %>
<% if (certificate.length() > 0) { %>
<p><%= h(rm.getString(k + "acceptCertificate")) %></p>
<%= certificateTable(step == 1 ? model.getServerCertificateDecoder() : model.getNSXCertificateDecoder(), coreRM) %>
<% } else { %>
<p><%= h(rm.getString(step == 1 ? k + "checkingVCenter" : k + "checkingNSX")) %></p>
<p id="progress"></p>
<% } %>
<% } %>
<%= stepSection(step, 2) %>
<p><%= check("vCenterOnly", model.isvCenterOnly(), rm.getString(k + "vCenterOnly")) %></p>
<table>
<%= field(rm.getString(k + "nsxAddress"), text("nsxAddress", model.getNSXAddress())) %>
<%= field(rm.getString(k + "nsxPort"), number("nsxPort", model.getNSXPort())) %>
<%= field(rm.getString(k + "nsxAccount"), text("nsxAccount", model.getNSXAccount())) %>
<%= field(rm.getString(k + "nsxPassword"), password("nsxPassword", model.getNSXPassword())) %>
</table>
</div>
<%= stepSection(step, 4) %>
<p><%= h(rm.getString(k + "dsmSettingsOnNSX")) %></p>
<p><%= check("overwriteDSMSettingsOnNSX", model.isOverwriteDSMSettingsOnNSX(), rm.getString(k + "overwriteDSMSettingsOnNSX")) %></p>
</div>
<% if (step == 5 || step == 7 || step == 8) { %>
<p><%= h(rm.getString(step == 5 ? k + "connecting" : step == 7 ? k + "registeringNSX" : k + "importing")) %></p>
<p id="progress"></p>
<% } else if (step == 6) { %>
<p><%= h(model.getPreviewBody()) %></p>
<% } else if (step == 9) { %>
<p><%= h(rm.getString(k + "complete")) %></p>
<% if (model.isNSX()) { %><p><%= check("createEBTforNSX", true, rm.getString(k + "createEBTforNSX")) %></p><% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
