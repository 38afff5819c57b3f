<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.HelpIndexBean" %><%
	HelpIndexBean model = (HelpIndexBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<script type="text/javascript">
/* Help articles open in the help window's article frame. */
function goTo(url) { window.open(url, 'helpArticle'); }
</script>
<%= hidden("index_selected", model.getIndexSelected()) %>
<p><input type="text" name="search" id="search" value="<%= h(model.getSearch()) %>" size="25"/> <%= button(rm.getString("helpIndex.search"), "", "") %></p>
<% if (model.getSearchRoot() != null) { %><%= treeLinks(model.getSearchRoot()) %><% } %>
<%= treeLinks(model.getIndexRoot()) %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
