package com.pelsavio.ds.platform.api;

import com.pelsavio.manager.core.ctd.FileSubmissionPreparer;

public class FileSubmissionPreparerManager extends AbstractManager {

    public FileSubmissionPreparerManager(Platform platform) {
        super(platform);
    }

    @Override
    public void deregisterAll() {
        // This removes the preparers for every file origin in this namespace.
        FileSubmissionPreparer.deregisterAllFileSubmissionPreparers(platform.getNamespace());
    }

    /**
     * Register a File Submission Preparer to handle a specific submission source.
     *
     * @param fileOrigin The source of the file being submitted
     * @param preparer The file submission preparer to register.
     */
    public void registerFileSubmissionPreparer(String fileOrigin, FileSubmissionPreparer preparer){
        // A preparer is keyed by namespace and file origin.
        FileSubmissionPreparer.registerFileSubmissionPreparer(platform.getNamespace(), fileOrigin, preparer);
    }

}
