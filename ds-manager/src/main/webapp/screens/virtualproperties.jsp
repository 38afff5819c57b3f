<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.VirtualPropertiesBean" %><%
	VirtualPropertiesBean model = (VirtualPropertiesBean) request.getAttribute("model");
	String k = "virtualProperties.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("virtualID", model.getVirtualID()) %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<% if (model.showNSXConfirmPopup()) { %>
<div class="confirm">
<p><%= h(model.getNSXFeatureMessage()) %></p>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "DONSXREGISTRATION") %><%= button(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "", "") %></p>
</div>
<% } %>
<fieldset><legend><%= h(rm.getString(k + "general")) %></legend>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getName())) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
</table>
</fieldset>
<fieldset><legend><%= h(rm.getString(k + "vCenter")) %></legend>
<table>
<%= field(rm.getString(k + "serverAddress"), text("serverAddress", model.getServerAddress())) %>
<%= field(rm.getString(k + "serverPort"), number("serverPort", model.getServerPort())) %>
<%= field(rm.getString(k + "userName"), text("userName", model.getUserName())) %>
<%= field(rm.getString(k + "userPass"), password("userPass", model.getPassword())) %>
</table>
<p><%= button(rm.getString(k + "testVCenter"), "TEST_VCENTER_CONNECTION", "") %> <%= button(rm.getString(k + "synchronizeNow"), "SYNCHRONIZE_NOW", "") %>
<% if (model.canUpdateCertificate()) { %><%= openButton(rm.getString(k + "updateCertificate"), "CertificateWizard.screen?virtualID=" + model.getVirtualID() + "&certificateUpdateMode=0") %><% } %></p>
</fieldset>
<fieldset><legend><%= h(model.getManagerString()) %></legend>
<table>
<%= field(rm.getString(k + "nsxAddress"), text("nsxAddress", model.getNSXAddress())) %>
<%= field(rm.getString(k + "nsxPort"), number("nsxPort", model.getNSXPort())) %>
<%= field(rm.getString(k + "nsxAccount"), text("nsxAccount", model.getNSXAccount())) %>
<%= field(rm.getString(k + "nsxPassword"), password("nsxPassword", model.getNSXPassword())) %>
<% if (model.getNSXStatus() != null) { %><%= show(rm.getString(k + "nsxStatus"), model.getNSXStatus()) %><% } %>
<%= field("", check("nsxPolicySync", model.isNSXPolicySync(), rm.getString(k + "nsxPolicySync"))) %>
<%= field(rm.getString(k + "vmkVnicIP"), text("vmkVnicIP", model.getVmkVnicIP())) %>
<%= field(rm.getString(k + "applianceIP"), text("applianceIP", model.getApplianceIP())) %>
<%= field(rm.getString(k + "applianceNetmask"), text("applianceNetmask", model.getApplianceNetmask())) %>
<%= field("", check("hostApplianceOnWebserver", model.getHostApplianceOnWebserver(), rm.getString(k + "hostApplianceOnWebserver")) + " " + text("webserverUrl", model.getWebserverUrl())) %>
</table>
<% if (model.hasDuplicatePolicyNames()) { %><p class="warning"><%= h(rm.getString(k + "duplicatePolicyNames")) %> <%= h(String.join(", ", model.getDuplicatePolicyNames())) %></p><% } %>
<p><%= button(rm.getString(k + "testNSX"), "TEST_NSX_CONNECTION", "") %>
<% if (model.isNSX()) { %><%= button(rm.getString(k + "removeNSX"), "REMOVE_NSX", "") %><% } %></p>
</fieldset>
<% if (!model.isSingleUser()) { %>
<fieldset><legend><%= h(rm.getString(k + "clientPlugin")) %></legend>
<table>
<%= field("", check("clientPluginFlag", Boolean.TRUE.equals(model.getClientPluginFlag()), rm.getString(k + "clientPluginFlag"))) %>
<%= field(rm.getString(k + "clientAdmin"), select("clientAdminID", model.getAdministratorList(), "administratorID", "username", model.getClientAdminID(), "")) %>
<%= field(rm.getString(k + "clientPassword"), password("clientPassword", model.getClientPassword())) %>
</table>
</fieldset>
<% } else { %><%= hidden("clientPluginFlag", model.getClientPluginFlag()) %><%= hidden("clientAdminID", model.getClientAdminID()) %><%= hidden("clientPassword", model.getClientPassword()) %><% } %>
<%= saveButtons(uiLocale, model.canEdit()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
