/*
 * Serves agent installer packages and generated deployment scripts over GET requests whose path
 * holds a type, platform, architecture and an optional version or file name segment.
 * processRequest checks the path against fixed allow lists and then takes one of two routes. It
 * either writes a script built from the manager URL, or resolves an AgentInstaller and streams its
 * file through getFileToServe and sendFileBack. The installer comes from the tenant's version
 * control rules when the Agent-Version-Control header is on, and otherwise from latest or specific
 * version lookups in the T0 database. getFileToServe keeps a per-servlet map from installer ID to
 * a file on disk, so later requests can skip extraction. Rejections and served responses are
 * reported as telemetry events with the final status code, and the static getLatestPackageURL
 * helpers build URLs in the same path shape.
 */
package com.dranotix.manager.webclient;

import com.dranotix.commoncore.util.AgentDeploymentScript;
import com.dranotix.commoncore.util.PlatformSupportUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.general.exceptions.AgentInstallerModifiedValidationException;
import com.dranotix.manager.core.upgradetasks.AddNewAgentVersionControlsUpgradeTask;
import com.dranotix.manager.core.upgradetasks.AgentInstallerVersionUpgradeTask;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRegistries;
import com.dranotix.manager.core.upgradetasks.UpgradeTaskRunner;
import com.dranotix.manager.core.util.DSTelemetryUtils;
import com.dranotix.manager.core.util.FolderUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.telemetry.SoftwareServingTelemetryEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This servlet serves AgentInstaller files and agent deployment scripts.
 * This servlet can provide cached agents.
 * 
 */
public class SoftwareServlet extends CommonServlet {

    protected static final Log log = LogFactory.getLog(SoftwareServlet.class);

    private static final long serialVersionUID = 1L;

    /**
     * This cache keeps the mapping between the agent installerid and the local
     * file. This file can locally be cached to disk in a temp directory In
     * addition to caching installer file, this cache also cache the files
     * extracted from agent package.
     */
    private Map<Integer, File> diskCachedAgentInstallers = new HashMap<Integer, File>();

    /**
     * DSaaS or not
     */
    private static Boolean isDSaaS = null;

    /**
     * The header value is compared case-insensitively in isRequestFromVersionControl, so "ON" or
     * "On" also turn version control on.
     */
    private static final String HEADER_AGENTVERSIONCONTROL = "Agent-Version-Control";
    private static final String HEADER_AGENTVERSIONCONTROL_ON = "on";

    /**
     * A platform segment is legitimate if it equals one of these names exactly, case-sensitively.
     */
    private static final String[] LEGIT_PLATFORM_FULLNAME = { "AIX", "Windows" };
    /**
     * Any other platform must start with one of these prefixes and be followed by a number. For
     * example, "RedHat_EL6" leaves "6" and "Ubuntu_18.04" leaves "18.04", and both parse.
     */
    private static final String[] LEGIT_PLATFORM_PREFIX = { "AIX_", "amzn", "CloudLinux_", "Debian_", "HPUX_", "Oracle_OL", "RedHat_EL", "Solaris_", "SuSE_", "Ubuntu_", "CentOS_" };
    /**
     * The architecture segment must equal one of these exactly; "X86_64" is rejected because the
     * match is case-sensitive.
     */
    private static final String[] LEGIT_ARCH = { "powerpc", "i386", "x86_64", "ia64", "sparc" };
    /**
     * These endings are matched against the lowercased segment, so a fifth path segment that ends
     * this way is read as a file name rather than a version.
     */
    private static final String[] LEGIT_FILENAME_EXT = { ".rpm", ".deb", ".msi", ".gz" };

    /**
     * Names are matched against the uppercased second path segment, so "/agent/..." and
     * "/Agent/..." both select AGENT.
     */
    public static enum AgentInstallerType {
        AGENT, @Deprecated
        GW, @Deprecated
        FD, APPLIANCE, RELAY, DEPLOYMENTSCRIPT;

        /**
         * Returns the lowercase constant name as a URL segment, for example AGENT gives "agent".
         * processRequest turns that back into the constant with toUpperCase.
         */
        @Deprecated
        public String getPathString() {
            return this.name().toLowerCase();
        }
    }

