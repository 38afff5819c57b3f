<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.integrity.models.IntegrityBean" %><%
	IntegrityBean model = (IntegrityBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%@ include file="/WEB-INF/jspf/settings.jspf" %>
<fieldset><legend><%= h(rm.getString("integrity.options")) %></legend>
<div><%= check("realTime", model.isRealTime(), rm.getString("integrity.realTime")) %> (<%= h(rm.getString(model.isInheritedRealTime() ? "integrity.inherited.on" : "integrity.inherited.off")) %>)</div>
<div><%= check("useInheritedSystemIntegrityHash", model.getUseInheritedSystemIntegrityHash(), rm.getString("integrity.useInheritedHash")) %> (<%= h(model.getInheritedSystemIntegrityHash()) %>)</div>
<div><%= check("useSha1", model.getUseSha1(), rm.getString("integrity.sha1")) %> <%= check("useSha256", model.getUseSha256(), rm.getString("integrity.sha256")) %></div>
<div><%= h(rm.getString("integrity.scanCache")) %> <%= select("Integrity_ScanCacheID", model.getScanCaches(), "scanCachePolicyObjectID", "name", model.getIntegrity_ScanCacheID(), rm.getString("integrity.scanCache.inherited")) %></div>
<% if (model.isForHost()) { %>
<table>
<%= show(rm.getString("integrity.lastScan"), model.getLastIntegrityScanCompleteTime()) %>
<%= field(rm.getString("integrity.lastBaseline"), h(model.getLastFullBaselineCompleteTime())
	+ " " + openButton(rm.getString("integrity.viewBaseline"), "com.pelsavio.ds.integrity--BaselineViewer.screen?hostID=" + model.getHostID())) %>
</table>
<% if (model.canRebuildBaseline()) { %><%= button(rm.getString("integrity.rebuildBaseline"), "REBUILDBASELINE", "") %><% } %>
<% if (model.canScanForChanges()) { %><%= button(rm.getString("integrity.scanForChanges"), "SCANFORSYSTEMINTEGRITY", "") %><% } %>
<% } %>
</fieldset>
<%@ include file="/WEB-INF/jspf/feature.jspf" %>
<p><a href="<%= h(model.getEventsViewPath()) %>" target="_blank"><%= h(rm.getString("integrity.events")) %></a></p>
<iframe src="<%= h(model.getRulesViewPath()) %>" style="width:100%;height:60vh;border:0" title=""></iframe>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
