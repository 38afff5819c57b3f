/*
 * The functions the screens, the tags and the models' onload scripts call: posting the page's
 * form with a command (the models read "command" and "cmdArguments"), the wizard buttons, opening
 * screens in windows, closing them and signing out. Plain script, no library.
 */
if (typeof dsmErrorLog != 'function') {
	var dsmErrorLog = function (e) { if (window.console && console.error) { console.error(e); } };
}

function mainForm() {
	return document.getElementById('mainForm') || document.forms[0];
}

/* Posts the page's form with the command and its arguments. */
function post(command, args) {
	var f = mainForm();
	if (!f) { window.location.reload(); return; }
	if (f.elements['command']) { f.elements['command'].value = command == null ? '' : command; }
	if (f.elements['cmdArguments']) { f.elements['cmdArguments'].value = args == null ? '' : args; }
	f.submit();
}

/* Posts the command with the ids selected in a table (a datatable's <id>_selected field). */
function postSelected(command, tableId) {
	var s = document.getElementById((tableId || 'mainTable') + '_selected');
	var ids = s ? s.value : '';
	if (ids === '') { return; }
	post(command, ids);
}

/* Posts the command after the user confirms the question. */
function confirmPost(question, command, args) {
	if (window.confirm(question)) { post(command, args); }
}

function confirmPostSelected(question, command, tableId) {
	var s = document.getElementById((tableId || 'mainTable') + '_selected');
	if (!s || s.value === '') { return; }
	if (window.confirm(question)) { post(command, s.value); }
}

/* Marks the form changed (the models read "changed"). */
function setChanged() {
	var f = mainForm();
	if (f && f.elements['changed']) { f.elements['changed'].value = 'true'; }
}

function wizardNext() { post('NEXTORFINISH', ''); }
function wizardBack() { post('BACK', ''); }
/* A wizard's last page: its Close (or Finish) goes back to the model, which closes the window. */
function wizardClose() { post('NEXTORFINISH', ''); }

/* Opens a page in its own window; screens opened this way post back to their opener. */
function windowOpen(url, name, width, height) {
	var w = window.open(url, name || '_blank', 'width=' + (width || 800) + ',height=' + (height || 600) + ',resizable=yes,scrollbars=yes');
	if (w) { w.focus(); }
	return w;
}

/* Opens the screen of a namespace ('' for the core) with its query string (resizable: always). */
function windowOpenScreen(namespace, screen, query, resizable, width, height) {
	var name = (namespace ? namespace + '--' : '') + screen;
	return windowOpen(name + '.screen' + (query ? '?' + query : ''), name.replace(/\W/g, '_'), width, height);
}

function modalOpenScreen(namespace, screen, query, resizable, width, height) {
	return windowOpenScreen(namespace, screen, query, resizable, width, height);
}

/* The window that opened this one (a dialog's opener). */
function getModalOpener() {
	return window.opener || window.parent;
}

function setModalTitle(id) {
	if (id) { document.title = id; }
}

/* Closes a window opened by another page, else returns to the application. */
function smartClose() {
	if (window.opener && !window.opener.closed) {
		window.close();
	} else if (window.parent && window.parent !== window) {
		window.parent.location = 'Application.screen';
	} else {
		window.location = 'Application.screen';
	}
}

/* Asks the application frame to reload its status line. */
function doStatusRefresh() {
	try {
		var app = applicationWindow();
		if (app && typeof app.refreshStatus == 'function') { app.refreshStatus(); }
	} catch (e) { dsmErrorLog(e); }
}

/* Keeps the application's address in step with the screen shown in its content frame. */
function hashForSubScreen(hash) {
	try { if (window.parent && window.parent !== window) { window.parent.location.hash = hash; } } catch (e) { dsmErrorLog(e); }
}

