<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SmartFolderListBean" %><%
	SmartFolderListBean model = (SmartFolderListBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<ui1:menuTreeview id="smartFolderList" root="<%= model.getSmartFolderTreeRoot() %>" selected='<%= model.getSmartFolderID() == null ? "" : "smart_folder_" + model.getSmartFolderID() %>' showSelected="true" defaultOpen="true"
 onselect="var id=document.getElementById('smartFolderList_selected').value.replace(/\D/g,''); if (id) { windowOpen('SmartFolderBuilder.screen?smartFolderId=' + id, 'SmartFolderBuilder'); }"/>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
