<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.SmartFolderPreviewBean,
 com.dranotix.manager.webclient.screens.HostsBean,
 com.dranotix.manager.webclient.screens.HostsBeanColumn,
 com.dranotix.manager.core.db.Host,
 com.dranotix.ui1.Datatable2Column" %><%
	SmartFolderPreviewBean model = (SmartFolderPreviewBean) request.getAttribute("model");
	List<Datatable2Column> columns = new ArrayList<Datatable2Column>();
	for (HostsBeanColumn<Host> c : HostsBean.getColumns()) {
		if (model.isColumnVisible(c.getColumnName())) {
			Datatable2Column column = column(c.getColumnName(), c.getText(model.locale), c.getColumnType().getTypeForDataTable());
			column.setSortable(c.isSortable());
			columns.add(column);
		}
	}
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("smartFolderJSON", model.getSmartFolderJson()) %>
<ui1:datatable2 id="mainTable" list="<%= model.getList() %>" columns="<%= columns %>" sorting="<%= model.getSorting() %>" grouping="<%= model.getGrouping() %>"
 idProperty="hostID" emptyText='<%= rm.getString("smartFolderPreview.empty") %>'/>
<lt:pagingBar paging="<%= model.getPaging() %>" grouping="<%= model.getGrouping() %>"/>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
