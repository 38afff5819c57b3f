/*
 * Runs a four-step web wizard that uploads an installer package, validates and signature-checks
 * it, imports it on a background thread while a progress monitor runs, and then shows whether the
 * import succeeded. Each postback re-reads the wizard fields from request parameters, but the
 * uploaded file's path and the import result are kept in the Security object cache under two GUIDs
 * that reset() creates. Step 0 writes the upload to the temp folder and caches its path. Step 1
 * starts PerformSoftwareImportThread, which stores the file and caches the import outcome, and
 * steps 2 and 3 read that outcome back. Temporary files are deleted on error, on cancel, on close
 * and after a successful store.
 */
package com.dranotix.manager.webclient.screens;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.DateUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.helpers.Progress;
import com.dranotix.commoncore.webclient.helpers.ProgressPool;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.AgentVersionInfo;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.command.AgentInstallerStoreCommand;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.SoftwareUpdateEntryPeer;
import com.dranotix.manager.core.general.CredentialManager;
import com.dranotix.manager.core.general.exceptions.FileExistsValidationException;
import com.dranotix.manager.core.general.exceptions.FileNotSignedValidationException;
import com.dranotix.manager.core.general.exceptions.TimestampExpiredValidationException;
import com.dranotix.manager.core.general.exceptions.TimestampMissingValidationException;
import com.dranotix.manager.core.help.HelpUpdateTask;
import com.dranotix.manager.core.security.Security;
import com.dranotix.manager.core.util.FolderUtilities;
import com.dranotix.manager.core.util.JarFileUtilities;
import com.dranotix.manager.webclient.WizardModelBean;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Globals;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.DSMLogThread;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NewInstallerWizardBean extends WizardModelBean {

    /**
     * File name of the upload with any directory part removed; it is also passed to the store
     * command as the installer name.
     */
    private String installerName;
    /**
     * Full path of the upload in the temp folder. Unlike the other fields it is not posted back,
     * so later steps recover it from the cache under filenameGUID.
     */
    private String tempFileName;
    private String platform;
    private String visiblePlatform;
    private String version;
    private String fingerprint;
    private String signedBy;
    /**
     * Holds one of the JarFileUtilities TIMESTAMP_ constants. It starts as TIMESTAMP_MISSING and
     * changes only when the signature check reports OK or expired.
     */
    private int timestampStatus;
    private boolean imported;
    /**
     * True when the signature check reported no problem, or only a missing or expired timestamp.
     */
    private boolean isSignedCorrectly;
    /**
     * Cache key for tempFileName. reset() regenerates it, so each fresh wizard gets its own entry.
     */
    private String filenameGUID;
    /**
     * Cache key under which the import thread stores its Boolean result for steps 2 and 3.
     */
    private String summaryGUID;

    /**
     * Sets the same blank state as reset(), except that the GUIDs stay empty until reset() runs on
     * the first request that is not a postback.
     */
    public NewInstallerWizardBean() {
        installerName = "";
        tempFileName = "";
        platform = "";
        visiblePlatform = "";
        version = "";
        fingerprint = "";
        signedBy = "";
        timestampStatus = JarFileUtilities.TIMESTAMP_MISSING;
        imported = false;
        isSignedCorrectly = false;
        filenameGUID = "";
        summaryGUID = "";
    }

    /**
     * Handles one request: checks rights, restores the posted state, runs the command for the
     * current step, and then sets the buttons for the step that results. Every return is true;
     * validation failures in step 0 are shown through setMessage rather than thrown.
     */
    @Override
    public boolean processRequest() throws ModelException {
        // Without the rights the request ends here, so no step runs and no button state is set.
        if (!canImportSoftware(context)) {
            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
            return true;
        }

        if (isPostback()) {
            // The GUIDs must come back with each postback, because the cached file path and import
            // result can be found only by them.
            setStep(getParameterAsInt("step"));
            this.installerName = getParameterAsString("installerName");
            this.platform = getParameterAsString("platform");
            this.visiblePlatform = getParameterAsString("visiblePlatform");
            this.version = getParameterAsString("version");
            this.fingerprint = getParameterAsString("fingerprint");
            this.signedBy = getParameterAsString("signedBy");
            this.timestampStatus = getParameterAsInt("timestampStatus");
            this.filenameGUID = getParameterAsString("filenameGUID");
            this.summaryGUID = getParameterAsString("summaryGUID");
            this.isSignedCorrectly = getParameterAsBoolean("isSignedCorrectly");
            // BACK deletes the file cached under the old filenameGUID before reset() creates new
            // GUIDs, after which that path is no longer looked up.
            if (isCommand("BACK")) {
                // defaultString turns a missing cache entry into a blank path, because new
                // File(null) throws NullPointerException.
                new File(StringUtils.defaultString((String) Security.getCachedObject(context, filenameGUID))).delete();
                setStep(0);
                reset();
            } else if (isCommand("CANCEL")) {
                // Cancel removes the uploaded file before the window closes. onloadClose deletes
                // the same path again, which does nothing once the file is gone.
                tempFileName = StringUtils.defaultString((String) Security.getCachedObject(context, filenameGUID));
                try {
                    File tempFile = new File(tempFileName);
                    tempFile.delete();
                } catch (Exception ex) {
                    log.error(ex.toString());
                }
                onloadPostOpener();
                onloadClose();
            } else if (isCommand("NEXTORFINISH")) {
                // Step 0 saves the upload, derives its metadata and rejects it before anything is
                // cached. On any failure the step stays at 0.
                if (getStep() == 0) {
                    File tempFile;
                    try {
                        FileItem fileItem;

                        List<FileItem> fileItemList = getFileItems();
                        // Only the first uploaded item is used; any extra items are ignored.
                        if (fileItemList.isEmpty()) {
                            throw new Exception(rm.getString("error.installerNoPackageSelected"));
                        }
                        fileItem = fileItemList.get(0);
                        // getName drops any client-side directory, so an item named dir/pkg.zip
                        // gives pkg.zip, and the write below stays inside the temp folder.
                        installerName = FilenameUtils.getName(fileItem.getName());

                        if ((installerName == null) || (installerName.equals(""))) {
                            throw new Exception(rm.getString("error.installerNoPackageSelected"));
                        }
                        // The path is built by plain concatenation, so the temp folder string must
                        // end in a separator for the file to land inside it.
                        String tempDirectory = FolderUtilities.getTempFolder(true);
                        tempFileName = tempDirectory + installerName;

                        tempFile = new File(tempFileName);
                        fileItem.write(tempFile);

                        // Platform, display platform and version are all parsed from the file
                        // name, not from the package contents.
                        platform = StringUtilities.getPlatformFromInstallerName(installerName);
                        visiblePlatform = StringUtilities.getVisiblePlatformFromInstallerName(installerName);
                        version = StringUtilities.getVersionFromInstallerName(installerName);

                        // type 8: online help package
                        if (AgentInstallerPeer.getType(installerName) == 8 && !HelpUpdateTask.isNewerUpgradeableOnlineHelpVersion(version, context)) {
                            throw new Exception(rm.getString("error.installerNotRecommendedOnlineHelpPackage"));
                        }

                        // The SHA1 fingerprint is computed before name validation so that it can
                        // be passed to validateInstallerName along with the parsed name fields.
                        fingerprint = CredentialManager.getFingerprint(tempFile, "SHA1", true);
                        T0Connection connection = null;
                        try {
                            connection = context.beginT0Connection();
                            AgentInstallerPeer.validateInstallerName(installerName, platform, version, fingerprint, connection);
                        } catch (FileExistsValidationException fileExistsEx) {
                            try {
                                tempFile.delete();
                            } catch (Exception ex) {
                                log.error(ex.toString());
                            }
                            throw fileExistsEx;
                        } catch (ValidationException ex) {
                            try {
                                tempFile.delete();
                            } catch (Exception innerEx) {
                                log.error(innerEx.toString());
                            }
                            throw ex;
                        } finally {
                            context.close(connection);
                        }

                        // Type 6 packages must also pass a compatibility check against this
                        // manager. The error message names the package, this manager's short
                        // version and the minimum version the package needs.
                        int agentInstallerType = AgentInstallerPeer.getType(installerName);
                        if (agentInstallerType == 6 && !AgentInstaller.isDSMVersionCompatible(tempFile)) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.agentInstallerNotCompatibleWithDSMVersion").setFormatObjects(
                                    new Object[] {
                                        installerName,
                                        Version.shortProductVersionString(),
                                        AgentInstaller.getMinimumDSMVersion(tempFile)
                                    }));
                        }

                        // Packages of types 7 and 6 must also be recognised by isLegoPackage;
                        // otherwise the file is rejected as invalid.
                        if ((agentInstallerType == 7
                                || agentInstallerType == 6)
                                && !AgentInstallerPeer.isLegoPackage(tempFile)) {
                            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidInstallerFile").setFormatObjects(
                                    new Object[] {
                                        installerName
                            }));
                        }

                        JarFileUtilities.JarFileResult result;
                        // The check reports its outcome through the last exception instead of
                        // throwing it. An unsigned file therefore still advances to step 1, with
                        // an error message and isSignedCorrectly set to false.
                        result = JarFileUtilities.verifySignature(tempFile, false, false);
                        if (result.getSigningName() != null) {
                            signedBy = result.getSigningName();
                        }
                        Exception lastException = result.getLastException();
                        if (lastException != null) {
                            if (lastException instanceof FileNotSignedValidationException) {
                                isSignedCorrectly = false;
                                setMessage(Severity.ERROR, ((FileNotSignedValidationException) lastException).getMessage(locale));
                            } else if (lastException instanceof TimestampMissingValidationException) {
                                isSignedCorrectly = true;
                                timestampStatus = JarFileUtilities.TIMESTAMP_MISSING;
                            } else if (lastException instanceof TimestampExpiredValidationException) {
                                isSignedCorrectly = true;
                                timestampStatus = JarFileUtilities.TIMESTAMP_EXPIRED;
                            } else {
                                isSignedCorrectly = false;
                                setMessage(Severity.ERROR, new FileNotSignedValidationException(installerName).getMessage(locale));
                            }
                        } else {
                            isSignedCorrectly = true;
                            timestampStatus = JarFileUtilities.TIMESTAMP_OK;
                        }

                        // The path is cached only after every check passes, so later steps find a
                        // file only for an accepted upload.
                        Security.setCachedObject(context, filenameGUID, tempFileName);
                        next();
                    } catch (ValidationException ex) {
                        new File(tempFileName).delete();
                        setMessage(Severity.ERROR, ex.getMessage(locale));
                    } catch (Exception ex) {
                        new File(tempFileName).delete();
                        setMessage(Severity.ERROR, ex.getMessage());
                    }
                } else if (getStep() == 1) {
                    tempFileName = (String) Security.getCachedObject(context, filenameGUID);
                    isSignedCorrectly = verifySignedCorrectly(tempFileName);
                    if (!isSignedCorrectly
                            && !Globals.get().isDeveloperMode() && !Globals.get().isTesterMode()) {
                        setMessage(Severity.ERROR, new FileNotSignedValidationException(installerName).getMessage(locale));
                    } else {
                        processSoftwareImport();
                        // startProgressMonitor is a page script; the import thread is already
                        // running when the page reaches step 2.
                        onloadCustom("startProgressMonitor();");
                        next();
                    }
                } else if (getStep() == 2) {
                    // Step 2 drops the progress entry, which is no longer needed, and takes
                    // imported from the Boolean cached by the import thread.
                    ProgressPool.deregister(getGuid());
                    tempFileName = (String) Security.getCachedObject(context, filenameGUID);
                    imported = (Boolean) Security.getCachedObject(context, summaryGUID);
                    next();
                } else if (getStep() == 3) {
                    // Step 3 reads the result again and closes the wizard; the overridden
                    // onloadClose deletes the temp file once more.
                    tempFileName = (String) Security.getCachedObject(context, filenameGUID);
                    imported = (Boolean) Security.getCachedObject(context, summaryGUID);
                    onloadPostOpener();
                    onloadClose();
                }
            }
        } else {
            reset();
        }

        // The button state follows the step as it stands after the command ran, so a failed step 0
        // keeps the step 0 buttons. At step 1 the middle value drops to 0 for a file that is not
        // signed correctly outside developer or tester mode, which matches the check that blocks
        // the import.
        if (getStep() == 0) {
            setButtonState(0, 1, 1);
        } else if (getStep() == 1) {
            if (!isSignedCorrectly
                    && !Globals.get().isDeveloperMode() && !Globals.get().isTesterMode()) {
                setButtonState(1, 0, 1);
            } else {
                setButtonState(1, 3, 1);
            }
        } else if (getStep() == 2) {
            setButtonState(0, 0, 0);
        } else if (getStep() == 3) {
            setButtonStateClose();
        }

        return true;
    }

    /**
     * Clears every field and draws two new GUIDs, which leaves any cache entries under the old
     * keys unreachable. For that reason BACK deletes the cached file before calling this.
     */
    private void reset() throws ModelException {
        installerName = "";
        tempFileName = "";
        platform = "";
        visiblePlatform = "";
        version = "";
        fingerprint = "";
        signedBy = "";
        timestampStatus = JarFileUtilities.TIMESTAMP_MISSING;
        imported = false;
        isSignedCorrectly = false;
        filenameGUID = new GUIDGenerator().toString();
        summaryGUID = new GUIDGenerator().toString();
    }

    /**
     * Treats the same three outcomes as correct that step 0 does: no exception, a missing
     * timestamp or an expired timestamp. Any exception thrown by the check itself gives false.
     */
    private static boolean verifySignedCorrectly(String fileName) {
        try {
            Exception lastException = JarFileUtilities.verifySignature(new File(fileName), false, false).getLastException();
            return lastException == null
                    || lastException instanceof TimestampMissingValidationException
                    || lastException instanceof TimestampExpiredValidationException;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Uses the progress entry keyed by this bean's GUID, which step 2 later deregisters. The
     * daemon flag means an unfinished import does not keep the JVM running.
     */
    private void processSoftwareImport() {
        Progress progress = ProgressPool.getInstance(getGuid());
        PerformSoftwareImportThread softwareImportThread;

        softwareImportThread = new PerformSoftwareImportThread(this, progress, locale, context);
        softwareImportThread.setDaemon(true);
        softwareImportThread.start();
    }

    /**
     * Stores the uploaded installer outside the request thread. It caches the outcome under the
     * bean's summaryGUID before marking progress complete, so when the page sees completion the
     * result is already cached.
     */
    public static class PerformSoftwareImportThread extends DSMLogThread {

        protected static final Log log = LogFactory.getLog(PerformSoftwareImportThread.class);
        private NewInstallerWizardBean bean = null;
        private Progress progress = null;
        private Locale locale = null;
        private Context context = null;

        public PerformSoftwareImportThread(final NewInstallerWizardBean bean, final Progress progress, final Locale locale, final Context context) {
            super(context);
            this.bean = bean;
            this.progress = progress;
            this.locale = locale;
            this.context = context;
        }

        @Override
        public void run() {
            // imported becomes true right after the store, so a later failure in the appliance
            // branch is logged but the import is still reported as done.
            boolean imported = false;
            try {
                File tempFile = new File(bean.getTempFileName());
                // The file path and name are read from the bean when the thread runs; step 1 sets
                // tempFileName from the cache before starting the thread.
                AgentInstallerStoreCommand storeCommand = new AgentInstallerStoreCommand(tempFile, bean.getInstallerName(), "", false, 1, (short) -1, true, context);
                storeCommand.execute();
                try {
                    tempFile.delete();
                    // After each successful store the temp folder is also swept of stale .tmp
                    // files.
                    cleanGarbageTempFile();
                } catch (Exception ex) {
                    log.error(ex.toString());
                }
                imported = true;

                // type 3: appliance package
                if (AgentInstallerPeer.getType(bean.getInstallerName()) == 3) {
                    AgentVersion version = new AgentVersion(StringUtilities.getVersionFromInstallerName(bean.getInstallerName()));
                    // Only appliance versions at or above agentVersionLego fetch a matching agent
                    // package, using a platform derived from the appliance version.
                    if (AgentVersionInfo.agentVersionLego.compareTo(version) <= 0) {
                        String appliancePlatform = StringUtilities.getPlatformFromApplianceInstallerVersion(bean.getVersion());
                        AgentInstaller agentInstaller = SoftwareUpdateEntryPeer.getAgentPackageFromDatabaseOrDownloadCenterWithVersion(appliancePlatform, bean.getVersion(), true, context);
                        // For the RedHat_EL7 x86_64 platform, an EL6 agent package with the same
                        // agent version is also fetched, but only when an appliance of
                        // applianceRHEL6Version exists. A failed query is logged, leaves
                        // getAgentPackage false and skips the fetch.
                        if ("RedHat_EL7 x86_64".equals(appliancePlatform)) {
                            boolean getAgentPackage = false;
                            try (T0Connection connection = context.beginT0Connection()) {
                                getAgentPackage = AgentInstallerPeer.isTargetVersionApplianceExist(AgentVersionInfo.applianceRHEL6Version.toString(), connection);
                            } catch (Exception e) {
                                log.error("Fail to query latest appliance.");
                            }
                            if (getAgentPackage) {
                                SoftwareUpdateEntryPeer.getAgentPackageFromDatabaseOrDownloadCenterWithVersion("RedHat_EL6 x86_64", agentInstaller.getVersion(), false, context);
                            }
                        }
                    }
                }
            } catch (ValidationException ex) {
                log.error(ex.getMessage(locale), ex);
            } catch (Exception ex) {
                log.error("Error unable to create new item: ", ex);
            }
            // Runs after success and after any caught exception, so steps 2 and 3 find a Boolean
            // in both cases.
            Security.setCachedObject(bean.context, bean.getSummaryGUID(), imported);
            progress.setComplete();
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Properties and Setters / Getters">
    public String getInstallerName() {
        return installerName;
    }

    public String getPlatform() {
        return platform;
    }

    public String getVisiblePlatform() {
        return visiblePlatform;
    }

    public String getVersion() {
        return version;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getTempFileName() {
        return tempFileName;
    }

    public String getSignedString() {
        return signedBy;
    }

    /**
     * Counts as signed when step 0 recorded a signing name, whether or not the signature verified.
     */
    public boolean isSigned() {
        return !signedBy.isEmpty();
    }

    public String getSignedBy() {
        return signedBy;
    }

    public String getSignedByString() {
        if(StringUtils.isEmpty(signedBy)) {
            return rm.getString("newInstallerWizard.notSigned");
        }
        return signedBy;
    }

    public int getTimestampStatus() {
        return timestampStatus;
    }

    /**
     * Returns the error icon when no signing name was found and the check icon otherwise.
     */
    public String getSignatureIcon() {
        if(StringUtils.isEmpty(signedBy)) {
            return PlatformAssetPaths.ICON_ERROR.getEffectivePath();
        }
        return PlatformAssetPaths.ICON_CHECK.getEffectivePath();
    }
    
    /**
     * An OK timestamp shows a check and an expired one a warning. A missing timestamp shows a
     * warning only on a signed file, and an unsigned file shows no icon.
     */
    public String getTimestampIcon() {
        if(timestampStatus == JarFileUtilities.TIMESTAMP_OK) {
            return PlatformAssetPaths.ICON_CHECK.getEffectivePath();
        } else if(timestampStatus == JarFileUtilities.TIMESTAMP_EXPIRED) {
            return PlatformAssetPaths.ICON_WARNING.getEffectivePath();
        }
        if(isSigned()) {
            return PlatformAssetPaths.ICON_WARNING.getEffectivePath();
        }
        return "";
    }
    
    /**
     * Covers the same cases as getTimestampIcon and returns the matching localised text, or an
     * empty string for an unsigned file.
     */
    public String getTimestampString() {
        if(timestampStatus == JarFileUtilities.TIMESTAMP_OK) {
            return rm.getString("newInstallerWizard.timestamp.ok");
        } else if(timestampStatus == JarFileUtilities.TIMESTAMP_EXPIRED) {
            return rm.getString("newInstallerWizard.timestamp.expired");
        }
        if(isSigned()) {
            return rm.getString("newInstallerWizard.timestamp.missing");
        }
        return "";
    }

    public boolean isImported() {
        return imported;
    }

    public String getFilenameGUID() {
        return filenameGUID;
    }

    public String getSummaryGUID() {
        return summaryGUID;
    }

    public boolean isSignedCorrectly() {
        return isSignedCorrectly;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Functions">
    public static final int DIALOG_DEFAULT_WIDTH = 750;
    public static final int DIALOG_DEFAULT_HEIGHT = 485;

    /**
     * Deletes the temp file before the inherited close so the upload does not outlive the wizard;
     * a failed delete is only logged.
     */
    @Override
    public void onloadClose() {
        File tempFile = new File(tempFileName);
        try {
            tempFile.delete();
        } catch (Exception ex) {
            log.error(ex.toString());
        }
        super.onloadClose();
    }

    /**
     * Importing needs all three: the primary tenant context, MANAGE_UPDATE_VIEW and
     * AGENT_INSTALLER_CREATE. The first one that is missing makes the method return false.
     */
    public static boolean canImportSoftware(ILimitedContext context) {
        if (!context.isT0()) {
            return false;
        }
        if (!Security.can(context, Rights.Right.MANAGE_UPDATE_VIEW)) {
            return false;
        }
        if (!Security.can(context, Rights.Right.AGENT_INSTALLER_CREATE)) {
            return false;
        }
        return true;
    }
    
    /**
     * Idle time in milliseconds, equal to one day, after which cleanGarbageTempFile removes a .tmp
     * file.
     */
    public static final int IDLE_FOR_DELETE_TEMPFILE = 86400000;
    
    /**
     * Deletes plain files ending in .tmp whose last change is more than IDLE_FOR_DELETE_TEMPFILE
     * before now; directories and files with other names are kept. A .tmp file last modified 25
     * hours ago is deleted, and one modified 23 hours ago stays.
     */
    protected static void cleanGarbageTempFile() {
        File dir = new File(FolderUtilities.getTempFolder(true));
        File[] fileList = dir.listFiles();
        for (File f : fileList) {
            if (f.isFile()
                    && f.getName().endsWith(".tmp")
                    &&  (DateUtilities.getNow().getTime()-f.lastModified()) > (long)IDLE_FOR_DELETE_TEMPFILE) {
                f.delete();
            }
        }
    }
    // </editor-fold>
}
