<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.pelsavio.ds.integrity.models.TESTagWizardBean,
 com.dranotix.manager.core.util.HostFilter,
 com.dranotix.manager.core.util.HostFilterLists" %><%!
/** A page of the wizard: shown when it is the current one; its fields are posted either way. */
static String tesSection(TESTagWizardBean model, String page) {
	return "<div id=\"page_" + page + "\"" + (model.isPage(page) ? "" : " style=\"display:none\"") + ">";
}
%><%
	TESTagWizardBean model = (TESTagWizardBean) request.getAttribute("model");
	String k = "tESTagWizard.";
	HostFilter filter = model.getHostFilter();
	int filterType = filter == null ? 0 : filter.getType();
	HostFilterLists lists = model.getHostFilterLists();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("objectIDs", model.getObjectIDs()) %>
<%= hidden("pauseFlow", model.getPauseFlow()) %>
<%= hidden("tesHostID", model.getTesHostID()) %>
<%= hidden("tagSimilarRemove", "false") %>
<%= hidden("comment", "") %>
<%= tesSection(model, TESTagWizardBean.PAGE_TES_TYPE) %>
<p><%= h(rm.getString(k + "tesType")) %></p>
<div><%= radio("tesType", TESTagWizardBean.TES_TYPE_LOCAL, model.getTESType() == TESTagWizardBean.TES_TYPE_LOCAL, rm.getString(k + "tesType.local")) %></div>
<div><%= radio("tesType", TESTagWizardBean.TES_TYPE_CLOUD, model.getTESType() == TESTagWizardBean.TES_TYPE_CLOUD, rm.getString(k + "tesType.cloud")) %></div>
<div><%= radio("tesType", TESTagWizardBean.TES_TYPE_BASELINE, model.getTESType() == TESTagWizardBean.TES_TYPE_BASELINE, rm.getString(k + "tesType.baseline")) %></div>
</div>
<%= tesSection(model, TESTagWizardBean.PAGE_TES_LOCAL) %>
<p><%= h(rm.getString(k + "local")) %></p>
<p><%= select("selectedTesHostID", model.getPotentialTESHosts(), "hostID", "displayName", model.getTesHostID(), null) %></p>
</div>
<%= tesSection(model, TESTagWizardBean.PAGE_TES_LOCAL_PAUSE) %>
<p><%= check("pauseOtherTES", model.getPauseOtherTES(), rm.format(k + "pauseOtherTES", new Object[] { model.getTesHostName() })) %></p>
</div>
<%= tesSection(model, TESTagWizardBean.PAGE_ADDTAGS) %>
<p><%= h(model.getAddTagsTextJustIDs()) %></p>
<p><%= text("tagsToAdd", model.getTagsToAdd()) %></p>
<p><%= check("tagSimilarAdd", model.getTagSimilarAdd(), model.getAddTagsTextSimilar()) %></p>
</div>
<%= tesSection(model, TESTagWizardBean.PAGE_HOSTFILTER) %>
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
<%= tesSection(model, TESTagWizardBean.PAGE_NAME_RULE) %>
<table><%= field(rm.getString(k + "ruleName"), text("ruleName", model.getRuleName())) %></table>
</div>
<%@ include file="/WEB-INF/jspf/wizardbuttons.jspf" %>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
