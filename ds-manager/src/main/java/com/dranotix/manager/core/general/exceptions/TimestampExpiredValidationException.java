package com.dranotix.manager.core.general.exceptions;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * The signature of a software package has a time stamp that is no longer valid.
 */
public class TimestampExpiredValidationException extends ValidationException
{
    private static final long serialVersionUID = 1L;

    private final String fileName;

    public TimestampExpiredValidationException(String fileName)
    {
        super(new Resource(CoreNamespace.CNS, "error.fileSignatureTimestampExpired", new Object[] { fileName }));
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }
}
