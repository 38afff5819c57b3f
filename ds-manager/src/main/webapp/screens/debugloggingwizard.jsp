<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DebugLoggingWizardBean,
 com.dranotix.manager.core.DebugLoggingConfigCache" %><%
	DebugLoggingWizardBean model = (DebugLoggingWizardBean) request.getAttribute("model");
	DebugLoggingConfigCache cache = DebugLoggingWizardBean.cache;
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<table>
<%= field("", check("globalDebugLogEnable", cache.getGlobalDebugLogEnabled(), rm.getString("debugLoggingWizard.enable"))) %>
<%= field(rm.getString("debugLoggingWizard.timeout"), number("debuglogtimeout", cache.getTimeout())) %>
<% if (model.isMultiTenantReady()) { %><%= field(rm.getString("debugLoggingWizard.tenant"), number("tenant", cache.getTenantId())) %><% } else { %><%= hidden("tenant", cache.getTenantId()) %><% } %>
</table>
<fieldset><legend><%= h(rm.getString("debugLoggingWizard.options")) %></legend>
<% for (DebugLoggingConfigCache.LogOption option : DebugLoggingConfigCache.LogOption.values()) { %>
<div><%= check(option.toString(), option.isChecked(), model.getLabel(option)) %></div>
<% } %>
</fieldset>
<fieldset><legend><%= h(rm.getString("debugLoggingWizard.files")) %></legend>
<table>
<% for (DebugLoggingConfigCache.FileOption option : DebugLoggingConfigCache.FileOption.values()) { %>
<%= field(model.getLabel(option), number(option.toString(), option.getMax())) %>
<% } %>
</table>
</fieldset>
<p><%= button(PlatformResources.BUTTON_SAVE.getString(uiLocale), "SAVE", "") %> <%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