/* Ends the session and returns to the sign-in screen; options: session (the reason), goToHash. */
function doSignOut(options) {
	options = options || {};
	var target = 'SignIn.screen';
	var query = [];
	if (options.session) { query.push('session=' + encodeURIComponent(options.session)); }
	if (options.goToHash) { query.push('goToHash=' + encodeURIComponent(options.goToHash)); }
	if (query.length) { target += '?' + query.join('&'); }
	var go = function () { (window.top || window).location = target; };
	if (options.session) { go(); return; }
	try {
		var x = new XMLHttpRequest();
		x.open('DELETE', 'rest/session', true);
		x.onreadystatechange = function () { if (x.readyState == 4) { go(); } };
		x.send();
	} catch (e) { go(); }
}

/* A checkbox's hidden twin carries "true" or "false", so the model always gets a value. */
function checkboxChanged(box) {
	var h = box.previousSibling;
	if (h && h.type == 'hidden') { h.value = box.checked ? 'true' : 'false'; }
	setChanged();
}

/* The application window (the one holding the content frame), through frames and openers, or null outside it. */
function applicationWindow() {
	var w = window;
	for (var i = 0; i < 5 && w; i++) {
		try {
			if (w.document.getElementById('content_iframe')) { return w; }
		} catch (e) { return null; }
		if (w.parent !== w) { w = w.parent; } else if (w.opener && w.opener !== w) { w = w.opener; } else { break; }
	}
	return null;
}

/* Shows a screen (its path, e.g. "Hosts.screen?hostID=1") in the application's content frame. */
function navigateTo(path) {
	var app = applicationWindow();
	if (app && typeof app.showScreen == 'function') { app.showScreen(path); app.focus(); } else { window.location = path; }
}

/* A menu item's link: the screen goes to the content frame. */
function linkTo(path) { navigateTo(path); }

function goTo(path) { navigateTo(path); }

function loadScreen(screen, query) { navigateTo(screen + '.screen' + (query ? '?' + query : '')); }

function doGoToHosts() { navigateTo('Hosts.screen'); }

/* Reloads the screen in the application's content frame. */
function refreshRightSide() {
	var app = applicationWindow();
	if (app) {
		var f = app.document.getElementById('content_iframe');
		try { f.contentWindow.location.reload(); } catch (e) { f.src = f.src; }
	}
}

/* The ids selected in a table ("mainTable" unless named), comma separated. */
function selectedIds(tableId) {
	var s = document.getElementById((tableId || 'mainTable') + '_selected');
	return s ? s.value : '';
}

/* Posts a computers command for the selected computers, after the confirmation when there is one. */
function doPostForSelectedHosts(command, confirmMessage) {
	var ids = selectedIds();
	if (ids === '') { return; }
	if (confirmMessage && !window.confirm(confirmMessage)) { return; }
	post(command, ids);
}

/* Opens a dialog screen for the selected rows (ids, type=ids) of the main table. */
function doOpenModalDialog(path, width, height) {
	var ids = selectedIds();
	windowOpen(path + (path.indexOf('?') < 0 ? '?' : '&') + 'type=ids&ids=' + encodeURIComponent(ids), null, width, height);
}

/* Opens a screen for the selected rows: the query gets "<parameter>=<ids>". */
function openForSelected(path, parameter, tableId, single) {
	var ids = selectedIds(tableId);
	if (ids === '') { return; }
	if (single) { ids = ids.split(',')[0]; }
	windowOpen(path + (path.indexOf('?') < 0 ? '?' : '&') + parameter + '=' + encodeURIComponent(ids));
}

/* Posts the command with the export format (exportOption: CSV or XML) and the selected rows. */
function exportList(command, format, tableId) {
	var f = mainForm();
	var o = f.elements['exportOption'];
	if (!o) { o = document.createElement('input'); o.type = 'hidden'; o.name = 'exportOption'; f.appendChild(o); }
	o.value = format;
	post(command, selectedIds(tableId));
	o.value = '';
	if (f.elements['command']) { f.elements['command'].value = ''; }
}

