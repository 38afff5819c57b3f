/*
 * Base class for server-rendered screens. It keeps the state one request needs: a screen name
 * taken from the class name, queued onload JavaScript, an alert message with an error flag, and a
 * "changed" flag that travels through the form. init reads the incoming parameters; handlers then
 * call setMessage, the onload helpers or executeCommand, and the page reads the getters back when
 * it renders. All saved searches for a key are kept together as one encoded administrator setting,
 * which is loaded into a table keyed by search name, changed and written back whole. Exports
 * either set request attributes for the rendering layer or stream straight into the response
 * through doExport.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.general.ParametersImpl;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.AdvancedSearch2;
import com.dranotix.commoncore.webclient.helpers.Search;
import com.dranotix.commoncore.webclient.helpers.Search2;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.IFormProvider;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.command.Command;
import com.dranotix.manager.core.db.general.Exporter;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.manager.core.util.HostFilterLists;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.ui1.encoding.EncodingUtilities;
import com.pelsavio.ds.platform.objects.AdminSettingKey;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public abstract class ScreenBean extends CommonBean implements IFormProvider {

	/**
	 * Pairs each alert level with a CSS class and an icon path; WARNING and LICENSE share a class
	 * and differ only by icon.
	 */
	public enum Severity {
        INFO("alert-message info", "images/icons/info.svg"),
        WARNING("alert-message warning", "images/icons/warning.svg"),
        ERROR("alert-message error", "images/icons/critical.svg"),
        CHECK("alert-message success", "images/icons/check.svg"),
        LICENSE("alert-message warning", "images/icons/license.svg");
        
        private String className;
        private String image;

        Severity(String s, String i) {
            className = s;
            image = i;
        }

        public String getClassName() { return className; }     
        public String getImage() { return image; }

    }

	/**
	 * Aliases of the Severity values, so screens can write ScreenBean.SEVERITY_ERROR.
	 */
	public static final Severity 
		SEVERITY_INFO = Severity.INFO,
		SEVERITY_WARNING = Severity.WARNING,
		SEVERITY_ERROR = Severity.ERROR,
		SEVERITY_CHECK = Severity.CHECK,
                SEVERITY_LICENSE = Severity.LICENSE;
					
	/**
	 * RID names the hidden form field that carries the context's rID; BLANK is the message icon
	 * used until a message is set.
	 */
	public static final String 
		ICON_48_UNKNOWN = "images/icons/unknown.svg",
		BLANK = PlatformAssetPaths.ICONTROL_BLANK.getEffectivePath(),
		RID = "rID";
		
	/**
	 * Set by the constructor and used to build the form action, screen ID, setting prefix and
	 * feature keys.
	 */
	protected String screenName = "";	
	/**
	 * Collects JavaScript snippets in the order the onload helpers are called, each one already
	 * wrapped by wrapWithJavaScriptTryCatch.
	 */
	protected String onload = "";
	protected String messageText = "";
	protected String messageIcon = BLANK;
	protected String messageClassName = "alert-message";
	protected String messageHelpID = null;
	/**
	 * Raised only by setMessage with ERROR or WARNING and error true; this class never sets it
	 * back to false.
	 */
	protected boolean error = false;
		
	/**
	 * Goes out to the page as the hidden "changed" input and is read back by init on the next
	 * postback, so it survives round trips.
	 */
	private boolean changed  = false;
	
	public ScreenBean() {
		super();
		// Strips every "Bean" from the fully qualified class name, then cuts at the position of
		// the last dot in the unstripped name; for a class com.x.webclient.HostsBean this gives
		// "Hosts".
		this.screenName = getClass().getName().replaceAll("Bean","").substring(getClass().getName().lastIndexOf(".") + 1); // class name
	}
			
	// INIT // <editor-fold defaultstate="collapsed" desc="init">
    @Override
	public void init(Namespace _namespace, AdvancedHttpServletRequest _request, HttpServletResponse _response, ServletContext _servletContext, ResourceManager _rm, ResourceManager _coreRM, UserContext _context) {
        // Runs first so the request and parameter helpers used below are ready.
        super.init(_namespace, _request, _response, _servletContext, _rm, _coreRM,  _context);
		String setHash = getParameterAsString("setHash");
		// The value is encoded as a single-quoted JavaScript literal, so quotes in it stay inside
		// the string passed to the parent window's hashForSubScreen.
		if ((setHash != null) && (setHash.length() > 0)) onloadCustom("window.parent.hashForSubScreen(" + EncodingUtilities.encodeJavascriptSingleQuoteLiteral(setHash) + ");");
		// The flag is read only on a postback that sends "changed"; otherwise it keeps its current
		// value, which is false for a new bean.
		if (isPostback() && !_request.isParameterNull("changed")) this.changed = this.getParameterAsBoolean("changed");
	} // </editor-fold>
			
	public String getScreenName() { return this.screenName; }

	/**
	 * Whether the screen edits an object that is not saved yet; false unless the screen says so.
	 */
	public boolean isNew() {
		return false;
	}

	/**
	 * The prefix of the screen's administrator settings: the screen's name and a dot, unless the
	 * screen names its own.
	 */
	protected String getSettingKey() {
		return this.screenName + ".";
	}
	/**
	 * Posts back to the screen's effective name from getScreenPath with a ".screen" suffix.
	 */
	public String getFormAction() { return getScreenPath(this.screenName, "").getEffectiveScreenName() + ".screen"; }
	/**
	 * command and cmdArguments go out empty; changed echoes the current flag so init restores it;
	 * rID is empty when there is no user context.
	 */
	public void formHiddenInputs(Map<String, String> map) { 
		map.put("command", "");
		map.put("cmdArguments", "");
		map.put("changed", this.changed ? "true" : "false");
		if (this.context == null) {
			map.put(RID, "");
		} else {
			map.put(RID, context.getRID());
		}
	}
	
	/**
	 * Lowercases only the first character, e.g. "Hosts" becomes "hosts"; an empty screenName would
	 * make substring(0, 1) throw.
	 */
	public String getScreenID() {
		return screenName.substring(0, 1).toLowerCase() + screenName.substring(1);
	}
	
	public boolean isPostback() { return this.request.isPostback(); }	
	public boolean isCommand(String command) { return this.request.isCommand(command); }	
	public boolean isCommandNull() { return this.request.isCommandNull(); }	
	public String getArguments() { return this.request.getArguments(); }	
	public String getArgumentsAsString() { return this.request.getArgumentsAsString(); }	
	public int getArgumentsAsInt() { return this.request.getArgumentsAsInt(); }	
	public Integer getArgumentsAsInteger() { return this.request.getArgumentsAsInteger(); }	
	public Integer[] getArgumentsAsIntegers() { return this.request.getArgumentsAsIntegers(); }	
	/**
	 * Arrays.asList gives a fixed-size list backed by the array, so add and remove throw.
	 */
	public List<Integer> getArgumentsAsIntegerList() { return Arrays.asList(getArgumentsAsIntegers()); }	
	public boolean argumentsContainsInteger(Integer i) { return this.request.argumentsContainsInteger(i); }		
	public Long getArgumentsAsLong() { return this.request.getArgumentsAsLong(); }	
	public Long[] getArgumentsAsLongs() { return this.request.getArgumentsAsLongs(); }	
	public List<Long> getArgumentsAsLongList() { return Arrays.asList(getArgumentsAsLongs()); }	
	public boolean argumentsContainsLong(Long l) { return this.request.argumentsContainsInteger(l); }		
	public boolean getArgumentsAsBoolean() { return this.request.getArgumentsAsBoolean(); }	
	public String getTitle() {
		// Looks up the resource "<screenID>.title"; any Throwable, a missing resource included,
		// gives an empty title.
		try { return getResource(getScreenID() + ".title").getString(this.locale); } catch (Throwable t) { return ""; }
	}

	/**
	 * A screen that has raised an error never reports closing, so a failed close keeps it open;
	 * otherwise it closes only when the arguments are exactly "CLOSE".
	 */
	public boolean isClosing() { 
		if (this.error) return false;
		boolean closing = false;
		if ((getArguments() != null) && ("CLOSE".equals(getArgumentsAsString()))) {
			closing = true;
		}
		return closing;
	}
	//-----------------------------------------------------------
	//----------------Alert/Error Message------------------------
	
	public void setMessage(Severity severity, String messageText) { setMessage(severity, messageText, null, true); }
	/**
	 * The shorter overloads default helpID to null and error to true.
	 */
	public void setMessage(Severity severity, String messageText, String helpID) { setMessage(severity, messageText, helpID, true); }	
	public void setMessage(Severity severity, String messageText, boolean error) { setMessage(severity, messageText, null, error); }
	/**
	 * Overwrites text, icon, class and help ID every time, but can only raise the error flag. For
	 * example, INFO after an ERROR replaces the text and icon while isError stays true.
	 */
	public void setMessage(Severity severity, String messageText, String helpID, boolean error) {
		this.messageText = messageText;
		this.messageIcon = severity.getImage();
		this.messageClassName = severity.getClassName();
		this.messageHelpID = helpID;
		if ((Severity.ERROR.equals(severity) || Severity.WARNING.equals(severity)) && error) {
			this.error = error;
		}
	}
	public void setMessageIfNotSet(Severity severity, String messageText) { setMessageIfNotSet(severity, messageText, null, true); }
	public void setMessageIfNotSet(Severity severity, String messageText, boolean error) { setMessageIfNotSet(severity, messageText, null, error); }
	public void setMessageIfNotSet(Severity severity, String messageText, String helpID, boolean error) {
		// Replaces the message only when the current text is non-null and blank; a null text
		// counts as already set.
		if (this.messageText != null && this.messageText.trim().isEmpty())
			setMessage(severity, messageText, helpID, error);
	}
	
	public String getMessageText() { return this.messageText; }
	public String getMessageIcon() { return this.messageIcon; }
	public String getMessageClassName() { return this.messageClassName; }
	public String getMessageHelpID() { return this.messageHelpID; }
	public boolean isError() { return this.error; }
			
	//------------------------------------------------------------------------------------------------------------------------
	//------------------ONLOAD--------------------------------------------------------------------------------------------------
	public String getOnload() { return this.onload; }
	//-------------------------------------------------------------
	public void onloadReloadParent() {
		addToOnload("window.parent.location=window.parent.location;");
	}
	public void onloadPostParent() {
		addToOnload("window.parent.post('','');");
	}	
	public void onloadPostOpener() {
		addToOnload("window.opener.post('','');");
	}	
	public void onloadReloadOpenerParent() {
		addToOnload("window.opener.parent.location.reload(true);");
	}	
	public void onloadPostOpener(String command, String arguments) {
		addToOnload("window.opener.post('" + command + "','" + arguments + "');");
	}	
	public void onloadPostOpenerOpener() {
		addToOnload("window.opener.window.opener.post('','');");
	}	
	public void onloadReloadOpenerOpenerParent() {
		addToOnload("window.opener.window.opener.parent.location.reload(true);");
	}	
	public void onloadPostOpenerParent() {
		addToOnload("window.opener.parent.post('','');");
	}	
	public void onloadPostOpenerScreenFrame() {
		addToOnload("window.opener.parent.content_iframe.post('','');");
	}	
	public void onloadForwardOpenerTo(String url) {
		addToOnload("window.opener.parent.location='" + url + "';");
	}	
	public void onloadForwardTo(String url) {
		addToOnload("window.location='" + url + "';");
	}	
	public void onloadClose() {
		addToOnload("window.close();");
	}	
	public void onloadCloseParent() {
		addToOnload("window.parent.close();");
	}	
	public void onloadCloseOpener() {
		addToOnload("window.opener.close();");
	}	
	public void onloadRefreshOpenerMenu() {
		addToOnload("window.opener.parent.menu.post('REFRESH','');");
	}
	public void onloadPostTopOpener() {
		addToOnload("window.parent.opener.post('REFRESH','');");
	}
	public void onloadRefreshMenu() {
		addToOnload("window.parent.menu.post('REFRESH','');");
	}
	/**
	 * The string is queued as JavaScript code as given; callers must encode any values inside it,
	 * as init does for setHash.
	 */
	public void onloadCustom(String custom) {
		addToOnload(custom);
	}	
	public void onloadRefreshStatus() {
		addToOnload("doStatusRefresh();");
	}	
	public void pokeScheduler(JobScheduler.Type jobSchedulerToRun) {
		// Pokes the chosen job scheduler for this tenant; every type except SCHEDULEDTASK and
		// EMAIL also queues a client status refresh.
		Scheduler.poke(jobSchedulerToRun, null, context.getTenantInfo());
		if (!JobScheduler.Type.SCHEDULEDTASK.equals(jobSchedulerToRun) && !JobScheduler.Type.EMAIL.equals(jobSchedulerToRun))
			this.onloadRefreshStatus();
	}
	
	/**
	 * Rebuilds a query string from the filter and layout parameters of the current request,
	 * skipping absent integers and false flags. Each pair ends in '&', so the result is empty or
	 * ends with '&'; hostID=5 with noSearch set gives "hostID=5&noSearch=true&".
	 */
	public String getShareableQueryParameters() {
		boolean
			hideStandardHeader = getParameterAsBoolean("hideStandardHeader"),
			hostBarLocked = getParameterAsBoolean("hostBarLocked");
		Integer
			hostID = getParameterAsInteger("hostID"),
			securityProfileID = getParameterAsInteger("securityProfileID"),
			hostFilter = getParameterAsInteger("hostFilter"),
			hostFilterHostID = getParameterAsInteger("hostFilterHostID"),
			hostFilterSecurityProfileID = getParameterAsInteger("hostFilterSecurityProfileID"),
			hostFilterSmartFolderID = getParameterAsInteger("hostFilterSmartFolderID"),
			hostFilterHostGroupID = getParameterAsInteger("hostFilterHostGroupID");
		boolean noSearch = getParameterAsBoolean("noSearch");
		Integer timeRange = getParameterAsInteger("timeRange");
		StringBuilder extensions = new StringBuilder();
		if (hideStandardHeader) extensions.append("hideStandardHeader=true&");
		if (hostBarLocked) extensions.append("hostBarLocked=true&");
		if (hostID != null) extensions.append("hostID=" + hostID + "&");
		if (securityProfileID != null) extensions.append("securityProfileID=" + securityProfileID + "&");
		if (hostFilter != null) extensions.append("hostFilter=" + hostFilter + "&");
		if (hostFilterHostID != null) extensions.append("hostFilterHostID=" + hostFilterHostID + "&");
		if (hostFilterSecurityProfileID != null) extensions.append("hostFilterSecurityProfileID=" + hostFilterSecurityProfileID + "&");
		if (hostFilterSmartFolderID != null) extensions.append("hostFilterSmartFolderID=" + hostFilterSmartFolderID + "&");
		if (hostFilterHostGroupID != null) extensions.append("hostFilterHostGroupID=" + hostFilterHostGroupID + "&");
		if (noSearch) extensions.append("noSearch=true&");
		if (timeRange != null) extensions.append("timeRange=" + timeRange + "&");
		return extensions.toString();
	}
		
	public void onloadDoSignOut() {
		addToOnload("doSignOut();");
	}
	private void addToOnload(String s) {
		// Guards against a subclass having set onload to null before the append.
		if (this.onload == null) this.onload = "";
		this.onload += wrapWithJavaScriptTryCatch(s);
	}
    /**
     * Each snippet sits in its own try block, so one that throws is passed to dsmErrorLog and the
     * snippets after it still run.
     */
    private static String wrapWithJavaScriptTryCatch(String s) {
    	return "try{" + s + "}catch(e){dsmErrorLog(e);}";
	}
	
        /***************************************************************************
         * Export
         * 
         **************************************************************************/
	protected void handleExportException(Exception ex) {
		// Only the direct cause is checked: a SocketException cause is logged at debug level, and
		// every other failure at error level.
		boolean logged = false;
		if (ex.getCause() != null) {
			if (ex.getCause() instanceof SocketException) {
				log.debug("Socket Exception on export, most likely user aborted the export: ", ex);
				logged = true;
			}
		}
		if (!logged) {
			log.error("Error unable to export: ", ex);
		}	
	}

	/**
	 * Both saveSearch overloads write the search's configuration as one encoded string under the
	 * given key, replacing the earlier value.
	 */
	protected void saveSearch(Search2 search, AdminSettingKey searchSettingKey) {
		ParametersImpl outParameters = new ParametersImpl();
		search.storeConfig(outParameters);
		setAdministratorSettingAsString(searchSettingKey, outParameters.toString());		
		
	}
	protected void saveSearch(Search search, AdminSettingKey searchSettingKey) {
		ParametersImpl outParameters = new ParametersImpl();
		search.storeConfig(outParameters);
		setAdministratorSettingAsString(searchSettingKey, outParameters.toString());		
	}	

	/**
	 * The names are not stored separately; they come back from each entry's "searchName"
	 * parameter. The list is saved under the key with "savedSearch" appended, in the same
	 * namespace.
	 */
	private void saveSavedSearches(AdminSettingKey settingKey, Hashtable<String, ParametersImpl> savedSearches) {
		String encodedSearches = ParametersImpl.encodeList(new ArrayList<ParametersImpl>(savedSearches.values()));
		setAdministratorSettingAsString(new AdminSettingKey(settingKey.getNamespace(), settingKey.getKey() + "savedSearch"), encodedSearches);
	}

	private Hashtable<String, ParametersImpl> loadSavedSearches(AdminSettingKey settingKey) {
		Hashtable<String, ParametersImpl> savedSearches = new Hashtable<String, ParametersImpl>();
		String encoded = getAdministratorSettingAsString(new AdminSettingKey(settingKey.getNamespace(), settingKey.getKey() + "savedSearch"));
		// An empty setting gives an empty table without decoding anything.
		if (encoded.length() > 0) {
			try {
				// A decode failure, or a null searchName that Hashtable rejects, is logged at
				// debug level, and any entries added before it are still returned. Entries sharing
				// a name keep the last one.
				List<ParametersImpl> list = ParametersImpl.decodeList(encoded);
				for(ParametersImpl parameters: list) {
					String name = parameters.getParameterAsString("searchName");
					savedSearches.put(name, parameters);
				}
			} catch (Exception ex) {
				log.debug("Could not load searches: ", ex);				
			}
		}
		return savedSearches;
	}

	public void applySearch(String name, AdvancedSearch2 search, AdminSettingKey settingKey) {
		try {
			// The name is JavaScript-unescaped before the lookup; an unknown name leaves the
			// search as it was.
			name = EncodingUtilities.unescapeJavascript(name);
			Hashtable<String, ParametersImpl> savedSearches = loadSavedSearches(settingKey);
			ParametersImpl parameters = savedSearches.get(name);
			if (parameters != null)
				search.configure(name, true, parameters);
		} catch (Exception ex) {
			log.debug("Could not apply search " + name + ": ", ex);				
		}		
	}

	/**
	 * The limit is checked against the count before adding, so with a limit of 10 and 10 stored,
	 * even re-saving an existing name is refused. Unlike applySearch and deleteSearch, the name is
	 * used as given.
	 */
	public void saveSearch(String name, AdvancedSearch2 search, AdminSettingKey settingKey) throws ModelException {
		String errorMessage = "";
		try {
			Hashtable<String, ParametersImpl> savedSearches = loadSavedSearches(settingKey);
			// check max limit for saved searches
			int searchLimit = Settings.loadSystemSetting(SystemSettingHidden.maximumNumberOfSavedSearches, context).getValueAsInt();
			if(savedSearches.size() < searchLimit){
				search.setName(name);
				ParametersImpl parameters = new ParametersImpl();
				search.storeConfig(parameters);
				savedSearches.put(name, parameters);
				saveSavedSearches(settingKey, savedSearches);
			}else{
				errorMessage = "Attempt to save more searches than the limit allows, ignoring additional search";
			}
		} catch (Exception ex) {
			errorMessage = "Could not save searches: " + ex.getMessage();
		}
		// Both the limit case and any failure come out as one ModelException carrying the detail
		// as its custom message, and it is not logged as an error.
		if (!errorMessage.isEmpty()) {
			ModelException modelException = new ModelException("Unable to save search");
			modelException.setCustomErrorMessage(errorMessage);
			modelException.setLogAsError(false);
			throw modelException;
		}
	}

	public void deleteSearch(String name, AdminSettingKey settingKey) {
		Hashtable<String, ParametersImpl> savedSearches = loadSavedSearches(settingKey);
		// Removing a name that is not present changes nothing, but the whole list is still written
		// back.
		savedSearches.remove(EncodingUtilities.unescapeJavascript(name));
		saveSavedSearches(settingKey, savedSearches);
	}

	public List<String> getSavedSearches(AdminSettingKey settingKey) {
		Hashtable<String, ParametersImpl> savedSearches = loadSavedSearches(settingKey);
		// Returns the stored names in natural string order.
		List<String> list = new ArrayList<String>(savedSearches.keySet());
		Collections.sort(list);
		return list;
	}
	public String getJSAName() {
		// Link to the "scripts" folder served by JSAServlet.
		return JSAServlet.getFolderLink("scripts");
	}
	public String getJSAName(String folder) {
		return JSAServlet.getFolderLink(folder);
	}
	public String getJSAFile(String file) {
		return JSAServlet.getFileLink(file);
	}
	public boolean enabledForScreen(String featureKey) {
		// Outside the core namespace every feature is on; in core the key is
		// "screen.<screenName>.<featureKey>", e.g. "screen.Hosts.export".
		if (!this.namespace.isCore()) return true;
		return enabled("screen." + this.screenName + "." + featureKey);
	}

	public boolean disabledForScreen(String featureKey) {
		// Mirror of enabledForScreen: outside core nothing is reported as disabled.
		if (!this.namespace.isCore()) return false;
		return disabled("screen." + this.screenName + "." + featureKey);
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * Which onload post executeCommand queues after the command succeeds.
	 */
	public enum OnCommandComplete {
		NONE,
		POST_TOP_OPENER,
		POST_OPENER;
	}

	/**
	 * Onload posts are queued only when execute returns normally. An AuthorizationException shows
	 * the localized missing-rights message, and any other exception is logged with the caller's
	 * errorMessage shown in its place.
	 */
	protected void executeCommand(Command c, String errorMessage, OnCommandComplete onCommandComplete) {
		try {
			c.execute();
			if (onCommandComplete.equals(OnCommandComplete.POST_TOP_OPENER)) {
				this.onloadPostTopOpener();
			}
			if (onCommandComplete.equals(OnCommandComplete.POST_OPENER)) {
				this.onloadPostOpener();
			}
		} catch (AuthorizationException ae) {
			this.setMessage (ScreenBean.SEVERITY_ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(this.locale));
		} catch (Exception ex) {
			log.error("Error unable run command: ", ex);
			this.setMessage (ScreenBean.SEVERITY_ERROR, errorMessage);
		}
	}

	/**
	 * Initialize a HostFilterLists with data from a host filter. This is helper method with a bit of try/catch inside
	 * @param hostFilter
	 * @return
	 * @throws ModelException
	 */
	public HostFilterLists getHostFilterLists(HostFilter hostFilter) throws ModelException {
		// Any failure building the lists is rethrown as a ModelException with the original as its
		// cause; the overload below does the same with the extra on-demand flag.
		try {
			return new HostFilterLists(hostFilter, context);
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		}
	}

	public HostFilterLists getHostFilterLists(HostFilter hostFilter, boolean loadHostOnDemandByFilterType) throws ModelException {
		try {
			return new HostFilterLists(hostFilter, context, loadHostOnDemandByFilterType);
		} catch (Exception ex) {
			throw new ModelException("Error loading data", ex);
		}
	}

        /**
         * 
         * @return the application title
         */
        public String getApplicationTitle(){
        String title = rm.getString("application.title");
        return title;
    }

    /**
     * No header is added for a null or empty filename. Firefox user agents get a UTF-8 Q-encoded
     * word and others get URL encoding, where spaces become '+'. The disposition defaults to
     * "attachment;".
     */
    public void addHeaderWithAttachmentFileName(String filename, String type) throws UnsupportedEncodingException {
        if (filename != null && !filename.isEmpty()) {
            String userAgent = request.getUserAgent();
            String fileName = null != userAgent && userAgent.toLowerCase().contains("firefox") ? MimeUtility.encodeWord(filename, "UTF-8", "Q") : URLEncoder.encode(filename, "UTF-8");
            String attachType = type != null && !type.isEmpty() ? type : "attachment;";
            response.addHeader("Content-Disposition", attachType + " filename=\"" + fileName + "\";");
        }
    }

    /**
     * Only the exact value "CSV" selects the table export, which just marks the request for the
     * rendering layer. Any other value, or none, produces the XML bytes right away and stores them
     * in the request.
     */
    public void export(String settingKey, Class clazz, List<? extends TNPersistentObject> list, TNSession session) throws Exception {
        if ("CSV".equals(getParameterAsString("exportOption"))) {
            request.setAttribute("export", "table");
            request.setAttribute("exportFilename", rm.getString(settingKey + "exportedFileName") + ".csv");
        } else { //XML
            request.setAttribute("export", "xml");
            request.setAttribute("exportBytes", Exporter.exportToXML(clazz, list, session));
            request.setAttribute("exportFilename", rm.getString(settingKey + "exportedFileName") + ".xml");
        }
    }

    /**
	 * Marks the request for a CSV table export when the CSV export option is selected.
	 * @param settingKey prefix of the resource key for the exported file name
	 * @throws Exception
	 */
	public void exportT0CSV(String settingKey) throws Exception{
		// Only the CSV branch of export: with any other option the request is left unmarked.
		if("CSV".equals(getParameterAsString("exportOption")))
		{
			request.setAttribute("export", "table");			
			request.setAttribute("exportFilename", rm.getString(settingKey + "exportedFileName")+ ".csv");			
		}
	}


	/**
	 * A fixed run of non-breaking spaces for indenting markup.
	 */
	public String getSpacer()
	{
		return "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
	}

	/**
	 * Output formats for doExport; XML is the only value, and its extension is the file name
	 * suffix.
	 */
	protected static enum ExportType {
		XML("xml");

		/**
		 * Unchecked wrapper, so prepareResponse can declare only SQLException while still
		 * reporting an unsupported file name encoding.
		 */
		private static class ExportException extends RuntimeException {

			private static final long serialVersionUID = 1L;

			public ExportException(Throwable cause) {
				super(cause);
			}
		}

		private final String extension;

		ExportType(String extension) {
			this.extension = extension;
		}

		/**
		 * Must run before any body is written: it loads the configured export character encoding,
		 * sets the XML content type and the attachment header, then returns the encoding for the
		 * exporter to use.
		 */
		public String prepareResponse(AdvancedHttpServletRequest request, HttpServletResponse response, ResourceManager resourceManager, String filenameBaseKey, Context context) throws SQLException {
			try {
				final String characterEncoding = Settings.loadSystemSetting(SystemSettingEditable.exportedFileCharacterEncoding, context).getValueAsString();
				if (this == XML) {
					response.setContentType("text/xml; charset=" + characterEncoding);
				}
				// The file name is the resource "<filenameBaseKey>exportedFileName" plus the
				// type's extension, e.g. ".xml".
				String filename = resourceManager.getString(filenameBaseKey + "exportedFileName") + "." + extension;
				String userAgent = request.getUserAgent();
				String fileName = null != userAgent && userAgent.toLowerCase().contains("firefox") ? MimeUtility.encodeWord(filename, "UTF-8", "Q") : URLEncoder.encode(filename, "UTF-8");
				response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\";");
				return characterEncoding;
			} catch (UnsupportedEncodingException e) {
				throw new ExportException(e);
			}
		}
	}

	/**
	 * The type parameter lets each export function declare its own checked exception.
	 */
	@FunctionalInterface
	protected static interface ExportFunction<T extends Exception> {
		void export(String characterEncoding, OutputStream out) throws T;
	}

	/**
	 * Export the data provided by calling the given export function.
	 *
	 * Outputs to {@code this.response}, using the configured export character encoding.
	 *
	 * @param filenameBaseKey {@code<filenameBaseKey>exportedFileName} is the resource key of the filename base.
	 * @param exportType The format to output; currently only XML.
	 * @param exporter The data exporter function.
	 *
	 * @return If a failure occurs, returns {@code true} and
	 *         sets an error message; otherwise, returns {@code false}.
	 */
	protected boolean doExport(String filenameBaseKey,
							   ExportType exportType,
							   ExportFunction exporter) {
		// The return value is inverted: true means failure. Any exception, including one from the
		// raw-typed exporter, becomes an ERROR message built from the exception's text.
		try {
			final String characterEncoding =
				exportType.prepareResponse(request, response, rm, filenameBaseKey, context);
			exporter.export(characterEncoding, response.getOutputStream());
			// flushBuffer commits the response, sending the headers and the written bytes.
			response.flushBuffer();
			return false;
		} catch (Exception ex) {
			this.setMessage (ScreenBean.SEVERITY_ERROR, ex.getMessage());
			return true;
		}
	}

}
