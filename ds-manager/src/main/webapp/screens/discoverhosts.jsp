<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DiscoverHostsBean" %><%
	DiscoverHostsBean model = (DiscoverHostsBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%= refreshOpener(model) %>
<fieldset><legend><%= h(rm.getString("discoverHosts.range")) %></legend>
<div><%= radio("type", "range", !"maskedIP".equals(model.getType()), rm.getString("discoverHosts.type.range")) %>
 <%= text("iPRangeFrom", model.getIPRangeFrom()) %> - <%= text("iPRangeTo", model.getIPRangeTo()) %></div>
<div><%= radio("type", "maskedIP", "maskedIP".equals(model.getType()), rm.getString("discoverHosts.type.mask")) %>
 <%= text("iP", model.getIP()) %> / <%= text("iPMask", model.getIPMask()) %></div>
</fieldset>
<fieldset><legend><%= h(rm.getString("discoverHosts.options")) %></legend>
<div><%= check("resolveIPs", model.isResolveIPs(), rm.getString("discoverHosts.resolveIPs")) %></div>
<div><%= check("scanDiscoveredHosts", model.isScanDiscoveredHosts(), rm.getString("discoverHosts.scanDiscoveredHosts")) %></div>
</fieldset>
<fieldset><legend><%= h(rm.getString("discoverHosts.addToGroup")) %></legend>
<%= treeRadios(model.getHostGroupTreeRoot(), "hostGroupID", model.getHostGroupID()) %>
</fieldset>
<p><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