/* Stores an administrator setting of the screen's namespace (the Saver screen), then runs done. */
function saveAdministratorSetting(key, value, done, namespace) {
	var f = mainForm();
	var rid = f && f.elements['rID'] ? f.elements['rID'].value : '';
	var x = new XMLHttpRequest();
	x.open('POST', (namespace ? namespace + '--' : '') + 'Saver.screen', true);
	x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	x.onreadystatechange = function () { if (x.readyState == 4 && done) { done(); } };
	x.send('command=SAVEADMINISTRATORSETTING&saveKey=' + encodeURIComponent(key) + '&saveValue=' + encodeURIComponent(value) + '&rID=' + encodeURIComponent(rid));
}

function doSaveAdministratorSetting(key, value) { saveAdministratorSetting(key, value); }

/*
 * Rule assignment lists: the "<prefix>_assignments" field holds the assignments made on the page,
 * comma separated, each "objectID|interfaceID|ipID" ("null" for none); a box adds or removes one.
 */
function assignableUpdate(prefix, checked, objectID, interfaceID, ipID) {
	var f = mainForm();
	var field = f.elements[prefix + '_assignments'];
	if (!field) { field = document.createElement('input'); field.type = 'hidden'; field.name = prefix + '_assignments'; f.appendChild(field); }
	var key = String(objectID) + '|' + (interfaceID == null ? 'null' : String(interfaceID)) + '|' + (ipID == null ? 'null' : String(ipID));
	var list = field.value === '' ? [] : field.value.split(',');
	var at = list.indexOf(key);
	if (checked && at < 0) { list.push(key); }
	if (!checked && at >= 0) { list.splice(at, 1); }
	field.value = list.join(',');
	setChanged();
}

function complexAssignableCheckGlobal(prefix, box, objectID) {
	assignableUpdate(prefix, box.checked, objectID, null, null);
}

/* Assignment to single interfaces is not offered by these pages: the box assigns to all. */
function complexAssignableOpenAssignBox(prefix, event, img, objectID, open) {
	var box = document.getElementById(prefix + '_' + objectID);
	if (box && !box.disabled) { box.checked = !box.checked; complexAssignableCheckGlobal(prefix, box, objectID); }
}

/*
 * Progress of a background job (the Progress RPC, by the job's guid): the message and percent go
 * to the element "progress" of the page, and when the job is complete the page's
 * onProgressComplete(name) runs, or else the wizard goes on (Next). The guid is the page's
 * progressGuids[name], progressGuid, or the form's "guid".
 */
function monitorProgress(name) {
	var guid = (window.progressGuids && window.progressGuids[name]) || window.progressGuid;
	if (!guid) { var f = mainForm(); guid = f && f.elements['guid'] ? f.elements['guid'].value : ''; }
	var poll = function () {
		var x = new XMLHttpRequest();
		x.open('GET', 'Progress.rpc?guid=' + encodeURIComponent(guid) + '&t=' + new Date().getTime(), true);
		x.onreadystatechange = function () {
			if (x.readyState != 4) { return; }
			var p = x.responseXML ? x.responseXML.getElementsByTagName('Progress')[0] : null;
			if (p) {
				var shown = document.getElementById('progress');
				if (shown) {
					var percent = p.getAttribute('percent');
					var div = document.createElement('div');
					div.innerHTML = p.getAttribute('message') || '';
					shown.innerHTML = '';
					shown.appendChild(document.createTextNode((div.textContent || '') + (percent ? ' (' + Math.round(parseFloat(percent)) + '%)' : '')));
				}
				if (p.getAttribute('complete') == 'true') {
					if (typeof window.onProgressComplete == 'function') { window.onProgressComplete(name); } else { wizardNext(); }
					return;
				}
			}
			window.setTimeout(poll, 1000);
		};
		x.send();
	};
	poll();
}
function startProgressMonitor() { monitorProgress('progress'); }
function startProgressCreationMonitor() { monitorProgress('creation'); }
function startProgressDatabaseUpgradeMonitor() { monitorProgress('databaseUpgrade'); }
function startApplyProgressMonitor() { monitorProgress('apply'); }
function startPreviewProgressMonitor() { monitorProgress('preview'); }
function startImportProgressMonitor() { monitorProgress('import'); }
function startConnectProgressMonitor() { monitorProgress('connect'); }
function startDetectProgressMonitor() { monitorProgress('detect'); }
function startGenerateProgressMonitor() { monitorProgress('generate'); }
function startNSXProgressMonitor() { monitorProgress('nsx'); }
function startServerProgressMonitor() { monitorProgress('server'); }
function startSearchProgressMonitor() { monitorProgress('search'); }
function startUpdateRelayProgressMonitor() { monitorProgress('updateRelay'); }

