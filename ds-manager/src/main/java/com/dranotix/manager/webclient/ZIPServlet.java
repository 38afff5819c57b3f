package com.dranotix.manager.webclient;

import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.security.Security;
import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Streams a zip file whose disk path was put in the session cache. The cache key comes from the
 * matching plug-in or, failing that, from the file name in the URI.
 */
public class ZIPServlet extends CommonServlet {

    private static final long serialVersionUID = 1L;
    
    protected static final Log log = LogFactory.getLog(ZIPServlet.class);
    
    /**
     * Extension points for wrapping Diagnostic Package file download servlet
     */
	
	public static abstract class ZIPServletPlugin {
		
		/**
		 * String constant used to differentiate different types of this resource.
		 * Plug-ins are looked up by this value from the "type" request parameter.
		 */
		public abstract String getForType();
		
		/**
		 * Called after the file has been written to the response.
		 */
		public void fileDownloaded(TNSession session) throws SQLException {
		}

		/**
		 * Possible cache key to use to pre-generated file to be downloaded.
		 * return a cache key here only if there is something to be pulled from the cache
		 * returning null will make the caller look in the cache by the name of the file requested
		 */
		public abstract String getCacheKey(AdvancedHttpServletRequest anAdvanceReq);
		
		
		/**
		 * Sometimes its necessary to keep the file because of a subsequent load.
		 * If this is the case, then don't do any sort of attemptCleanup
		 */
		public boolean attemptCleanup() {
			// Default true: the file is deleted after it is served.
			return true;
		}
		
	}
	
    private static ThingsByNamespace<ZIPServletPlugin> registeredPlugins = new ThingsByNamespace<ZIPServletPlugin>();    
    private static Map<String, ZIPServletPlugin> pluginsByType = Collections.synchronizedMap(new HashMap<String, ZIPServletPlugin>());
    
    /**
     * Both maps are updated under the pluginsByType lock so they stay consistent. A second plug-in
     * with the same type replaces the first in pluginsByType.
     */
    public static void registerPlugin(Namespace namespace, ZIPServletPlugin aPlugin) {
        synchronized(pluginsByType) {
	        pluginsByType.put(aPlugin.getForType(), aPlugin);
	        registeredPlugins.addTo(namespace, aPlugin);
        }
    }    

    /**
     * Removes pluginsByType entries by type string. If another namespace later registered the same
     * type, that newer entry is removed too.
     */
    public static void deregisterAllPlugins(Namespace namespace) {
        synchronized(pluginsByType) {
	        for (ZIPServletPlugin plugin : registeredPlugins.getAllFrom(namespace)) {
	        	pluginsByType.remove(plugin.getForType());
	        }
	        registeredPlugins.removeAllFrom(namespace);
        }
    }
    /**
     * End extension point
     */

    public static final int BUFFER_SIZE = 4096;

    public void processRequest(AdvancedHttpServletRequest req, HttpServletResponse res, UserContext context)
            throws IOException, ServletException {
        if (context == null) {
            throw new ServletException("Unexpected authentication state");
        }

        try {
            // The zip name is the text between the last '/' and the last '.', so "/a/diag.zip"
            // gives "diag". The URI must contain a '.' after its last '/', or substring throws.
            String uri = req.getRequestURI();
            // this is the name of the zip file to be send to the client;
            String zipName = uri.substring(uri.lastIndexOf("/") + 1, uri.lastIndexOf("."));
            // this is the key used to locate the reference to the zip file in the session cache.
            String keyToLocateCache = null;
            String filename = null;

            String fileType = req.getParameterAsString("type");
			
			// Note that fileType would be defined if an extension point is triggered
			ZIPServletPlugin plugin = pluginsByType.get(fileType);
			// A missing or unregistered "type" finds no plug-in, and the URI name becomes the key.
			if (plugin != null) {
				keyToLocateCache = plugin.getCacheKey(req);
			}
			
			// if no plug-ins results in a null cache key, then default to existing behavior
			if (keyToLocateCache == null) {
				keyToLocateCache = zipName;
			}

			if (Security.isCached(context, keyToLocateCache)) {
				filename = (String) Security.getCachedObject(context, keyToLocateCache);
				File file = null;

				int totalBytesWrittenToStream = 0;
				try {
					file = new File(filename);
					res.setContentType("application/x-zip-compressed");
					res.setContentLength((int) file.length());
					byte buf[] = new byte[BUFFER_SIZE];
					int len = 0;
					FileInputStream fis = null;
					ServletOutputStream os = null;
					try {
						log.info("Starting output...");
						fis = new FileInputStream(filename);
						os = res.getOutputStream();
						while ((len = fis.read(buf)) > 0) {
							os.write(buf, 0, len);
							totalBytesWrittenToStream += len;
						}
						log.info("Finished writing " + totalBytesWrittenToStream + " bytes out of " + file.length());
					} catch (Throwable t) {
						// Only a warning without the stack trace; this commonly happens when the
						// user cancels the download before the file finishes.
						log.warn("Unable to write the file. The file download action may have been cancelled by the user. Wrote "
						        + totalBytesWrittenToStream + " bytes out of " + file.length());
					} finally {
						// Each stream is closed in its own try, so a failure closing the file does
						// not skip the output stream.
						try {
							if (fis != null) {
								fis.close();
							}
						} catch (Throwable t) {
							log.warn("Unable to close the file", t);
						}

						try {
							// The response stream is closed only when the whole file was written.
							// After a cancelled or short write it is left for the container to
							// handle.
							if (os != null && totalBytesWrittenToStream == file.length()) {
								os.close();
							}
						} catch (Throwable t) {
							log.warn("Unable to close the output stream.", t);
						}

					}
			
					// These hooks run even when streaming failed, because write errors are caught
					// above. A plug-in's fileDownloaded replaces the DIAGNOSTIC_PACKAGE_EXPORTED
					// event; the two never both run.
					if (plugin != null) {
						TNConnection con = null;
						try {
							con = context.beginConnection();
				            plugin.fileDownloaded(con);
						} catch (Exception ex) {
				            log.error("Unable to fire plug-in extension point", ex);
						} finally {
							// Runs even when beginConnection threw, so con may still be null here.
							context.close(con);
						}
					} else {
				        TNConnection con = null;
				        try {
					        con = context.beginConnection();
			            	SystemEventPeer.saveEvent(SystemEvent.Type.DIAGNOSTIC_PACKAGE_EXPORTED, con);
				        } catch (Exception ex) {
				            log.error("Unable to log system event for diagnostic package exported", ex);
				        } finally {
				        	context.close(con);
				        }
					}   
					
					try {
						// A fully served file is removed from disk now. After a cancelled or short
						// download it stays until JVM exit, so the link can be used again.
						if (plugin == null || plugin.attemptCleanup()) {
							if (totalBytesWrittenToStream == file.length()) {
								file.delete();
							} else {
								file.deleteOnExit();
							}
						}
					} catch (Throwable t) {
						log.warn("Unable to delete the zip file.");
					}
				} catch (Exception ex) {
					// Don't fail if we catch something here, just log it.
					log.error("Unable to export file: " + filename, ex);

				}

			} else {
				log.error("Unable to export the zip file named: " + zipName + " because it does not exist in the cache");
			}
		} finally {
			context.warnIfOpenConnections();
		}
    }

}
