<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SystemInformationBean,
 com.dranotix.manager.webclient.screens.DiagnosticWizardBean,
 com.dranotix.manager.webclient.screens.ExtensionManagerBean,
 com.dranotix.manager.webclient.screens.DebugLoggingWizardBean,
 com.dranotix.manager.webclient.screens.DemoModeWizardBean,
 com.pelsavio.ds.platform.objects.security.Rights,
 com.pelsavio.ds.platform.rest.utils.MultiTenantHelper" %><%
	SystemInformationBean model = (SystemInformationBean) request.getAttribute("model");
	String k = "systemInformation.";
	List<Object> graphTypes = new ArrayList<Object>();
	for (String type : SystemInformationBean.ALL_GRAPH_TYPES) {
		graphTypes.add(type);
		graphTypes.add(rm.getString(k + "graphType." + type));
	}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %><%-- The page is shown only under SystemInformationBean.hasRightToView, the right of each opener too. --%>
<%= hidden("verbose", model.isVerbose()) %>
<div class="toolbar">
<% if (model.can(Rights.Right.DIAGNOSTIC_CREATE)) { %><%= scriptButton(rm.getString(k + "diagnosticPackage"), "windowOpen('DiagnosticWizard.screen?packageFor=manager','DiagnosticWizard',"
	+ DiagnosticWizardBean.DIALOG_DEFAULT_WIDTH + "," + DiagnosticWizardBean.DIALOG_DEFAULT_HEIGHT + ");") %><% } %>
<%= scriptButton(rm.getString(k + "extensions"), "windowOpen('ExtensionManager.screen','ExtensionManager',"
	+ ExtensionManagerBean.DIALOG_DEFAULT_WIDTH + "," + ExtensionManagerBean.DIALOG_DEFAULT_HEIGHT + ");") %>
<% if (model.can(Rights.Right.DIAGNOSTIC_CREATE)) { %><%= scriptButton(rm.getString(k + "debugLogging"), "windowOpen('DebugLoggingWizard.screen','DebugLoggingWizard',"
	+ DebugLoggingWizardBean.DIALOG_DEFAULT_WIDTH + "," + (DebugLoggingWizardBean.DIALOG_NON_CONTENT_HEIGHT + DebugLoggingWizardBean.DIALOG_CONTENT_HEIGHT
	+ (MultiTenantHelper.isMultiTenantReady(context) ? DebugLoggingWizardBean.DIALOG_MULTI_TENANT_HEIGHT : 0)) + ");") %><% } %>
<% if (model.can(Rights.Right.SETTINGS_UPDATE)) { %><%= scriptButton(rm.getString(k + "demoMode"), "windowOpen('DemoModeWizard.screen','DemoModeWizard',"
	+ DemoModeWizardBean.DIALOG_DEFAULT_WIDTH + "," + DemoModeWizardBean.DIALOG_DEFAULT_HEIGHT + ");") %><% } %>
</div>
<p><%= select("graphType", model.getGraphType(), graphTypes.toArray()).replace("onchange=\"setChanged();\"", "onchange=\"post('','');\"") %></p>
<% if (model.getGraphImageKey() != null && model.getGraphImageKey().length() > 0) { %>
<% if (model.getGraphImageMap() != null) { %><%= model.getGraphImageMap() %><% } %>
<p><img src="<%= h(model.getGraphImageKey()) %>.image?" width="<%= model.getGraphWidth() %>" height="<%= model.getGraphHeight() %>" alt="" usemap="#graph"/></p>
<% } %>
<%= treeLinks(model.getInfoTreeRoot()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
