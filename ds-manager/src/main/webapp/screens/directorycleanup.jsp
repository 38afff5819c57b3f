<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.DirectoryCleanupBean" %><%
	DirectoryCleanupBean model = (DirectoryCleanupBean) request.getAttribute("model");
	String k = "directoryCleanup.";
	int choice = model.getChoice() == null ? DirectoryCleanupBean.CHOICE_DELETE : model.getChoice();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("hostGroupID", model.getHostGroupID()) %>
<table>
<%= field(rm.getString(k + "oldHost"), "<select name=\"oldHostID\" id=\"oldHostID\">" + model.getOldHostSelectOptions() + "</select>") %>
</table>
<div><%= radio("choice", DirectoryCleanupBean.CHOICE_DELETE, choice == DirectoryCleanupBean.CHOICE_DELETE, rm.getString(k + "choice.delete")) %></div>
<div><%= radio("choice", DirectoryCleanupBean.CHOICE_RENAME, choice == DirectoryCleanupBean.CHOICE_RENAME, rm.getString(k + "choice.rename")) %></div>
<table>
<%= field(rm.getString(k + "newHost"), "<select name=\"newHostID\" id=\"newHostID\">" + model.getNewHostSelectOptions() + "</select>") %>
</table>
<p class="buttons">
<input type="button" value="<%= h(rm.getString(k + "execute")) %>" onclick="post('EXECUTE','');"<%= model.canExecute() ? "" : " disabled=\"disabled\"" %>/>
<%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %>
</p>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
