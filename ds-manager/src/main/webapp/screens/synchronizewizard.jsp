<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SynchronizeWizardBean" %><%
	SynchronizeWizardBean model = (SynchronizeWizardBean) request.getAttribute("model");
	String k = "synchronizeWizard.";
	int step = model.getStep();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
/* The first step only prepares: the wizard goes straight on to the pre-synchronize summary. */
function doNextStep() { wizardNext(); }
</script>
<% if (step == 0) { %>
<p><%= h(rm.getString(k + "preparing")) %></p>
<%= hidden("fullSync", model.isFullSync()) %>
<% } else if (step == 1) { %>
<pre><%= h(model.getSummary()) %></pre>
<p><%= check("fullSync", model.isFullSync(), rm.getString(k + "fullSync")) %></p>
<% } else { %>
<%= hidden("fullSync", model.isFullSync()) %>
<p><%= hbr(model.getSummary()) %></p>
<% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