    /**
     * We don't need to init anything for this servlet right now
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // No setup is done beyond the parent's; the disk cache map starts empty for each servlet
        // instance.
        super.init(config);
    }

    /**
     * No authentication for this servlet
     */
    @Override
    public UserContext authenticate(LimitedHttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException {
        // Always returns null; no credentials are checked, so access is limited only by the path
        // and query validation in processRequest.
        return null;
    }

    /**
     * This method will parse the URL to determine how to handle the request A
     * 400 is returned if parameters are not present or invalid A 503 is
     * returned if the agent cannot be found for some reason Otherwise the
     * Agent-installer is sent back to the web client
     */
    @SuppressWarnings("resource")
    public void processRequest(AdvancedHttpServletRequest request, HttpServletResponse response, UserContext context) throws IOException, ServletException {
        // The URL prefix is only used to build the Linux deployment scripts, which need to point
        // back at this manager.
        final String dsmBaseURL = ManagerGlobals.getUrlPrefix(request);
        // Assumes the path info starts with "/", so element 0 of the split is empty. For example,
        // "/agent/RedHat_EL6/x86_64/" splits into ["", "agent", "RedHat_EL6", "x86_64"], because
        // String.split drops trailing empty strings.
        final String requestedPath = request.getRawRequest().getPathInfo();
        final String[] requestPaths = requestedPath.split("/");
        // The query string, with a leading "?", is only used for logging and telemetry; parameters
        // are read through the request wrapper.
        final String requestedQueryString = StringUtils.isEmpty(request.getRawRequest().getQueryString()) ? "" : ("?" + request.getRawRequest().getQueryString());

        if (log.isDebugEnabled()) {
            log.debug("Request path: [" + requestedPath + requestedQueryString + "]");
        }

        // Only GET is served; any other method gets 400 and a short telemetry event with no
        // installer type.
        if (!request.getRawRequest().getMethod().equalsIgnoreCase("get")) {
            if (log.isDebugEnabled()) {
                log.debug("Invalid software package requested, method: " + request.getRawRequest().getMethod() + " is not allowed.");
            }
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            sendTelemetry(request.getRawRequest().getMethod(), requestedPath + requestedQueryString, response.getStatus(), null);
            return;
        }

        // Need at least "/software/[agent|fd|etc...]/[platform]/[arch]/" no
        // matter what
        if (requestPaths.length < 4) {
            if (log.isDebugEnabled()) {
                log.debug("Invalid software package requested, need at least 4 parameters to locate an agent package. Requested path: " + requestedPath);
            }

            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            sendTelemetry(request.getRawRequest().getMethod(), requestedPath + requestedQueryString, response.getStatus(), null);
            return;
        }

        // More than six elements means more than the five segments allowed: type, platform, arch,
        // version and file name.
        if (requestPaths.length > 6) {
            if (log.isDebugEnabled()) {
                log.debug("Invalid software package requested, the request is too long. Requested path: " + requestedPath);
            }
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            sendTelemetry(request.getRawRequest().getMethod(), requestedPath + requestedQueryString, response.getStatus(), null);
            return;
        }

        AgentInstallerType agentType;
        try {
            // Unknown type names make valueOf throw IllegalArgumentException, which is answered
            // with 400 instead of reaching the 503 handler further down.
            agentType = AgentInstallerType.valueOf(requestPaths[1].toUpperCase());
        } catch (IllegalArgumentException e) {
            log.error("unknown agent-type:[" + requestPaths[1] + "] in uri:[" + requestedPath + "]");
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            sendTelemetry(request.getRawRequest().getMethod(), requestedPath + requestedQueryString, response.getStatus(), null);
            return;
        }

        // The deployment script branch ignores the platform segment and picks the script by the
        // fourth element, which the length check above guarantees exists.
        if (agentType == AgentInstallerType.DEPLOYMENTSCRIPT) {
            try {
                // All three date headers are set to now and Cache-Control forbids storing, so
                // clients fetch the script again on every request.
                response.setDateHeader("Expires", System.currentTimeMillis());
                response.setDateHeader("Last-Modified", System.currentTimeMillis());
                response.setDateHeader("Date", System.currentTimeMillis());
                response.setHeader("Cache-Control", "no-cache,no-store,must-revalidate");
                response.setContentType("text/plain");

                String downloadScript = null;
                // Script names are compared case-insensitively. Any other name leaves
                // downloadScript null, and the response is 400.
                if (requestPaths[3].compareToIgnoreCase("linuxdetectscriptv1") == 0) {
                    downloadScript = AgentDeploymentScript.getLinuxPlatformDetectionScript_v1();
                } else if (requestPaths[3].compareToIgnoreCase("linux") == 0) {
                    downloadScript = AgentDeploymentScript.getGenericLinuxAgentPackageDownloadInstallScript(dsmBaseURL, false);
                } else if (requestPaths[3].compareToIgnoreCase("linux-secure") == 0) {
                    downloadScript = AgentDeploymentScript.getGenericLinuxAgentPackageDownloadInstallScript(dsmBaseURL, true);
                }
                if (downloadScript != null) {
                    // The content length is the size of the UTF-8 bytes, not the number of
                    // characters, so scripts with multi-byte characters are not cut short.
                    final byte[] scriptBytes = downloadScript.getBytes(Charset.forName("UTF-8"));
                    response.setContentLength(scriptBytes.length);
                    response.getOutputStream().write(scriptBytes);
                } else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }
            } finally {
                // Sent in finally so a failed write is still reported; this event carries the path
                // without the query string.
                sendTelemetry(request.getRawRequest().getMethod(), requestedPath, response.getStatus(), agentType);
            }
            return;
        }

        // Timed with nanoTime so the duration sent in telemetry is not affected by wall clock
        // changes.
        final long start = System.nanoTime();
        AgentInstaller installer = null;
        File fileToReturn = null;
        String requestedPlatformArch = null;
        String requestedVersion = null;
        String requestedFileExt = null;
        boolean isVersionDesignated = false;
        // Resolved outside the try block. It is null unless the version control header is on,
        // which in turn keeps isVersionControlEnabled false.
        final TenantInfo tenantInfo = getTenantInfo(request);
        try {
            final String platformFromRequestPath = requestPaths[2];
            final String archFromRequestPath = requestPaths[3];

            // Returns inside this try block still run the finally block, so every rejection below
            // is also reported with its 400 status.
            if (!isLegitPlatform(platformFromRequestPath) || !isLegitArch(archFromRequestPath)) {
                if (log.isDebugEnabled()) {
                    log.debug("Invalid software package requested, the platform or arch is invalid. Requested path: " + requestedPath);
                }
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            // True only for AGENT requests that carry the header on, have a tenant, and whose
            // tenant has run the version control upgrade task. Otherwise the path-based lookup
            // below is used.
            if (isVersionControlEnabled(request, agentType, tenantInfo)) {
                // version control enabled
                final String reportedHostType = makeAgentReportedHostType(request, response, requestedQueryString, platformFromRequestPath, archFromRequestPath);
                // An empty host type means makeAgentReportedHostType has already sent 400, so
                // nothing more is written.
                if (StringUtils.isEmpty(reportedHostType)) {
                    return;
                }

                // When the host type cannot be translated, the raw host type is kept for telemetry
                // and installer stays null, so the request ends at the null check below.
                final PlatformSupportUtilities.PlatformWithArch vcPlatform = PlatformSupportUtilities.getPlatformWithArchFromReportedHostType(reportedHostType);
                if (vcPlatform != null) {
                    requestedPlatformArch = vcPlatform.getPlatform().getDisplayName() + " " + vcPlatform.getArchitecture().getDisplayName();
                    if (log.isDebugEnabled()) {
                        log.debug("new deployment request for a host platform and architecture: " + requestedPlatformArch);
                    }
                    // Both connections are opened in try-with-resources, so they are closed in
                    // reverse order even if the lookup throws.
                    try (final TNConnection tnconnection = Tenants.getTenantSystemContext(tenantInfo).beginConnection(); final T0Connection t0connection = Tenants.getT0SystemContext().beginT0Connection();) {
                        installer = PlatformSupportUtilities.getResultingAgentInstallerByPlatformAndArch(vcPlatform.getPlatform(), vcPlatform.getArchitecture(), t0connection, tnconnection);
                    }
                } else {
                    requestedPlatformArch = reportedHostType;
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to translate platform and architecture from request: " + reportedHostType);
                    }
                }
            } else {
                // version control not enabled
                if (requestPaths.length >= 5) {
                    // user provide a file name parameter
                    if (isLegitFilename(requestPaths[4])) {
                        // The fifth segment is a file name such as "agent.rpm", which yields the
                        // extension "rpm". No version is designated, so the latest installer is
                        // served, and a sixth segment is not allowed after a file name.
                        requestedVersion = null;
                        requestedFileExt = getFileExtension(requestPaths[4]);
                        if (requestPaths.length == 6) {
                            if (log.isDebugEnabled()) {
                                log.debug("Invalid software package requested, the request URL is invalid. Requested path: " + requestedPath);
                            }
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                    } else {
                        // user may provide the version of the agent
                        if (!StringUtilities.isValidVersionString(requestPaths[4])) {
                            if (log.isDebugEnabled()) {
                                log.debug("Invalid software package requested, the designating agent version is invalid. Requested path: " + requestedPath);
                            }
                            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                            return;
                        }
                        isVersionDesignated = true;
                        requestedVersion = requestPaths[4];

                        if (requestPaths.length == 6) {
                            // A sixth segment, if present after a version, must be a legitimate
                            // file name. An empty one passes and gives an empty extension, which
                            // skips the extension check later.
                            if (StringUtils.isNotEmpty(requestPaths[5]) && !isLegitFilename(requestPaths[5])) {
                                if (log.isDebugEnabled()) {
                                    log.debug("Invalid software package requested, the file extension is invalid. Requested path: " + requestedPath);
                                }
                                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                                return;
                            }
                            requestedFileExt = getFileExtension(requestPaths[5]);
                        }

                    }
                } else {
                    requestedVersion = null;
                }

                // Platform and arch are joined with one space, for example "RedHat_EL6 x86_64", to
                // match the Platform value used in the lookup; getLatestPackageURL splits this
                // form at its last space.
                final String platformOfInstaller = platformFromRequestPath + " " + archFromRequestPath;
                requestedPlatformArch = platformOfInstaller;

                // A designated version is looked up exactly; otherwise the latest version for the
                // platform and type is chosen.
                if (isVersionDesignated) {
                    try (final T0Connection t0connection = Tenants.getT0SystemContext().beginT0Connection()) {
                        installer = getSpecificSoftwareNoAgentFile(platformOfInstaller, requestedVersion, t0connection);
                    }
                } else {
                    try (final T0Connection t0connection = Tenants.getT0SystemContext().beginT0Connection()) {
                        installer = getLatestSoftwareNoAgentFile(platformOfInstaller, agentType, t0connection);
                    }
                }
            }

            // With no installer nothing is written here, and the finally block reports whatever
            // status the response already holds.
            if (null == installer) {
                return;
            }

            try (final T0Connection t0connection = Tenants.getT0SystemContext().beginT0Connection()) {
                // getFileToServe throws when a package cannot be opened, which the handler below
                // answers with 503.
                fileToReturn = getFileToServe(installer, t0connection);
            }

            // Checked only when a file name was given. For example, "agent.rpm" against a stored
            // file ending in ".deb" compares "rpm" with "deb" and gets 400. "x.tar.gz" compares as
            // "tar.gz".
            if (StringUtils.isNotEmpty(requestedFileExt)) {
                final String expectedFileExt = getFileExtension(fileToReturn.getName());
                if (!requestedFileExt.equals(expectedFileExt)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Invalid software package requested, the file extension is invalid. Requested path: " + requestedPath + ", Expected file extension: " + expectedFileExt);
                    }
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }
            }

            // The installer's version is passed along so the client receives it in a response
            // header.
            sendFileBack(response, requestPaths, fileToReturn, installer.getVersion());

        } catch (Exception ex) { // If there is any failure in the above try block send a 503

            // A modified-installer failure is recorded as a system event. The executor is the
            // remote host, or the tenant name when a non-T0 tenant made the request.
            if (ex instanceof AgentInstallerModifiedValidationException) {
                final AgentInstallerModifiedValidationException e = (AgentInstallerModifiedValidationException) ex;
                String executor = request.getRemoteHost();
                if (tenantInfo != null && !tenantInfo.isT0()) {
                    executor = tenantInfo.getTenantName();
                }
                e.saveSystemEvent(executor, "${all.systemEvents.descriptions.fileModifiedActionDeploymentDSA}", request.getRemoteHost(), tenantInfo == null ? null : tenantInfo.getTenantGUID());
            }

            log.error("Unable to load Software for " + requestedPath, ex);
            // Once streaming has committed the response its status can no longer change, so only
            // an uncommitted response gets 503.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
            return;
        } finally {
            // Converts the elapsed nanoseconds to milliseconds; for example, 2,500,000 ns gives 2
            // ms because integer division truncates.
            final long costInMillis = (System.nanoTime() - start) / 1_000_000;
            // The full event adds the version control flag, requested and resulting platform and
            // version, and the tenant.
            sendTelemetry(request.getRawRequest().getMethod(), requestedPath + requestedQueryString, response.getStatus(), isRequestFromVersionControl(request), agentType, requestedPlatformArch, requestedVersion, installer,
                    tenantInfo, costInMillis);
        }
    }