/* Opens the scheduled task wizard for a new task of the type (for a directory's group when given). */
function doNewScheduledTask(type, hostGroupID) {
	var app = applicationWindow();
	var w = app || window.opener || window;
	w.open('ScheduledTaskWizard.screen?type=' + type + (hostGroupID != null ? '&directoryHostGroupID=' + hostGroupID : ''), '_blank', 'width=750,height=485,resizable=yes,scrollbars=yes');
}

/* Runs the model's script (its custom Next) before the wizard goes on. */
function wizardCustomNext(script) {
	var base = wizardNext;
	wizardNext = function () { try { eval(script); } catch (e) { dsmErrorLog(e); } base(); };
}
function startVCenterCheckMonitor() { monitorProgress('vCenterCheck'); }
/* A step with nothing to wait for goes straight on. */
function myProgressCompleteCallback() { wizardNext(); }

/* Selects the rows of the main table with the given ids (after a command that changed them). */
function mainTableSelectItems(ids) {
	var table = document.getElementById('mainTable');
	if (!table || !ids) { return; }
	var wanted = {};
	for (var i = 0; i < ids.length; i++) { wanted[String(ids[i])] = true; }
	var rows = table.getElementsByTagName('tr');
	for (var r = 0; r < rows.length; r++) {
		var id = rows[r].getAttribute('data-id');
		if (id !== null && wanted[id] && typeof ui1TableSelectRow == 'function') { ui1TableSelectRow('mainTable', rows[r], true); }
	}
}

/* After a check-out edit is saved: the check-in wizard for the object (the page may name it). */
function openCheckInDialog() {
	var q = window.checkInObjectType ? 'objectType=' + encodeURIComponent(window.checkInObjectType) + '&objectIDs=' + encodeURIComponent(window.checkInObjectIDs || '') : 'checkinAll=true';
	windowOpen('CheckInWizard.screen?' + q, 'CheckInWizard', 750, 485);
}

/* Reloads the whole application (after a change to its menus, logo or modules). */
function doApplicationRefresh() {
	var app = applicationWindow();
	try { (app || window.top).location.reload(); } catch (e) { dsmErrorLog(e); }
}

/* The application shows the signed-in administrator's name where it has an element "adminName". */
function changeAdminName(name) {
	var e = document.getElementById('adminName');
	if (e) { e.textContent = name; }
}

/* A minimal $('#id').val() for the models' scripts that use it. */
if (typeof window.$ != 'function') {
	window.$ = function (selector) {
		var e = typeof selector == 'string' && selector.charAt(0) == '#' ? document.getElementById(selector.substring(1)) : null;
		return { val: function () { return e ? e.value : undefined; } };
	};
}

/* The certificate wizards the settings open when a connection test meets an unknown certificate. */
function startTICAPICertificateWizard(configKey) { windowOpen('TICAPICertificateWizard.screen?configKey=' + encodeURIComponent(configKey), 'TICAPICertificateWizard', 750, 485); }
function startDDAnAPIServiceCertificateWizard(configKey) { windowOpen('DDAnAPIServiceCertificateWizard.screen?configKey=' + encodeURIComponent(configKey), 'DDAnAPIServiceCertificateWizard', 750, 485); }

/* A form that was saved can be applied again once something changes. */
function enableApply() { setChanged(); }
