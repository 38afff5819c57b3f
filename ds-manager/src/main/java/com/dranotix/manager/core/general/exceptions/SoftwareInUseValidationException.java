/*
 * Builds a validation failure that carries a software file name, both as the only argument of the
 * localized error.softwareInUse message and through getFileName for callers that handle it.
 */
package com.dranotix.manager.core.general.exceptions;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;

/**
 * A software package cannot be deleted while computers or settings still use it.
 */
public class SoftwareInUseValidationException extends ValidationException
{
    private static final long serialVersionUID = 1L;

    private final String fileName;

    public SoftwareInUseValidationException(String fileName)
    {
        // The message resource gets the file name as its one argument, so the shown error can name
        // the file.
        super(new Resource(CoreNamespace.CNS, "error.softwareInUse", new Object[] { fileName }));
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }
}
