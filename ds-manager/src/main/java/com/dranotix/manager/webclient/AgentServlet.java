package com.dranotix.manager.webclient;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.ProductInfo;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.general.exceptions.AgentInstallerModifiedValidationException;
import com.dranotix.manager.core.upgradetasks.AgentInstallerVersionUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves agent installer files. Registered FileProviders are tried first, then the installer table
 * is searched.
 */
public class AgentServlet extends CommonServlet {
    // ==================== Data Members ========================================

    private static final long serialVersionUID = 1L;

    @SuppressWarnings("ldt")
	private static final Log log = LogFactory.getLog(AgentServlet.class);

    /**
     * Copy-on-write, so processRequest iterates over a snapshot while register and deregister run
     * concurrently. Providers are consulted in registration order, and the same provider may be
     * added twice.
     */
    private static final List<FileProvider> fileProviders = new CopyOnWriteArrayList<FileProvider>();

    public static void registerFileProvider(FileProvider provider) {
        fileProviders.add(provider);
    }

    public static void deregisterFileProvider(FileProvider provider) {
        fileProviders.remove(provider);
    }

    // ==================== Public Methods ======================================

    /* (non-Javadoc)
      * @see com.dranotix.manager.webclient.CommonServlet#init(javax.servlet.ServletConfig)
      */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /* (non-Javadoc)
      * @see com.dranotix.manager.webclient.CommonServlet#authenticate(com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest, javax.servlet.http.HttpServletResponse)
      */
    public UserContext authenticate(LimitedHttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException {
        // No authentication is done, and no user context is produced.
        return null;
    }

    public void processRequest(AdvancedHttpServletRequest request,
                               HttpServletResponse response,
                               UserContext context) throws IOException, ServletException {

        log.debug("AgentServlet request: " + request);

        String uri = request.getRequestURI();
        // The text after the last '/'. With no '/', lastIndexOf gives -1 and the whole URI is
        // used; a trailing '/' gives an empty name.
        String filename = uri.substring(uri.lastIndexOf("/") + 1);

        // These headers are set before the providers run, so providers inherit them unless they
        // override them. max-age 604800 s is 7 × 24 × 3600, one week.
        response.setDateHeader("Expires", System.currentTimeMillis());
        response.setDateHeader("Last-Modified", System.currentTimeMillis());
        response.setHeader("Cache-Control", "public,max-age=604800");
        response.setDateHeader("Date", System.currentTimeMillis());

        // The first provider that returns true ends the request.
        for (FileProvider p : fileProviders) {
            if (p.processRequest(uri, filename, request, response, context)) {
                return;
            }
        }

        serveAgentRequest(uri, filename, request, response, context);
    }

    private void serveAgentRequest(String uri,
                                   String filename,
                                   AdvancedHttpServletRequest request,
                                   HttpServletResponse response,
                                   UserContext context) {
        long startTimeNano = System.nanoTime();
        Context publicContext = null;
        T0Connection t0connection = null;
        try {
            publicContext = Tenants.getT0SystemContext();
            t0connection = publicContext.beginT0Connection();

            Criteria criteria = new Criteria();
            // A name starting with "Agent" but not with the installer prefix has every "Agent"
            // replaced by the prefix. It is then matched on type, platform and comparable version
            // instead of on the exact name.
            if (!filename.startsWith(ProductInfo.getInstance().getAgentInstallerPrefix())
                && filename.startsWith("Agent")) {
                filename = filename.replace("Agent", ProductInfo.getInstance().getAgentInstallerPrefix());
                criteria.where("AgentType", Integer.valueOf(AgentInstallerPeer.getType(filename)));
                criteria.where(Where.AND, new Where("Platform", StringUtilities.getPlatformFromInstallerName(filename)));
                criteria.where(Where.AND, new Where("Version", StringUtilities.toComparableVersionForInServiceUpgrade(
                        UpgradeTaskRegistries.getT0PostDbUpgradeRegistry(), AgentInstallerVersionUpgradeTask.class,
                        StringUtilities.getVersionFromInstallerName(filename))));
            } else {
                criteria.where("Name", filename);
            }
            List<AgentInstaller> agentInstallers = AgentInstallerPeer.doSelectWithAgentFile(criteria, t0connection);
            // Only the first matching installer is served; no match gives 404.
            if (!agentInstallers.isEmpty()) {
                AgentInstaller a = agentInstallers.get(0);
                a.respondWithFile(response, false, request.isMSIE(), t0connection);
            } else {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch(AgentInstallerModifiedValidationException ex) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            ex.saveSystemEvent(request.getRemoteHost(), "${all.systemEvents.descriptions.fileModifiedActionAgentServlet}", request.getRemoteHost(), null);
            return;
        }catch (Exception ex) {
            log.error("Unable to load agent:" + uri + ", time cost:" + (System.nanoTime() - startTimeNano), ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } finally {
            // The connection is always closed here. publicContext is null only if
            // getT0SystemContext threw.
            if (null != publicContext) {
                publicContext.close(t0connection);
            }
            // This is in finally, so the elapsed time is also logged after the error paths.
            if (log.isDebugEnabled()) {
                log.debug("Load agent success:" + uri + ", time cost:" + (System.nanoTime() - startTimeNano));
            }
        }
    }

    /**
     * Implement this interface to add a file servicer.
     */
    @FunctionalInterface
    public interface FileProvider {
        /**
         * Return true if the request is processed and the response is filled.
         * @param uri
         * @param filename
         * @param request
         * @param response
         * @param context
         * @return true if the request is processed
         */
        public boolean processRequest(String uri, String filename, AdvancedHttpServletRequest request,
                                      HttpServletResponse response, UserContext context);
    }
}
