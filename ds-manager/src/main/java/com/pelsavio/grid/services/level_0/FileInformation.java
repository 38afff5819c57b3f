/*
 * Bundles what the service reports for one file: its identifier, a known-good result and a tag
 * array. It is a plain serializable holder with a no-argument constructor and getter/setter pairs.
 */
package com.pelsavio.grid.services.level_0;

import java.io.Serializable;

/**
 * What the service knows of a file: its identifier, whether it is known good, and its tags.
 */
public class FileInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    private FileIdentifier fileIdentifier;
    private IsTrueResult knownGood;
    /**
     * The constructor, getter and setter pass this array reference through without copying it, so
     * later changes to the caller's array show here.
     */
    private String[] tags;

    public FileInformation() {
    }

    public FileInformation(FileIdentifier fileIdentifier, IsTrueResult knownGood, String[] tags) {
        this.fileIdentifier = fileIdentifier;
        this.knownGood = knownGood;
        this.tags = tags;
    }

    public FileIdentifier getFileIdentifier() {
        return fileIdentifier;
    }

    public void setFileIdentifier(FileIdentifier fileIdentifier) {
        this.fileIdentifier = fileIdentifier;
    }

    public IsTrueResult getKnownGood() {
        return knownGood;
    }

    public void setKnownGood(IsTrueResult knownGood) {
        this.knownGood = knownGood;
    }

    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }
}
