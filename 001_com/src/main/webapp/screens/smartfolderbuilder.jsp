<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SmartFolderBuilderBean" %><%--
  A smart folder as its definition (the JSON of the REST API's smart folder requests: name, parent,
  queryGroups ...), read and written through /rest/smart-folders, and previewed with the
  SmartFolderPreview screen.
--%><%
	SmartFolderBuilderBean model = (SmartFolderBuilderBean) request.getAttribute("model");
	Integer sourceId = model.getSmartFolderId() != null ? model.getSmartFolderId() : model.getCopyId();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
var smartFolderId = <%= model.getSmartFolderId() == null ? "null" : String.valueOf(model.getSmartFolderId()) %>;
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
		var folder = JSON.parse(text);
<% if (model.getCopyId() != null && model.getSmartFolderId() == null) { %>
		folder.duplicateOf = <%= model.getCopyId() %>;
<% } %>
		document.getElementById('smartFolderDefinition').value = JSON.stringify(folder, null, 2);
	});
<% } else { %>
	document.getElementById('smartFolderDefinition').value = JSON.stringify({ name: '', parent: <%= model.getParentId() == null ? "null" : String.valueOf(model.getParentId()) %>, queryGroups: [] }, null, 2);
<% } %>
}
function smartFolderSave() {
	var body = document.getElementById('smartFolderDefinition').value;
	smartFolderRequest('POST', smartFolderId == null ? '' : '/' + smartFolderId, body, function () {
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
