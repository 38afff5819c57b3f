/*
 * Serves driver packages for download, using the last segment of the request path to look up an
 * agent installer record of type 2 through the system tenant's connection. If the platform parsed
 * from that name can install a VIB, the installer is extracted to disk and its .vib file is
 * streamed back. Otherwise the installer writes its own file to the response. getAddress builds
 * the /vib/<name> link that leads back here.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.EsxVersionInfo;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VIBServlet extends CommonServlet
{
    private static final long serialVersionUID = 1L;

    protected static final Log log = LogFactory.getLog(VIBServlet.class);

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }

    @Override
    public UserContext authenticate(LimitedHttpServletRequest request,
        HttpServletResponse response)
            throws AuthenticationException, IOException
    {
        // Returns no user context; processRequest never reads its context argument.
        return null;
    }

    /**
     * Serves the filter driver package named by the last segment of the request URI.
     */
    public void processRequest(AdvancedHttpServletRequest request,
        HttpServletResponse response,
        UserContext context) throws IOException,
        ServletException
    {

        String uri = request.getRequestURI();
        // Keeps everything after the last slash: "/vib/pkg.zip" gives "pkg.zip", and a URI with no
        // slash gives the whole URI, because lastIndexOf returns -1.
        String filterDriverName = uri.substring(uri.lastIndexOf("/") + 1);
        response.setDateHeader("Expires", System.currentTimeMillis());
        response.setDateHeader("Last-Modified", System.currentTimeMillis());

        response.setHeader("Cache-Control", "public,max-age=" + new Integer(60 * 60 * 24 * 7));  //Cache this in the browser for a week
        response.setDateHeader("Date", System.currentTimeMillis());


        Context publicContext = null;
        T0Connection t0connection = null;
        try
        {
            publicContext = Tenants.getT0SystemContext();
            // The connection is opened inside the try so that the finally block releases it on
            // every exit, including the early returns.
            t0connection = publicContext.beginT0Connection();

            Criteria criteria = new Criteria();
            criteria.where("Name", filterDriverName);
            criteria.where(Where.AND, new Where("AgentType", new Integer(2)));
            // Matches the requested segment exactly against Name, together with AgentType 2.
            List<AgentInstaller> list = AgentInstallerPeer.doSelectWithAgentFile(criteria, t0connection);

            AgentInstaller installer = null;
            // No matching installer is logged and answered with a not-found status.
            if (list.size() <= 0)
            {
                log.error("Could not find FilterDriver package: " + filterDriverName);
                sendFailure(response, HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            installer = list.get(0);

            String platform = StringUtilities.getPlatformFromInstallerName(filterDriverName);
            // The platform is parsed from the requested name, not from the installer record, and
            // it decides between streaming the extracted VIB and letting the installer answer.
            boolean sendVib = EsxVersionInfo.canEsxPlatformVibInstall(platform);

            if (sendVib)
            {
                File packageDir = installer.extractToDisk(t0connection);
                // The VIB is expected inside the extracted directory, named as the package name
                // plus ".vib"; a missing file becomes a 500.
                File vibFile = new File(packageDir, installer.getPackageName() + ".vib");

                if (!vibFile.exists())
                {
                    log.error("Unable to retrieve extracted VIB");
                    sendFailure(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return;
                }
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(vibFile);
                    byte[] buffer = new byte[4096];
                    int count = 0;

                    OutputStream out = response.getOutputStream();
                    response.setContentType("application/octet-stream");

                    // set the content length for the download.
                    response.setContentLength((int) vibFile.length());

                    // Copies up to 4096 bytes per read until read returns -1; a 10000-byte file
                    // usually takes writes of 4096, 4096 and 1808 bytes.
                    while ((count = fis.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, count);
                    }
                }
                catch (IOException ex)
                {
                    // If the client aborts the connection, only log at debug level.
                    if (ex.getClass().getName().contains("ClientAbort"))
                    {
                        log.debug("File IO fail: " + vibFile.getAbsoluteFile(), ex);
                    }
                    else
                    {
                        // In both branches the exception ends here and never reaches the outer
                        // catch, so a failed copy sends no error status and the client sees a
                        // truncated body.
                        log.error("File IO fail: " + vibFile.getAbsoluteFile(), ex);
                    }
                }
                finally
                {
                    if (fis != null)
                    {
                        // An IOException from close escapes to the outer catch, which logs it;
                        // sendFailure then sends nothing if the body is already committed.
                        fis.close();
                    }
                }
            }
            else
            {
                // On non-VIB platforms the installer writes its own file to the response, and it
                // is told whether the client is Internet Explorer.
                installer.respondWithFile(response, false, request.isMSIE(), t0connection);
            }

        }
        catch (Exception ex)
        {
            // Any failure is logged, and an error status is sent if the response is not yet committed.
            log.error("Unable to load VIB", ex);
            sendFailure(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        finally
        {
            if (null != publicContext)
            {
                publicContext.close(t0connection);
            }
        }
    }

    /**
     * Sends an uncached error status when the response has not been committed yet.
     */
    private static void sendFailure(HttpServletResponse response, int status) throws IOException
    {
        if (!response.isCommitted())
        {
            // Replaces the week-long Cache-Control set in processRequest so that browsers do not
            // keep the error response.
            response.setHeader("Cache-Control", "no-cache");
            response.sendError(status);
        }
    }

    public static String getAddress(AdvancedHttpServletRequest request, List<String> supportedPlatforms, T0Session session)
    {
        try
        {
            // Both a missing latest VIB and any exception yield "", so callers get an empty
            // address rather than an error.
            AgentInstaller ai = AgentInstallerPeer.getLatestVIB(supportedPlatforms, session);

            if (ai == null)
            {
                return "";
            }
            // The appended name is the last path segment, which processRequest reads back as the
            // requested package name.
            return ManagerGlobals.getUrlPrefix(request, false) + "/vib/" + ai.getName();
        }
        catch (Exception ex)
        {
            // This also handles IllegalArgumentException errors.
            log.warn("Error retrieving latest VIB URL: ", ex);
            return "";
        }
    }
}