    /**
     * Builds the semicolon-separated host type string that PlatformSupportUtilities translates
     * into a platform and architecture. It returns "" after sending 400 when required query
     * parameters are missing.
     */
    protected String makeAgentReportedHostType(final AdvancedHttpServletRequest request, final HttpServletResponse response, final String requestedQueryString, final String platformFromRequestPath,
            final String archFromRequestPath) throws IOException {
        // For Windows, the dots in the version become separators. For example, windowsVersion=6.3
        // and windowsProductType=3 on x86_64 give "Windows;6;3;;x86_64;;3".
        if (platformFromRequestPath.equalsIgnoreCase("windows")) {
            if (request.isParameterNull("windowsVersion") || request.isParameterNull("windowsProductType")) {
                log.error(String.format("[%s] Missing Windows version information in the querystring:[%s]", DSTelemetryUtils.Category.AGENT_VERSION_CONTROL, requestedQueryString));
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing Windows version information.");
                return "";
            }
            return "Windows" + ";" + request.getParameterAsString("windowsVersion").replace('.', ';') + ";;" + archFromRequestPath + ";;" + request.getParameterAsString("windowsProductType");
        } else if (platformFromRequestPath.equalsIgnoreCase("aix")) {
            // Only the exact "AIX" segment reaches this branch. For example, aixVersion=7 and
            // aixRelease=1 on powerpc give "AIX;7;1;;;powerpc", while "AIX_..." platforms use the
            // generic form below.
            if (request.isParameterNull("aixVersion") || request.isParameterNull("aixRelease")) {
                log.error(String.format("[%s] Missing AIX version information in the querystring:[%s]", DSTelemetryUtils.Category.AGENT_VERSION_CONTROL, requestedQueryString));
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing AIX version information.");
                return "";
            }
            return platformFromRequestPath + ";" + request.getParameterAsString("aixVersion") + ";" + request.getParameterAsString("aixRelease") + ";;;" + archFromRequestPath;
        } else {
            // Platform name(Distribution_Version(_U[produtcType]))
            // Valid examples:
            // RedHat_EL_6
            // RedHat_EL_6_U2

            if (platformFromRequestPath.contains("CentOS")) {
                // CentOS names are transformed back to RedHat.
                return platformFromRequestPath.replace("CentOS_", "RedHat_EL") + ";;;;;" + archFromRequestPath + ";" + "CentOS";
            } else {
                // Other platforms put the platform name first and the architecture sixth. For
                // example, "RedHat_EL6" on x86_64 gives "RedHat_EL6;;;;;x86_64".
                return platformFromRequestPath + ";;;;;" + archFromRequestPath;
            }
        }
    }

