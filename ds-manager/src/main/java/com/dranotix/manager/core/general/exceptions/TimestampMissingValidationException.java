/*
 * Builds a validation failure for a software file whose signature lacks a time stamp, keeping the
 * file name for callers and for the message.
 */
package com.dranotix.manager.core.general.exceptions;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * The signature of a software package has no time stamp.
 */
public class TimestampMissingValidationException extends ValidationException
{
    private static final long serialVersionUID = 1L;

    private final String fileName;

    public TimestampMissingValidationException(String fileName)
    {
        // The key error.fileSignatureTimestampMissing in the core namespace selects the message
        // text, and the file name fills its one argument.
        super(new Resource(CoreNamespace.CNS, "error.fileSignatureTimestampMissing", new Object[] { fileName }));
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }
}
