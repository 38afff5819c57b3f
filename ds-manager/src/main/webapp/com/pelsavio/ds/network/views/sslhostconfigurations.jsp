<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.network.models.SSLHostConfigurationsBean" %><%
	SSLHostConfigurationsBean model = (SSLHostConfigurationsBean) request.getAttribute("model");
	pageContext.setAttribute("listNoNew", Boolean.TRUE);
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/filters.jspf" %>
<%= hidden("securityProfileID", model.getSecurityProfileID()) %>
<%= hidden("hostID", model.getHostID()) %>
<% if (!model.isFeatureLicensed()) { %><p class="warning"><%= h(rm.getString("sslHostConfigurations.notLicensed")) %></p><% } %>
<% if (model.getHostID() != null) { %><div class="toolbar"><%= openButton(rm.getString("sslHostConfigurations.new"), "com.pelsavio.ds.network--SSLHostConfigurationWizard.screen?hostID=" + model.getHostID()) %></div><% } %>
<%
	Collection<?> listRows = model.getList();
	Sorting2<?> listSorting = model.getSorting();
	Paging2 listPaging = null;
	Grouping2 listGrouping = null;
	AdvancedSearch2<?> listSearch = null;
	String listKey = "sslHostConfigurations";
	String listProperties = "com.pelsavio.ds.network--SSLHostConfigurationProperties.screen?hostID=" + (model.getHostID() == null ? "" : model.getHostID());
	String listIdParameter = "sslHostConfigurationID";
	String listIdProperty = "SSLHostConfigurationID";
	String[] listColumns = { "icon", "name", "interfaceString", "ipString", "portString", "credentialString" };
	String[] listCommands = { "DELETE" };
%><%@ include file="/WEB-INF/jspf/list.jspf" %>
<p class="buttons"><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