    /**
     * Any null input, any type other than AGENT, a missing header, or an SQLException while
     * checking the upgrade task gives false. In each case processRequest falls back to the
     * path-based lookup.
     */
    protected boolean isVersionControlEnabled(final AdvancedHttpServletRequest request, final AgentInstallerType agentType, final TenantInfo tenantInfo) {
        if (request == null || tenantInfo == null || agentType != AgentInstallerType.AGENT) {
            return false;
        }
        if (isRequestFromVersionControl(request)) {
            try {
                // Version control is used only after the upgrade task named
                // AddNewAgentVersionControlsUpgradeTask has run once for this tenant.
                if (!UpgradeTaskRunner.hasTaskRunOnce(UpgradeTaskRegistries.getTNPostDbUpgradeRegistry(), Tenants.getTenantSystemContext(tenantInfo), tenantInfo.getID(),
                        AddNewAgentVersionControlsUpgradeTask.class.getName())) {
                    return false;
                }
            } catch (final SQLException e) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    protected boolean isRequestFromVersionControl(final AdvancedHttpServletRequest request) {
        if (request == null) {
            return false;
        }

        // A missing or empty header counts as off; any value other than "on", ignoring case, also
        // counts as off.
        final String avc = request.getRawRequest().getHeader(HEADER_AGENTVERSIONCONTROL);
        if (StringUtils.isNotEmpty(avc)) {
            return avc.equalsIgnoreCase(HEADER_AGENTVERSIONCONTROL_ON);
        }

        return false;
    }

    protected boolean isLegitPlatform(final String platformFromRequestPath) {
        if (StringUtils.isEmpty(platformFromRequestPath)) {
            return false;
        }

        // Exact full names such as "Windows" pass without needing a version.
        if (Arrays.stream(LEGIT_PLATFORM_FULLNAME).anyMatch(platformFromRequestPath::equals)) {
            return true;
        }

        String platformPrefix = null;
        // The first prefix that matches wins, and the rest of the segment after it must be a
        // version.
        for (final String p : LEGIT_PLATFORM_PREFIX) {
            if (platformFromRequestPath.startsWith(p)) {
                platformPrefix = p;
                break;
            }
        }

        if (StringUtils.isEmpty(platformPrefix)) {
            return false;
        }

        // replaceFirst takes the prefix as a regular expression; these prefixes contain no special
        // characters, so it removes the literal text. A bare prefix such as "Debian_" leaves
        // nothing and is rejected.
        String platformVersion = platformFromRequestPath.replaceFirst(platformPrefix, "");
        if (StringUtils.isEmpty(platformVersion)) {
            return false;
        }
        // An update marker is removed before parsing. For example, "RedHat_EL6_U2" leaves "6_U2",
        // which becomes "62" and parses as a number.
        if (platformVersion.contains("_U")) {
            platformVersion = platformVersion.replace("_U", "");
        }

        try {
            Double.parseDouble(platformVersion);
            return true;
        } catch (NumberFormatException ne) {
            // no number (version)
            return false;
        }
    }

    protected boolean isLegitArch(final String archFromRequestPath) {
        if (StringUtils.isEmpty(archFromRequestPath)) {
            return false;
        }

        // An exact, case-sensitive match against the architecture allow list.
        return Arrays.stream(LEGIT_ARCH).anyMatch(archFromRequestPath::equals);
    }

    protected boolean isLegitFilename(final String source) {
        // source must not be null. The ending is checked after lowercasing, so "AGENT.RPM" passes.
        return Arrays.stream(LEGIT_FILENAME_EXT).anyMatch(source.toLowerCase()::endsWith);
    }

    /**
     * get the file extension of given installer package filename. For example,
     * return "rpm" if the fullname is "xxx.rpm", or return "msi" if the
     * fullname is "xxx.msi", or return "tar.gz" if the fullname is "xxx.tar.gz"
     * 
     * @return the file extension of given installer package filename
     */
    protected String getFileExtension(final String installerFullname) {
        // With no dot, pos is -1 and the whole name is returned; for example, "agent" gives
        // "agent" and an empty string gives an empty extension.
        int pos = installerFullname.lastIndexOf('.');
        String extensionName = installerFullname.substring(pos + 1);
        if (extensionName.equals("gz")) {
            // For "a.tar.gz" this finds the dot before "tar", giving "tar.gz", and "a.bff.gz" gives
            // "bff.gz". For "a.gz" there is no earlier dot, and "gz" is kept.
            int pos2 = installerFullname.lastIndexOf('.', pos - 1);
            if (pos2 >= 0) {
                extensionName = installerFullname.substring(pos2 + 1);
            }
        }
        return extensionName;
    }

    private void sendTelemetry(final String method, final String requestURL, final int httpStatusCode, final boolean agentVersionControlEnabled, final AgentInstallerType agentInstallerType,
                               final String requestedPlatform, final String requestedVersion, final AgentInstaller installer, final TenantInfo tenantInfo, final long costInMillis) {
        // Null platform, version, installer and type values become empty strings in the event,
        // while a null tenant gives a null GUID.
        final SoftwareServingTelemetryEvent.Builder event = new SoftwareServingTelemetryEvent.Builder().withRequestURL(method + " " + requestURL).withHttpStatusCode(httpStatusCode)
                .withAgentVersionControlEnabled(agentVersionControlEnabled).withSoftwareType(agentInstallerType == null ? "" : agentInstallerType.name())
                .withRequestedPlatform(requestedPlatform == null ? "" : requestedPlatform).withRequestedVersion(requestedVersion == null ? "" : requestedVersion)
                .withResultedPlatform(installer == null ? "" : installer.getPlatform()).withResultedVersion(installer == null ? "" : installer.getVersion())
                .withTenantGuid(tenantInfo == null ? null : tenantInfo.getTenantGUID()).withDurationInMillis(costInMillis);

        // The builder itself is handed to the publisher; build is called here only for debug
        // logging.
        DSTelemetry.getInstance().publishTelemetryEvent(event);

        if (log.isDebugEnabled()) {
            try {
                // Failures while building the event for the log are ignored, so debug logging
                // cannot change the response.
                log.debug(event.build().toString());
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void sendTelemetry(final String method, final String requestURL, final int httpStatusCode, final AgentInstallerType agentInstallerType) {
        // The short form used for rejections and scripts reports version control as off, leaves
        // out platform, version, installer and tenant, and gives a zero duration.
        sendTelemetry(method, requestURL, httpStatusCode, false, agentInstallerType, null, null, null, null, 0);
    }

    /**
     * Tenants are only resolved for version-control requests; other requests get null, which also
     * keeps version control off. A missing or empty tenantID means T0, and a lookup SQLException
     * or a tenantID that is not a number is logged and gives null.
     */
    private TenantInfo getTenantInfo(final AdvancedHttpServletRequest request) {
        if (!isRequestFromVersionControl(request)) {
            return null;
        }
        if (request != null && !request.isParameterNull("tenantID")) {
            final String tenantID = request.getParameterAsString("tenantID");
            if (StringUtils.isEmpty(tenantID)) {
                return TenantInfo.getT0();
            } else {
                try {
                    // Integer.valueOf throws NumberFormatException for an ID that is not a number,
                    // which is caught with SQLException and ends in null.
                    return Tenants.getTenantInfo(Integer.valueOf(tenantID));
                } catch (SQLException | NumberFormatException ex) {
                    log.error("Unable to load tenant info for tenant id: " + tenantID, ex);
                }
            }
        } else {
            // no tenant parameter means we will use default tenant
            return TenantInfo.getT0();
        }

        return null;
    }

    private void sendFileBack(final HttpServletResponse response, final String parameters[], File file, final String agentVersion) throws IOException, FileNotFoundException {
        final String fileName = file.getName();
        // The download name is the type segment as typed in the URL plus the real extension. For
        // example, "/agent/..." serving "x.rpm" gives "agent.rpm", while "/AGENT/..." gives
        // "AGENT.rpm".
        final String simpleFileName = parameters[1]; // for backward
                                                     // compatibility
        final String extensionName = getFileExtension(fileName);

        response.addHeader("Content-Disposition", "attachment; filename=" + simpleFileName + "." + extensionName);
        AgentInstaller.setContentType(response, fileName);
        // The content length is taken from the file on disk, and the version header is added
        // before the body so both are sent while the response can still change.
        response.setContentLength((int) file.length());

        response.addHeader("DS-Agent-Version", agentVersion);

        // Both streams are closed by try-with-resources. The copy goes in 4 KB chunks until read
        // returns -1.
        try (final OutputStream os = response.getOutputStream(); final FileInputStream fis = new FileInputStream(file);) {
            final byte[] b = new byte[4096];
            int count = 0;
            while ((count = fis.read(b)) != -1) {
                os.write(b, 0, count);
            }
        }
    }

    /**
     * Will get the file for the installer. The file is taken from the disk
     * cache, extracted from the installer package, or stored from the database
     * into a temp directory, depending on the installer type.
     */
    private File getFileToServe(AgentInstaller installer, T0Connection t0connection) throws Exception {
        final Integer id = installer.getAgentInstallerID();
        // The cache is only read under the lock. An entry whose file no longer exists is ignored
        // and the file is produced again below.
        synchronized (diskCachedAgentInstallers) {
            final File cachedInstaller = diskCachedAgentInstallers.get(id);
            if (cachedInstaller != null && cachedInstaller.exists()) {
                return cachedInstaller;
            }
        }

        final String fileName = installer.getName();

        File file;
        // Installers of agent type 6 are served from their package. If no extracted directory
        // exists, the full row is reloaded so the package data is available.
        if (installer.getAgentType() == 6) {
            File extractedPackageDir = installer.getExtractedPackageDirectory(true);
            if (extractedPackageDir == null) {
                // Load the installer again with byte[] data to access the package.
                installer = AgentInstallerPeer.retrieveByPK(id, t0connection);
            }

            // A null file means the package held no usable installer; the exception becomes a 503
            // in processRequest.
            file = installer.getInstallerFromPackage(t0connection, true);
            if (file == null) {
                throw new Exception("Could not find installer package for agent " + installer.getName());
            }

            synchronized (diskCachedAgentInstallers) {
                // cache the installer file
                diskCachedAgentInstallers.put(id, file);
            }

        } else if (installer.getAgentType() == 0 && fileName.startsWith("Agent-AIX") && fileName.endsWith("zip")) {
            // Type 0 installers named "Agent-AIX...zip" are also read from a package, using the
            // pre-Lego extraction.
            File extractedPackageDir = installer.getExtractedPackageDirectory(true);
            if (extractedPackageDir == null) {
                // Load the installer again with byte[] data to access the package.
                installer = AgentInstallerPeer.retrieveByPK(id, t0connection);
            }

            file = installer.getInstallerFromPreLegoPackage(t0connection);
            if (file == null) {
                throw new Exception("Could not find installer package for agent " + installer.getName());
            }

            synchronized (diskCachedAgentInstallers) {
                // cache the installer file
                diskCachedAgentInstallers.put(id, file);
            }
        } else {
            // Legacy or old Agent
            // Not cached extract agent and cache
            file = new File(FolderUtilities.getTempFolder(true) + File.separator + "cachedsoftware" + File.separator + id + File.separator + fileName);

            // The check and the write happen under one lock, so only one request writes a given
            // file. Requests for other installers wait during that time.
            synchronized (diskCachedAgentInstallers) {
                if (diskCachedAgentInstallers.containsKey(id) && file.exists()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Installer ID: " + id + " Name: " + fileName + " is already cached to disk. Responding with the disk file");
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Installer ID: " + id + " Name: " + fileName + " is not cached on disk. Extracting out to disk");
                    }
                    // The row is reloaded with its data before the file is written to disk.
                    installer = AgentInstallerPeer.retrieveByPK(id, t0connection);

                    // Parent directories are created and any existing file is deleted before
                    // storing, so a stale copy not in the map is replaced.
                    file.getParentFile().mkdirs();
                    if (file.exists()) {
                        file.delete();
                    }
                    installer.storeFileOnDisk(file, t0connection);
                    diskCachedAgentInstallers.put(id, file);

                    if (log.isDebugEnabled()) {
                        log.debug("Installer ID: " + id + " Name: " + fileName + " extraction complete");
                    }
                }
            }
        }

        return file;
    }

    /**
     * The URL is ..../software/[software name]/[platform]/[arch]/ and points
     * to the latest installer of the same type and platform as the given one.
     */
    @Deprecated
    public static String getLatestPackageURL(final AdvancedHttpServletRequest request, final Integer installerID, T0Session session) {

        // Returns "" when the installer or a latest version cannot be found, or when any exception
        // is logged.
        try {
            final AgentInstaller installer = AgentInstallerPeer.retrieveByPKNoAgentFile(installerID, session);
            if (installer == null) {
                return "";
            }

            // The latest installer is searched on the same platform and type as the given one.
            final AgentInstaller latestInstaller = SoftwareServlet.getLatestSoftwareNoAgentFile(installer.getPlatform(), getAgentInstallerType(installer), session);
            if (latestInstaller == null) {
                return "";
            }

            return getLatestPackageURL(request, getAgentInstallerType(latestInstaller), latestInstaller.getPlatform());

        } catch (Exception ex) {
            log.warn("Cannot generate latest software URL: ", ex);
        }
        return "";
    }

    /**
     * The URL is ..../software/[software name]/[platform]/[arch]/ where the
     * platform and arch are split from the given platform at its last space.
     */
    @Deprecated
    public static String getLatestPackageURL(AdvancedHttpServletRequest request, AgentInstallerType agentType, String platform) {

        try {
            // With no platform or type, only the bare URL prefix is returned.
            final StringBuilder url = new StringBuilder(ManagerGlobals.getUrlPrefix(request));
            if (null == platform || platform.isEmpty() || agentType == null) {
                return url.toString(); // returning a URL for a non-existing
                // file
            }

            url.append("/software/");

            url.append(agentType.getPathString()).append('/');
            // Splits at the last space. For example, "RedHat_EL6 x86_64" gives
            // ".../software/agent/RedHat_EL6/x86_64/". No space, or a space at index 0, returns
            // "".
            final int spaceIndex = platform.lastIndexOf(' ');
            if (spaceIndex <= 0) {
                return "";
            }

            url.append(platform.substring(0, spaceIndex));
            url.append("/");
            url.append(platform.substring(spaceIndex + 1));
            url.append("/");

            return url.toString();
        } catch (Exception ex) {
            log.warn("Cannot generate latest software URL: ", ex);
        }
        return "";

    }

    /**
     * Directly get from the database the agent file of a platform This should
     * get the latest version of the agent
     * 
     * @param platform
     * @param agentType
     * @param session
     * @return the latest installer, or null if none is found
     * @throws SQLException
     */
    private static AgentInstaller getLatestSoftwareNoAgentFile(String platform, AgentInstallerType agentType, T0Session session) throws SQLException {
        final Criteria crit = new Criteria();
        int dbAgentType = -1;
        String version;
        if (agentType == AgentInstallerType.AGENT) {
            // Loaded once into a static field and shared by all instances; later changes to the
            // setting are not read again.
            if (isDSaaS == null) {
                // The code treats an environment setting value of 2 as DSaaS.
                isDSaaS = Boolean.valueOf(Settings.loadSystemSettingAsInt(SystemSettingHidden.environment, session) == 2);
                if (log.isDebugEnabled()) {
                    log.debug("Provide LTS agent if this is DSaaS?: " + String.valueOf(isDSaaS));
                }
            }

            // search for LegacyAgentV2/LegoAgent first
            dbAgentType = 6;

            // DSaaS uses the latest LTS version; otherwise the latest version of any kind is used.
            if (isDSaaS) {
                version = AgentInstallerPeer.getLatestLtsSoftwareVersion(platform, dbAgentType, session);
            } else {
                version = AgentInstallerPeer.getLatestSoftwareVersion(platform, dbAgentType, session);
            }
            // Falls back to agent type 0 only when no type 6 version exists for the platform.
            if (version == null) {
                // no LegacyV2Agent found or LegoAgent found
                // search for LegacyAgentV1
                dbAgentType = 0;

                if (isDSaaS) {
                    version = AgentInstallerPeer.getLatestLtsSoftwareVersion(platform, dbAgentType, session);
                } else {
                    version = AgentInstallerPeer.getLatestSoftwareVersion(platform, dbAgentType, session);
                }
            }
        } else {
            // These numbers match the mapping in getAgentInstallerType. Any other type, such as
            // DEPLOYMENTSCRIPT, keeps -1 for the version query.
            if (agentType == AgentInstallerType.APPLIANCE) {
                dbAgentType = 3;
            } else if (agentType == AgentInstallerType.GW) {
                dbAgentType = 1;
            } else if (agentType == AgentInstallerType.FD) {
                dbAgentType = 2;
            } else if (agentType == AgentInstallerType.RELAY) {
                dbAgentType = 4;
            }
            version = AgentInstallerPeer.getLatestSoftwareVersion(platform, dbAgentType, session);
        }

        // No version means no matching installer, so the caller gets null.
        if (null == version) {
            log.debug("Version not found.");
            return null;
        }

        // The version is converted to the comparable form defined for in-service upgrades before
        // it is matched against the Version column, together with the agent type and platform.
        crit.where("AgentType", dbAgentType) // matches the AgentType
                .where(Where.AND, new Where("Version", StringUtilities.toComparableVersionForInServiceUpgrade(UpgradeTaskRegistries.getT0PostDbUpgradeRegistry(),
                        AgentInstallerVersionUpgradeTask.class, version))) // latest Version
                .where(Where.AND, new Where("Platform", platform)); // matches the platform
        final List<AgentInstaller> installers = AgentInstallerPeer.doSelectNoAgentFile(crit, session);
        // Only the first matching row is returned when several match.
        if (installers.size() > 0) {
            return installers.get(0);
        }
        log.debug("File not found.");
        return null;
    }

    /**
     * 
     * @param platform
     * @param agentVersion
     *            - the specify version of agent
     * @param session
     * @return- the specified agent or null or an exception
     * @throws SQLException
     */
    private static AgentInstaller getSpecificSoftwareNoAgentFile(String platform, String agentVersion, T0Session session) throws SQLException {
        // try LegoAgent first
        Criteria crit = new Criteria();
        // The exact comparable version is tried with agent type 6 first; type 0 is tried only when
        // that finds nothing.
        crit.where("AgentType", 6) // matches the AgentType
                .where(Where.AND, new Where("Version", StringUtilities.toComparableVersion(agentVersion))) // Version equal to the given version
                .where(Where.AND, new Where("Platform", platform)); // matches the platform
        List<AgentInstaller> installers = AgentInstallerPeer.doSelectNoAgentFile(crit, session);
        if (installers.size() > 0) {
            return installers.get(0);
        }

        // Legacy Agent
        crit = new Criteria();
        // A new Criteria is built so the type 6 conditions are not carried over into the type 0
        // query.
        crit.where("AgentType", 0) // matches the AgentType
                .where(Where.AND, new Where("Version", StringUtilities.toComparableVersion(agentVersion))) // Version equal to the given version
                .where(Where.AND, new Where("Platform", platform)); // matches the platform
        installers = AgentInstallerPeer.doSelectNoAgentFile(crit, session);
        if (installers.size() > 0) {
            return installers.get(0);
        }

        if (log.isDebugEnabled()) {
            log.debug("File not found.");
        }
        return null;

    }

    @Deprecated
    public static AgentInstallerType getAgentInstallerType(AgentInstaller agentInstaller) {
        // Types 0 and 6 both map to AGENT, the reverse of the queries above. An unknown type
        // throws, which getLatestPackageURL catches and turns into "".
        switch (agentInstaller.getAgentType()) {
        case 0:
        case 6:
            return AgentInstallerType.AGENT;
        case 1:
            return AgentInstallerType.GW;
        case 2:
            return AgentInstallerType.FD;
        case 3:
            return AgentInstallerType.APPLIANCE;
        case 4:
            return AgentInstallerType.RELAY;
        default:
            throw new IllegalArgumentException("Unknown agent installer type " + agentInstaller.getAgentType());
        }
    }

}
