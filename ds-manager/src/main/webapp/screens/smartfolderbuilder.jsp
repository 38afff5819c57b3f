<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SmartFolderBuilderBean" %><%--
  A smart folder as its definition (the JSON of the REST API's smart folder requests: name, parent,
  queryGroups ...), read and written through /rest/smart-folders, and previewed with the
  SmartFolderPreview screen.
--%><%
	SmartFolderBuilderBean model = (SmartFolderBuilderBean) request.getAttribute("model");
	// The bean leaves 0 for an ID the request does not carry.
	Integer smartFolderId = model.getSmartFolderId() == null || model.getSmartFolderId() == 0 ? null : model.getSmartFolderId();
	Integer copyId = model.getCopyId() == null || model.getCopyId() == 0 ? null : model.getCopyId();
	Integer parentId = model.getParentId() == null || model.getParentId() == 0 ? null : model.getParentId();
	Integer sourceId = smartFolderId != null ? smartFolderId : copyId;
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
var smartFolderId = <%= smartFolderId == null ? "null" : String.valueOf(smartFolderId) %>;
function smartFolderRequest(method, path, body, done) {
	var x = new XMLHttpRequest();
	x.open(method, 'rest/smart-folders' + path, true);
	x.setRequestHeader('Content-Type', 'application/json');
	x.setRequestHeader('Accept', 'application/json');
	x.onreadystatechange = function () {
		if (x.readyState != 4) { return; }
		if (x.status >= 200 && x.status < 300) { done(x.responseText); }
		else { document.getElementById('smartFolderError').textContent = x.status + ' ' + x.responseText; }
	};
	x.send(body);
}
function smartFolderLoad() {
<% if (sourceId != null) { %>
	smartFolderRequest('GET', '/<%= sourceId %>', null, function (text) {
		var found = JSON.parse(text).SmartFolder;
		var folder = { name: found.name, parent: found.parentSmartFolderId == null ? null : found.parentSmartFolderId, queryGroups: found.queryGroups || [],
			awsTagFoldersNameKey: found.awsTagFoldersNameKey, gcpLabelFoldersNameKey: found.gcpLabelFoldersNameKey, comparison: found.comparison };
<% if (copyId != null && smartFolderId == null) { %>
		folder.duplicateOf = <%= copyId %>;
<% } %>
		document.getElementById('smartFolderDefinition').value = JSON.stringify(folder, null, 2);
	});
<% } else { %>
	document.getElementById('smartFolderDefinition').value = JSON.stringify({ name: '', parent: <%= parentId == null ? "null" : String.valueOf(parentId) %>, queryGroups: [] }, null, 2);
<% } %>
}
function smartFolderSave() {
	// The API reads the definition under the name of its request.
	var folder = JSON.parse(document.getElementById('smartFolderDefinition').value);
	var body = {};
	if (smartFolderId == null) { body.CreateSmartFolderRequest = folder; } else { delete folder.duplicateOf; body.UpdateSmartFolderRequest = folder; }
	smartFolderRequest('POST', smartFolderId == null ? '' : '/' + smartFolderId, JSON.stringify(body), function () {
		try { if (window.opener) { window.opener.location.reload(); } } catch (e) { dsmErrorLog(e); }
		smartClose();
	});
}
function smartFolderPreview() {
	document.getElementById('smartFolderJSON').value = document.getElementById('smartFolderDefinition').value;
	document.getElementById('previewForm').submit();
}
</script>
<p id="smartFolderError" class="error"></p>
<textarea id="smartFolderDefinition" rows="20" cols="100"></textarea>
<p><%= scriptButton(rm.getString("smartFolderBuilder.preview"), "smartFolderPreview();") %>
<%= scriptButton(PlatformResources.BUTTON_SAVE.getString(uiLocale), "smartFolderSave();") %>
<%= scriptButton(PlatformResources.BUTTON_CANCEL.getString(uiLocale), "smartClose();") %></p>
<script type="text/javascript">smartFolderLoad();</script>
</form>
<form id="previewForm" method="post" action="SmartFolderPreview.screen" target="smartFolderPreview">
<%= hidden("rID", context == null ? "" : context.getRID()) %>
<input type="hidden" name="smartFolderJSON" id="smartFolderJSON" value=""/>
</form>
<iframe name="smartFolderPreview" style="width:100%;height:40vh;border:0" title=""></iframe>
<form>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
