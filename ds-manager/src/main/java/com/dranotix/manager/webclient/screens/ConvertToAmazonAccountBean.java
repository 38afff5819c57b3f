/*
 * Runs a modal wizard that migrates a host group's Amazon cloud from a region to an account in the
 * background. Leaving the intro page starts a daemon thread that does the migration and reports
 * through a Progress entry keyed by the wizard's GUID. The thread stores its outcome in a static
 * map under that same GUID. Leaving the progress page removes the outcome into this bean, where
 * isSuccess and getErrorMessage read it. The map is synchronized because the worker thread writes
 * it while request threads read it.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.HostGroup;
import com.dranotix.manager.core.db.HostGroupPeer;
import com.dranotix.manager.webclient.FlowWizardModelBean;
import com.dranotix.manager.webclient.ModalWizardBean;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.manager.core.cloud.amazon.AmazonUtilities;
import com.pelsavio.manager.core.cloud.amazon.exception.InsufficientPermissionsException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConvertToAmazonAccountBean extends ModalWizardBean {

	
    public static final int DIALOG_DEFAULT_WIDTH  = 400;
    public static final int DIALOG_DEFAULT_HEIGHT = 200;
    
    /**
     * Shared by all wizard instances. An entry lives from the moment the thread finishes until
     * next() from the progress page removes it.
     */
    private static Map<String, Result> results = Collections.synchronizedMap( new HashMap <String, Result>());

    public static final String PAGE_INTRO    = "Intro";
    public static final String PAGE_PROGRESS = "Progress";
    public static final String PAGE_RESULTS  = "Results";
    /**
     * Pages run Intro, Progress, Results, then Close.
     */
    public static FlowWizardModelBean.Flow FLOW =
        new FlowWizardModelBean.Flow(
            new String[]  { PAGE_INTRO,      PAGE_PROGRESS,      PAGE_RESULTS,      "Close" },
            new int[]     { 0 },
            new int[]     { 1 },
            new int[]     { 2 });

    
    /**
     * Read from the hostGroupID request parameter in loadData and handed to the worker thread.
     */
    private Integer  hostGroupID = null;
    /**
     * Null until the progress page has been left.
     */
    private Result result = null;

	@Override
	public boolean canBegin() throws ModelException {
        // Only users with the cloud-management right may open the wizard.
        if (!can(Rights.Right.MANAGE_CLOUD))
            return false;

        return true;
	}

	@Override
	public String getStartingPage()
    {
        return PAGE_INTRO;
    }

    @Override
    public void loadData()
        throws ModelException
    {
        hostGroupID = getParameterAsInteger("hostGroupID");
    }

    @Override
    public void next(String fromPage, String toPage) throws ValidationException
    {
        // Intro to Progress starts the work; Progress to Results collects its result.
        if (fromPage.equals(PAGE_INTRO))
        {
            startConvertToAmazonAccountThread();
        }
        else if (fromPage.equals(PAGE_PROGRESS))
        {
        	// Removing the entry, rather than only reading it, keeps finished results from piling
        	// up in the shared map. If the thread has not stored one yet, result stays null.
        	result = results.remove(getGuid());
        }
    }

    @Override
    public FlowWizardModelBean.Flow getFlow()
    {
        return FLOW;
    }

    public Integer getHostGroupID()
    {
    	return hostGroupID;
    }
    
    /**
     * Reports failure while no result is held.
     */
    public boolean isSuccess() {
    	if (result != null) {
    		return result.isSuccess();
    	} else {
    		return false;
    	}
    }
    
    /**
     * Empty while no result is held.
     */
    public String getErrorMessage() {
    	if (result != null) {
    		return result.getErrorMessage();
    	} else {
    		return "";
    	}
    }
    
    private void startConvertToAmazonAccountThread()
    {
        // The thread and the browser-side monitor share this GUID-keyed progress entry.
        Progress progress = ProgressPool.getInstance(getGuid());
        ConvertToAmazonAccountThread tenantCreationThread = new ConvertToAmazonAccountThread(hostGroupID, progress, context);
        // A daemon thread, so a running conversion does not keep the JVM alive at shutdown.
        tenantCreationThread.setDaemon(true);
        tenantCreationThread.start();
        
        // Asks the modal page to start its progress monitor when it loads.
        onloadCustomForModal("startProgressCreationMonitor();");
    }
    
    public static void setResult(String guid, Result result) {
    	results.put(guid, result);
    }
    
    public static class ConvertToAmazonAccountThread extends DSMLogThread
    {
        protected static final Log log = LogFactory.getLog(ConvertToAmazonAccountThread.class);

        Integer hostGroupID = null;
        Progress progress = null;
        UserContext context = null;

        public ConvertToAmazonAccountThread(Integer hostGroupID, Progress progress, UserContext context)
        {
            super(context);

            this.hostGroupID = hostGroupID;
            this.progress = progress;
            this.context = context;
        }
        
        @Override
        public void run() 
        {
        	// Starts as a success; only the catch block below marks a failure.
        	Result result = new Result();
        	try {
        		HostGroup hostGroup = null;
        		// The connection is closed before the migration call, which receives only the
        		// context.
        		try (TNConnection connection = context.beginConnection()) {
        			hostGroup = HostGroupPeer.retrieveByPK(hostGroupID, connection);
        		}
        		AmazonUtilities.migrateRegionToAccount(hostGroup.getCloudID(), context);
        	} catch (Exception e) {
        		log.warn("Failed to upgrade to Amazon Account", e);

        		result.setSuccess(false);
        		ResourceManager rm = ManagerGlobals.getCoreRM(context);
                // Missing permissions produce a message naming the permission. Validation errors
                // use their own localized text, and anything else gets a generic message.
                if (e instanceof InsufficientPermissionsException) {
            		InsufficientPermissionsException ipe = (InsufficientPermissionsException) e;
            		result.setErrorMessage(rm.format("error.amazon.permissionError", new Object[]{ipe.getMissingPermission()}));
                } else if (e instanceof ValidationException) {
                	ValidationException v = ((ValidationException) e);
                	result.setErrorMessage(v.getMessage(rm.getLocale()));
                } else {
            		result.setErrorMessage(rm.getString("convertToAmazonAccount.failureGeneric"));
                }
        	} finally {
        		// Placed in finally so the result is stored and the progress completes even after
        		// a failure, which lets the wizard move on.
        		setResult(progress.getGuid(), result);
        		progress.setComplete();
        	}
        }
    	
        
    }
	

    public static class Result {
    	private boolean success = true;
    	private String errorMessage = "";
		public boolean isSuccess() {
			return success;
		}
		public void setSuccess(boolean success) {
			this.success = success;
		}
		public String getErrorMessage() {
			return errorMessage;
		}
		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

    }
}
