/*
 * Works out where the help center lives and which help page to open. processRequest takes its base
 * URL from the stored system setting or the resource default. It extends that URL with a folder
 * path derived from the user's language, the installed extensions and the product minor version,
 * and records the requested screen key or search term. The getters combine that state into remote
 * URLs or a local hc_ path, so they depend on processRequest having run first. isStayLocal reports
 * whether the local copy should be used, and testConnection probes a URL with a GET.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.extensions.AbstractExtension;
import com.dranotix.manager.core.extensions.ExtensionUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.T0Connection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HelpBean extends ScreenBean
{
	private String          forScreen		= "";
	private String          searchKey       = "";
	/**
	 * True when the request carried searchKey; both URL getters then pick the search page over the
	 * screen page.
	 */
	private Boolean          isSearch        = Boolean.FALSE;
	private	String  		onlineHelpRemoteURL;
	private	String  		onlineHelpRemoteSearchURL;
	private String 			helpCenterStaticFile;
	private String 			helpCenterStaticFileForIE;
	private String 			helpCenterResourceURL;
	
	private static final String DEFAULT_HTML = "default.html";
	private static final String DEFAULT_HTML_WITH_INDEX = "default.html#cshid=";
	private static final String SEARCH_HTML_WITH_SEARCH_KEY = "Search.html#search-";

	/**
	 * Read once at class load; a nonzero minor version selects the version-free folder layout in
	 * getOnlineHelpDirectoriesPath.
	 */
	private static final int MINOR_VERSION = new Version().getMinorVersion();
	private static final String VERSION_FOLDER = new Version().getMajorVersion() + "_" + new Version().getMinorVersion() + "/";
	private static final String CHINESE_FOLDER = "zh-cn/";
	private static final String JAPANESE_FOLDER = "ja-jp/";
	private static final String AWS_MARKETPLACE_FOLDER = "aws/";
	private static final String AZURE_MARKETPLACE_FOLDER = "azure/";
	private static final String ON_PREMISE_FOLDER = "on-premise/";
	private static final String FEATURE_RELEASES_FOLDER = "feature-releases/";
	
    private static final String DSAAS = "com.pelsavio.ds.hostedservice";
    private static final String AWS_MARKETPLACE = "com.pelsavio.ds.awsmarketplace";
    private static final String AZURE_MARKETPLACE = "com.pelsavio.ds.azuremarketplace";

    private static final String LOCAL_FOLDER= "hc";

    @Override
    public boolean processRequest() throws ModelException
    {
    	helpCenterResourceURL = new Resource(CoreNamespace.CNS, "url.online.help.center").getString(ManagerGlobals.getSystemDefaultLocale());
    	String onlineHelpTempUrl = Settings.loadT0SystemSettingFromT0AsString(SystemSettingHidden.helpCenterUrl);
    	// An empty stored setting falls back to the resource URL. A trailing slash is added so
    	// that folders append cleanly: base B becomes B/feature-releases/ja-jp/ for a Japanese
    	// user on a nonzero minor version with no marketplace module.
    	String onlineHelpCenterDefaultURL = onlineHelpTempUrl.equals("") ? helpCenterResourceURL : onlineHelpTempUrl;
    	if(!onlineHelpCenterDefaultURL.endsWith("/")) {
    		onlineHelpCenterDefaultURL += "/";
    	}
    	onlineHelpCenterDefaultURL += getOnlineHelpDirectoriesPath();
    	helpCenterStaticFile = onlineHelpCenterDefaultURL + "favicon.ico";
    	// static file below the help root, used as the IE-compatible variant
    	helpCenterStaticFileForIE = onlineHelpCenterDefaultURL + "Resources/images/do-not-delete.png";
		// Parameters are read only on the first request, not on postbacks; an SQLException from
		// the T0 connection surfaces as ModelException.
		try (T0Connection t0Connection = context.beginT0Connection()) {
            if (!isPostback()) {
    			// set the current screen helpkey if passed
		    	if (!isParameterNull("forScreen")) 
    			{
    				try {
    					// Screen keys are lowercased before URL encoding, then appended after the
    					// cshid fragment prefix.
    					forScreen = URLEncoder.encode(getParameterAsString("forScreen").toLowerCase(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						log.error("Unsupported encoding in forScreen parameter.", e);
					}
    				isSearch = Boolean.FALSE;
    			}

		    	// Checked after forScreen, so when both parameters are present the search wins.
		    	if (!isParameterNull("searchKey")) 
    			{
    				try {
    					searchKey = URLEncoder.encode((getParameterAsString("searchKey")), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						log.error("Unsupported encoding in searchKey parameter.", e);
					}
    				isSearch = Boolean.TRUE;
    			}
			}
        } catch (SQLException ex)
    	{
    		throw new ModelException("Error loading data", ex);
    	}
    	// Remote URLs end in a fragment prefix; the getters append the encoded key or term.
    	onlineHelpRemoteURL = onlineHelpCenterDefaultURL + DEFAULT_HTML_WITH_INDEX;
    	onlineHelpRemoteSearchURL = onlineHelpCenterDefaultURL + SEARCH_HTML_WITH_SEARCH_KEY;
        
    	return true;
    }

    /**
     * Returns true only for an HTTP 200 answer to a GET. Other status codes, I/O errors and
     * malformed URLs all yield false, and any opened connection is disconnected in finally.
     */
    public boolean testConnection(String path) {
    	HttpURLConnection connection = null;
    	URL url;
    	try {
			url = new URL(path);
			try {
				connection = (HttpURLConnection) url.openConnection();
	    		connection.setRequestMethod("GET");
	    		connection.connect();
	    		if (connection.getResponseCode()==HttpURLConnection.HTTP_OK) {
	    			return true;
	    		} else return false;
			} catch (IOException e) {
				log.debug("Unable to establish connection.", e);
				return false;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		} catch (MalformedURLException e) {
			log.error("Could not create URL from String.", e);
			return false;
		}
    }
    
    public String getLocalOnlineHelpURL(){    	
    	// An empty search term or screen key falls back to default.html.
    	if (isSearch)
			if (searchKey.equals(""))
				return getCombinedUrl(DEFAULT_HTML);
			else
				return  getCombinedUrl(SEARCH_HTML_WITH_SEARCH_KEY + searchKey);
   		else {
   			if (forScreen.equals(""))
   				return getCombinedUrl(DEFAULT_HTML);
   			else
   				return getCombinedUrl(DEFAULT_HTML_WITH_INDEX + forScreen);
   		}
    	
    }
    
    public String getRemoteOnlineHelpURL()
    {
   		if (isSearch)
   			return onlineHelpRemoteSearchURL + searchKey;
       	else 
       			return onlineHelpRemoteURL + forScreen;
    }
   
    /**
     * Languages are matched by code, so only zh and ja get a locale folder and every other
     * language uses the root. The hosted service wins over everything. Otherwise a nonzero minor
     * version picks a marketplace or feature-release folder with no version prefix, while minor 0
     * prefixes major_minor/. Example: minor 0, AWS module, Chinese user gives M_0/aws/zh-cn/ for
     * major version M.
     */
    public String getOnlineHelpDirectoriesPath()
    {
    	String localeFolder = "";
    	String userLocale = context.getLocale().getLanguage();
    	if (userLocale.equals(Locale.CHINESE.toString()))
    		localeFolder = CHINESE_FOLDER;
    	else if (userLocale.equals(Locale.JAPANESE.toString()))
    		localeFolder = JAPANESE_FOLDER;
    	
    	List<String> installedModules = new ArrayList<String>();
    	
    	try
    	{
    		List<AbstractExtension> list = ExtensionUtilities.getAllExtensions(context);
    		for (AbstractExtension e: list)
    		{
    			installedModules.add(e.getId());
    		}
    	} catch (Exception e)
    	{
    		// A failed lookup is logged and treated as no installed modules, which leads to the
    		// on-premise or feature-release folders.
    		log.error("Could not get list of installed modules.", e);
    	}
    	
		if (installedModules.contains(DSAAS)) {
			return localeFolder;
		} else if (MINOR_VERSION != 0) {
			if (installedModules.contains(AWS_MARKETPLACE)) {
				return AWS_MARKETPLACE_FOLDER + localeFolder;
			} else if (installedModules.contains(AZURE_MARKETPLACE)) {
				return AZURE_MARKETPLACE_FOLDER + localeFolder;
			} else {
				return FEATURE_RELEASES_FOLDER + localeFolder;
			}
		} else {
			if (installedModules.contains(AWS_MARKETPLACE)) {
				return VERSION_FOLDER + AWS_MARKETPLACE_FOLDER + localeFolder;
			} else if (installedModules.contains(AZURE_MARKETPLACE)) {
				return VERSION_FOLDER + AZURE_MARKETPLACE_FOLDER + localeFolder;				
			} else {
				return VERSION_FOLDER + ON_PREMISE_FOLDER + localeFolder;
			}				
		}		    	
    }
    
    public boolean isStayLocal() {
    	// helpCenterResourceURL is set by processRequest; before that it is null, so only the
    	// keep-local setting can make this true.
    	if ("".equals(helpCenterResourceURL)) return true;
    	if (Settings.loadSystemSettingAsBoolean(SystemSettingEditable.onlineHelpKeepLocal, context)) return true;
    	return false;
    }

    public String getHelpCenterStaticFile() {
    	return helpCenterStaticFile;
    }

    public String getIECompatibleStaticFile() {
    	return helpCenterStaticFileForIE;
    }
    
    private String getCombinedUrl(String target) {
		StringBuilder sb = new StringBuilder();
		sb.append(LOCAL_FOLDER).append("_");
		// en_US maps to the plain en folder; any other locale uses its lowercased form, so de_DE
		// gives hc_de_de/default.html.
		if (locale.toString().length() > 0 && "en_US".equals(locale.toString())) sb.append("en");
		else sb.append(locale.toString().toLowerCase());
		sb.append("/").append(target);
		return sb.toString();
    }
}
