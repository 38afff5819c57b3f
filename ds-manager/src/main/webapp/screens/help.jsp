<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HelpBean" %><%
	HelpBean model = (HelpBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p><%= link(model.getLocalOnlineHelpURL(), rm.getString("help.local")) %>
<% if (!model.isStayLocal()) { %> | <%= link(model.getRemoteOnlineHelpURL(), rm.getString("help.online")) %><% } %></p>
<script type="text/javascript">
/* The online help center when it can be reached (its static file loads), else the local copy. */
(function () {
	var local = <%= js(model.getLocalOnlineHelpURL()) %>;
<% if (model.isStayLocal()) { %>
	window.location.replace(local);
<% } else { %>
	var remote = <%= js(model.getRemoteOnlineHelpURL()) %>;
	var done = false;
	var go = function (url) { if (!done) { done = true; window.location.replace(url); } };
	var probe = new Image();
	probe.onload = function () { go(remote); };
	probe.onerror = function () { go(local); };
	window.setTimeout(function () { go(local); }, 5000);
	probe.src = <%= js(model.getHelpCenterStaticFile()) %> + '?' + new Date().getTime();
<% } %>
})();
</script>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
