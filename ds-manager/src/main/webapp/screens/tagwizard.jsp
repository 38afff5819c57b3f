<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.TagWizardBean,
 com.dranotix.manager.core.tagging.WizardUtilities,
 com.dranotix.manager.core.tagging.SelectionUtilities,
 com.dranotix.manager.core.util.HostFilter,
 com.dranotix.manager.core.util.HostFilterLists" %><%!
/** A page of the wizard: shown when it is the current one; its fields are posted either way. */
static String tagSection(TagWizardBean model, String page) {
	return "<div id=\"page_" + page + "\"" + (model.isPage(page) ? "" : " style=\"display:none\"") + ">";
}
%><%
	TagWizardBean model = (TagWizardBean) request.getAttribute("model");
	String k = "tagWizard.";
	HostFilter filter = model.getHostFilter();
	int filterType = filter == null ? 0 : filter.getType();
	HostFilterLists lists = model.getHostFilterLists();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("type", model.getType()) %>
<%= hidden("objectIDs", model.getObjectIDs()) %>
<%= hidden("pauseFlow", model.getPauseFlow()) %>
<%= tagSection(model, TagWizardBean.PAGE_ADDTAGS) %>
<p><%= h(model.getAddTagsTextJustIDs()) %></p>
<p><%= text("tagsToAdd", model.getTagsToAdd()) %></p>
<% if (model.getOneOrMoreObjectsBelongToHosts()) { %><p><%= check("tagSimilarAdd", model.getTagSimilarAdd(), model.getAddTagsTextSimilar()) %></p><% } else { %><%= hidden("tagSimilarAdd", model.getTagSimilarAdd()) %><% } %>
</div>
<%= tagSection(model, TagWizardBean.PAGE_REMOVETAGS) %>
<p><%= h(model.getRemoveTagsTextJustIDs()) %></p>
<% for (WizardUtilities.TagWithStats tag : model.getAvailableTagsToRemove()) { %>
<div><%= check(model.getRemoveTagCheckboxID(tag), model.getRemoveTagChecked(tag), tag.getTag() + " (" + tag.getCount() + ")") %></div>
<% } %>
<% if (model.getOneOrMoreObjectsBelongToHosts()) { %><p><%= check("tagSimilarRemove", model.getTagSimilarRemove(), model.getRemoveTagsTextSimilar()) %></p><% } else { %><%= hidden("tagSimilarRemove", model.getTagSimilarRemove()) %><% } %>
</div>
<%= tagSection(model, TagWizardBean.PAGE_DELETETAGS) %>
<p><%= h(rm.getString(k + "deleteTags")) %></p>
<p><%= text("tagsToDelete", model.getTagsToDelete()) %></p>
</div>
<%= tagSection(model, TagWizardBean.PAGE_HOSTFILTER) %>
<div><%= radio("hostFilter", HostFilter.ALL_HOSTS, filterType == HostFilter.ALL_HOSTS, rm.getString(k + "hostFilter.all")) %></div>
<div><%= radio("hostFilter", HostFilter.HOST_GROUP, filterType == HostFilter.HOST_GROUP || filterType == HostFilter.HOST_GROUP_AND_SUBGROUPS, rm.getString(k + "hostFilter.group")) %>
 <%= check("hostFilterIncludeSubGroups", filterType == HostFilter.HOST_GROUP_AND_SUBGROUPS, rm.getString(k + "hostFilter.includeSubGroups")) %>
<div style="margin-left:20px"><%= treeRadios(lists == null ? null : lists.getHostGroupTreeRoot(), "hostFilterHostGroupID", filter == null ? null : filter.getHostGroupID()) %></div></div>
<div><%= radio("hostFilter", HostFilter.SECURITY_PROFILE, filterType == HostFilter.SECURITY_PROFILE || filterType == HostFilter.SECURITY_PROFILE_AND_DESCENDANTS, rm.getString(k + "hostFilter.policy")) %>
 <%= check("hostFilterIncludeSubPolicies", filterType == HostFilter.SECURITY_PROFILE_AND_DESCENDANTS, rm.getString(k + "hostFilter.includeSubPolicies")) %>
<div style="margin-left:20px"><%= treeRadios(lists == null ? null : lists.getSecurityProfileTreeRoot(), "hostFilterSecurityProfileID", filter == null ? null : filter.getSecurityProfileID()) %></div></div>
<div><%= radio("hostFilter", HostFilter.HOST, filterType == HostFilter.HOST, rm.getString(k + "hostFilter.computer")) %>
 <%= select("hostFilterHostID", lists == null ? null : lists.getHosts(), "hostID", "displayName", filter == null ? null : filter.getHostID(), "") %></div>
<div><%= radio("hostFilter", HostFilter.SMART_FOLDER, filterType == HostFilter.SMART_FOLDER, rm.getString(k + "hostFilter.smartFolder")) %>
 <%= select("hostFilterSmartFolderID", lists == null ? null : lists.getSmartFolders(), "smartFolderID", "name", filter == null ? null : filter.getSmartFolderID(), "") %></div>
</div>
<%= tagSection(model, TagWizardBean.PAGE_SIMILAR) %>
<p><%= h(model.getSimilarTextHeader()) %></p>
<% for (SelectionUtilities.PropertySet ps : model.getPropertySets()) { %>
<div><%= check("ps_" + ps.getKey(), model.getPropertySetChecked(ps), ps.getString(uiLocale)) %></div>
<% } %>
</div>
<%= tagSection(model, TagWizardBean.PAGE_FUTUREPAST) %>
<p><%= h(model.getFuturePastTextHeader()) %></p>
<div><%= check("runOnPast", model.getRunOnPast(), model.getFuturePastTextPast()) %></div>
<div style="margin-left:20px"><%= check("runOnPastAsync", model.getRunOnPastAsync(), rm.getString(k + "runOnPastAsync")) %></div>
<div><%= check("runOnFuture", model.getRunOnFuture(), model.getFuturePastTextFuture()) %></div>
<div><%= check("saveAutoTagRule", model.getSaveAutoTagRule(), rm.getString(k + "saveAutoTagRule")) %></div>
<table>
<%= field(rm.getString(k + "ruleName"), text("ruleName", model.getRuleName())) %>
</table>
<%= hidden("optionalName", model.getOptionalName()) %>
</div>
<%= tagSection(model, TagWizardBean.PAGE_COMMENTS) %>
<p><%= h(rm.getString(k + "comment")) %></p>
<p><%= area("comment", model.getComment()) %></p>
<% if (model.getRecentComments() != null && !model.getRecentComments().isEmpty()) { %>
<p><select onchange="if (this.value) { document.getElementById('comment').value = this.value; }"><option value=""><%= h(rm.getString(k + "recentComments")) %></option>
<% for (TagWizardBean.RecentComment c : model.getRecentComments()) { %><%= option(c.getValue(), c.getValue(), false) %><% } %>
</select></p>
<% } %>
</div>
<% if (model.isPage(TagWizardBean.PAGE_SUMMARY)) { %><pre><%= h(model.getSummary()) %></pre><% } %>
<% if (model.isPage(TagWizardBean.PAGE_PROGRESS)) { %><p><%= h(model.getProgressTextHeader()) %></p><p id="progress"></p><% } %>
<% if (model.isPage(TagWizardBean.PAGE_COMPLETE)) { %><p><%= h(model.getSuccess() ? model.getSuccessMessage() : model.getErrorMessage()) %></p><% } %>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
