/*
 * A validation failure whose message resource takes the refused file's name as its only argument,
 * while the name is also kept so that a caller can report which file it was.
 */
package com.dranotix.manager.core.general.exceptions;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * A software package carries no valid signature.
 */
public class FileNotSignedValidationException extends ValidationException
{
    private static final long serialVersionUID = 1L;

    /**
     * Only ever set by the constructor, so it always equals the name passed into the message.
     */
    private final String fileName;

    public FileNotSignedValidationException(String fileName)
    {
        super(new Resource(CoreNamespace.CNS, "error.fileNotSigned", new Object[] { fileName }));
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }
}
