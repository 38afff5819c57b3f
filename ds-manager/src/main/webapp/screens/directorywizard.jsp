<%@ include file="/WEB-INF/jspf/page.jspf" %><%@ include file="/WEB-INF/jspf/certificate.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DirectoryWizardBean" %><%
	DirectoryWizardBean model = (DirectoryWizardBean) request.getAttribute("model");
	String k = "directoryWizard.";
	int step = model.getStep();
	String certificate = model.getServerCertificate();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<%= hidden("serverCertificate", step == 1 ? certificate : "") %>
<%= hidden("searchFilterHidden", model.getSearchFilter()) %>
<%= hidden("hostNameAttributeHidden", model.getHostNameAttribute()) %>
<%= hidden("hostDescriptionAttributeHidden", model.getHostDescriptionAttribute()) %>
<% if (step == 0) { %>
<%= hidden("nameEdited", model.isNameEdited()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName()).replace("onchange=\"", "onchange=\"document.getElementsByName('nameEdited')[0].value='true';")) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
<%= field(rm.getString(k + "serverAddress"), text("serverAddrexx", model.getServerAddress())) %>
<%= field(rm.getString(k + "serverPort"), number("serverPort", model.getServerPort())) %>
<%= field(rm.getString(k + "accessMethod"), "<select name=\"accessMethod\" id=\"accessMethod\">" + model.getAccessMethodSelectOptions() + "</select>") %>
<%= field(rm.getString(k + "serverAcct"), text("serverAcct", model.getUserName())) %>
<%= field(rm.getString(k + "serverPass"), password("serverPass", model.getPassword())) %>
</table>
<%= hidden("namingContextInput", model.getNamingContext()) %>
<%= hidden("directoryType", model.getDirectoryType()) %>
<%= hidden("syncTaskFlag", model.getSyncTaskFlag()) %>
<% } else { %>
<%= hidden("name", model.getName()) %>
<%= hidden("nameEdited", model.isNameEdited()) %>
<%= hidden("description", model.getDescription()) %>
<%= hidden("serverAddrexx", model.getServerAddress()) %>
<%= hidden("serverPort", model.getServerPort()) %>
<%= hidden("accessMethod", model.getAccessMethod()) %>
<%= hidden("serverAcct", model.getUserName()) %>
<%= hidden("serverPass", model.getPassword()) %>
<% if (step == 2) { %>
<table>
<%= field(rm.getString(k + "namingContext"), "<select name=\"namingContextMenu\" id=\"namingContextMenu\"><option value=\"\"></option>" + model.getNamingContextSelectOptions() + "</select> " + text("namingContextInput", model.getNamingContext())) %>
<%= field(rm.getString(k + "directoryType"), "<select name=\"directoryType\" id=\"directoryType\">" + model.getDirectoryTypeSelectOptions() + "</select>") %>
<%= field(rm.getString(k + "searchFilter"), text("searchFilter", model.getSearchFilter())) %>
<%= field(rm.getString(k + "hostNameAttribute"), text("hostNameAttribute", model.getHostNameAttribute())) %>
<%= field(rm.getString(k + "hostDescriptionAttribute"), text("hostDescriptionAttribute", model.getHostDescriptionAttribute())) %>
</table>
<%= hidden("syncTaskFlag", model.getSyncTaskFlag()) %>
<% } else { %>
<%= hidden("namingContextInput", model.getNamingContext()) %>
<%= hidden("directoryType", model.getDirectoryType()) %>
<% if (step == 1) { %>
<% if (certificate.length() > 0) { %>
<p><%= h(rm.getString(k + "acceptCertificate")) %></p>
<%= certificateTable(model.getServerCertificateDecoder(), coreRM) %>
<% } else { %>
<p><%= h(rm.getString(k + "connecting")) %></p>
<p id="progress"></p>
<% } %>
<%= hidden("syncTaskFlag", model.getSyncTaskFlag()) %>
<% } else if (step == 3) { %>
<p><%= h(rm.getString(k + "importing")) %></p>
<p id="progress"></p>
<%= hidden("syncTaskFlag", model.getSyncTaskFlag()) %>
<% } else if (step == 4) { %>
<p><%= h(model.getSummaryString()) %></p>
<pre><%= h(model.getSummary()) %></pre>
<p><%= check("syncTaskFlag", Boolean.TRUE.equals(model.getSyncTaskFlag()), rm.getString(k + "syncTaskFlag")) %></p>
<% } else { %>
<%= hidden("syncTaskFlag", model.getSyncTaskFlag()) %>
<p><%= h(rm.getString(k + "complete")) %></p>
<% if (Boolean.TRUE.equals(model.getSyncTaskFlag()) && model.getCustomNextOnclick().length() > 0) { %>
<script type="text/javascript">
var directoryWizardClose = wizardClose;
wizardClose = function () { <%= model.getCustomNextOnclick() %> directoryWizardClose(); };
</script>
<% } %>
<% } %>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
