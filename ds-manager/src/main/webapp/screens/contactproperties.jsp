<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.ContactPropertiesBean" %><%
	ContactPropertiesBean model = (ContactPropertiesBean) request.getAttribute("model");
	boolean fromDirectory = model.isDirectory();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("contactID", model.getContactID()) %>
<table>
<%= field(rm.getString("contactProperties.name"), text("name", model.getName(), fromDirectory)) %>
<%= field(rm.getString("contactProperties.description"), area("description", model.getDescription())) %>
<% if (!model.isSingleUser()) { %>
<%= field(rm.getString("contactProperties.role"), select("administratorRoleID", model.getAdministratorRoles(), "administratorRoleID", "name", model.getAdministratorRoleID(), "")
	+ " " + openButton(rm.getString("contactProperties.newRole"), "AdministratorRoleProperties.screen?administratorRoleID=0")) %>
<% } %>
<%= field(rm.getString("contactProperties.language"), "<select name=\"locale\" onchange=\"setChanged();\">" + model.getLanguageOptions() + "</select>") %>
<%= field(rm.getString("contactProperties.emailAddress"), text("emailAddress", model.getEmailAddress(), fromDirectory)) %>
<%= field(rm.getString("contactProperties.phoneNumber"), text("phoneNumber", model.getPhoneNumber(), fromDirectory)) %>
<%= field(rm.getString("contactProperties.mobileNumber"), text("mobileNumber", model.getMobileNumber(), fromDirectory)) %>
<%= field(rm.getString("contactProperties.pagerNumber"), text("pagerNumber", model.getPagerNumber(), fromDirectory)) %>
<%= field("", check("enableReportPDFPassword", model.getEnableReportPDFPassword(), rm.getString("contactProperties.enableReportPDFPassword"))) %>
<%= field(rm.getString("contactProperties.reportPDFPassword"), password("reportPDFPassword", model.getReportPDFPassword())) %>
</table>
<%= saveButtons(uiLocale, model.can()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
