<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.awsmarketplace.models.SalesforceSupportBean" %><%
	SalesforceSupportBean model = (SalesforceSupportBean) request.getAttribute("model");
	String k = "salesforceSupport.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
</form>
<%-- The case goes to Salesforce (web-to-case), not back to the manager. --%>
<form id="caseForm" method="post" action="<%= h(model.getSalesforceURL()) %>" target="_blank">
<%= hidden("orgid", model.getSalesforceOrgID()) %>
<%= hidden(model.getSalesforceProductNameFieldId(), "Security") %>
<%= hidden(model.getSalesforceSourceIdFieldId(), "AWS Marketplace") %>
<%= hidden(model.getSalesforceProductCodeFieldId(), model.getProductCode()) %>
<%= hidden(model.getSalesforceVMRegionFieldId(), model.getVMRegion()) %>
<table>
<%= field(rm.getString(k + "name"), text("name", model.getAdminName())) %>
<%= field(rm.getString(k + "email"), text("email", model.getAdminEmail())) %>
<%= field(rm.getString(k + "phone"), text("phone", model.getAdminPhone())) %>
<%= field(rm.getString(k + "contactMethod"), select(model.getSalesforcePreferredContactMethodFieldId(), model.getContactMethod(),
	SalesforceSupportBean.CONTACT_METHOD_EMAIL, rm.getString(k + "contactMethod.email"), SalesforceSupportBean.CONTACT_METHOD_PHONE, rm.getString(k + "contactMethod.phone"))) %>
<%= field(rm.getString(k + "country"), select(model.getSalesforceCountryFieldId(), model.getSalesforceCountries() == null ? null : Arrays.asList(model.getSalesforceCountries()), "")) %>
<%= field(rm.getString(k + "subject"), text("subject", model.getSubject())) %>
<%= field(rm.getString(k + "caseSummary"), text(model.getSalesforceCaseSummaryFieldId(), "")) %>
<%= field(rm.getString(k + "description"), area("description", model.getDescription())) %>
</table>
<p class="buttons"><input type="submit" value="<%= h(rm.getString(k + "submit")) %>"/> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
</form>
<form style="display:none">
<%@ include file="/WEB-INF/jspf/end.jspf" %>
