<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AddRemoveColumnsBean,
 com.pelsavio.ds.platform.objects.Resource" %><%
	AddRemoveColumnsBean model = (AddRemoveColumnsBean) request.getAttribute("model");
	String[] columnSettings = model.getColumnAdminSettingNames();
	Resource[] columnNames = model.getColumnDisplayNames();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
/* The opener keeps the last parameters (a query string) in _lastColumnsParams; they are posted again. */
function doPostForCopyParams() {
	var params = '';
	try { params = getModalOpener()._lastColumnsParams || ''; } catch (e) { dsmErrorLog(e); }
	if (params) { window.location = 'AddRemoveColumns.screen?' + params; }
}
/* The hidden columns leave the opener's search: it gets their names. */
function modifyParentSearch(removed) {
	try {
		var o = getModalOpener();
		if (o && typeof o.modifyParentSearch == 'function') { o.modifyParentSearch(removed, <%= model.getNumberOfAdvancedSearchBars() %>, <%= js(model.getRootSearchID()) %>); }
	} catch (e) { dsmErrorLog(e); }
}
<% if (model.isPostback() && !model.isCommand("POSTFORCOPYPARAMS")) { %>
/* The choices are saved: the opener shows its list again with them as this dialog closes. */
var closeDialog = smartClose;
smartClose = function () {
	try { var o = getModalOpener(); if (o && o !== window && typeof o.post == 'function') { o.post('', ''); } } catch (e) { dsmErrorLog(e); }
	closeDialog();
};
<% } %>
</script>
<% if (!model.isPostForCopyParams()) { %>
<%= hidden("columnsParams", "") %>
<%= hidden("namespacePrefix", model.getNamespacePrefix()) %>
<%= hidden("columnAdminSettingNames", columnSettings == null ? "" : String.join(",", columnSettings)) %>
<%= hidden("columnDisplayNames", model.getEncodedDisplayColumns()) %>
<%= hidden("screenSettingKey", model.getScreenSettingKey()) %>
<%= hidden("rootSearchID", model.getRootSearchID()) %>
<% if (columnSettings != null && columnNames != null && columnSettings.length == columnNames.length && model.getScreenSettingKey() != null) { %>
<p><%= h(coreRM.getString("addRemoveColumns.instructions")) %></p>
<% for (int i = 0; i < columnSettings.length; i++) {
	boolean visible = false;
	try {
		visible = model.getAdministratorSettingAsBoolean(model.getFullAdminSettingKey(columnSettings[i]));
	} catch (Exception e) {
		visible = false;
	} %>
<div><%= check(columnSettings[i], visible, columnNames[i].getString(uiLocale)) %></div>
<% } %>
<p class="buttons"><%= button(PlatformResources.BUTTON_OK.getString(uiLocale), "", "") %><%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<% } %>
<% } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
