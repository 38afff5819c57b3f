<%@ include file="/WEB-INF/jspf/page.jspf" %><%@
 page import="com.dranotix.manager.webclient.screens.AmazonAccountPropertiesBean" %><%@
 page import="com.dranotix.manager.webclient.screens.CloudProviderPropertiesBean" %><%@
 page import="com.dranotix.manager.webclient.screens.CloudProviderVCloudWizardBean" %><%@
 page import="com.dranotix.manager.webclient.screens.ComputersMenuBean" %><%@
 page import="com.dranotix.manager.webclient.screens.ConvertToAmazonAccountBean" %><%@
 page import="com.dranotix.manager.webclient.screens.DirectoryCleanupBean" %><%@
 page import="com.dranotix.manager.webclient.screens.DirectoryConversionBean" %><%@
 page import="com.dranotix.manager.webclient.screens.DirectoryPropertiesBean" %><%@
 page import="com.dranotix.manager.webclient.screens.VirtualConversionBean" %><%@
 page import="com.dranotix.manager.webclient.screens.VirtualPropertiesBean" %><%
	ComputersMenuBean model = (ComputersMenuBean) request.getAttribute("model");
%><%@ include file="/WEB-INF/jspf/menu.jspf" %>
<script type="text/javascript">
<%= model.getExternalTypeSelected() %>
function groupProperties() {
	var menuSelected = document.getElementById('menu_selected');
	if (menuSelected.value === '' || menuSelected.value === 'root') { return; }
	if (menuSelected.value.indexOf('smart_folder_') == 0) {
		windowOpen('SmartFolderBuilder.screen?smartFolderId=' + menuSelected.value.replace('smart_folder_', ''), 'SmartFolder');
	}
	else if (menuSelected.value.indexOf('virtop_') == 0) {
		windowOpen('VirtualProperties.screen?hostGroupID=' + menuGroupID(), 'VirtualProperties', <%= VirtualPropertiesBean.DIALOG_DEFAULT_WIDTH %>, <%= VirtualPropertiesBean.DIALOG_DEFAULT_HEIGHT %>);
	}
	else if (menuSelected.value.indexOf('dirtop_') == 0) {
		windowOpen('DirectoryProperties.screen?hostGroupID=' + menuGroupID(), 'DirectoryProperties', <%= DirectoryPropertiesBean.DIALOG_DEFAULT_WIDTH %>, <%= DirectoryPropertiesBean.DIALOG_DEFAULT_HEIGHT %>);
	}
	else if (menuSelected.value.indexOf('cloudtop_') == 0 || menuSelected.value.indexOf('cloudamazon_') == 0) {
		windowOpen('CloudProviderProperties.screen?hostGroupID=' + menuGroupID(), 'CloudProviderProperties', <%= CloudProviderPropertiesBean.DIALOG_DEFAULT_WIDTH %>, <%= CloudProviderPropertiesBean.DIALOG_DEFAULT_HEIGHT %>);
	}
	else if (menuSelected.value.indexOf('amazonaccount_') == 0 || menuSelected.value.indexOf('nonsyncamazon_') == 0) {
		windowOpen('AmazonAccountProperties.screen?hostGroupID=' + menuGroupID(), 'AmazonAccountProperties', <%= AmazonAccountPropertiesBean.DIALOG_DEFAULT_WIDTH %>, <%= AmazonAccountPropertiesBean.DIALOG_DEFAULT_HEIGHT %>);
	}
	<%= model.getExternalTypeDoProperty() %>
	else {
		windowOpen('HostGroupProperties.screen?hostGroupID=' + menuGroupID(), 'HostGroupProperties');
	}
}
function addGroup() {
	windowOpen('AddHostGroup.screen?parentGroupID=' + menuGroupID(), 'AddHostGroup', 500, 500);
}
function removeDirectory() {
	if (menuSelectedId().indexOf('dirtop_') != 0) { return; }
	windowOpen('DirectoryConversion.screen?hostGroupID=' + menuGroupID(), 'DirectoryConversion', <%= DirectoryConversionBean.getWidth(rm) %>, <%= DirectoryConversionBean.DIALOG_DEFAULT_HEIGHT %>);
}
function directoryCleanup() {
	if (menuSelectedId().indexOf('dirtop_') != 0) { return; }
	windowOpen('DirectoryCleanup.screen?hostGroupID=' + menuGroupID(), 'DirectoryCleanup', <%= DirectoryCleanupBean.DIALOG_DEFAULT_WIDTH %>, <%= DirectoryCleanupBean.DIALOG_DEFAULT_HEIGHT %>);
}
function convertToAmazonAccount() {
	if (menuSelectedId().indexOf('cloudamazon_') != 0) { return; }
	windowOpen('ConvertToAmazonAccount.screen?hostGroupID=' + menuGroupID(), 'ConvertToAmazonAccount', <%= ConvertToAmazonAccountBean.DIALOG_DEFAULT_WIDTH %>, <%= ConvertToAmazonAccountBean.DIALOG_DEFAULT_HEIGHT %>);
}
function removeVirtual() {
	if (menuSelectedId().indexOf('virtop_') != 0) { return; }
	windowOpen('VirtualConversion.screen?hostGroupID=' + menuGroupID(), 'VirtualConversion', <%= VirtualConversionBean.getWidth(rm) %>, <%= VirtualConversionBean.getHeight(rm) %>);
}
</script>
<p>
<%= scriptButton(rm.getString("computersMenu.addGroup"), "addGroup();") %>
<%= scriptButton(rm.getString("computersMenu.properties"), "groupProperties();") %>
<%= scriptButton(rm.getString("computersMenu.removeGroup"), "menuConfirmCommand(" + js(rm.getString("computersMenu.removeGroup.confirm")) + ",'REMOVEGROUP');") %>
<% if (model.isEmptyHostGroupsVisible()) { %>
<%= button(rm.getString("computersMenu.hideEmptyGroups"), "HIDE_EMPTY_HOST_GROUPS", "") %>
<% } else { %>
<%= button(rm.getString("computersMenu.showEmptyGroups"), "SHOW_EMPTY_HOST_GROUPS", "") %>
<% } %>
</p>
<p>
<%= openButton(rm.getString("computersMenu.addComputer"), "NewHostWizard.screen") %>
<% if (model.canDirectories() && !model.isActiveDirectoryDisabled()) { %>
<%= openButton(rm.getString("computersMenu.addDirectory"), "DirectoryWizard.screen") %>
<%= scriptButton(rm.getString("computersMenu.synchronizeDirectory"), "menuCommand('SYNCHRONIZE_DIRECTORY');") %>
<%= scriptButton(rm.getString("computersMenu.removeDirectory"), "removeDirectory();") %>
<%= scriptButton(rm.getString("computersMenu.directoryCleanup"), "directoryCleanup();") %>
<% } %>
<% if (model.canVirtual() && model.isVCenterVisible()) { %>
<%= openButton(model.getVirtualButtonText(), "VirtualWizard.screen") %>
<%= scriptButton(rm.getString("computersMenu.synchronizeVirtual"), "menuCommand('SYNCHRONIZE_VIRTUAL');") %>
<%= scriptButton(rm.getString("computersMenu.removeVirtual"), "removeVirtual();") %>
<% } %>
<% if (model.isAllowSyncWithCloudConnectors()) { %>
<%= openButton(rm.getString("computersMenu.addAmazonAccount"), "CloudProviderAmazonWizard.screen") %>
<%= openButton(rm.getString("computersMenu.addAzureAccount"), "CloudProviderAzureWizard.screen") %>
<%= scriptButton(rm.getString("computersMenu.addVCloudAccount"), "windowOpen('CloudProviderVCloudWizard.screen', 'CloudProviderVCloudWizard', " + CloudProviderVCloudWizardBean.getWidth(rm) + ", " + CloudProviderVCloudWizardBean.getHeight() + ");") %>
<%= scriptButton(rm.getString("computersMenu.synchronizeCloud"), "menuCommand('SYNCHRONIZE_CLOUD');") %>
<%= scriptButton(rm.getString("computersMenu.synchronizeAmazonAccount"), "menuCommand('SYNCHRONIZE_AMAZON_ACCOUNT');") %>
<%= scriptButton(rm.getString("computersMenu.convertToAmazonAccount"), "convertToAmazonAccount();") %>
<%= scriptButton(rm.getString("computersMenu.synchronizeConnector"), "menuCommand('SYNCHRONIZE_CONNECTOR');") %>
<%= scriptButton(rm.getString("computersMenu.removeCloudProvider"), "menuConfirmCommand(" + js(rm.getString("computersMenu.removeGroup.confirm")) + ",'REMOVE_CLOUD_PROVIDER');") %>
<%= scriptButton(rm.getString("computersMenu.removeAmazonAccount"), "menuConfirmCommand(" + js(rm.getString("computersMenu.removeGroup.confirm")) + ",'REMOVE_AMAZON_ACCOUNT');") %>
<%= scriptButton(rm.getString("computersMenu.removeConnector"), "menuConfirmCommand(" + js(rm.getString("computersMenu.removeGroup.confirm")) + ",'REMOVE_CONNECTOR');") %>
<% } %>
</p>
<%@ include file="/WEB-INF/jspf/menuend.jspf" %>
