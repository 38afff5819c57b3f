<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.QueryBean" %><%
	QueryBean model = (QueryBean) request.getAttribute("model");
	List<List<com.dranotix.ui1.Datatable2Column>> resultColumns = model.getListOfColumns();
	List<List<QueryBean.DynamicObject>> resultRows = model.getListOfRows();
	List<String> queries = model.getQueries();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<p>
<select id="savedQueries" onchange="if (this.value) { document.getElementById('query').value = this.value; }"><option value=""><%= h(rm.getString("query.savedQueries")) %></option>
<% for (QueryBean.SavedQuery q : model.getSavedQueries()) { %><%= option(q.getValue(), q.getValue(), false) %><% } %>
</select>
<select id="predefinedQueries" onchange="if (this.value) { document.getElementById('query').value = this.value; }"><option value=""><%= h(rm.getString("query.predefinedQueries")) %></option>
<% for (QueryBean.PredefinedQuery q : model.getPredefinedQueries()) { %><%= option(q.getValue(), q.getNameOnDisk(), false) %><% } %>
</select>
</p>
<p><textarea name="query" id="query" rows="8" cols="100"><%= h(model.getQuery()) %></textarea></p>
<p><%= button(rm.getString("query.run"), "RUN", "") %> <%= button(rm.getString("query.csv"), "RUN", "CSV") %> <%= button(rm.getString("query.csvMerge"), "RUN", "CSVMERGE") %></p>
<% if (resultColumns != null && resultRows != null) {
	for (int i = 0; i < resultColumns.size() && i < resultRows.size(); i++) { %>
<h2><%= h(queries != null && i < queries.size() ? queries.get(i) : "") %></h2>
<ui1:datatable2 id='<%= "result" + i %>' list="<%= resultRows.get(i) %>" columns="<%= resultColumns.get(i) %>" idProperty="UID" emptyText='<%= rm.getString("query.noRows") %>'/>
<% } } %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
