<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AgentInstallerDeploymentScriptsBean,
 com.dranotix.manager.core.db.AgentInstallerPeer,
 com.dranotix.commoncore.util.AgentDeploymentScript,
 com.dranotix.ui1.TreeviewItem" %><%!
/** The agent package's download URL: the manager's URL, the platform's path and its architecture. */
static String packageURL(String managerURL, String platform) {
	String base = managerURL == null ? "" : managerURL;
	if (base.endsWith("/")) {
		base = base.substring(0, base.length() - 1);
	}
	int space = platform == null ? -1 : platform.lastIndexOf(' ');
	if (space <= 0) {
		return base + "/software/agent/";
	}
	return base + "/software/agent/" + platform.substring(0, space) + "/" + platform.substring(space + 1) + "/";
}
%><%
	AgentInstallerDeploymentScriptsBean model = (AgentInstallerDeploymentScriptsBean) request.getAttribute("model");
	String k = "agentInstallerDeploymentScripts.";
	/* platform label -> "windows|linux" + "|" + package URL */
	Map<String, String> platforms = new LinkedHashMap<String, String>();
	if (model.getAgentInstallerID() != null) {
		String platform = model.getVisiblePlatform();
		platforms.put(platform, (platform != null && platform.toLowerCase().contains("windows") ? "windows" : "linux") + "|" + model.getSoftwareURL());
	} else if (model.getInstallerMap() != null) {
		for (SortedMap<String, AgentInstallerPeer.PackageInfo> packages : model.getInstallerMap().values()) {
			for (Map.Entry<String, AgentInstallerPeer.PackageInfo> e : packages.entrySet()) {
				String summary = e.getKey();
				platforms.put(summary, (summary != null && summary.toLowerCase().contains("windows") ? "windows" : "linux") + "|" + packageURL(model.getSoftwareURL(), e.getValue().getPlatform()));
			}
		}
	}
	String managerURL = model.getSoftwareURL() == null ? "" : model.getSoftwareURL();
