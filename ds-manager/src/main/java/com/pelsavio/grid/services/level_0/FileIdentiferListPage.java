package com.pelsavio.grid.services.level_0;

import java.io.Serializable;

/**
 * One page of file identifiers; {@link #isMore()} tells whether a further page exists, which is
 * asked for with the skip (or range) of the next entry.
 */
public class FileIdentiferListPage implements Serializable {

    private static final long serialVersionUID = 1L;

    private FileIdentifier[] fileIdentifiers;
    private boolean more;
    private String nextKey;

    public FileIdentiferListPage() {
    }

    public FileIdentiferListPage(FileIdentifier[] fileIdentifiers, boolean more, String nextKey) {
        this.fileIdentifiers = fileIdentifiers;
        this.more = more;
        this.nextKey = nextKey;
    }

    public FileIdentifier[] getFileIdentifiers() {
        return fileIdentifiers;
    }

    public void setFileIdentifiers(FileIdentifier[] fileIdentifiers) {
        this.fileIdentifiers = fileIdentifiers;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    /** Key to continue from (getMatchingFilesInRange), or null. */
    public String getNextKey() {
        return nextKey;
    }

    public void setNextKey(String nextKey) {
        this.nextKey = nextKey;
    }
}
