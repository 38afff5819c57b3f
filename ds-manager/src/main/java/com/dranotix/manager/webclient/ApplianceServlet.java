package com.dranotix.manager.webclient;

import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.EsxVersionInfo;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.virtualization.vmware.AppliancePackage;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.telemetry.ApplianceServletTelemetryEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles two URL shapes: paths containing "/NSX/" serve files of the latest appliance, and
 * /appliance/<guid>/<disk>/... serves a VMDK from a cached package.
 */
public class ApplianceServlet extends CommonServlet {

    // ==================== Data Members ========================================

    /**
     * automatic serial uid
     */
    private static final long serialVersionUID = 1L;

    protected static final Log log = LogFactory.getLog(ApplianceServlet.class);

    private static final String DSVA_FILE_PREFIX = "dsva";

	public static final int TYPE_OVF = 0;

	public static final int TYPE_VMDK = 1;

	// ==================== Public Methods ======================================

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.dranotix.manager.webclient.CommonServlet#init(javax.servlet.ServletConfig
	 * )
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.dranotix.manager.webclient.CommonServlet#authenticate(com.dranotix
	 * .commoncore.webclient.util.LimitedHttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	public UserContext authenticate(LimitedHttpServletRequest request,
			HttpServletResponse response) throws AuthenticationException,
			IOException {
		return null;
	}

	@SuppressWarnings(value = { "ldt" })
	public void processRequest(AdvancedHttpServletRequest request,
			HttpServletResponse response, UserContext context)
			throws IOException, ServletException {
		String uri = request.getRequestURI();
		if (log.isDebugEnabled()) {
			log.debug("Request: " + uri);
		}

		// Each NSX request builds a new package with a new GUID and caches it. getApplianceDir
		// runs twice, so extractToDisk is called twice.
		if (uri.contains("/NSX/")) {
			AppliancePackage ap = null;
			File baseDirForAppliance = null;
	        T0Connection t0connection = null;
	        Context t0Context = null;

			String[] parts = uri.split("/");
			try {
				// Get the latest appliance to download.
	            t0Context = Tenants.getT0SystemContext();
	            t0connection = t0Context.beginT0Connection();
	            List<String> supportedPlatforms = EsxVersionInfo.getSupportedAppliancePackagePlatforms("5.5");
				ap = getAppliancePackage(null, supportedPlatforms, t0connection);
				baseDirForAppliance = getApplianceDir(supportedPlatforms, null, t0connection);
			} catch (Exception e) {
				throw new ServletException("Error loading appliance data", e);
			} finally {
				if (t0Context != null) {
					// The connection is closed before streaming; the file is then read from disk
					// only.
					t0Context.close(t0connection);
				}
			}

			// A trailing '/' yields an empty name, which fails the extension checks below.
			String fileName = parts[parts.length - 1];
			log.info("File name to download with :" + fileName);

			File file;

			// Make sure that the request fileName is allowed to download. VA or
			// VMDK file is allowed.
			String fileExt = FilenameUtils.getExtension(fileName);
			String [] extArray = new String[] {SupportedExtension.OVF.getExtension(),
							SupportedExtension.CERT.getExtension(),
							SupportedExtension.MF.getExtension()};
			// .ovf, .cert and .mf files must start with "dsva"; any .vmdk name is accepted.
			// Anything else is logged and returns without an error status or body.
			if (fileName.startsWith(DSVA_FILE_PREFIX) && checkIfFileHasExpectedExtension(fileExt, extArray)) {
				file = ap.getFile(fileName);
			}
			else if (fileExt.equals(SupportedExtension.VMDK.getExtension())) {
				file = ap.getVMDKFile(fileName);
			}
			else {
				log.warn("Not allow to download the file: " + fileName);
				return;
			}

			// Canonical paths resolve ".." and links, so a name that resolves outside the
			// extracted directory gets 400. A null file or a directory is also rejected.
			if (!isApplianceFilePathValid(baseDirForAppliance, file)) {
				log.error("Unexpected URI to download appliance files.");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			for ( SupportedExtension extension : SupportedExtension.values()) {
				if ( fileExt.equals(extension.getExtension())) {
					response.setContentType(extension.getContentType());
					break;
				}
			}

			response.setDateHeader("Expires", System.currentTimeMillis());
			response.setDateHeader("Last-Modified", System.currentTimeMillis());
			response.setHeader("Cache-Control", "public,max-age=604800");
			response.setDateHeader("Date", System.currentTimeMillis());
			response.setHeader("Content-Length", Long.toString(file.length()));

			OutputStream os = response.getOutputStream();

			FileInputStream fis = null;

			try {
				fis = new FileInputStream(file);
				byte[] b = new byte[4096];
				int count = 0;
				while ((count = fis.read(b)) != -1) {
					os.write(b, 0, count);
				}
			} finally {
				// A null stream means the FileInputStream constructor threw. 404 is sent and the
				// exception still propagates. Telemetry runs on both paths with the status current
				// at that point.
				if (fis != null) {
					fis.close();
				} else {
					// return 404 here
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
	        	sendServletTelemetryEvent(uri, response.getStatus(), ap);
			}

			return;
		}

		// The segment after "appliance" is the GUID and the next one the disk index. If either is
		// missing, the array index throws; a non-numeric index makes parseInt throw
		// NumberFormatException.
		String guid = "";
		int diskNumber = 0;
		String [] parts = uri.split("/");
		for(int i = 0; i < parts.length; i++){
			if(parts[i].equals("appliance")){
				guid = parts[i+1];
				diskNumber = Integer.parseInt(parts[i+2]);
				break;
			}
		}

		// No "appliance" segment in the URI.
		if (guid.length() == 0) {
			throw new ServletException("Invalid Request");
		}

		//look for guid in the cache
		AppliancePackage ap = AppliancePackage.getAppliancePackage(guid);

		response.setContentType("application/octet-stream");
		response.setDateHeader("Expires", System.currentTimeMillis());
		response.setDateHeader("Last-Modified", System.currentTimeMillis());
		response.setHeader("Cache-Control", "public,max-age=604800");
		response.setDateHeader("Date", System.currentTimeMillis());

		// Unknown GUID, index past the end or a missing file gives an empty body with status
		// unchanged. A negative index reaches the array and throws.
		if (ap == null || diskNumber >= ap.getVMDKFiles().length
				|| !ap.getVMDKFiles()[diskNumber].exists()) {
			byte[] bytes = new byte[0];
			response.setContentLength(bytes.length);
			response.getOutputStream().write(bytes);
			log.warn("Attempt to download vmdk file from invalid GUID");
		}
		//found with an existing vmdk, write to stream
		else {
			//total
			long total = ap.getVMDKFiles()[diskNumber].length();
			response.setHeader("Content-Length", Long.toString(total));

			//the response stream
			OutputStream os = response.getOutputStream();

			//read the file from disk and write to stream
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(ap.getVMDKFiles()[diskNumber]);
				int count = 0;
				byte[] b = new byte[4096];
				while ((count = fis.read(b)) != -1) {
					// Progress is stored once per chunk of up to 4096 bytes, before that chunk is
					// written.
					synchronized (ap) {
						ap.setBytesDownloaded(ap.getBytesDownloaded() + count);
						ap.update();
					}
					os.write(b, 0, count);
				}
			} finally {
				if (fis != null) {
					fis.close();
				}
			}

			// Counted only when the whole file was streamed without an exception.
			synchronized (ap) {
				ap.setVMDKFilesComplete(ap.getVMDKFilesComplete() + 1);
			}

			if (log.isTraceEnabled()) {
				log.trace("Download Complete");
			}
		}
	}

	/**
	 * check that the file is not a directory and lies within baseDir.
	 */
	protected static boolean isApplianceFilePathValid(File baseDir, File file) {
		try {
			if ((baseDir == null) || (file == null) || (file.isDirectory())) {
				return false;
			}
			return file.getCanonicalPath().startsWith(baseDir.getCanonicalPath());
		} catch (IOException e) {
			log.error("Cannot get caononical path for target appliance file or folder. ", e);
		}
		return false;
	}

	private static boolean checkIfFileHasExpectedExtension(String extension, String [] extensionList) {
		return Arrays.stream(extensionList)
				.anyMatch(extension::equals);
	}

	/**
	 * Extracts the latest appliance for the given platforms and throws if there is none. The
	 * version is copied onto ap only when ap is non-null.
	 */
	private static File getApplianceDir(List<String> supportedPlatforms, AppliancePackage ap, T0Session session) throws Exception {
		AgentInstaller appliance = AgentInstallerPeer.getLatestAppliance(supportedPlatforms, session);
		if (appliance == null) {
			throw new Exception("No Appliance found.");
		}
		File dir = appliance.extractToDisk(session);
		if (ap != null) {
			ap.setApplianceVersion(new AgentVersion(appliance.getVersion()));
		}
		return dir;
	}

	/**
	 * Every call creates a new GUID and caches the package under it only after the OVF is read.
	 * Files are sorted, so disk numbers follow name order. Example: with a null urlPrefix, GUID G,
	 * and "disk2.vmdk" as the second VMDK, the URL is "/appliance/G/1/disk2.vmdk", which
	 * processRequest parses back into G and 1.
	 */
	public static AppliancePackage getAppliancePackage(String urlPrefix, List<String> supportedPlatforms, T0Session session) throws Exception {

		//a random cache key
		String guid = new GUIDGenerator().toString();

		//container
		AppliancePackage ap = new AppliancePackage();
		ap.setGuid(guid);
		ap.setOvf("");

		File dir = getApplianceDir(supportedPlatforms, ap, session);
		ap.setBaseDir(dir);

		List<File> vmdkFiles = new ArrayList<File>();
		List<String> vmdkURLs = new ArrayList<String>();

		//parse the files from the dir for OVF and vmdks
		int diskNumber = 0;
		// listFiles returns null when dir is not a readable directory, and Arrays.asList then
		// throws NullPointerException.
		List<File> files = Arrays.asList(dir.listFiles());
		Collections.sort(files);
		for (File file : files) {
			// If several .ovf files exist, the last one in sort order wins.
			if (file.getName().endsWith(".ovf")) {
				ap.setOvf(new String(FileUtilities.getFileContents(file), "UTF-8"));
			}

			if (file.getName().endsWith(".vmdk")) {
				vmdkFiles.add(file);
				ap.setTotalBytes(ap.getTotalBytes() + file.length());
				vmdkURLs.add( (urlPrefix != null ? urlPrefix : "") + "/appliance/" + guid + "/" + diskNumber + "/" + file.getName());
				diskNumber++;
			}
		}

		// A missing or empty OVF throws, and the package is not cached.
		if (ap.getOvf().length() == 0) {
			throw new Exception("Unable to find/read ovf file for request.");
		}

		ap.setVMDKFiles(vmdkFiles.toArray(new File[0]));
		ap.setUrlsToVMDK(vmdkURLs.toArray(new String[0]));
		ap.setPercentageDownloaded(0);

		if (log.isTraceEnabled()) {
			log.trace("Appliance Package Requested:");
			log.trace("OVF: " + ap.getOvf());
			log.trace("VMDKS:");
			for (int i = 0; i < ap.getVMDKFiles().length; i++) {
				log.trace(ap.getUrlsToVMDK()[i] + " = "
						+ ap.getVMDKFiles()[i].getAbsolutePath());
			}
		}

		//put in cache
		AppliancePackage.setAppliancePackage(ap);

		return ap;
	}

    /**
     * Maps a file extension to the content type sent for it. Matching uses equals, so it is
     * case-sensitive.
     */
    public enum SupportedExtension {
		OVF("ovf", "application/vmware"),
		MF("mf", "text/cache-manifest"),
		CERT("cert", "application/x-x509-user-cert"),
		VMDK("vmdk", "application/octet-stream");

    	private String extension;
    	private String contentType;

    	SupportedExtension(String ext, String type){
    		this.extension = ext;
    		this.contentType = type;
    	}

    	public String getExtension(){
    		return this.extension;
    	}

    	public String getContentType(){
    		return this.contentType;
    	}
    }

	/**
	 * The version stays null when no package is given.
	 */
	private void sendServletTelemetryEvent(String uri, int status, AppliancePackage ap) {

		String appliancePackageVersion = null;

		if (ap != null) {
			appliancePackageVersion = ap.getApplianceVersion().toString();
		}

		DSTelemetry.getInstance().publishTelemetryEvent(
				new ApplianceServletTelemetryEvent.Builder()
						.withRequestURI(uri)
						.withHttpStatusCode(status)
						.withLatestApplianceVersion(appliancePackageVersion)
		);
	}
}
