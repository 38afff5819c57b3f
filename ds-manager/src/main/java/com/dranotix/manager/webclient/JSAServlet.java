/*
 * Serves JavaScript to browsers without login. A request gets either one file from lib/,
 * custom_scripts/ or components/, or a whole web folder joined into one script. Folder scripts are
 * ordered by one "JSA-Requires:" header per file, and minified copies replace their sources.
 * Results stay in static caches except in developer mode. getFolderLink and getFileLink build the
 * URLs that processRequest parses, and they embed StartupNumber.get(), so a new value gives new
 * URLs under the year-long cache header.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JSAServlet extends ContentCacheServlet {

	private static final long serialVersionUID = 1L;
	protected static final Log log = LogFactory.getLog(JSAServlet.class);
	public static final String REQUIRES_HEADER = "JSA-Requires:";
	private static final String JS_SUFFIX = ".js";
	private static final String MINIFIED_SUFFIX = "-min" + JS_SUFFIX;
	private static final Pattern REQUIRES_PATTERN =
		Pattern.compile(".*^\\s*/(/|\\*).?\\s*" + REQUIRES_HEADER + "\\s?(\\S*?)\\s*(?:\\*/|$).*", Pattern.MULTILINE | Pattern.DOTALL);
	
	/**
	 * Keyed by folder name; holds the assembled script for that folder.
	 */
	protected static Map<String,String> FOLDER_CACHE = new ConcurrentHashMap<String,String>();
	/**
	 * Keyed by web path without ".js", e.g. "/lib/foo".
	 */
	protected static ConcurrentHashMap<String,String> FILE_CACHE = new ConcurrentHashMap<String,String>();
	/**
	 * Serializes folder loads in loadScriptIfNeeded.
	 */
	private static Object mutex = new Object();
		
	@Override
	public UserContext authenticate(LimitedHttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException
	{
		return null;
	}
		
	public void processRequest(AdvancedHttpServletRequest request, HttpServletResponse response, UserContext context) throws IOException, ServletException {
		
		String uri = request.getRequestURI();
		// Last path segment up to its first '-': "scripts-42.jsa" gives "scripts".
		String folder = uri.substring(uri.lastIndexOf("/") + 1).split("-")[0]; 
		String script = null;
		if(uri.endsWith("file.jsa")) {
			String fileName = null;
	        if (uri.contains("/lib/")) {
                // Keeps the path from the marker to the last '-': "/app/lib/x/util-42file.jsa"
                // gives "/lib/x/util", and ".js" is added when the file is read.
                fileName = uri.substring(uri.indexOf("/lib/"), uri.lastIndexOf("-"));
            } else if (uri.contains("/custom_scripts/")){
                fileName = uri.substring(uri.indexOf("/custom_scripts/"), uri.lastIndexOf("-"));
            } else if (uri.contains("/components/")) {
                fileName = uri.substring(uri.indexOf("/components/"), uri.lastIndexOf("-"));
            }
	        if ( fileName != null) {
				script = FILE_CACHE.get(fileName);
				if (script == null) {
					// reject paths that try to leave the web root
					if( !fileName.contains("..")) {
						script = new String(FileUtilities.getFileContents(getServletContext().getRealPath(fileName + JS_SUFFIX)), "UTF-8");
						// Developer mode skips caching, so edited files are read fresh each time.
						if (!Globals.get().isDeveloperMode()) {
							FILE_CACHE.put(fileName, script);
						}
					} else {
						log.warn("Invalid file path: " + fileName);
					}
				}
			}
		} else {
			// Folder names must contain only letters, digits and '_', which keeps path separators
			// out; an empty name also matches.
			Pattern p = Pattern.compile("^([a-zA-Z0-9_])*$");
			Matcher m = p.matcher(folder);
			if(m.find()) {
				script = loadScriptIfNeeded(folder);
			}
		}
		
		// Let browsers cache the script
		response.setContentType("application/x-javascript");
		response.setDateHeader("Last-Modified", compiled);
		response.setHeader("Cache-Control", "public,max-age=" + YEAR_IN_SECONDS);
		response.setDateHeader("Date", System.currentTimeMillis());
		
		// No script (a bad name, an unreadable folder or a rejected path) gives a 500, and the
		// cache header is replaced so the error is not kept.
		if (script == null) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("Cache-Control", "no-cache");
			response.getWriter().append("Unable to load scripts.");
		} else {
			response.setCharacterEncoding("UTF-8");
			// The length is counted in UTF-8 bytes, not characters.
			response.setContentLength(script.getBytes("UTF-8").length);
			response.getWriter().append(script);
		}
	}

	/**
	 * Double-checked load: the unlocked check serves cached folders without waiting, and the
	 * locked check stops two threads from loading the same folder. In developer mode nothing is
	 * cached, so every folder request loads under the lock.
	 */
	private String loadScriptIfNeeded(String folder) throws IOException {
		if (FOLDER_CACHE.get(folder) == null) {
			synchronized (mutex) {
				if (FOLDER_CACHE.get(folder) == null) {
					return loadScript(folder);
				}
			}
		}
		return FOLDER_CACHE.get(folder);	
	}

	private String loadScript(String folder) throws IOException {

		if (getServletContext() == null) {
			log.error("Null Servlet context");
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		// Only the "scripts" folder gets the logging helpers prepended.
		if ("scripts".equals(folder)) {
			addScriptTraceFunctions(sb);
		}
		
		String scriptsFolderName = getServletContext().getRealPath(folder);
		// Retries with a leading '/' when the container cannot map the bare name.
		if (null == scriptsFolderName && !folder.startsWith("/")) {
			scriptsFolderName = getServletContext().getRealPath("/" + folder);
		}
		
		File scriptsFolder = new File(scriptsFolderName);
		if (scriptsFolder.isDirectory() && scriptsFolder.canRead()) {
			File[] files = scriptsFolder.listFiles();
			HashMap<String,String> filenameToFile = new HashMap<String, String>();
			for (File f : files) {
				String name = f.getName();
				if (name.endsWith(JS_SUFFIX)) {
					//only use the minified version if it exists,
					//or the file is minified
					if (isMinified(f) || !filesContainsMinifiedVersion(f, files)) {
						filenameToFile.put(name, new String(FileUtilities.getFileContents(f), "UTF-8"));					
					}
				}		
			}
			HashSet<String> filesIn = new HashSet<String>(filenameToFile.size());
			int loops = 0;
			// Each pass appends every pending file whose required file is already in the output,
			// and files without a header go in at once. A file can follow its dependency in the
			// same pass. Files with no dependencies come out in HashMap order.
			while (true) {
				int remaining = 0;
				for (String s : filenameToFile.keySet()) {
					if (filesIn.contains(s)) {
						continue;
					}
					String content = filenameToFile.get(s);
					if (!content.contains(REQUIRES_HEADER)) {
						sb.append(content).append("\n");
						filesIn.add(s);
					} else {
						Matcher m = REQUIRES_PATTERN.matcher(content);
						if (m.matches()) {
							String matchFileName = m.group(2);
							boolean found = false;
							// Included names are compared in unminified form, so "JSA-Requires:
							// base.js" is met by base-min.js.
							for (String f : filesIn) {
								String unminifiedName = getUnminifiedName(f);
								if (matchFileName.equals(unminifiedName)) {
									found = true;
									break;
								}
							}
							if (found) {
								sb.append(content).append("\n");
								filesIn.add(s);
							}
						} else {
							// Header text without a matching header line does not hold the file
							// back.
							sb.append(content).append("\n");
							filesIn.add(s);
						}
					}
					if (!filesIn.contains(s)) {
						remaining++;
					}
				}
				
				// Stops once all files are in, or after 101 unresolved passes. Files with a
				// missing or circular requirement are then left out, and the partial result is
				// still cached and returned.
				if (remaining == 0) {
					break;
				} else if (++loops > 100) {
					log.error("Unable to resolve script dependencies:");
					for (String s : filenameToFile.keySet()) {
						log.error(s + " " + ((filesIn.contains(s)) ? "(IN OUTPUT)" : ""));
					}
					break;
				}
			}
			
			String result = sb.toString(); 
			if (!Globals.get().isDeveloperMode()) {
				FOLDER_CACHE.put(folder, result); 
			}
			return result;
		} else {
			log.error("Unable to load: " + scriptsFolderName);
		}
		return null;
	}
	
	/**
	 * Defines no-op logging functions. In developer mode each one is replaced by a console-backed
	 * version when the console exists, and the trace ones prefer console.trace over console.log.
	 */
	private void addScriptTraceFunctions(StringBuilder sb) {

		boolean devMode = Globals.get().isDeveloperMode();
		
		sb.append("function ui1ErrorLog () {} \n");
		if (devMode) {
			sb.append("if (console && console.error) { ui1ErrorLog = function () { console.error.apply(console, arguments);} }\n");
		}
		
		sb.append("var ui1Trace = function () {} ;\n");
		if (devMode) {
			sb.append("if (console && console.log) { if (console.trace) { ui1Trace = function () { console.trace.apply(console, arguments);} } else {ui1Trace = function () { console.log.apply(console, arguments);} } }\n");
		}

		sb.append("function dsmErrorLog () {} \n");
		if (devMode) {
			sb.append("if (console && console.error) { dsmErrorLog = function () { console.error.apply(console, arguments);} }\n");
		}
		
		sb.append("var dsmTrace = function () {} ;\n");
		if (devMode) {
			sb.append("if (console && console.log) { if (console.trace) { dsmTrace = function() { console.trace.apply(console, arguments);} } else {dsmTrace = function() { console.log.apply(console, arguments);} } }\n");
		}
	}

	private boolean filesContainsMinifiedVersion(File jsFile, File[] fileList) {
		
		String jsName = jsFile.getName();
		// "a.js" gives "a-min.js"; the identity check skips the file itself.
		String minifiedName = jsName.substring(0,jsName.length()-JS_SUFFIX.length()) + MINIFIED_SUFFIX;
		for (File f : fileList) {
			if (jsFile == f) {
				continue;
			}
			if (f.getName().equals(minifiedName)) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isMinified(File jsFile) {
		
		return jsFile.getName().endsWith(MINIFIED_SUFFIX);
	}
	
	private String getUnminifiedName(String fileName) {
		
		if (!fileName.endsWith(MINIFIED_SUFFIX)) {
			return fileName;
		}
		// "a-min.js" gives "a.js".
		return fileName.substring(0, fileName.length() - MINIFIED_SUFFIX.length()) + JS_SUFFIX;
	}
	
	/**
	 * "scripts" gives "scripts-42.jsa" when the startup number is 42. The folder name must not
	 * contain '-', since processRequest keeps only the text before the first one.
	 */
	public static String getFolderLink(String folder) {
		return folder + "-" + StartupNumber.get() + ".jsa";
	}
	
	public static String getFileLink(String file) {
		if(file.startsWith("lib/") || file.startsWith("custom_scripts/") || file.startsWith("components/")) {
			// "lib/x/util.js" gives "lib/x/util-42file.jsa", which processRequest cuts back at the
			// last '-' and reads as "/lib/x/util.js".
			return file.substring(0,file.lastIndexOf(".")) + "-" + StartupNumber.get() + "file.jsa";
		} else {
			throw new RuntimeException("Only js files in lib/, custom_scripts/, or components/ can be included by full filename");
		}
		  
	}
}
