<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.awsmarketplace.models.AWSMarketplaceUpgradeBean" %><%
	AWSMarketplaceUpgradeBean model = (AWSMarketplaceUpgradeBean) request.getAttribute("model");
	String k = "awsMarketplaceUpgrade.";
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
/* The upgrade restarts the manager: the page keeps showing the progress it can read. */
function onProgressComplete() { }
</script>
<% if (model.isError()) { %>
<p class="error"><%= h(model.getErrorMessage()) %></p>
<% } else if (model.isUpgrading()) { %>
<p><%= h(rm.getString(k + "upgrading")) %></p>
<p id="progress"></p>
<% } else { %>
<table>
<%= show(rm.getString(k + "version"), model.getVersion()) %>
<%= show(rm.getString(k + "latestVersion"), model.getLatestVersion()) %>
<%= show(rm.getString(k + "managerNodes"), model.getNumberOfManagerNodes()) %>
</table>
<p><%= h(model.getMessageText()) %></p>
<p class="buttons"><%= button(rm.getString(k + "upgrade"), "UPGRADE", "") %><%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