%><%@ include file="/WEB-INF/jspf/begin.jspf" %>
<%= hidden("agentInstallerID", model.getAgentInstallerID()) %>
<table>
<tr><th align="left"><%= h(rm.getString(k + "platform")) %></th><td><select id="platform" onchange="makeScript();">
<% for (Map.Entry<String, String> e : platforms.entrySet()) { %><%= option(e.getValue(), e.getKey(), false) %><% } %>
</select></td></tr>
<%= field("", "<input type=\"checkbox\" id=\"activate\" onclick=\"makeScript();\"" + (model.getIncludeActivationByDefault() ? " checked=\"checked\"" : "") + "/><label for=\"activate\">" + h(rm.getString(k + "activate")) + "</label>") %>
<%= field("", "<input type=\"checkbox\" id=\"validateCertificate\" onclick=\"makeScript();\"" + (model.shouldEnableCertificateValidationForAgentDownload() ? " checked=\"checked\"" : "") + "/><label for=\"validateCertificate\">" + h(rm.getString(k + "validateCertificate")) + "</label>") %>
<tr><th align="left"><%= h(rm.getString(k + "proxy")) %></th><td><select id="proxy" onchange="makeScript();"><%= option("", rm.getString(k + "proxy.none"), true) %>
<% for (AgentInstallerDeploymentScriptsBean.ProxyInfo p : model.getProxyInfoList()) { %><%= option(p.proxyID, p.proxyName + (p.proxyCredential == null || p.proxyCredential.isEmpty() ? "" : " (" + p.proxyCredential + ")"), false) %><% } %>
</select></td></tr>
<% if (model.isRelayVisible()) { %>
<tr><th align="left"><%= h(rm.getString(k + "relayList")) %></th><td><select id="relayGroup" onchange="makeScript();"><%= option("", rm.getString(k + "relayList.default"), true) %>
<% if (model.getRelayLists() != null) { for (Object r : model.getRelayLists()) { %><%= option(prop(r, "relayListID"), prop(r, "relayListName"), false) %><% } } %>
</select></td></tr>
<% } %>
</table>
<fieldset onclick="makeScript();"><legend><%= h(rm.getString(k + "policy")) %></legend><%= treeRadios(model.getSecurityProfileTreeRoot(), "policyID", null) %></fieldset>
<fieldset onclick="makeScript();"><legend><%= h(rm.getString(k + "group")) %></legend><%= treeRadios(model.getGroupTree(), "groupID", null) %></fieldset>
<p><textarea id="script" rows="24" cols="110" readonly="readonly"></textarea></p>
<p class="buttons"><%= scriptButton(rm.getString(k + "copy"), "var s=document.getElementById('script');s.select();document.execCommand('copy');") %><%= scriptButton(PlatformResources.BUTTON_CLOSE.getString(uiLocale), "smartClose();") %></p>
<script type="text/javascript">
var deployment = {
	heartbeatURL: <%= js(model.getHeartbeatURL()) %>,
	tenantID: <%= js(model.getTenantID()) %>,
	token: <%= js(model.getActivationToken()) %>,
	linuxInstall: <%= js(AgentDeploymentScript.getGenericLinuxAgentPackageDownloadInstallScript(managerURL, true)) %>,
	linuxInstallInsecure: <%= js(AgentDeploymentScript.getGenericLinuxAgentPackageDownloadInstallScript(managerURL, false)) %>,
	windowsFIPS: <%= js(model.getWindowsAgentEnableFIPSDeploymentScript_Part()) %>,
	linuxFIPS: <%= js(model.getLinuxAgentEnableFIPSDeploymentScript_Part()) %>,
	perInstaller: <%= model.getAgentInstallerID() != null %>
};
function radioValue(name) {
	var r = document.getElementsByName(name);
	for (var i = 0; i < r.length; i++) { if (r[i].checked) { return r[i].value; } }
	return '';
}
function fieldValue(id) { var e = document.getElementById(id); return e ? e.value : ''; }
/* The activation arguments: the manager, the tenant and the chosen policy, group and relay list. */
function activationArguments() {
	var a = ' -a ' + deployment.heartbeatURL;
	if (deployment.tenantID) { a += ' "tenantID:' + deployment.tenantID + '"'; }
	if (deployment.token) { a += ' "token:' + deployment.token + '"'; }
	if (radioValue('policyID')) { a += ' "policyid:' + radioValue('policyID') + '"'; }
	if (radioValue('groupID')) { a += ' "groupid:' + radioValue('groupID') + '"'; }
	if (fieldValue('relayGroup')) { a += ' "relaygroupid:' + fieldValue('relayGroup') + '"'; }
	return a;
}
function makeScript() {
	var platform = fieldValue('platform');
	var bar = platform.indexOf('|');
	var kind = bar < 0 ? 'linux' : platform.substring(0, bar);
	var url = bar < 0 ? '' : platform.substring(bar + 1);
	var validate = document.getElementById('validateCertificate').checked;
	var activate = document.getElementById('activate').checked;
	var s;
	if (kind == 'windows') {
		s = '#requires -version 4.0\r\n'
			+ '$managerUrl = "' + url + '"\r\n'
			+ (validate ? '' : '[System.Net.ServicePointManager]::ServerCertificateValidationCallback = {$true}\r\n')
			+ '[Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]::Tls12\r\n'
			+ '$env:LogPath = "$env:appdata\\DeploymentScript"\r\n'
			+ 'New-Item -path $env:LogPath -type directory -Force | Out-Null\r\n'
			+ 'echo "$(Get-Date -format T) - Downloading agent package"\r\n'
			+ '(New-Object System.Net.WebClient).DownloadFile($managerUrl + "agent.msi", "$env:temp\\agent.msi")\r\n'
			+ deployment.windowsFIPS
			+ 'echo "$(Get-Date -format T) - Installing agent package"\r\n'
			+ 'Start-Process -FilePath msiexec -ArgumentList "/i $env:temp\\agent.msi /qn ADDLOCAL=ALL /l*v `"$env:LogPath\\dsa_install.log`"" -Wait -PassThru\r\n';
		if (activate) {
			s += 'Start-Sleep -s 50\r\n'
				+ '& $Env:ProgramFiles"\\Security\\Agent\\dsa_control" -r\r\n'
				+ '& $Env:ProgramFiles"\\Security\\Agent\\dsa_control"' + activationArguments() + '\r\n';
		}
	} else {
		s = validate ? deployment.linuxInstall : deployment.linuxInstallInsecure;
		if (deployment.perInstaller && url) {
			s = s.replace(/\$MANAGERURL\/software\/agent\/\$\{runningPlatform\}\$\{majorVersion\}\/\$\{archType\}\//, url);
		}
		if (activate) {
			s += '\nsleep 15\n/opt/ds_agent/dsa_control -r\n/opt/ds_agent/dsa_control' + activationArguments() + '\n';
		}
	}
	document.getElementById('script').value = s;
}
makeScript();
</script>
<%@ include file="/WEB-INF/jspf/end.jspf" %>
