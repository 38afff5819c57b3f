<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.PolicyListBean" %><%
	PolicyListBean model = (PolicyListBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<ui1:menuTreeview id="policyList" root="<%= model.getSecurityProfileTreeRoot() %>" showSelected="true" defaultOpen="true"
 onselect="var id=document.getElementById('policyList_selected').value.replace(/\D/g,''); if (id) { windowOpen('PolicyEditor.screen?securityProfileID=' + id, 'PolicyEditor_' + id); }"/>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
