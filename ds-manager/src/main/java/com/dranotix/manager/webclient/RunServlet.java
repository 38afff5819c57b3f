package com.dranotix.manager.webclient;

import bsh.Interpreter;

import com.dranotix.commoncore.util.FileUtilities;
import com.dranotix.commoncore.webclient.util.AdvancedHttpServletRequest;
import com.dranotix.commoncore.webclient.util.AuthenticationException;
import com.dranotix.commoncore.webclient.util.LimitedHttpServletRequest;
import com.dranotix.manager.core.util.FolderUtilities;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.mt.UserContext;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet class for running a BeanShell script with the incoming form parameters available.
 */
public class RunServlet extends CommonServlet {

	/** Unique Serial ID */
	private static final long serialVersionUID = 1L;
	/** Local Log instance for this class. */
	protected static final Log log = LogFactory.getLog(RunServlet.class);

	/**
	 * Ensures that the current HTTP Request is authenticated and conforms to the security requirements for this servlet.
	 */
	@Override
	public UserContext authenticate(final LimitedHttpServletRequest pRequest, final HttpServletResponse pResponse) throws AuthenticationException,
			IOException {
		// Unless developer, editor or tester mode is on, the servlet answers 404 as if it did not
		// exist.
		if (!Globals.get().isDeveloperMode() && !Globals.get().isEditorMode() && !Globals.get().isTesterMode()) {
			pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
			throw new AuthenticationException("This servlet requires a special mode to be enabled");
		}
		// Nothing downstream here needs a user context.
		return null; // no user context to return.
	}

	/**
	 * Processes the HTTP Request by loading the requested script and executing it using BeanShell.
	 */
	public void processRequest(final AdvancedHttpServletRequest pRequest, final HttpServletResponse pResponse, final UserContext pUserContext)
			throws IOException, ServletException {
		// Cheat and just extract the script name from the URL instead of passing in a cmd arg.
		final String lURI = pRequest.getRequestURI();
		final String lScriptName = lURI.substring(lURI.lastIndexOf("/") + 1, lURI.lastIndexOf("."));

		pResponse.setContentType("text/plain");

		// Run the script
		try {
			// Determine the full path of the script file
			final String lDirectory = FolderUtilities.getScriptsFolder(true);
			final String lFilename = lDirectory + lScriptName + ".script";
			final File lBaseFolder = new File(lDirectory).getCanonicalFile();
			// Canonical paths resolve ".." and symbolic links before the check. Path.startsWith
			// compares whole components, so "/scripts2" does not count as inside "/scripts".
			final File lScriptFile = new File(lFilename).getCanonicalFile();
			if (!lScriptFile.toPath().startsWith(lBaseFolder.toPath())) {
				throw new IOException("Script is not within the scripts folder: " + lScriptName);
			}

			// Load the file contents using the FileUtilities helper method.
			final byte[] lFileContents = FileUtilities.getFileContents(lFilename);

			// Create a new interpreter
			final Interpreter lInterpreter = new Interpreter();

			// Extract the incoming form data.
			// Within the script, each parameter is available as "request.<name>" with its corresponding value(s).
			final Map<String, String[]> lParameters = pRequest.getParameterMap();
			// A parameter with one value reaches the script as a String; any other count,
			// including zero, reaches it as a String[].
			for (String lName : lParameters.keySet()) {
				final String[] lValue = lParameters.get(lName);
				if (lValue.length == 1) {
					lInterpreter.set("request." + lName, lValue[0]);
				} else {
					lInterpreter.set("request." + lName, lValue);
				}
			}

			// Run the script
			lInterpreter.eval(new String(lFileContents));

			// Every request will send back a flag value indicating that the script was run properly.
			pResponse.getWriter().print("1");
		} catch (final Exception ex) {
			// Any failure, including a script outside the folder, answers "0"; "1" is sent only
			// when eval returns normally.
			log.error("Unable to execute " + lScriptName + ".script: " + ex.getMessage(), ex);

			// Every request will send back a flag value indicating that the script was not run properly.
			pResponse.getWriter().print("0");
		}
	}
}
